// Stand-in for the collaboration layer's session query.
package fr.brarivan.dsl.viewpoint.collab.api.remotesession;

import org.eclipse.sirius.business.api.session.Session;

/**
 * Queries on a session.
 */
public class CollaborativeSessionQuery {

	private final Session session;

	/**
	 * @param session
	 *            the session
	 */
	public CollaborativeSessionQuery(Session session) {
		this.session = session;
	}

	/**
	 * @return whether the users' passwords are stored in the user profile model: as the repository
	 *         configuration says for a connected session, always for a local one.
	 */
	public boolean isPasswordToStore() {
		if (session instanceof CollaborativeSession && ((CollaborativeSession) session).getRepositoryManager() != null) {
			return ((CollaborativeSession) session).getRepositoryManager().getRepositoryConfig().isPasswordToStore();
		}
		return true;
	}
}
