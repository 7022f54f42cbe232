/*
 * Calls the design bundle's permission services through the Sirius service interpreter on a
 * freshly connected session. Each dialog a service opens is answered by an onShell action
 * registered just before the call. Every test gets a new session and a new role added to the
 * repository's realm, and the session is closed afterwards. Add services return the new
 * permission, or null when cancelled or given an empty pattern. The choose and check actions also
 * record the dialog's preselection, which shows that an update starts from the stored value. The
 * concrete object test also checks which repository objects PossibleRelatedEObjectComputer offers.
 */
package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;
import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.services.PossibleRelatedEObjectComputer;
import fr.brarivan.dsl.viewpoint.collab.user.profile.ConcreteObjectPermission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.cdo.eresource.EresourcePackage;
import org.eclipse.emf.cdo.security.ClassPermission;
import org.eclipse.emf.cdo.security.Directory;
import org.eclipse.emf.cdo.security.PackagePermission;
import org.eclipse.emf.cdo.security.Realm;
import org.eclipse.emf.cdo.security.ResourcePermission;
import org.eclipse.emf.cdo.security.Role;
import org.eclipse.emf.cdo.security.SecurityFactory;
import org.eclipse.emf.cdo.security.SecurityPackage;
import org.eclipse.emf.cdo.security.User;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.sirius.tools.api.interpreter.ServiceInterpreter;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DRepresentation;
import org.eclipse.sirius.viewpoint.DView;
import org.eclipse.sirius.viewpoint.ViewpointPackage;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Class, package, resource and concrete object permissions, on a session connected to the
 * repository as the administrator.
 */
class PermissionTest {

	/**
	 * Opened per test as the administrator, in a new project.
	 */
	private CollaborativeSession session;

	/**
	 * Added to the realm before each test; the permissions under test are created on it.
	 */
	private Role role;

	@BeforeEach
	void openSession() throws Exception {
		// start() boots only on its first call, so calling it before every test adds nothing after
		// the first.
		HostTestSupport.start();
		session = HostTestSupport.openConnectedSession("Permissions" + System.nanoTime(), HostTestSupport.ADMIN, HostTestSupport.ADMIN);
		// The session's first semantic resource is the repository's user profile resource, with
		// the realm as its first root.
		Realm realm = (Realm) session.getSemanticResources().iterator().next().getContents().get(0);
		role = SecurityFactory.eINSTANCE.createRole();
		// The nanosecond suffix gives each test's role its own id within the shared repository.
		role.setId("Role" + System.nanoTime());
		// Adding to the realm needs a write transaction on the session's editing domain.
		session.getTransactionalEditingDomain().getCommandStack().execute(new RecordingCommand(session.getTransactionalEditingDomain()) {
			@Override
			protected void doExecute() {
				realm.getItems().add(role);
			}
		});
	}

	@AfterEach
	void closeSession() {
		session.close(null);
	}

	/** Calls the service while the action drives the dialog titled so. */
	private Object service(String name, EObject target, String dialog, Consumer<Shell> action) throws Exception {
		// The poller must already run when the service opens its dialog during evaluate.
		List<Throwable> failures = HostTestSupport.onShell(dialog, action);
		// "service:" plus the name calls that Java service, with the target as the object it is
		// evaluated on.
		Object result = ServiceInterpreter.evaluate(session, "service:" + name, target);
		// Failures are checked only after evaluate, once the dialog action has run.
		assertTrue(failures.isEmpty(), failures::toString);
		return result;
	}

	private static Consumer<Shell> choose(String element, List<String> seen) {
		return shell -> {
			// Records every item of the first CCombo and then its current text, so the last
			// recorded entry is the preselected value. It then types the choice and confirms.
			CCombo combo = HostTestSupport.find(shell, CCombo.class).get(0);
			seen.addAll(Arrays.asList(combo.getItems()));
			seen.add(combo.getText());
			combo.setText(element);
			HostTestSupport.press(shell, "OK");
		};
	}

	private static Consumer<Shell> cancel() {
		// Cancelling makes the add services return null without adding a permission.
		return shell -> HostTestSupport.press(shell, "Cancel");
	}

	@Test
	void classPermissionTakesAClassOfThePackageRegistry() throws Exception {
		List<String> seen = new ArrayList<>();
		// Classes are listed by the fully qualified names of the CDO security interfaces. Choosing
		// org.eclipse.emf.cdo.security.User must yield SecurityPackage.Literals.USER.
		ClassPermission permission = (ClassPermission) service("addClassPermission", role, "Class Permission", choose(User.class.getName(), seen));
		assertTrue(seen.contains(User.class.getName()) && seen.contains(Role.class.getName()), seen::toString);
		assertEquals(SecurityPackage.Literals.USER, permission.getApplicableClass());
		assertEquals(List.of(permission), role.getPermissions());
		// A cancelled add returns null, and the role still has exactly one permission.
		assertNull(service("addClassPermission", role, "Class Permission", cancel()));
		assertEquals(1, role.getPermissions().size());

		seen.clear();
		service("updateClassPermission", permission, "Class Permission", choose(Role.class.getName(), seen));
		// The last recorded entry is the combo text before the change, so the update starts from
		// the stored class, User.
		assertEquals(User.class.getName(), seen.get(seen.size() - 1));
		assertEquals(SecurityPackage.Literals.ROLE, permission.getApplicableClass());
	}

	@Test
	void packagePermissionTakesAPackageOfThePackageRegistry() throws Exception {
		List<String> seen = new ArrayList<>();
		// Packages are listed by namespace URI, and both the security and the eresource packages
		// must be offered.
		PackagePermission permission = (PackagePermission) service("addPackagePermission", role, "EPackage Permission", choose(SecurityPackage.eNS_URI, seen));
		assertTrue(seen.contains(SecurityPackage.eNS_URI) && seen.contains(EresourcePackage.eNS_URI), seen::toString);
		assertEquals(SecurityPackage.eINSTANCE, permission.getApplicablePackage());
		assertNull(service("addPackagePermission", role, "EPackage Permission", cancel()));
		assertEquals(List.of(permission), role.getPermissions());

		seen.clear();
		service("updatePackagePermission", permission, "EPackage Permission", choose(EresourcePackage.eNS_URI, seen));
		// The update dialog preselects the currently stored package.
		assertEquals(SecurityPackage.eNS_URI, seen.get(seen.size() - 1));
		assertEquals(EresourcePackage.eINSTANCE, permission.getApplicablePackage());
	}

	private static Consumer<Shell> pattern(String pattern, boolean[] titled) {
		return shell -> {
			// titled is set when any label reads "Resource Permission". The pattern goes into the
			// last editable Text in tree order.
			titled[0] = HostTestSupport.find(shell, Label.class).stream().anyMatch(label -> "Resource Permission".equals(label.getText()));
			Text text = HostTestSupport.find(shell, Text.class).stream().filter(Text::getEditable).reduce((first, last) -> last).get();
			text.setText(pattern);
			HostTestSupport.press(shell, "OK");
		};
	}

	@Test
	void resourcePermissionTakesANonEmptyPattern() throws Exception {
		boolean[] titled = new boolean[1];
		ResourcePermission permission = (ResourcePermission) service("addResourcePermission", role, "Resource Permission", pattern("/shared/.*", titled));
		assertTrue(titled[0]);
		assertEquals("/shared/.*", permission.getPattern());
		// With an empty pattern, add returns null and the role keeps its single permission.
		assertNull(service("addResourcePermission", role, "Resource Permission", pattern("", titled)));
		assertEquals(List.of(permission), role.getPermissions());
		service("updateResourcePermission", permission, "Resource Permission", pattern("/other/.*", titled));
		assertEquals("/other/.*", permission.getPattern());
		// An empty pattern on update leaves the stored pattern unchanged.
		service("updateResourcePermission", permission, "Resource Permission", pattern("", titled));
		assertEquals("/other/.*", permission.getPattern());
	}

	/** Checks the candidates that are among the objects, unchecks the others, and finishes. */
	private static Consumer<Shell> check(Collection<? extends EObject> objects, List<EObject> preselected) {
		// Reads each row's checked state before rewriting it, so preselected holds what the wizard
		// checked when it opened. Each row is then checked exactly when its data is among the
		// objects.
		return shell -> {
			for (TableItem item : HostTestSupport.find(shell, Table.class).get(0).getItems()) {
				if (item.getChecked()) {
					preselected.add((EObject) item.getData());
				}
				item.setChecked(objects.contains(item.getData()));
			}
			HostTestSupport.press(shell, "Finish");
		};
	}

	@Test
	void concreteObjectPermissionStoresTheUrisOfTheChosenObjects() throws Exception {
		// The setup data is committed through a separate administrator connection, which is then
		// closed, so it is ordinary committed repository content when the session reads it.
		CDORepositoryManager manager = HostTestSupport.connect(HostTestSupport.ADMIN, HostTestSupport.ADMIN);
		CDOTransaction setup = manager.getCurrentCDOSession().openTransaction();
		// The nanosecond folder keeps this run's resources apart from earlier ones in the same
		// repository.
		String folder = "/shared" + System.nanoTime();
		Directory directory = SecurityFactory.eINSTANCE.createDirectory();
		directory.getItems().add(SecurityFactory.eINSTANCE.createUser());
		setup.createResource(folder + "/model.xmi").getContents().add(directory);
		DAnalysis analysis = ViewpointPackage.createDAnalysis();
		DView view = ViewpointPackage.createDView();
		DRepresentation representation = ViewpointPackage.createDRepresentation();
		representation.setName("Diagram");
		view.getOwnedRepresentations().add(representation);
		analysis.getOwnedViews().add(view);
		setup.createResource(folder + "/representations.aird").getContents().add(analysis);
		setup.commit();
		manager.disconnect();

		CDOTransaction transaction = session.getRepositoryManager().getOrCreateTransaction(session);
		PossibleRelatedEObjectComputer computer = new PossibleRelatedEObjectComputer(transaction);
		// Computes the candidates over the session's transaction. None may come from a
		// .userprofile resource.
		computer.run(new NullProgressMonitor());
		List<String> found = new ArrayList<>();
		for (EObject object : computer.getPossibleRelatedEObjects()) {
			// Candidates are compared by URI string, which identifies each object whichever view
			// loaded it.
			found.add(EcoreUtil.getURI(object).toString());
			assertFalse(object.eResource().getURI().toString().endsWith(".userprofile"), object::toString);
		}
		// The expected candidates are the directory, its user, the analysis, its view and its
		// representation.
		EObject sessionDirectory = transaction.getResource(folder + "/model.xmi").getContents().get(0);
		DAnalysis sessionAnalysis = (DAnalysis) transaction.getResource(folder + "/representations.aird").getContents().get(0);
		DView sessionView = sessionAnalysis.getOwnedViews().get(0);
		DRepresentation sessionRepresentation = sessionView.getOwnedRepresentations().get(0);
		for (EObject expected : List.of(sessionDirectory, sessionDirectory.eContents().get(0), sessionAnalysis, sessionView, sessionRepresentation)) {
			assertTrue(found.contains(EcoreUtil.getURI(expected).toString()), expected::toString);
		}

		List<EObject> preselected = new ArrayList<>();
		ConcreteObjectPermission permission = (ConcreteObjectPermission) service("addConcreteObjectPermission", role,
				"Concrete Object Permission creation", check(List.of(sessionView, sessionRepresentation), preselected));
		// A new permission opens with nothing checked.
		assertTrue(preselected.isEmpty());
		// The chosen objects are stored as URI strings, view first and representation second.
		assertEquals(List.of(EcoreUtil.getURI(sessionView).toString(), EcoreUtil.getURI(sessionRepresentation).toString()), permission.getUris());
		assertEquals(List.of(permission), role.getPermissions());
		// Computing the header label must not leave adapters on the representation, so the adapter
		// count is compared before and after.
		int adapters = sessionRepresentation.eAdapters().size();
		String header = (String) ServiceInterpreter.evaluate(session, "service:getConcreteObjectPermissionHeaderLabel", permission);
		// For example, the header must begin with "ConcreteObjectPermission : " and include the
		// representation's name, "Diagram".
		assertTrue(header.startsWith("ConcreteObjectPermission : ") && header.contains("Diagram"), header);
		assertEquals(adapters, sessionRepresentation.eAdapters().size());

		// The update wizard reopens with the stored view and representation checked. Checking only
		// the analysis replaces the stored list with its URI.
		service("updateConcreteObjectPermission", permission, "Concrete Object Permission creation", check(List.of(sessionAnalysis), preselected));
		assertEquals(List.of(sessionView, sessionRepresentation), preselected);
		assertEquals(List.of(EcoreUtil.getURI(sessionAnalysis).toString()), permission.getUris());
	}
}
