/*
 * Keeps one installer adapter per Sirius session. Each added session gets a new adapter on its
 * editing domain; removing the session takes its adapter out of the map and disposes it, which
 * also detaches any duplicate-login preventer that adapter created.
 */
package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.services;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.SessionManagerListener;

public class UserWithSameLoginPreventerInstaller extends SessionManagerListener.Stub
		implements SessionManagerListener {

	/**
	 * Weak keys let a session be garbage-collected even if notifyRemoveSession is never called for
	 * it.
	 */
	private Map<Session, UserWithSameLoginPreventerInstallerAdapter> userWithSameLoginPreventerInstallerAdapters = new WeakHashMap<>();

	@Override
	public void notifyAddSession(Session addedSession) {
		super.notifyAddSession(addedSession);
		UserWithSameLoginPreventerInstallerAdapter userWithSameLoginPreventerInstallerAdapter = new UserWithSameLoginPreventerInstallerAdapter(
				addedSession.getTransactionalEditingDomain());
		userWithSameLoginPreventerInstallerAdapters.put(addedSession, userWithSameLoginPreventerInstallerAdapter);
	}

	@Override
	public void notifyRemoveSession(Session removedSession) {
		UserWithSameLoginPreventerInstallerAdapter userWithSameLoginPreventerInstallerAdapter = userWithSameLoginPreventerInstallerAdapters
				.remove(removedSession);
		if (userWithSameLoginPreventerInstallerAdapter != null) {
			userWithSameLoginPreventerInstallerAdapter.dispose();
		}
		super.notifyRemoveSession(removedSession);
	}

}
