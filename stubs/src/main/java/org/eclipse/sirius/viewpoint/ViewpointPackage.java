// Stand-in for the Sirius models: the session file model (DAnalysis, DView, DRepresentation) and the
// viewpoint description model of .odesign files (Group, Viewpoint, JavaExtension), built in code in
// the CDO-native style so that they also store in a CDO repository.
package org.eclipse.sirius.viewpoint;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.sirius.viewpoint.description.Group;
import org.eclipse.sirius.viewpoint.description.JavaExtension;
import org.eclipse.sirius.viewpoint.description.Viewpoint;

/**
 * The two packages and their classes and features.
 */
public final class ViewpointPackage {

	/** The session file package. */
	public static final EPackage VIEWPOINT = createPackage("viewpoint", "http://www.eclipse.org/sirius/1.1.0"); //$NON-NLS-1$ //$NON-NLS-2$

	/** The viewpoint description package. */
	public static final EPackage DESCRIPTION = createPackage("description", "http://www.eclipse.org/sirius/description/1.1.0"); //$NON-NLS-1$ //$NON-NLS-2$

	/** DAnalysis. */
	public static final EClass DANALYSIS = createClass(VIEWPOINT, DAnalysis.class);

	/** DView. */
	public static final EClass DVIEW = createClass(VIEWPOINT, DView.class);

	/** DRepresentation. */
	public static final EClass DREPRESENTATION = createClass(VIEWPOINT, DRepresentation.class);

	/** Group. */
	public static final EClass GROUP = createClass(DESCRIPTION, Group.class);

	/** Viewpoint. */
	public static final EClass VIEWPOINT_CLASS = createClass(DESCRIPTION, Viewpoint.class);

	/** JavaExtension. */
	public static final EClass JAVA_EXTENSION = createClass(DESCRIPTION, JavaExtension.class);

	/** The root objects of the semantic resources of an analysis. */
	public static final EReference DANALYSIS__MODELS = createReference(DANALYSIS, "models", EcorePackage.Literals.EOBJECT, false); //$NON-NLS-1$

	/** The views of an analysis, one a selected viewpoint. */
	public static final EReference DANALYSIS__OWNED_VIEWS = createReference(DANALYSIS, "ownedViews", DVIEW, true); //$NON-NLS-1$

	/** The viewpoint of a view. */
	public static final EReference DVIEW__VIEWPOINT = createReference(DVIEW, "viewpoint", VIEWPOINT_CLASS, false); //$NON-NLS-1$

	/** The representations of a view. */
	public static final EReference DVIEW__OWNED_REPRESENTATIONS = createReference(DVIEW, "ownedRepresentations", DREPRESENTATION, true); //$NON-NLS-1$

	/** The name of a representation. */
	public static final EAttribute DREPRESENTATION__NAME = createAttribute(DREPRESENTATION, "name"); //$NON-NLS-1$

	/** The name of a group. */
	public static final EAttribute GROUP__NAME = createAttribute(GROUP, "name"); //$NON-NLS-1$

	/** The viewpoints of a group. */
	public static final EReference GROUP__OWNED_VIEWPOINTS = createReference(GROUP, "ownedViewpoints", VIEWPOINT_CLASS, true); //$NON-NLS-1$

	/** The name of a viewpoint. */
	public static final EAttribute VIEWPOINT__NAME = createAttribute(VIEWPOINT_CLASS, "name"); //$NON-NLS-1$

	/** The extension of the semantic files a viewpoint applies to. */
	public static final EAttribute VIEWPOINT__MODEL_FILE_EXTENSION = createAttribute(VIEWPOINT_CLASS, "modelFileExtension"); //$NON-NLS-1$

	/** The service classes of a viewpoint. */
	public static final EReference VIEWPOINT__OWNED_JAVA_EXTENSIONS = createReference(VIEWPOINT_CLASS, "ownedJavaExtensions", JAVA_EXTENSION, true); //$NON-NLS-1$

	/** The class name of a Java extension. */
	public static final EAttribute JAVA_EXTENSION__QUALIFIED_CLASS_NAME = createAttribute(JAVA_EXTENSION, "qualifiedClassName"); //$NON-NLS-1$

	static {
		for (EPackage ePackage : new EPackage[] { VIEWPOINT, DESCRIPTION }) {
			Resource resource = new XMIResourceImpl(URI.createURI(ePackage.getNsURI()));
			resource.getContents().add(ePackage);
			EPackage.Registry.INSTANCE.put(ePackage.getNsURI(), ePackage);
		}
		// Plain XMI factories are used here, unlike Sirius, which registers its own resource
		// factories for .aird and .odesign files.
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("aird", new XMIResourceFactoryImpl()); //$NON-NLS-1$
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("odesign", new XMIResourceFactoryImpl()); //$NON-NLS-1$
	}

	private ViewpointPackage() {
	}

	/**
	 * Registers the packages, once.
	 */
	public static void init() {
		// The static initializer does the work.
	}

	/**
	 * @return a new analysis.
	 */
	public static DAnalysis createDAnalysis() {
		return (DAnalysis) VIEWPOINT.getEFactoryInstance().create(DANALYSIS);
	}

	/**
	 * @return a new view.
	 */
	public static DView createDView() {
		return (DView) VIEWPOINT.getEFactoryInstance().create(DVIEW);
	}

	/**
	 * @return a new representation.
	 */
	public static DRepresentation createDRepresentation() {
		return (DRepresentation) VIEWPOINT.getEFactoryInstance().create(DREPRESENTATION);
	}

	private static EPackage createPackage(String name, String nsURI) {
		// A subclass: CDO replaces the factory of packages that are plain EPackageImpl instances.
		EPackage ePackage = new EPackageImpl() {
		};
		ePackage.setName(name);
		ePackage.setNsPrefix(name);
		ePackage.setNsURI(nsURI);
		ePackage.setEFactoryInstance(new EFactoryImpl() {
			@Override
			public EObject create(EClass eClass) {
				try {
					return (EObject) eClass.getInstanceClass().getConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					throw new IllegalArgumentException(e);
				}
			}
		});
		return ePackage;
	}

	private static EClass createClass(EPackage ePackage, Class<?> instanceClass) {
		EClass eClass = EcoreFactory.eINSTANCE.createEClass();
		eClass.setName(instanceClass.getSimpleName());
		eClass.setInstanceClass(instanceClass);
		ePackage.getEClassifiers().add(eClass);
		return eClass;
	}

	private static EReference createReference(EClass owner, String name, EClass type, boolean containment) {
		EReference reference = EcoreFactory.eINSTANCE.createEReference();
		reference.setName(name);
		reference.setEType(type);
		reference.setContainment(containment);
		reference.setUpperBound(-1);
		if (!containment && type != EcorePackage.Literals.EOBJECT) {
			reference.setUpperBound(1);
		}
		owner.getEStructuralFeatures().add(reference);
		return reference;
	}

	private static EAttribute createAttribute(EClass owner, String name) {
		EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
		attribute.setName(name);
		attribute.setEType(EcorePackage.Literals.ESTRING);
		owner.getEStructuralFeatures().add(attribute);
		return attribute;
	}
}
