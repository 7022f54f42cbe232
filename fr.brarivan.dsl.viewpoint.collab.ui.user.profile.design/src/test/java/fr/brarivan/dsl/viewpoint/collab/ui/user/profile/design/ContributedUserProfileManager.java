package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design;

import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.api.extension.IUserProfileManager;

import org.eclipse.emf.cdo.security.Realm;
import org.eclipse.emf.cdo.security.User;

/**
 * The manager that the bundle installed by {@link PluginLifecycleTest} contributes; only its type
 * is checked.
 */
public class ContributedUserProfileManager implements IUserProfileManager {

	@Override
	public User createUser(Realm realm) {
		// Never called: tests check only the contributed type, so any call fails instead of
		// yielding a user.
		throw new UnsupportedOperationException();
	}

	@Override
	public User updateUser(User user) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean deleteUser(User user) {
		throw new UnsupportedOperationException();
	}
}
