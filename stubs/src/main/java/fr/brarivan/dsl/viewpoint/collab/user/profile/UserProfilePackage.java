// Stand-in for the collaboration layer's user profile model: its EPackage, built in code.
package fr.brarivan.dsl.viewpoint.collab.user.profile;

import org.eclipse.emf.cdo.security.SecurityPackage;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

/**
 * The user profile model: one class, {@link ConcreteObjectPermission}, a CDO security object permission that
 * names the objects it applies to by their URIs. Built and registered when this class is first used.
 */
public final class UserProfilePackage extends EPackageImpl {

	/**
	 * The namespace URI of the model.
	 */
	public static final String eNS_URI = "http://www.brarivan.fr/dsl/viewpoint/collab/userprofile/1.0"; //$NON-NLS-1$

	/**
	 * The single instance, registered in {@link EPackage.Registry#INSTANCE}.
	 */
	public static final UserProfilePackage eINSTANCE = new UserProfilePackage();

	private final EClass concreteObjectPermission;

	private final EAttribute uris;

	private UserProfilePackage() {
		setName("userprofile"); //$NON-NLS-1$
		setNsPrefix("userprofile"); //$NON-NLS-1$
		setNsURI(eNS_URI);
		setEFactoryInstance(UserProfileFactory.eINSTANCE);
		EcoreFactory ecore = EcoreFactory.eINSTANCE;
		concreteObjectPermission = ecore.createEClass();
		concreteObjectPermission.setName("ConcreteObjectPermission"); //$NON-NLS-1$
		concreteObjectPermission.setInstanceClass(ConcreteObjectPermission.class);
		concreteObjectPermission.getESuperTypes().add(SecurityPackage.eINSTANCE.getObjectPermission());
		uris = ecore.createEAttribute();
		uris.setName("uris"); //$NON-NLS-1$
		uris.setEType(EcorePackage.Literals.ESTRING);
		uris.setUpperBound(-1);
		concreteObjectPermission.getEStructuralFeatures().add(uris);
		getEClassifiers().add(concreteObjectPermission);
		// CDO finds a package built in code through its resource URI and the global registry.
		new XMIResourceImpl(URI.createURI(eNS_URI)).getContents().add(this);
		EPackage.Registry.INSTANCE.put(eNS_URI, this);
	}

	/**
	 * @return the ConcreteObjectPermission class.
	 */
	public EClass getConcreteObjectPermission() {
		return concreteObjectPermission;
	}

	EAttribute getConcreteObjectPermission_Uris() {
		return uris;
	}
}
