// Stand-in for the Sirius session manager listener, contributed through the extension point
// org.eclipse.sirius.sessionManagerListener.
package org.eclipse.sirius.business.api.session;

import org.eclipse.sirius.viewpoint.description.Viewpoint;

/**
 * Told when sessions are added, removed or changed, and when viewpoints are selected.
 */
public interface SessionManagerListener {

	/**
	 * @param newSession
	 *            the session added to the session manager
	 */
	void notifyAddSession(Session newSession);

	/**
	 * @param removedSession
	 *            the session removed from the session manager
	 */
	void notifyRemoveSession(Session removedSession);

	/**
	 * @param selectedSirius
	 *            the viewpoint selected in a session
	 */
	void viewpointSelected(Viewpoint selectedSirius);

	/**
	 * @param deselectedSirius
	 *            the viewpoint deselected in a session
	 */
	void viewpointDeselected(Viewpoint deselectedSirius);

	/**
	 * @param updated
	 *            the session that changed
	 * @param notification
	 *            the change code, such as {@link Session#SEMANTIC_RESOURCES_CHANGED}
	 */
	void notify(Session updated, int notification);

	/**
	 * A listener that does nothing, to extend.
	 */
	class Stub implements SessionManagerListener {

		@Override
		public void notifyAddSession(Session newSession) {
			// Nothing by default.
		}

		@Override
		public void notifyRemoveSession(Session removedSession) {
			// Nothing by default.
		}

		@Override
		public void viewpointSelected(Viewpoint selectedSirius) {
			// Nothing by default.
		}

		@Override
		public void viewpointDeselected(Viewpoint deselectedSirius) {
			// Nothing by default.
		}

		@Override
		public void notify(Session updated, int notification) {
			// Nothing by default.
		}
	}
}
