/*
 * Starts the plug-in by recording the shared instance, starting a listener on the user profile
 * manager extension point, and registering the viewpoints of the bundle's userprofile.odesign with
 * the Sirius viewpoint registry. stop undoes these steps in reverse order: it disposes each
 * registered viewpoint, disposes the listener, which also clears the manager registry, and then
 * drops the shared instance.
 */
package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design;

import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.api.extension.UserProfileManagerRegistryListener;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.sirius.business.api.componentization.ViewpointRegistry;
import org.eclipse.sirius.viewpoint.description.Viewpoint;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle.
 */
public class Activator extends AbstractUIPlugin {

	/**
	 * The plug-in ID.
	 */
	public static final String PLUGIN_ID = "fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design"; //$NON-NLS-1$

	/**
	 * Shared instance, set in start and cleared in stop, so getDefault returns null outside that
	 * span.
	 */
	private static Activator plugin;

	private static Set<Viewpoint> viewpoints;

	private UserProfileManagerRegistryListener userProfileManagerRegistryListener;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);

		// Set before the listener parses contributions, because registering a second manager logs
		// a warning through getDefault().
		plugin = this;

		// Register to user profile manager extension point
		userProfileManagerRegistryListener = new UserProfileManagerRegistryListener();
		userProfileManagerRegistryListener.init();

		// Register viewpoint
		viewpoints = new HashSet<Viewpoint>();
		viewpoints.addAll(ViewpointRegistry.getInstance()
				.registerFromPlugin(PLUGIN_ID + "/description/userprofile.odesign"));
	}

	public void stop(BundleContext context) throws Exception {
		// Null when start did not reach the viewpoint registration.
		if (viewpoints != null) {
			for (Viewpoint viewpoint : viewpoints) {
				ViewpointRegistry.getInstance().disposeFromPlugin(viewpoint);
			}
			viewpoints.clear();
			viewpoints = null;
		}
		userProfileManagerRegistryListener.dispose();
		userProfileManagerRegistryListener = null;
		plugin = null;
		super.stop(context);

	}

	public static Activator getDefault() {
		return plugin;
	}
}
