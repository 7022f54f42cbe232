// Stand-in for the Sirius permission authority registry: a CDO object is editable when its CDO
// permission is writable, any other object is.
package org.eclipse.sirius.ecore.extender.business.api.permission;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * Gives the permission authority of a resource set.
 */
public final class PermissionAuthorityRegistry {

	private static final PermissionAuthorityRegistry DEFAULT = new PermissionAuthorityRegistry();

	private static final IPermissionAuthority AUTHORITY = instance -> !(instance instanceof CDOObject)
			|| ((CDOObject) instance).cdoPermission().isWritable();

	private PermissionAuthorityRegistry() {
	}

	/**
	 * @return the registry.
	 */
	public static PermissionAuthorityRegistry getDefault() {
		return DEFAULT;
	}

	/**
	 * @param resourceSet
	 *            a resource set
	 * @return the authority for the objects of the resource set.
	 */
	public IPermissionAuthority getPermissionAuthority(ResourceSet resourceSet) {
		// The resource set argument is ignored here; Sirius keeps an authority per resource set.
		return AUTHORITY;
	}
}
