// Stand-in for the Sirius UI session manager: the UI sessions of the sessions.
package org.eclipse.sirius.ui.business.api.session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.viewpoint.DRepresentation;

/**
 * The UI sessions.
 */
public final class SessionUIManager {

	/**
	 * The UI session manager.
	 */
	public static final SessionUIManager INSTANCE = new SessionUIManager();

	private final Map<Session, IEditingSession> uiSessions = new ConcurrentHashMap<>();

	private SessionUIManager() {
	}

	/**
	 * @param session
	 *            a session, or null
	 * @return the UI session of the session, or null.
	 */
	public IEditingSession getUISession(Session session) {
		return session == null ? null : uiSessions.get(session);
	}

	/**
	 * @param session
	 *            a session
	 * @return the UI session of the session, created when missing.
	 */
	public IEditingSession getOrCreateUISession(Session session) {
		return uiSessions.computeIfAbsent(session, key -> new IEditingSession() {

			private final List<DRepresentation> openedRepresentations = new ArrayList<>();

			@Override
			public List<DRepresentation> getOpenedRepresentations() {
				return openedRepresentations;
			}

			@Override
			public void close() {
				openedRepresentations.clear();
				uiSessions.remove(key);
			}
		});
	}
}
