/*
 * Opens a Sirius session on a workspace project holding a saved realm, then drives the viewpoint's
 * services through the service interpreter. It also makes model changes through recorded commands
 * and checks the rules applied inside the session: role and user listing across directories,
 * assignment by marker, rollback of duplicate logins, and refusal of role changes on the
 * administrator. A fresh project and session are created before each test and closed after it. The
 * realm used by the tests is the copy loaded by the session, not the one built in openSession.
 */
package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.services.UserWithSameLoginPreventerInstaller;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.cdo.security.Access;
import org.eclipse.emf.cdo.security.Directory;
import org.eclipse.emf.cdo.security.Realm;
import org.eclipse.emf.cdo.security.RealmUtil;
import org.eclipse.emf.cdo.security.Role;
import org.eclipse.emf.cdo.security.SecurityFactory;
import org.eclipse.emf.cdo.security.SecurityItem;
import org.eclipse.emf.cdo.security.User;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.sirius.business.api.session.SessionManager;
import org.eclipse.sirius.business.internal.session.SessionImpl;
import org.eclipse.sirius.tools.api.command.semantic.AddSemanticResourceCommand;
import org.eclipse.sirius.tools.api.interpreter.ServiceInterpreter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Roles and users of the realm, role assignment, duplicate logins and administrator role edits, on a
 * session opened on a workspace .userprofile file.
 */
class SessionRulesTest {

	/**
	 * The session opened in openSession and closed in closeSession.
	 */
	private SessionImpl session;

	/**
	 * The realm root as loaded in the session's resource set, so changes to it go through the
	 * session's editing domain.
	 */
	private Realm realm;

	@BeforeEach
	void openSession() throws Exception {
		HostTestSupport.start();
		// The nanoTime suffix gives each test a new project, so tests do not share files.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Local" + System.nanoTime());
		project.create(null);
		project.open(null);
		Realm model = SecurityFactory.eINSTANCE.createRealm();
		// The realm is built with users and roles at top level and, in the "Team" directory, bob
		// and Writer, so the listing tests can cover nested items.
		User admin = user(model.getItems(), HostTestSupport.ADMIN);
		admin.setDefaultAccessOverride(Access.WRITE);
		user(model.getItems(), "alice");
		Role reader = SecurityFactory.eINSTANCE.createRole();
		reader.setId("Reader");
		model.getItems().add(reader);
		Directory team = SecurityFactory.eINSTANCE.createDirectory();
		team.setName("Team");
		model.getItems().add(team);
		user(team.getItems(), "bob");
		Role writer = SecurityFactory.eINSTANCE.createRole();
		writer.setId("Writer");
		team.getItems().add(writer);
		URI modelURI = URI.createPlatformResourceURI(project.getName() + "/users.userprofile", true);
		Resource resource = new ResourceSetImpl().createResource(modelURI);
		resource.getContents().add(model);
		// The model is saved first so that the session can load it from the workspace.
		resource.save(null);

		session = new SessionImpl(URI.createPlatformResourceURI(project.getName() + "/local.aird", true));
		session.open();
		// Adding the semantic resource through a command keeps the change inside the session's
		// transactional editing domain.
		session.getTransactionalEditingDomain().getCommandStack().execute(new AddSemanticResourceCommand(session, modelURI, null));
		HostTestSupport.selectUserProfilesViewpoint(session);
		realm = (Realm) session.getSemanticResources().iterator().next().getContents().get(0);
	}

	@AfterEach
	void closeSession() {
		session.close(null);
	}

	private static User user(List<SecurityItem> items, String id) {
		User user = SecurityFactory.eINSTANCE.createUser();
		user.setId(id);
		items.add(user);
		return user;
	}

	/**
	 * Runs a change inside a RecordingCommand on the session's domain, so it happens in a write
	 * transaction where the session's listeners see it.
	 */
	private void run(Runnable change) {
		session.getTransactionalEditingDomain().getCommandStack().execute(new RecordingCommand(session.getTransactionalEditingDomain()) {
			@Override
			protected void doExecute() {
				change.run();
			}
		});
	}

	private Object service(String name, Object target, Object... arguments) throws Exception {
		// Evaluates "service:" + name on the target with the given arguments, the way the
		// viewpoint's expressions call the services.
		return ServiceInterpreter.evaluate(session, "service:" + name, (org.eclipse.emf.ecore.EObject) target, arguments);
	}

	private static Set<String> ids(Collection<?> items) {
		// Every item must be a User or a Role; any other type fails the Role cast.
		return items.stream().map(item -> item instanceof User ? ((User) item).getId() : ((Role) item).getId()).collect(Collectors.toSet());
	}

	@Test
	void rolesAndUsersAreListedWithThoseOfDirectories() throws Exception {
		// Writer only sits in the Team directory and bob only in the directory, so both must be
		// reached through it.
		assertEquals(Set.of("Reader", "Writer"), ids((Collection<?>) service("getAllRoles", realm)));
		assertEquals(Set.of(HostTestSupport.ADMIN, "alice", "bob"), ids((Collection<?>) service("getAllUsers", realm)));
	}

	@Test
	void assignmentFollowsTheMarkerAndSkipsAdministrators() throws Exception {
		Role reader = RealmUtil.findRole(realm.getItems(), "Reader");
		User alice = RealmUtil.findUser(realm.getItems(), "alice");
		// Any non-empty marker, in either case, assigns the role. The empty string unassigns it.
		service("updateAssignees", reader, "x", alice);
		assertTrue(reader.getAssignees().contains(alice));
		service("updateAssignees", reader, "", alice);
		assertFalse(reader.getAssignees().contains(alice));
		service("updateAssignees", reader, "X", alice);
		assertTrue(reader.getAssignees().contains(alice));
		service("updateAssignees", reader, "y", alice);
		assertTrue(reader.getAssignees().contains(alice));

		// A one-element array lets the dialog handler set a flag from inside the lambda.
		boolean[] informed = new boolean[1];
		// The handler answers the "Administrator roles" dialog with OK and collects any failure it
		// meets.
		List<Throwable> failures = HostTestSupport.onShell("Administrator roles", shell -> {
			informed[0] = true;
			HostTestSupport.press(shell, "OK");
		});
		User admin = RealmUtil.findUser(realm.getItems(), HostTestSupport.ADMIN);
		service("updateAssignees", reader, "x", admin);
		HostTestSupport.waitUntil(() -> informed[0]);
		assertTrue(informed[0] && failures.isEmpty());
		// The administrator is informed and stays without the role.
		assertFalse(reader.getAssignees().contains(admin));
	}

	@Test
	void usersWithAnExistingLoginAreRolledBack() {
		Directory team = (Directory) realm.getItems().stream().filter(Directory.class::isInstance).findFirst().get();
		// The second bob at top level duplicates the directory's bob, and renaming alice to the
		// administrator's login duplicates it too. Both are rolled back, while carol, who is new,
		// is kept.
		run(() -> user(realm.getItems(), "bob"));
		run(() -> RealmUtil.findUser(realm.getItems(), "alice").setId(HostTestSupport.ADMIN));
		run(() -> user(team.getItems(), "carol"));
		assertEquals(List.of(HostTestSupport.ADMIN, "alice", "bob", "carol"),
				RealmUtil.allUsers(realm.getItems()).stream().map(User::getId).sorted().collect(Collectors.toList()));

		// While the session is registered, the preventer installer sits as an adapter on the
		// session's resource set.
		assertNotNull(EcoreUtil.getExistingAdapter(session.getTransactionalEditingDomain().getResourceSet(), UserWithSameLoginPreventerInstaller.class));
		// Removed from the session manager, as closing does first: the adapter and the preventer go.
		SessionManager.INSTANCE.remove(session);
		assertNull(EcoreUtil.getExistingAdapter(session.getTransactionalEditingDomain().getResourceSet(), UserWithSameLoginPreventerInstaller.class));
		// With the preventer gone, a duplicate bob is no longer rolled back, so two users share
		// that login.
		run(() -> user(realm.getItems(), "bob"));
		assertEquals(2, RealmUtil.allUsers(realm.getItems()).stream().filter(user -> "bob".equals(user.getId())).count());
	}

	@Test
	void administratorRolesAreNotChanged() {
		Role reader = RealmUtil.findRole(realm.getItems(), "Reader");
		User admin = RealmUtil.findUser(realm.getItems(), HostTestSupport.ADMIN);
		boolean[] informed = new boolean[1];
		List<Throwable> failures = HostTestSupport.onShell("Administrator roles", shell -> {
			informed[0] = true;
			HostTestSupport.press(shell, "OK");
		});
		// The flag is checked right after run, so the dialog is expected to have been answered
		// before execute returns.
		run(() -> admin.getRoles().add(reader));
		assertTrue(informed[0] && failures.isEmpty());
		// The role added to the administrator is undone.
		assertTrue(admin.getRoles().isEmpty());

		User bob = RealmUtil.findUser(realm.getItems(), "bob");
		run(() -> bob.getRoles().add(reader));
		// A user who is not the administrator keeps the added role.
		assertEquals(List.of(reader), bob.getRoles());
	}
}
