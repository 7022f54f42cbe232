// Stand-in for the collaboration layer's user profile model: a permission on objects named by their URIs.
package fr.brarivan.dsl.viewpoint.collab.user.profile;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.common.branch.CDOBranchPoint;
import org.eclipse.emf.cdo.security.impl.ObjectPermissionImpl;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * A CDO security object permission that applies to the objects whose URIs it lists. Stored by CDO like the
 * other security objects: its features are reached reflectively.
 */
@SuppressWarnings("deprecation") // CDO 4.7 deprecates ObjectPermissionImpl; the collaboration layer extends it.
public class ConcreteObjectPermission extends ObjectPermissionImpl {

	/**
	 * Use {@link UserProfileFactory#createConcreteObjectPermission()}.
	 */
	protected ConcreteObjectPermission() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected EClass eStaticClass() {
		return UserProfilePackage.eINSTANCE.getConcreteObjectPermission();
	}

	/**
	 * @return the URIs (as strings) of the objects the permission applies to.
	 */
	@SuppressWarnings("unchecked")
	public EList<String> getUris() {
		return (EList<String>) eGet(UserProfilePackage.eINSTANCE.getConcreteObjectPermission_Uris(), true);
	}

	/**
	 * @return a new list of the objects named by {@link #getUris()}, resolved in the resource set of this
	 *         permission (empty when it is in none); URIs that do not resolve are left out.
	 */
	public EList<EObject> getRelatedEObjects() {
		EList<EObject> relatedEObjects = new BasicEList<>();
		Resource resource = eResource();
		if (resource != null && resource.getResourceSet() != null) {
			for (String uri : getUris()) {
				try {
					EObject relatedEObject = resource.getResourceSet().getEObject(URI.createURI(uri), true);
					if (relatedEObject != null) {
						relatedEObjects.add(relatedEObject);
					}
				} catch (RuntimeException e) {
					// EMF reports a resource that cannot be loaded this way: the URI does not resolve.
				}
			}
		}
		return relatedEObjects;
	}

	/**
	 * Applicable to the objects whose URI is one of {@link #getUris()}.
	 */
	@Override
	protected boolean isApplicable(CDOObject object, CDOBranchPoint securityContext) {
		return getUris().contains(EcoreUtil.getURI(object).toString());
	}
}
