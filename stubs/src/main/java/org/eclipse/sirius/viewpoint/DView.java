// Stand-in for the Sirius session file model: the view of one selected viewpoint.
package org.eclipse.sirius.viewpoint;

import org.eclipse.emf.internal.cdo.CDOObjectImpl;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.sirius.viewpoint.description.Viewpoint;

/**
 * The representations made with one viewpoint.
 */
public class DView extends CDOObjectImpl {

	@Override
	protected EClass eStaticClass() {
		return ViewpointPackage.DVIEW;
	}

	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	/**
	 * @return the viewpoint of this view.
	 */
	public Viewpoint getViewpoint() {
		return (Viewpoint) eGet(ViewpointPackage.DVIEW__VIEWPOINT, true);
	}

	/**
	 * @param viewpoint
	 *            the viewpoint of this view
	 */
	public void setViewpoint(Viewpoint viewpoint) {
		eSet(ViewpointPackage.DVIEW__VIEWPOINT, viewpoint);
	}

	/**
	 * @return the representations of this view.
	 */
	@SuppressWarnings("unchecked")
	public EList<DRepresentation> getOwnedRepresentations() {
		return (EList<DRepresentation>) eGet(ViewpointPackage.DVIEW__OWNED_REPRESENTATIONS, true);
	}
}
