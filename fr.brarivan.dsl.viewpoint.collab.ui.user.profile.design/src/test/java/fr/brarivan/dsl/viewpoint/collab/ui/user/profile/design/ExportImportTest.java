/*
 * Tests the export and import wizards, each opened by HostLauncher.runPopupAction on a workspace
 * file or a repository resource. Each test registers an onShell action before the popup action
 * runs. The action records what the wizard shows in a list, which is compared with the expected
 * values once the popup action returns. Users are compared as sets of ids. Setup and checks on the
 * repository go through a separate administrator connection, which each test disconnects.
 */
package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.host.HostLauncher;
import fr.brarivan.dsl.viewpoint.collab.server.RepositoryServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.security.Realm;
import org.eclipse.emf.cdo.security.RealmUtil;
import org.eclipse.emf.cdo.security.SecurityFactory;
import org.eclipse.emf.cdo.security.User;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The popup actions open the export and import wizards, which copy user profiles
 * between the workspace and the repository.
 */
class ExportImportTest {

	@BeforeAll
	static void boot() throws Exception {
		HostTestSupport.start();
	}

	/**
	 * RealmUtil.allUsers gathers the users from the realm's items. Collecting their ids into a set
	 * makes the comparisons ignore order and duplicates.
	 */
	private static Set<String> userIds(Realm realm) {
		return RealmUtil.allUsers(realm.getItems()).stream().map(User::getId).collect(Collectors.toSet());
	}

	/** Fills the location page with the administrator's credentials and goes to the next page. */
	private static void connect(Shell shell) {
		List<Text> fields = HostTestSupport.fields(shell);
		fields.get(3).setText(HostTestSupport.ADMIN);
		fields.get(4).setText(HostTestSupport.ADMIN);
		HostTestSupport.press(shell, "Next >");
	}

	/** Connects as the administrator, then chooses the repository's user profile resource in the combo. */
	private static void chooseRepositoryUserProfiles(Shell shell) {
		connect(shell);
		Combo combo = HostTestSupport.find(shell, Combo.class).get(0);
		// select() fires no selection event, so the listeners are notified by hand for the page to
		// take the choice.
		combo.select(List.of(combo.getItems()).indexOf(RepositoryServer.USER_PROFILE_RESOURCE_PATH));
		combo.notifyListeners(SWT.Selection, new Event());
	}

	private static boolean finishEnabled(Shell shell) {
		return HostTestSupport.button(shell, "Finish").isEnabled();
	}

	@Test
	void exportCopiesTheLocalUsersIntoTheChosenRemoteResource() throws Exception {
		// The remote path is unique per run. It is created holding an empty realm, so the export
		// has an existing target and the result holds only exported users.
		String remotePath = "/export" + System.nanoTime() + ".userprofile";
		CDORepositoryManager manager = HostTestSupport.connect(HostTestSupport.ADMIN, HostTestSupport.ADMIN);
		CDOTransaction transaction = manager.getCurrentCDOSession().openTransaction();
		transaction.createResource(remotePath).getContents().add(SecurityFactory.eINSTANCE.createRealm());
		transaction.commit();

		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Export" + System.nanoTime());
		project.create(null);
		project.open(null);
		Realm local = SecurityFactory.eINSTANCE.createRealm();
		for (String id : List.of("ursula", "victor")) {
			User user = SecurityFactory.eINSTANCE.createUser();
			user.setId(id);
			local.getItems().add(user);
		}
		// Saved through EMF at the project's platform URI, so the workspace file exists before the
		// popup action is run on it.
		Resource resource = new ResourceSetImpl().createResource(URI.createPlatformResourceURI(project.getName() + "/users.userprofile", true));
		resource.getContents().add(local);
		resource.save(null);
		IFile file = project.getFile("users.userprofile");

		List<String> seen = new ArrayList<>();
		// seen records, in order: the local path prefilled from the selected file, then Finish's
		// state for a valid pair, for a local file not ending in .userprofile, and for a remote
		// path with no resource. The expected values are the file's URI, "true", "false", "false".
		List<Throwable> failures = HostTestSupport.onShell("Export User Profiles", shell -> {
			connect(shell);
			Text localPath = HostTestSupport.fields(shell).get(0);
			Combo remote = HostTestSupport.find(shell, Combo.class).get(0);
			seen.add(localPath.getText());
			remote.setText(remotePath);
			seen.add(String.valueOf(finishEnabled(shell)));
			localPath.setText("platform:/resource/" + project.getName() + "/users.txt");
			seen.add(String.valueOf(finishEnabled(shell)));
			localPath.setText("platform:/resource/" + project.getName() + "/users.userprofile");
			remote.setText("/absent.userprofile");
			seen.add(String.valueOf(finishEnabled(shell)));
			// Both valid values must be restored before Finish, since press fails on a disabled
			// button.
			remote.setText(remotePath);
			HostTestSupport.press(shell, "Finish");
		});
		HostLauncher.runPopupAction(file);
		assertTrue(failures.isEmpty(), failures::toString);
		assertEquals(List.of("platform:/resource/" + project.getName() + "/users.userprofile", "true", "false", "false"), seen);

		CDOView view = manager.getCurrentCDOSession().openView();
		// The remote realm started empty, so finding exactly the two local ids means the export
		// copied them.
		assertEquals(Set.of("ursula", "victor"), userIds((Realm) view.getResource(remotePath).getContents().get(0)));
		manager.disconnect();
	}

	@Test
	void importWritesTheRemoteUsersIntoTheLocalFile() throws Exception {
		CDORepositoryManager manager = HostTestSupport.connect(HostTestSupport.ADMIN, HostTestSupport.ADMIN);
		CDOView view = manager.getCurrentCDOSession().openView();
		// The remote ids are read before the wizard runs, to compare them later with the written
		// file.
		CDOResource remote = view.getResource(RepositoryServer.USER_PROFILE_RESOURCE_PATH);
		Set<String> remoteUsers = userIds((Realm) remote.getContents().get(0));

		List<String> seen = new ArrayList<>();
		List<Throwable> failures = HostTestSupport.onShell("Import User Profiles", shell -> {
			chooseRepositoryUserProfiles(shell);
			// The local path field has been prefilled from the project "LocalUserProfilesProject"
			// followed by the remote resource path.
			seen.add(HostTestSupport.fields(shell).get(0).getText());
			HostTestSupport.press(shell, "Finish");
		});
		HostLauncher.runPopupAction(remote);
		assertTrue(failures.isEmpty(), failures::toString);
		String localPath = "platform:/resource/LocalUserProfilesProject" + RepositoryServer.USER_PROFILE_RESOURCE_PATH;
		assertEquals(List.of(localPath), seen);
		manager.disconnect();

		Resource imported = new ResourceSetImpl().getResource(URI.createURI(localPath), true);
		// Requiring a non-empty set stops the equality below from passing when both sides are
		// empty.
		assertFalse(remoteUsers.isEmpty());
		assertEquals(remoteUsers, userIds((Realm) imported.getContents().get(0)));
	}

	@Test
	void importThatCannotWriteTheLocalFileKeepsTheWizardOpenWithTheError() throws Exception {
		// A regular temp file is used as a parent directory, so the local path cannot be created
		// and the write must fail.
		File notADirectory = File.createTempFile("blocker", ".txt");
		String localPath = new File(notADirectory, "users.userprofile").getPath();
		CDORepositoryManager manager = HostTestSupport.connect(HostTestSupport.ADMIN, HostTestSupport.ADMIN);
		CDOResource remote = manager.getCurrentCDOSession().openView().getResource(RepositoryServer.USER_PROFILE_RESOURCE_PATH);

		List<String> seen = new ArrayList<>();
		List<Throwable> failures = HostTestSupport.onShell("Import User Profiles", shell -> {
			chooseRepositoryUserProfiles(shell);
			HostTestSupport.fields(shell).get(0).setText(URI.createFileURI(localPath).toString());
			HostTestSupport.press(shell, "Finish");
			// Records whether the shell was disposed after Finish and the current page's error
			// message. The expected values are "false" and a message that contains the path.
			seen.add(String.valueOf(shell.isDisposed()));
			seen.add(((WizardDialog) shell.getData()).getCurrentPage().getErrorMessage());
			HostTestSupport.press(shell, "Cancel");
		});
		HostLauncher.runPopupAction(remote);
		// Disconnects before the assertions, so a failing assertion cannot leave the connection
		// open.
		manager.disconnect();
		assertTrue(failures.isEmpty(), failures::toString);
		assertEquals("false", seen.get(0));
		assertTrue(seen.get(1).contains(localPath), seen::toString);
	}
}
