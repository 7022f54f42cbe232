/*
 * Exercises the user creation, update and deletion services against a live repository. It works
 * through a collaborative session connected as the administrator, and answers each dialog by a
 * handler registered before the service that opens it. Created logins carry a nanoTime suffix so
 * runs against the same repository do not clash. Results are checked by saving, then reading the
 * repository's realm through a separate CDO view or by connecting with the new credentials. The
 * last test opens a second session as a READ user to check the refusals, and a role granting WRITE
 * on one user that lifts them.
 */
package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;
import fr.brarivan.dsl.viewpoint.collab.server.RepositoryServer;
import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.internal.dialogs.UserProfileInformationsDialog;
import fr.brarivan.dsl.viewpoint.collab.user.profile.ConcreteObjectPermission;
import fr.brarivan.dsl.viewpoint.collab.user.profile.UserProfileFactory;
import fr.brarivan.dsl.viewpoint.collab.user.profile.UserProfileUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.cdo.security.Access;
import org.eclipse.emf.cdo.security.Realm;
import org.eclipse.emf.cdo.security.RealmUtil;
import org.eclipse.emf.cdo.security.Role;
import org.eclipse.emf.cdo.security.SecurityFactory;
import org.eclipse.emf.cdo.security.User;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.sirius.tools.api.interpreter.ServiceInterpreter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Creating, updating and deleting users, on a session connected to the repository as the
 * administrator, and the repository's refusals for a user with READ access.
 */
class UserManagementTest {

	private CollaborativeSession session;

	private Realm realm;

	@BeforeEach
	void openSession() throws Exception {
		HostTestSupport.start();
		// The administrator logs in with ADMIN as both login and password, in a project whose name
		// is unique to this test.
		session = HostTestSupport.openConnectedSession("Users" + System.nanoTime(), HostTestSupport.ADMIN, HostTestSupport.ADMIN);
		realm = realm(session);
	}

	@AfterEach
	void closeSession() {
		session.close(null);
	}

	private Object service(String name, Object target) throws Exception {
		return service(session, name, target);
	}

	/**
	 * Evaluates a service in any session, so the reader session's services can be called too.
	 */
	private static Object service(CollaborativeSession in, String name, Object target) throws Exception {
		return ServiceInterpreter.evaluate(in, "service:" + name, (org.eclipse.emf.ecore.EObject) target);
	}

	private static Realm realm(CollaborativeSession in) {
		// The realm is the first root of the session's first semantic resource.
		return (Realm) in.getSemanticResources().iterator().next().getContents().get(0);
	}

	private static List<Text> fields(Shell shell) {
		return HostTestSupport.fields(shell);
	}

	private static String error(Shell shell) {
		// JFace stores the dialog as the shell's data, which gives access to its current error
		// message.
		return ((TitleAreaDialog) shell.getData()).getErrorMessage();
	}

	private static boolean okEnabled(Shell shell) {
		return HostTestSupport.button(shell, "OK").isEnabled();
	}

	/** Creates a user through the dialog, saves, and returns it. */
	private User createUser(String login, String password) throws Exception {
		List<Throwable> failures = HostTestSupport.onShell("User Creation", shell -> {
			fields(shell).get(0).setText(login);
			fields(shell).get(1).setText(password);
			HostTestSupport.press(shell, "OK");
		});
		User user = (User) service("createUser", realm);
		assertTrue(failures.isEmpty(), failures::toString);
		session.save(null);
		return user;
	}

	private Realm repositoryRealm(CDOView view) {
		// Reads the realm through a CDO view, independently of the session's own transaction.
		return (Realm) view.getResource(RepositoryServer.USER_PROFILE_RESOURCE_PATH).getContents().get(0);
	}

	@Test
	void createdUserIsStoredAndCanLogIn() throws Exception {
		String login = "carol" + System.nanoTime();
		createUser(login, "secret");
		// Connecting with the new login and password proves the stored user can log in.
		CDORepositoryManager carol = HostTestSupport.connect(login, "secret");
		try {
			CDOView view = carol.getCurrentCDOSession().openView();
			User stored = RealmUtil.findUser(repositoryRealm(view).getItems(), login);
			// The test expects the password to be stored as entered.
			assertEquals("secret", stored.getPassword().getEncrypted());
			assertEquals(Access.READ, stored.getDefaultAccessOverride());
			List<String> technicalRoles = UserProfileUtil.getTechnicalRoles(repositoryRealm(view)).stream().map(Role::getId).collect(Collectors.toList());
			assertFalse(technicalRoles.isEmpty());
			// A new user gets exactly the technical roles, in the same order.
			assertEquals(technicalRoles, stored.getRoles().stream().map(Role::getId).collect(Collectors.toList()));
		} finally {
			carol.disconnect();
		}
	}

	@Test
	void creationDialogRefusesMissingOrExistingLoginsAndCancelCreatesNothing() throws Exception {
		List<String> seen = new ArrayList<>();
		List<Throwable> failures = HostTestSupport.onShell("User Creation", shell -> {
			// Fields start empty, so OK is disabled with the empty-login error. The password is
			// filled next so that the following state shows only the login error: with the
			// administrator's login, the existing-login error.
			seen.add(okEnabled(shell) + " " + error(shell));
			fields(shell).get(1).setText("pw");
			fields(shell).get(0).setText(HostTestSupport.ADMIN);
			seen.add(okEnabled(shell) + " " + error(shell));
			fields(shell).get(0).setText("dave");
			// With login "dave" and an empty password, the empty-password error shows. Once "pw"
			// is entered, OK is enabled and no error remains, which is recorded as "true null".
			fields(shell).get(1).setText("");
			seen.add(okEnabled(shell) + " " + error(shell));
			fields(shell).get(1).setText("pw");
			seen.add(okEnabled(shell) + " " + error(shell));
			HostTestSupport.press(shell, "Cancel");
		});
		int users = RealmUtil.allUsers(realm.getItems()).size();
		// After Cancel, createUser returns null and the user count is unchanged.
		assertNull(service("createUser", realm));
		assertTrue(failures.isEmpty(), failures::toString);
		assertEquals(List.of("false " + UserProfileInformationsDialog.ERROR_MESSAGE_ABOUT_EMPTY_LOGIN,
				"false " + UserProfileInformationsDialog.ERROR_MESSAGE_ABOUT_SEVERAL_USERS_WITH_SAME_LOGIN,
				"false " + UserProfileInformationsDialog.ERROR_MESSAGE_ABOUT_EMPTY_PASSWORD, "true null"), seen);
		assertEquals(users, RealmUtil.allUsers(realm.getItems()).size());
	}

	@Test
	void updateChangesAnotherUserButNotTheConnectedLogin() throws Exception {
		User user = createUser("erin" + System.nanoTime(), "secret");
		String newLogin = "frank" + System.nanoTime();
		List<Throwable> failures = HostTestSupport.onShell("User Update", shell -> {
			fields(shell).get(0).setText(newLogin);
			fields(shell).get(1).setText("changed");
			HostTestSupport.press(shell, "OK");
		});
		service("updateUserInformations", user);
		assertTrue(failures.isEmpty(), failures::toString);
		session.save(null);
		// Connecting with the new login and password, then disconnecting, proves both updates
		// reached the repository.
		HostTestSupport.connect(newLogin, "changed").disconnect();

		// The flag starts true, so false can only come from reading the field.
		boolean[] editable = { true };
		failures = HostTestSupport.onShell("User Update", shell -> {
			// For the connected user, the login field must not be editable.
			editable[0] = fields(shell).get(0).getEditable();
			HostTestSupport.press(shell, "Cancel");
		});
		service("updateUserInformations", RealmUtil.findUser(realm.getItems(), HostTestSupport.ADMIN));
		assertTrue(failures.isEmpty(), failures::toString);
		assertFalse(editable[0]);
	}

	@Test
	void anotherUserIsDeletedButNotTheConnectedOne() throws Exception {
		String login = "gina" + System.nanoTime();
		User user = createUser(login, "secret");
		User admin = RealmUtil.findUser(realm.getItems(), HostTestSupport.ADMIN);
		// The connected administrator cannot be deleted, while another user can.
		assertTrue((Boolean) service("canDeleteUser", user));
		assertFalse((Boolean) service("canDeleteUser", admin));

		List<IStatus> logged = new ArrayList<>();
		ILogListener listener = (status, plugin) -> logged.add(status);
		// The listener is added only around the deletions and removed in finally, so it catches
		// just their log entries.
		Platform.addLogListener(listener);
		try {
			assertTrue((Boolean) service("deleteUser", user));
			// Deleting the connected user returns false and logs an error.
			assertFalse((Boolean) service("deleteUser", admin));
		} finally {
			Platform.removeLogListener(listener);
		}
		assertTrue(logged.stream().anyMatch(status -> status.getSeverity() == IStatus.ERROR
				&& "It is not possible to delete the current user.".equals(status.getMessage())));
		session.save(null);
		// The view is opened on the administrator's CDO session after the save, so it shows the
		// committed state.
		CDOView view = session.getRepositoryManager().getCurrentCDOSession().openView();
		assertNull(RealmUtil.findUser(repositoryRealm(view).getItems(), login));
		assertTrue(RealmUtil.findUser(repositoryRealm(view).getItems(), HostTestSupport.ADMIN) != null);
		view.close();
	}

	@Test
	void readUserIsRefusedUntilARoleGrantsWriteOnAnotherUser() throws Exception {
		String login = "hugo" + System.nanoTime();
		User reader = createUser(login, "secret");
		User other = createUser("ida" + System.nanoTime(), "secret");
		List<IStatus> logged = new ArrayList<>();
		ILogListener listener = (status, plugin) -> logged.add(status);
		// The reader session is opened before the listener is added, so only the service calls
		// that follow are logged.
		CollaborativeSession readerSession = HostTestSupport.openConnectedSession("Reader" + System.nanoTime(), login, "secret");
		Platform.addLogListener(listener);
		try {
			List<Throwable> failures = HostTestSupport.onShell("User Creation", shell -> {
				fields(shell).get(0).setText("jules" + System.nanoTime());
				fields(shell).get(1).setText("pw");
				HostTestSupport.press(shell, "OK");
			});
			// A user with READ access gets null from createUser, even though the dialog is filled
			// and confirmed.
			assertNull(service(readerSession, "createUser", realm(readerSession)));
			assertTrue(failures.isEmpty(), failures::toString);
			assertFalse((Boolean) service(readerSession, "canDeleteUser", RealmUtil.findUser(realm(readerSession).getItems(), other.getId())));
		} finally {
			Platform.removeLogListener(listener);
			readerSession.close(null);
		}
		assertTrue(logged.stream().anyMatch(status -> "No permission to add a new user.".equals(status.getMessage())));

		// As administrator, a new role gets a ConcreteObjectPermission granting WRITE on the other
		// user's URI, and the role is assigned to the reader.
		session.getTransactionalEditingDomain().getCommandStack().execute(new RecordingCommand(session.getTransactionalEditingDomain()) {
			@Override
			protected void doExecute() {
				Role userEditors = SecurityFactory.eINSTANCE.createRole("UserEditors" + System.nanoTime());
				ConcreteObjectPermission otherUserEditor = UserProfileFactory.eINSTANCE.createConcreteObjectPermission();
				otherUserEditor.setAccess(Access.WRITE);
				otherUserEditor.getUris().add(EcoreUtil.getURI(other).toString());
				userEditors.getPermissions().add(otherUserEditor);
				realm.getItems().add(userEditors);
				userEditors.getAssignees().add(reader);
			}
		});
		session.save(null);
		// A new reader session is opened after the save, so its view of the realm includes the new
		// role.
		readerSession = HostTestSupport.openConnectedSession("Reader" + System.nanoTime(), login, "secret");
		try {
			// With the role, the reader may now delete that user.
			assertTrue((Boolean) service(readerSession, "canDeleteUser", RealmUtil.findUser(realm(readerSession).getItems(), other.getId())));
		} finally {
			readerSession.close(null);
		}
	}
}
