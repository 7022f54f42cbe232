package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.api.extension;

import fr.brarivan.dsl.viewpoint.collab.api.RepositoryConnectionException;

import org.eclipse.emf.cdo.security.Realm;
import org.eclipse.emf.cdo.security.User;

/**
 * Strategy for creating, saving and deleting CDO security users. The registry uses the first
 * contributed implementation, or the default one when none is contributed.
 */
public interface IUserProfileManager {

	/**
	 * Creates a new user in a repository.
	 * 
	 * @param realm
	 * @return {@link User} created.
	 */
	User createUser(Realm realm);

	/**
	 * Saves the user.
	 * 
	 * @param user
	 * @return the user.
	 */
	User updateUser(User user);

	/**
	 * Deletes a user.
	 * 
	 * @param user
	 * @return {@code true} if this user was correctly deleted.
	 * @throws RepositoryConnectionException
	 */
	boolean deleteUser(User user) throws RepositoryConnectionException;
}
