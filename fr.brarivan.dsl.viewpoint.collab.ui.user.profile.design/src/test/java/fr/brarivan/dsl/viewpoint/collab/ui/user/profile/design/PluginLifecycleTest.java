/*
 * Checks the plug-in's life cycle on a running host: stopping and starting the bundle removes and
 * re-adds the "User Profiles" viewpoint, and a manager contributed by a bundle built and installed
 * at run time takes over from the default manager until that bundle is uninstalled. It also checks
 * that each of the four admin permission preferences gates only its own creation check. Tests
 * share the framework started once in boot and leave the bundle, the installed bundles and the
 * instance preferences as they found them.
 */
package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.api.extension.UserProfileManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.internal.extension.DefaultUserProfileManager;
import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.preferences.AdminPermissionPreferenceKeys;
import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.services.UserProfileModelerServices;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.sirius.business.api.componentization.ViewpointRegistry;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

/**
 * The bundle's life cycle, the manager extension point and the preferences.
 */
class PluginLifecycleTest {

	/**
	 * The running OSGi framework from HostTestSupport.start, used to install the contributor
	 * bundle through its bundle context.
	 */
	private static Framework framework;

	@BeforeAll
	static void boot() throws Exception {
		framework = HostTestSupport.start();
	}

	/**
	 * Counts the registered viewpoints named "User Profiles": the tests expect 1 while the bundle
	 * is active and 0 once it is stopped.
	 */
	private static long userProfilesViewpoints() {
		return ViewpointRegistry.getInstance().getViewpoints().stream().filter(vp -> "User Profiles".equals(vp.getName())).count();
	}

	@Test
	void startRegistersTheViewpointAndStopDisposesIt() throws Exception {
		Bundle bundle = Platform.getBundle(Activator.PLUGIN_ID);
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertEquals(1, userProfilesViewpoints());
		// The transient stop and start leave the bundle's persistent start setting unchanged, and
		// the restart leaves it active for the other tests.
		bundle.stop(Bundle.STOP_TRANSIENT);
		assertEquals(0, userProfilesViewpoints());
		bundle.start(Bundle.START_TRANSIENT);
		assertEquals(1, userProfilesViewpoints());
	}

	@Test
	void contributedManagerReplacesTheDefaultOneWhileItsBundleIsInstalled() throws Exception {
		// Before any contribution, the registry hands out the default singleton.
		assertSame(DefaultUserProfileManager.INSTANCE, UserProfileManagerRegistry.getUserProfileManager());
		// The bundle's content is the jar assembled in memory by contributorJar, installed under
		// the location "contributed-manager".
		Bundle contributor = framework.getBundleContext().installBundle("contributed-manager", contributorJar());
		contributor.start();
		// Waits until the extension shows up in the registry before the manager is asked for.
		HostTestSupport.waitUntil(() -> !UserProfileManagerRegistry.getRegisteredExtensions().isEmpty());
		// Class names are compared, not classes: the contributor bundle loads its own copy of the
		// class file, so its Class object differs from the test's.
		assertEquals(ContributedUserProfileManager.class.getName(), UserProfileManagerRegistry.getUserProfileManager().getClass().getName());
		contributor.uninstall();
		// After uninstalling, the extension must leave the registry before the default manager can
		// be expected again.
		HostTestSupport.waitUntil(() -> UserProfileManagerRegistry.getRegisteredExtensions().isEmpty());
		assertSame(DefaultUserProfileManager.INSTANCE, UserProfileManagerRegistry.getUserProfileManager());
	}

	private static InputStream contributorJar() throws Exception {
		// Each manifest header ends with a newline, because Manifest ignores a last line without
		// one. Import-Package lets the contributed class see the extension API package.
		Manifest manifest = new Manifest(new ByteArrayInputStream(("Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
				+ "Bundle-SymbolicName: contributed.manager;singleton:=true\nBundle-Version: 1.0.0\n"
				+ "Import-Package: fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.api.extension\n").getBytes(StandardCharsets.UTF_8)));
		String className = ContributedUserProfileManager.class.getName();
		// For example a class "a.b.C" becomes the entry "a/b/C.class".
		String classFile = className.replace('.', '/') + ".class";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
			jar.putNextEntry(new JarEntry("plugin.xml"));
			// Declares one userProfileManager element, with an id and the contributed class, on
			// the plug-in's ".manager" extension point.
			jar.write(("<?xml version=\"1.0\"?><?eclipse version=\"3.4\"?><plugin><extension point=\"" + Activator.PLUGIN_ID
					+ ".manager\"><userProfileManager id=\"contributed\" class=\"" + className + "\"/></extension></plugin>")
							.getBytes(StandardCharsets.UTF_8));
			jar.putNextEntry(new JarEntry(classFile));
			// Copies the compiled class bytes from the test class path into the jar.
			jar.write(PluginLifecycleTest.class.getClassLoader().getResourceAsStream(classFile).readAllBytes());
		}
		// The bytes are taken only after the try block has closed the jar, since closing writes
		// the jar's final records.
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	@Test
	void eachPermissionCreationFollowsItsPreference() throws Exception {
		// The checks receive null, so the test expects them to depend only on the preferences.
		UserProfileModelerServices services = new UserProfileModelerServices();
		// In the order of the keys: class, package, object, resource.
		List<BooleanSupplier> allowed = List.of(() -> services.isClassPermissionCreationAllowed(null),
				() -> services.isPackagePermissionCreationAllowed(null), () -> services.isConcreteObjectPermissionCreationAllowed(null),
				() -> services.isResourcePermissionCreationAllowed(null));
		// keys[i] is paired with allowed.get(i), so the enum's declaration order must match the
		// list order.
		AdminPermissionPreferenceKeys[] keys = AdminPermissionPreferenceKeys.values();
		for (int i = 0; i < keys.length; i++) {
			// The default scope must hold true for every key, and each creation check starts out
			// allowed.
			assertTrue(DefaultScope.INSTANCE.getNode(Activator.PLUGIN_ID).getBoolean(keys[i].name(), false));
			assertTrue(allowed.get(i).getAsBoolean());
		}
		for (int i = 0; i < keys.length; i++) {
			// An instance-scope value overrides the default. For example with i = 1, only the
			// package check must return false, and the three others must return true.
			InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID).putBoolean(keys[i].name(), false);
			for (int j = 0; j < keys.length; j++) {
				assertEquals(i != j, allowed.get(j).getAsBoolean(), keys[i] + " set, " + keys[j] + " read");
			}
			// Removing the instance value restores the default before the next key is tested.
			InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID).remove(keys[i].name());
		}
	}
}
