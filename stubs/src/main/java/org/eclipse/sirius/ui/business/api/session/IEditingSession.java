// Stand-in for the Sirius UI session: no editor is rendered in this host, so it only records the
// representations opened for a session.
package org.eclipse.sirius.ui.business.api.session;

import java.util.List;

import org.eclipse.sirius.viewpoint.DRepresentation;

/**
 * The editors opened for a session.
 */
public interface IEditingSession {

	/**
	 * @return the representations whose editor is open.
	 */
	List<DRepresentation> getOpenedRepresentations();

	/**
	 * Closes the editors of the session.
	 */
	void close();
}
