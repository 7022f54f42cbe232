// The host launcher (the workbench's role): starts the runtime, which connects to the repository server
// stand-in running as its own program, then opens on the display what the workbench's menus would: the
// plug-in's New wizard, or one of its popup menu actions on a workspace file ("export FILE") or on a
// repository resource ("import PATH").
package fr.brarivan.dsl.viewpoint.collab.host;

import java.io.File;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.launch.Framework;

import fr.brarivan.dsl.viewpoint.collab.api.CDOAuthenticationManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.model.cdoconfig.utils.CDOConfigUtils;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

/**
 * Starts the host. Settings (system properties): repository.host, repository.port, repository.name,
 * repository.admin.login, repository.admin.password, workspace.
 */
public final class HostLauncher {

	/**
	 * The name of the New wizard the launcher opens.
	 */
	public static final String NEW_WIZARD_NAME = "Connect to Shared User Profiles Project"; //$NON-NLS-1$

	private HostLauncher() {
	}

	/**
	 * @param args
	 *            nothing, "export FILE" (a workspace path) or "import PATH" (a repository path)
	 * @throws Exception
	 *             when the host cannot start
	 */
	public static void main(String[] args) throws Exception {
		RepositoryConfig config = CDOConfigUtils.createDefaultRepositoryConfig();
		String login = System.getProperty("repository.admin.login", "admin"); //$NON-NLS-1$ //$NON-NLS-2$
		String password = System.getProperty("repository.admin.password", "admin"); //$NON-NLS-1$ //$NON-NLS-2$
		// The runtime comes first: EMF sees the workspace only when OSGi runs before it is used.
		Framework framework = HostRuntime.start(new File(System.getProperty("workspace", "workspace"))); //$NON-NLS-1$ //$NON-NLS-2$
		Display display = Display.getDefault();
		try {
			if (args.length == 0) {
				INewWizard wizard = createNewWizard(NEW_WIZARD_NAME);
				wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
				new WizardDialog(null, wizard).open();
			} else if ("export".equals(args[0])) { //$NON-NLS-1$
				runPopupAction(ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(args[1])));
			} else if ("import".equals(args[0])) { //$NON-NLS-1$
				CDOAuthenticationManagerRegistry.getAuthenticationManager(config).setCredentials(login, password);
				CDORepositoryManager manager = new CDORepositoryManager(config);
				manager.connect();
				CDOView view = manager.getCurrentCDOSession().openView();
				runPopupAction(view.getResource(args[1]));
				view.close();
				manager.disconnect();
			}
		} finally {
			HostRuntime.stop(framework);
			display.dispose();
		}
	}

	/**
	 * Creates the wizard contributed to the New menu under a name.
	 * 
	 * @param name
	 *            the name of the wizard
	 * @return the wizard, not yet initialized.
	 * @throws CoreException
	 *             when the wizard cannot be created
	 */
	public static INewWizard createNewWizard(String name) throws CoreException {
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.newWizards")) { //$NON-NLS-1$
			if ("wizard".equals(element.getName()) && name.equals(element.getAttribute("name"))) { //$NON-NLS-1$ //$NON-NLS-2$
				return (INewWizard) element.createExecutableExtension("class"); //$NON-NLS-1$
			}
		}
		throw new IllegalArgumentException("No New wizard named " + name); //$NON-NLS-1$
	}

	/**
	 * Runs, on a selection of one object, the first popup menu action contributed for it: its object
	 * class is a type of the object, and its name filter matches the object's name when it has one.
	 * 
	 * @param selected
	 *            the selected object
	 * @throws CoreException
	 *             when the action cannot be created
	 */
	public static void runPopupAction(Object selected) throws CoreException {
		for (IConfigurationElement contribution : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.popupMenus")) { //$NON-NLS-1$
			if (contributesTo(contribution, selected)) {
				// Unlike the workbench, which puts every action of every matching contribution in
				// the menu for the user to choose, this runs only the first action of the first
				// match, with no enablement check.
				IConfigurationElement actionElement = contribution.getChildren("action")[0]; //$NON-NLS-1$
				IObjectActionDelegate delegate = (IObjectActionDelegate) actionElement.createExecutableExtension("class"); //$NON-NLS-1$
				IAction action = new Action(actionElement.getAttribute("label")) { //$NON-NLS-1$
				};
				// The workbench gives the delegate the part the menu was opened in; here there is
				// none, so the target part is null.
				delegate.setActivePart(action, null);
				delegate.selectionChanged(action, new StructuredSelection(selected));
				delegate.run(action);
				return;
			}
		}
		throw new IllegalArgumentException("No popup menu action for " + selected); //$NON-NLS-1$
	}

	private static boolean contributesTo(IConfigurationElement contribution, Object selected) {
		String nameFilter = contribution.getAttribute("nameFilter"); //$NON-NLS-1$
		String name = selected instanceof IResource ? ((IResource) selected).getName() : null;
		boolean nameMatches = nameFilter == null || name != null && name.matches(nameFilter.replace(".", "\\.").replace("*", ".*")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		try {
			return nameMatches && Class.forName(contribution.getAttribute("objectClass")).isInstance(selected); //$NON-NLS-1$
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
