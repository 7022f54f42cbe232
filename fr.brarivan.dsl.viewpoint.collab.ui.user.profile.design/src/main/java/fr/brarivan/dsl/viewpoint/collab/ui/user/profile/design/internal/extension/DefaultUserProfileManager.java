/*
 * Lets an administrator create, edit and delete security User objects of a CDO realm through a
 * shared singleton. Create and update first read the session's password-storage setting and show
 * UserProfileInformationsDialog on the active workbench shell. They apply the entered login and
 * password only when the login is non-empty and, if passwords are stored, the password is
 * non-empty too. Permission failures (NoPermissionException) are logged to the plug-in log rather
 * than rethrown, with a shorter message when the exception text names a Realm, User or
 * UserPassword.
 */
package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.internal.extension;

import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.RepositoryConnectionException;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSessionQuery;
import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.Activator;
import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.api.extension.IUserProfileManager;
import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.internal.dialogs.UserProfileInformationsDialog;
import fr.brarivan.dsl.viewpoint.collab.user.profile.UserProfileUtil;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.cdo.common.security.NoPermissionException;
import org.eclipse.emf.cdo.security.Access;
import org.eclipse.emf.cdo.security.Realm;
import org.eclipse.emf.cdo.security.SecurityFactory;
import org.eclipse.emf.cdo.security.User;
import org.eclipse.emf.cdo.security.UserPassword;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.SessionManager;
import org.eclipse.sirius.common.tools.api.util.StringUtil;
import org.eclipse.sirius.ecore.extender.business.api.permission.IPermissionAuthority;
import org.eclipse.sirius.ecore.extender.business.api.permission.PermissionAuthorityRegistry;
import org.eclipse.ui.PlatformUI;

/**
 * Default Implementation of {@link IUserProfileManager}. This manager call the
 * {@link UserProfileInformationsDialog} to create a User or to update a User
 * 
 */
public class DefaultUserProfileManager implements IUserProfileManager {

	/**
	 * Shared instance; the constructor is protected, so outside this package only subclasses can
	 * make other instances.
	 */
	public static final DefaultUserProfileManager INSTANCE = new DefaultUserProfileManager();
	
	protected DefaultUserProfileManager() {
		// Default constructor
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public User createUser(final Realm realm) {
		// The new user stays detached until the dialog input passes the checks below; on any
		// rejection the method returns null instead.
		User createdUser = SecurityFactory.eINSTANCE.createUser();
		
		// The realm's session decides whether a password is asked for and stored at all.
		boolean isPasswordToStore = new CollaborativeSessionQuery(SessionManager.INSTANCE.getSession(realm)).isPasswordToStore();
		final UserProfileInformationsDialog createUserDialog = new UserProfileInformationsDialog(
				PlatformUI.getWorkbench().getDisplay().getActiveShell(), realm,
				createdUser, isPasswordToStore);
		// create() is called before open() so that the shell exists and its title can be set.
		createUserDialog.create();
		createUserDialog.getShell().setText("User Creation");
		createUserDialog.open();
		// Example: login "bob" with an empty password passes only when passwords are not stored,
		// while an empty login is rejected in every case.
		boolean isLoginValid = !StringUtil.isEmpty(createUserDialog.getLogin());
		boolean isPasswordValid = !isPasswordToStore || !StringUtil.isEmpty(createUserDialog.getPassword());
		if (isLoginValid && isPasswordValid) {
			createdUser.setId(createUserDialog.getLogin());
			if (isPasswordToStore) {
				UserPassword userPassword = SecurityFactory.eINSTANCE.createUserPassword();
				userPassword.setEncrypted(createUserDialog.getPassword());
				createdUser.setPassword(userPassword);
			}
			// Give a basic READ access to this user.
			createdUser.setDefaultAccessOverride(Access.READ);
			try {
				// Adding the user to the realm is the first write to the repository, and each
				// technical role of the realm then gets the user as assignee. A separate variable
				// is captured by the lambda because createdUser is reassigned below and so is not
				// effectively final.
				realm.getItems().add(createdUser);
				User createdUserFinal = createdUser;
				UserProfileUtil.getTechnicalRoles(realm).stream().forEach(role -> role.getAssignees().add(createdUserFinal));
			} catch (NoPermissionException e) {
				// The caller gets null on a permission failure, even when the user was added to
				// the realm before a role assignment was refused.
				createdUser = null;
				String msg = e.getLocalizedMessage();
				// A message naming the Realm is replaced by a readable one, wrapped in a new
				// exception that keeps the protectable object.
				if (msg != null && msg.startsWith("No permission to access Realm@")) {
					msg = "No permission to add a new user.";
					Activator.getDefault().getLog()
					.log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, msg, new NoPermissionException(e.getProtectableObject(), msg)));
				} else {
					Activator.getDefault().getLog()
					.log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, msg, e));
				}
			}
		} else {
			createdUser = null;
		}
		
		return createdUser;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public User updateUser(final User user) {
		// The session is found from the user; the login field is editable only when
		// canEditUserLogin allows it.
		Session session = SessionManager.INSTANCE.getSession(user);
		boolean isPasswordToStore = new CollaborativeSessionQuery(session).isPasswordToStore();
		boolean canEditLogin = canEditUserLogin(session, user);
		final UserProfileInformationsDialog createUserDialog = new UserProfileInformationsDialog(
				PlatformUI.getWorkbench().getDisplay().getActiveShell(),
				user.getRealm(), user, isPasswordToStore, canEditLogin);
		createUserDialog.create();
		createUserDialog.getShell().setText("User Update");
		createUserDialog.open();
		boolean isLoginValid = !StringUtil.isEmpty(createUserDialog.getLogin());
		boolean isPasswordValid = !isPasswordToStore || !StringUtil.isEmpty(createUserDialog.getPassword());
		if (isLoginValid && isPasswordValid) {
			try {
				// Login and password are written only when they differ from the stored values, so
				// an unchanged field triggers no write that could be refused.
				if (!user.getId().equals(createUserDialog.getLogin())) {
					user.setId(createUserDialog.getLogin());
				}
				if (isPasswordToStore && !user.getPassword().getEncrypted().equals(createUserDialog.getPassword())) {
					user.getPassword().setEncrypted(createUserDialog.getPassword());
				}
			} catch (NoPermissionException e) {
				String msg = e.getLocalizedMessage();
				// The message prefix tells which object was refused: UserPassword for the
				// password, User for the login.
				if (msg != null && msg.startsWith("No permission to access UserPassword@")) {
					msg = "No permission to modify password.";
                    Activator.getDefault().getLog()
                            .log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, msg,
                                    new NoPermissionException(e.getProtectableObject(), msg)));
                } else if (msg != null && msg.startsWith("No permission to access User@")) {
                    msg = "No permission to modify login.";
                    Activator.getDefault().getLog()
                            .log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, msg,
                                    new NoPermissionException(e.getProtectableObject(), msg)));
                } else {
					Activator.getDefault().getLog()
							.log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, msg, e));
				}
			}
		}
		// The same user object is returned whether the input was applied, rejected or refused by
		// permissions.
		return user;
	}
	
	/**
	 * Check if the connected user can edit the login of the given user: it must
	 * be another user and be editable.
	 * 
	 * @param session : the connected session
	 * @param user : the user to check.
	 * @return true if the connected user can edit the login of this user
	 */
	private boolean canEditUserLogin(Session session, final User user) {
		// The connected user is taken from the repository's current CDO session, and the
		// permission authority is the one registered for the session's resource set.
		CDORepositoryManager repositoryManager = CDORepositoryManagerRegistry.getRepositoryManager(session);
		String connectedUserID = repositoryManager.getCurrentCDOSession().getUserID();
		IPermissionAuthority permissionAuthority = PermissionAuthorityRegistry.getDefault().getPermissionAuthority(session.getTransactionalEditingDomain().getResourceSet());
		// Example: connected as "admin", editing "bob" is allowed if bob's User is editable, but
		// editing "admin" itself is not.
		if (!connectedUserID.equals(user.getId()) && permissionAuthority.canEditInstance(user)) {
			return true;
		}
		return false;
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean deleteUser(User user) throws RepositoryConnectionException {
		// Deletion is allowed by default. A collaborative session with a repository manager adds
		// the check that the target is not the connected user, and a null connected ID forbids
		// deletion.
		boolean canDelete = true;
		Session session = SessionManager.INSTANCE.getSession(user);
		if (session instanceof CollaborativeSession) {
			CollaborativeSession collaborativeSession = (CollaborativeSession) session;
			CDORepositoryManager cdoRepositoryManager = collaborativeSession.getRepositoryManager();
			if (cdoRepositoryManager != null) {
				CDOSession cdoSession = cdoRepositoryManager.getCurrentCDOSession();
				String userID = cdoSession.getUserID();
				canDelete = userID != null && !userID.equals(user.getId());
			}
		}
		if (canDelete) {
			try {
				// EcoreUtil.delete removes references to the user within its resource set and then
				// removes the user from its container.
				EcoreUtil.delete(user);
			} catch (NoPermissionException e) {
				canDelete = false;
				String msg = e.getLocalizedMessage();
				if (msg != null && msg.startsWith("No permission to access Realm@")) {
					msg = "No permission to delete a new user.";
					Activator.getDefault().getLog()
					.log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, msg, new NoPermissionException(e.getProtectableObject(), msg)));
				} else {
					Activator.getDefault().getLog()
					.log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, msg, e));
				}
			}
		} else {
			// Refusing to delete the connected user is reported through an exception that is only
			// logged; the caller just sees false.
			NoPermissionException e = new NoPermissionException(user, "It is not possible to delete the current user.");
			Activator.getDefault().getLog()
			.log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getLocalizedMessage(), e));
		}
		return canDelete;
	}
}
