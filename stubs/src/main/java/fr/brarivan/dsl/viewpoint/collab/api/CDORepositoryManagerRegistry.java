// Stand-in for the collaboration layer: finds the repository manager of a Sirius session, a CDO session or an id.
package fr.brarivan.dsl.viewpoint.collab.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.sirius.business.api.session.Session;

/**
 * The repository managers, registered by the managers themselves under their CDO session, the Sirius sessions
 * they opened a transaction for, and their id.
 */
public final class CDORepositoryManagerRegistry {

	private static final Map<Object, CDORepositoryManager> MANAGERS = new ConcurrentHashMap<>();

	private CDORepositoryManagerRegistry() {
	}

	/**
	 * @param session
	 *            a Sirius session
	 * @return the manager that opened a transaction for the session, or null.
	 */
	public static CDORepositoryManager getRepositoryManager(Session session) {
		return session == null ? null : MANAGERS.get(session);
	}

	/**
	 * @param session
	 *            a CDO session
	 * @return the manager that opened the session, or null.
	 */
	public static CDORepositoryManager getRepositoryManager(CDOSession session) {
		return session == null ? null : MANAGERS.get(session);
	}

	/**
	 * @param id
	 *            a manager id
	 * @return the manager with that id, or null.
	 */
	public static CDORepositoryManager getRepositoryManager(String id) {
		return id == null ? null : MANAGERS.get(id);
	}

	static void register(Object key, CDORepositoryManager manager) {
		MANAGERS.put(key, manager);
	}

	static void unregister(Object key) {
		if (key != null) {
			MANAGERS.remove(key);
		}
	}

	static void unregisterAll(CDORepositoryManager manager) {
		MANAGERS.values().removeIf(manager::equals);
	}
}
