/*
 * Drives the New wizard through its pages against the repository that HostTestSupport starts once,
 * then checks what Finish leaves behind. runWizard registers a shell poller before it opens the
 * dialog, because WizardDialog.open runs its own event loop until the dialog closes. The poller
 * puts its failures in a list that each test asserts is empty. The first test inspects the
 * connected session and its guards against duplicate logins and administrator role changes. The
 * second test points the wizard at a second server and stops it just before Finish, so the
 * connection fails only at the end.
 */
package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.host.HostLauncher;
import fr.brarivan.dsl.viewpoint.collab.server.RepositoryServer;
import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.services.UserWithSameLoginPreventerInstaller;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.security.Realm;
import org.eclipse.emf.cdo.security.RealmUtil;
import org.eclipse.emf.cdo.security.Role;
import org.eclipse.emf.cdo.security.SecurityFactory;
import org.eclipse.emf.cdo.security.User;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.SessionManager;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The New wizard connects a new local project to the repository's user profiles.
 */
class ConnectWizardTest {

	@BeforeAll
	static void boot() throws Exception {
		HostTestSupport.start();
	}

	/**
	 * Opens the wizard found in the registry; on its location page the action may change the fields
	 * before the administrator's credentials are typed, then the resource and project are chosen;
	 * the last action is given the shell once Finish has run.
	 */
	private static List<Throwable> runWizard(String projectName, Consumer<List<Text>> location, Runnable beforeFinish,
			Consumer<Shell> afterFinish) throws Exception {
		// The poller must be registered before open() below. Fields 3 and 4 receive the
		// administrator's credentials after the location action runs, so an action that only edits
		// the other location fields leaves them in place.
		List<Throwable> failures = HostTestSupport.onShell(HostLauncher.NEW_WIZARD_NAME, shell -> {
			List<Text> fields = HostTestSupport.fields(shell);
			location.accept(fields);
			fields.get(3).setText(HostTestSupport.ADMIN);
			fields.get(4).setText(HostTestSupport.ADMIN);
			HostTestSupport.press(shell, "Next >");
			Combo combo = HostTestSupport.find(shell, Combo.class).get(0);
			// In SWT, Combo.select fires no selection event, so the listeners are notified by hand
			// to make the page act on the choice.
			combo.select(List.of(combo.getItems()).indexOf(RepositoryServer.USER_PROFILE_RESOURCE_PATH));
			combo.notifyListeners(SWT.Selection, new Event());
			// After Next the project page is shown, so the first bordered field is now the project
			// name.
			HostTestSupport.fields(shell).get(0).setText(projectName);
			beforeFinish.run();
			HostTestSupport.press(shell, "Finish");
			afterFinish.accept(shell);
		});
		INewWizard wizard = HostLauncher.createNewWizard(HostLauncher.NEW_WIZARD_NAME);
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		// open() returns only once the dialog is closed, so by then the action has either run or
		// its one-minute poll has expired.
		new WizardDialog(null, wizard).open();
		return failures;
	}

	/**
	 * Model changes on a Sirius session must go through a write transaction. Executing a
	 * RecordingCommand on the session's command stack gives the change one.
	 */
	private static void run(Session session, Runnable change) {
		session.getTransactionalEditingDomain().getCommandStack().execute(new RecordingCommand(session.getTransactionalEditingDomain()) {
			@Override
			protected void doExecute() {
				change.run();
			}
		});
	}

	@Test
	void finishCreatesTheProjectAndConnectsItsSession() throws Exception {
		// The nanosecond suffix keeps the project name distinct from those of other runs in the
		// same workspace.
		String name = "Connected" + System.nanoTime();
		List<Throwable> failures = runWizard(name, fields -> { }, () -> { }, shell -> { });
		assertTrue(failures.isEmpty(), failures::toString);

		URI airdURI = URI.createPlatformResourceURI(name + "/" + name + ".aird", true);
		assertTrue(ResourcesPlugin.getWorkspace().getRoot().getProject(name).getFile(name + ".aird").exists());
		// Loads the aird in a fresh resource set, so the check reads what was saved to disk and
		// not the session's in-memory copy.
		DAnalysis saved = (DAnalysis) new ResourceSetImpl().getResource(airdURI, true).getContents().get(0);
		assertEquals("User Profiles", saved.getOwnedViews().get(0).getViewpoint().getName());

		// get() fails the test if no open session owns the new aird.
		Session session = SessionManager.INSTANCE.getSessions().stream()
				.filter(candidate -> airdURI.equals(candidate.getSessionResource().getURI())).findFirst().get();
		Resource semantic = session.getSemanticResources().iterator().next();
		assertEquals(RepositoryServer.USER_PROFILE_RESOURCE_PATH, ((CDOResource) semantic).getPath());
		// This adapter on the session's resource set shows that the duplicate-login preventer was
		// installed during the connection.
		assertNotNull(EcoreUtil.getExistingAdapter(session.getTransactionalEditingDomain().getResourceSet(), UserWithSameLoginPreventerInstaller.class));

		Realm realm = (Realm) semantic.getContents().get(0);
		int users = RealmUtil.allUsers(realm.getItems()).size();
		// Adds a second user with the administrator's login. An unchanged user count afterwards
		// means the preventer kept it out of the realm.
		run(session, () -> {
			User duplicate = SecurityFactory.eINSTANCE.createUser();
			duplicate.setId(HostTestSupport.ADMIN);
			realm.getItems().add(duplicate);
		});
		assertEquals(users, RealmUtil.allUsers(realm.getItems()).size());

		boolean[] informed = new boolean[1];
		// Registered before the role change, because the dialog opens while that command runs.
		List<Throwable> dialogFailures = HostTestSupport.onShell("Administrator roles", shell -> {
			informed[0] = true;
			HostTestSupport.press(shell, "OK");
		});
		User admin = RealmUtil.findUser(realm.getItems(), HostTestSupport.ADMIN);
		Role role = realm.getAllRoles().get(0);
		run(session, () -> admin.getRoles().add(role));
		// For example, adding a role to admin must show the "Administrator roles" dialog, which is
		// confirmed with OK, and the role must not stay on the administrator.
		assertTrue(informed[0] && dialogFailures.isEmpty());
		assertFalse(admin.getRoles().contains(role));
		session.close(null);
	}

	@Test
	void failureShowsTheErrorAndRemovesTheCreatedProject() throws Exception {
		// A second server on a free port, with repository name "stopped", lets this test break the
		// connection without touching the shared server.
		int port = HostTestSupport.freePort();
		RepositoryServer stopped = new RepositoryServer("localhost", port, "stopped", HostTestSupport.ADMIN, HostTestSupport.ADMIN);
		stopped.start();
		String name = "Failed" + System.nanoTime();
		List<IStatus> logged = new ArrayList<>();
		ILogListener listener = (status, plugin) -> logged.add(status);
		Platform.addLogListener(listener);
		String[] shown = new String[1];
		try {
			// Fields 1 and 2 receive this server's port and repository name. Stopping the server
			// once the project page is reached makes the connection succeed at Next but fail at
			// Finish.
			List<Throwable> failures = runWizard(name, fields -> {
				fields.get(1).setText(String.valueOf(port));
				fields.get(2).setText("stopped");
			}, stopped::stop, shell -> {
				// A shell that is still open means Finish failed and kept the wizard. Back returns
				// to the previous page, whose error message is read through the WizardDialog that
				// JFace stores as the shell's data. If the shell was disposed, shown[0] stays null
				// and the assertion below fails.
				if (!shell.isDisposed()) {
					HostTestSupport.press(shell, "< Back");
					shown[0] = ((WizardPage) ((WizardDialog) shell.getData()).getCurrentPage()).getErrorMessage();
					HostTestSupport.press(shell, "Cancel");
				}
			});
			assertTrue(failures.isEmpty(), failures::toString);
			assertEquals("Error while connecting to remote repository", shown[0]);
		} finally {
			Platform.removeLogListener(listener);
			// Clears the plug-in's instance-scope preferences, so later tests start from the
			// defaults and not from values this run left there.
			InstanceScope.INSTANCE.getNode(CDOSiriusActivator.PLUGIN_ID).clear();
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// The project created before the failure must have been removed.
		assertFalse(project.exists());
		assertTrue(logged.stream().anyMatch(status -> status.getSeverity() == IStatus.ERROR
				&& "Error while connecting to remote repository".equals(status.getMessage())), logged::toString);
	}
}
