// Stand-in for the Sirius viewpoint selection: records the selection in the session's analysis
// and tells the session manager listeners.
package org.eclipse.sirius.ui.business.api.viewpoint;

import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.SessionManager;
import org.eclipse.sirius.business.internal.session.SessionImpl;
import org.eclipse.sirius.viewpoint.DView;
import org.eclipse.sirius.viewpoint.ViewpointPackage;
import org.eclipse.sirius.viewpoint.description.Viewpoint;

/**
 * Selects a viewpoint in a session; to be called inside a command.
 */
public class ViewpointSelectionCallback {

	/**
	 * Adds a view for the viewpoint to the session's analysis, unless it has one.
	 * 
	 * @param viewpoint
	 *            the viewpoint
	 * @param session
	 *            the session
	 */
	public void selectViewpoint(Viewpoint viewpoint, Session session) {
		if (!session.getSelectedViewpoints().contains(viewpoint)) {
			DView view = ViewpointPackage.createDView();
			view.setViewpoint(viewpoint);
			((SessionImpl) session).getAnalysis().getOwnedViews().add(view);
			SessionManager.INSTANCE.notifyListeners(listener -> listener.viewpointSelected(viewpoint));
		}
	}
}
