package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design;

import fr.brarivan.dsl.viewpoint.collab.api.CDOAuthenticationManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.model.cdoconfig.utils.CDOConfigUtils;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;
import fr.brarivan.dsl.viewpoint.collab.host.HostRuntime;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;
import fr.brarivan.dsl.viewpoint.collab.server.RepositoryServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.sirius.business.api.componentization.ViewpointRegistry;
import org.eclipse.sirius.business.api.session.DefaultLocalSessionCreationOperation;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.tools.api.command.semantic.AddSemanticResourceCommand;
import org.eclipse.sirius.ui.business.api.viewpoint.ViewpointSelectionCallback;
import org.eclipse.sirius.ui.business.internal.commands.ChangeViewpointSelectionCommand;
import org.eclipse.sirius.viewpoint.description.Viewpoint;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.osgi.framework.launch.Framework;

/**
 * Boots the host once per test JVM (repository server stand-in, OSGi runtime, display) and drives
 * dialogs by their widgets.
 */
public final class HostTestSupport {

	public static final String ADMIN = "admin";

	private static Framework framework;

	private static RepositoryServer server;

	private HostTestSupport() {
	}

	/** Starts the server, the runtime and the display, once. */
	public static synchronized Framework start() throws Exception {
		// synchronized plus the null check make the first caller boot everything; later callers
		// just get the same framework.
		if (framework == null) {
			// The repository port is picked before the runtime starts and stays in this property;
			// port() reads it back.
			System.setProperty("repository.port", String.valueOf(freePort()));
			// The runtime comes first: EMF sees the workspace only when OSGi runs before it is used.
			framework = HostRuntime.start(Files.createTempDirectory("workspace").toFile());
			RepositoryConfig config = CDOConfigUtils.createDefaultRepositoryConfig();
			// Only the host part of the configured location is used, e.g. "localhost:2036" gives
			// "localhost". The port comes from the property.
			server = new RepositoryServer(config.getHostLocation().split(":")[0], port(), config.getRepositoryName(), ADMIN, ADMIN);
			server.start();
			// Creates the display on the calling thread, which then serves as the UI thread for
			// every dialog the tests drive.
			Display.getDefault();
		}
		return framework;
	}

	public static int port() {
		return Integer.parseInt(System.getProperty("repository.port"));
	}

	public static int freePort() throws Exception {
		// Port 0 lets the OS choose a free port. Closing the socket releases it, so it is only
		// free at the time of the call.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** A repository manager connected with the given credentials. */
	public static CDORepositoryManager connect(String login, String password) throws Exception {
		RepositoryConfig config = CDOConfigUtils.createDefaultRepositoryConfig();
		// The credentials go to the authentication manager for this config before connect, which
		// is what the connection uses.
		CDOAuthenticationManagerRegistry.getAuthenticationManager(config).setCredentials(login, password);
		CDORepositoryManager manager = new CDORepositoryManager(config);
		manager.connect();
		return manager;
	}

	/**
	 * Opens a session the way the Connect wizard does: new aird in a new project, connected with the
	 * given credentials, the repository's user profile resource added, the "User Profiles" viewpoint
	 * selected.
	 */
	public static CollaborativeSession openConnectedSession(String projectName, String login, String password) throws Exception {
		CDORepositoryManager manager = connect(login, password);
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		project.create(null);
		project.open(null);
		DefaultLocalSessionCreationOperation operation = new DefaultLocalSessionCreationOperation(
				URI.createPlatformResourceURI(projectName + "/" + projectName + ".aird", true), null);
		operation.execute();
		CollaborativeSession session = (CollaborativeSession) operation.getCreatedSession();
		// The manager is keyed by the session's aird URI before a transaction is requested for the
		// session.
		manager.setId(session.getSessionResource().getURI().toString());
		CDOTransaction transaction = manager.getOrCreateTransaction(session);
		session.connect(manager.getRepositoryConfig());
		URI uri = transaction.getResource(RepositoryServer.USER_PROFILE_RESOURCE_PATH).getURI();
		session.getTransactionalEditingDomain().getCommandStack().execute(new AddSemanticResourceCommand(session, uri, null));
		selectUserProfilesViewpoint(session);
		return session;
	}

	/** Selects the registered "User Profiles" viewpoint in a session. */
	public static void selectUserProfilesViewpoint(Session session) {
		Viewpoint viewpoint = null;
		for (Viewpoint registered : ViewpointRegistry.getInstance().getViewpoints()) {
			if ("User Profiles".equals(registered.getName())) {
				// The viewpoint is resolved in the session's resource set so the selection refers
				// to that set's instance. The last matching name wins, and if none is registered
				// null is passed.
				EObject resolved = session.getTransactionalEditingDomain().getResourceSet().getEObject(EcoreUtil.getURI(registered), true);
				viewpoint = (Viewpoint) resolved;
			}
		}
		session.getTransactionalEditingDomain().getCommandStack().execute(new ChangeViewpointSelectionCommand(session,
				new ViewpointSelectionCallback(), Collections.singleton(viewpoint), Collections.emptySet(), true, null));
	}

	/**
	 * Runs the action on the first shell titled so that opens on the display (the caller then runs
	 * what opens it), and returns the list the action's failures go to.
	 */
	public static List<Throwable> onShell(String title, Consumer<Shell> action) {
		List<Throwable> failures = new ArrayList<>();
		Display display = Display.getDefault();
		Runnable[] poll = new Runnable[1];
		// Polling stops silently after one minute. A shell that never appears records no failure.
		long deadline = System.currentTimeMillis() + 60000;
		// Held in an array so the lambda can reschedule itself.
		poll[0] = () -> {
			for (Shell shell : display.getShells()) {
				// Only the first visible shell with the exact title is handled, and the action
				// runs at most once.
				if (shell.isVisible() && title.equals(shell.getText())) {
					try {
						action.accept(shell);
					} catch (Throwable e) {
						failures.add(e);
						// Closing the shell after a failure lets the caller's blocking open()
						// return instead of hanging.
						shell.close();
					}
					return;
				}
			}
			if (System.currentTimeMillis() < deadline) {
				display.timerExec(50, poll[0]);
			}
		};
		// The timer fires only while something runs the event loop, normally the dialog the caller
		// opens next.
		display.timerExec(50, poll[0]);
		// Filled later on the UI thread, so it is only complete once the blocking call that shows
		// the shell has returned.
		return failures;
	}

	/** Runs the event loop until the condition holds or a minute passes. */
	public static void waitUntil(BooleanSupplier condition) {
		Display display = Display.getDefault();
		long deadline = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			if (!display.readAndDispatch()) {
				// A 20 ms timer wakes sleep() so the condition is rechecked even when no events
				// arrive.
				display.timerExec(20, () -> { });
				display.sleep();
			}
		}
	}

	/** The widgets of a type under a composite, in tree order. */
	public static <T extends Control> List<T> find(Composite root, Class<T> type) {
		List<T> found = new ArrayList<>();
		// Depth first, each control before its children, so indexes follow the layout's creation
		// order.
		for (Control child : root.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(find((Composite) child, type));
			}
		}
		return found;
	}

	/** The visible text fields (bordered texts) under a composite, in tree order. */
	public static List<Text> fields(Composite root) {
		List<Text> fields = new ArrayList<>();
		for (Text text : find(root, Text.class)) {
			// Only visible bordered texts count, so indexes refer to the input fields shown on the
			// current page.
			if (text.isVisible() && (text.getStyle() & SWT.BORDER) != 0) {
				fields.add(text);
			}
		}
		return fields;
	}

	/** The button with that text (mnemonics ignored). */
	public static Button button(Composite root, String text) {
		for (Button button : find(root, Button.class)) {
			// Mnemonic markers are dropped, e.g. "&Next >" matches "Next >".
			if (text.equals(button.getText().replace("&", ""))) {
				return button;
			}
		}
		throw new AssertionError("No button " + text);
	}

	/** Presses a button, as a click does. */
	public static void press(Composite root, String text) {
		Button button = button(root, text);
		// notifyListeners fires even on a disabled button, so a disabled one is refused here the
		// way a click would be.
		if (!button.isEnabled()) {
			throw new AssertionError("Button disabled: " + text);
		}
		button.notifyListeners(SWT.Selection, new Event());
	}
}
