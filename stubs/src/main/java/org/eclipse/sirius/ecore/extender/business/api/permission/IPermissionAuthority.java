// Stand-in for the Sirius permission authority.
package org.eclipse.sirius.ecore.extender.business.api.permission;

import org.eclipse.emf.ecore.EObject;

/**
 * Says which objects may be edited.
 */
public interface IPermissionAuthority {

	/**
	 * @param instance
	 *            an object
	 * @return whether the object may be edited.
	 */
	boolean canEditInstance(EObject instance);
}
