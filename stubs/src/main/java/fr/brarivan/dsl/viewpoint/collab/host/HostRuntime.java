// The host runtime (the Eclipse part of the host's role): a real Equinox framework booted from the
// class path by Atomos, so that bundles, plugin.xml files, preferences, workspace and log are the
// platform's own.
package fr.brarivan.dsl.viewpoint.collab.host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.wiring.BundleRevision;

/**
 * Boots the OSGi runtime.
 */
public final class HostRuntime {

	private static final String PROJECT_BUNDLE_PREFIX = "fr.brarivan."; //$NON-NLS-1$

	private HostRuntime() {
	}

	/**
	 * Starts the framework on the class path's bundles: Felix SCR first, then the platform's bundles,
	 * then this project's bundles, each transiently (lazy activation never fires for classes loaded
	 * from the class path).
	 * 
	 * @param workspace
	 *            the folder of the workspace (the instance area)
	 * @return the started framework.
	 * @throws Exception
	 *             when the framework cannot start
	 */
	public static Framework start(File workspace) throws Exception {
		Map<String, String> config = new HashMap<>();
		config.put("osgi.instance.area", workspace.getAbsoluteFile().toURI().toString()); //$NON-NLS-1$
		config.put("osgi.configuration.area", Files.createTempDirectory("configuration").toUri().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		config.put("eclipse.noRegistryCache", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Framework framework = Atomos.newAtomos().newFramework(config);
		framework.start();
		List<Bundle> bundles = new ArrayList<>();
		for (Bundle bundle : framework.getBundleContext().getBundles()) {
			boolean fragment = (bundle.adapt(BundleRevision.class).getTypes() & BundleRevision.TYPE_FRAGMENT) != 0;
			if (bundle.getState() == Bundle.RESOLVED && !fragment) {
				bundles.add(bundle);
			}
		}
		// Unlike an Eclipse launch, which starts bundles by their configured start levels, this
		// order is fixed: Felix SCR, then the other bundles by name, then this project's.
		bundles.sort(Comparator.comparing((Bundle bundle) -> !"org.apache.felix.scr".equals(bundle.getSymbolicName())) //$NON-NLS-1$
				.thenComparing(bundle -> bundle.getSymbolicName().startsWith(PROJECT_BUNDLE_PREFIX))
				.thenComparing(Bundle::getSymbolicName));
		for (Bundle bundle : bundles) {
			try {
				bundle.start(Bundle.START_TRANSIENT);
			} catch (BundleException e) {
				System.err.println("Bundle not started: " + bundle.getSymbolicName()); //$NON-NLS-1$
				e.printStackTrace();
			}
		}
		return framework;
	}

	/**
	 * Stops this project's bundles while the platform's still run, then the framework.
	 * 
	 * @param framework
	 *            the started framework
	 * @throws Exception
	 *             when the framework does not stop
	 */
	public static void stop(Framework framework) throws Exception {
		List<Bundle> bundles = new ArrayList<>(List.of(framework.getBundleContext().getBundles()));
		bundles.sort(Comparator.comparing(Bundle::getSymbolicName, Comparator.reverseOrder()));
		for (Bundle bundle : bundles) {
			if (bundle.getSymbolicName().startsWith(PROJECT_BUNDLE_PREFIX) && bundle.getState() == Bundle.ACTIVE) {
				bundle.stop(Bundle.STOP_TRANSIENT);
			}
		}
		framework.stop();
		framework.waitForStop(10000);
	}
}
