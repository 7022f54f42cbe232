// Stand-in for the Sirius session manager: the open sessions and the listeners contributed to
// org.eclipse.sirius.sessionManagerListener.
package org.eclipse.sirius.business.api.session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;

/**
 * The open sessions.
 */
public final class SessionManager {

	/**
	 * The session manager.
	 */
	public static final SessionManager INSTANCE = new SessionManager();

	private static final String LISTENER_EXTENSION_POINT = "org.eclipse.sirius.sessionManagerListener"; //$NON-NLS-1$

	private final List<Session> sessions = new CopyOnWriteArrayList<>();

	private List<SessionManagerListener> listeners;

	private SessionManager() {
	}

	/**
	 * @param eObject
	 *            an object of a session's resource set
	 * @return the session whose resource set holds the object, or null.
	 */
	public Session getSession(EObject eObject) {
		Resource resource = eObject.eResource();
		for (Session session : sessions) {
			if (resource != null && resource.getResourceSet() == session.getTransactionalEditingDomain().getResourceSet()) {
				return session;
			}
		}
		return null;
	}

	/**
	 * @return the open sessions.
	 */
	public Collection<Session> getSessions() {
		return new ArrayList<>(sessions);
	}

	/**
	 * Adds an opened session and tells the listeners.
	 * 
	 * @param session
	 *            the session
	 */
	public void add(Session session) {
		sessions.add(session);
		notifyListeners(listener -> listener.notifyAddSession(session));
	}

	/**
	 * Removes a closed session and tells the listeners.
	 * 
	 * @param session
	 *            the session
	 */
	public void remove(Session session) {
		if (sessions.remove(session)) {
			notifyListeners(listener -> listener.notifyRemoveSession(session));
		}
	}

	/**
	 * Tells the listeners what happened to a session or to the viewpoints of a session.
	 * 
	 * @param notification
	 *            the call to make on each listener
	 */
	public void notifyListeners(Consumer<SessionManagerListener> notification) {
		for (SessionManagerListener listener : getListeners()) {
			notification.accept(listener);
		}
	}

	private synchronized List<SessionManagerListener> getListeners() {
		if (listeners == null) {
			listeners = new ArrayList<>();
			for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(LISTENER_EXTENSION_POINT)) {
				try {
					listeners.add((SessionManagerListener) element.createExecutableExtension("class")); //$NON-NLS-1$
				} catch (CoreException e) {
					CDOSiriusActivator.getDefault().getLog().log(e.getStatus());
				}
			}
		}
		return listeners;
	}
}
