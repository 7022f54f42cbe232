// Stand-in for the Sirius dialect UI manager: no renderer is rebuilt, so opening an editor only
// records the representation in the session's UI session.
package org.eclipse.sirius.ui.business.api.dialect;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.ui.business.api.session.SessionUIManager;
import org.eclipse.sirius.viewpoint.DRepresentation;

/**
 * Opens representation editors.
 */
public final class DialectUIManager {

	/**
	 * The dialect UI manager.
	 */
	public static final DialectUIManager INSTANCE = new DialectUIManager();

	private DialectUIManager() {
	}

	/**
	 * Records the representation as open in the session's UI session.
	 * 
	 * @param session
	 *            the session
	 * @param representation
	 *            the representation
	 * @param monitor
	 *            the progress monitor
	 */
	public void openEditor(Session session, DRepresentation representation, IProgressMonitor monitor) {
		SessionUIManager.INSTANCE.getOrCreateUISession(session).getOpenedRepresentations().add(representation);
	}
}
