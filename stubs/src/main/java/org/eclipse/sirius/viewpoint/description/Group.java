// Stand-in for the Sirius viewpoint description model: the root of an .odesign file.
package org.eclipse.sirius.viewpoint.description;

import org.eclipse.emf.internal.cdo.CDOObjectImpl;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.sirius.viewpoint.ViewpointPackage;

/**
 * A group of viewpoints.
 */
public class Group extends CDOObjectImpl {

	@Override
	protected EClass eStaticClass() {
		return ViewpointPackage.GROUP;
	}

	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	/**
	 * @return the viewpoints of the group.
	 */
	@SuppressWarnings("unchecked")
	public EList<Viewpoint> getOwnedViewpoints() {
		return (EList<Viewpoint>) eGet(ViewpointPackage.GROUP__OWNED_VIEWPOINTS, true);
	}
}
