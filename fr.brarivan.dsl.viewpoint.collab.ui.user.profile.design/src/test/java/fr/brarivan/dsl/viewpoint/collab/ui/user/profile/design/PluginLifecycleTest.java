package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
 * Jobs 1 to 3: the bundle's life cycle, the manager extension point and the preferences.
 */
class PluginLifecycleTest {

	private static Framework framework;

	@BeforeAll
	static void boot() throws Exception {
		framework = HostTestSupport.start();
	}

	private static long userProfilesViewpoints() {
		return ViewpointRegistry.getInstance().getViewpoints().stream().filter(vp -> "User Profiles".equals(vp.getName())).count();
	}

	@Test
	void startRegistersTheViewpointAndStopDisposesIt() throws Exception {
		Bundle bundle = Platform.getBundle(Activator.PLUGIN_ID);
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertEquals(1, userProfilesViewpoints());
		bundle.stop(Bundle.STOP_TRANSIENT);
		assertEquals(0, userProfilesViewpoints());
		bundle.start(Bundle.START_TRANSIENT);
		assertEquals(1, userProfilesViewpoints());
	}

	@Test
	void contributedManagerReplacesTheDefaultOneWhileItsBundleIsInstalled() throws Exception {
		assertSame(DefaultUserProfileManager.INSTANCE, UserProfileManagerRegistry.getUserProfileManager());
		Bundle contributor = framework.getBundleContext().installBundle("contributed-manager", contributorJar());
		contributor.start();
		HostTestSupport.waitUntil(() -> !UserProfileManagerRegistry.getRegisteredExtensions().isEmpty());
		assertEquals(ContributedUserProfileManager.class.getName(), UserProfileManagerRegistry.getUserProfileManager().getClass().getName());
		contributor.uninstall();
		HostTestSupport.waitUntil(() -> UserProfileManagerRegistry.getRegisteredExtensions().isEmpty());
		assertSame(DefaultUserProfileManager.INSTANCE, UserProfileManagerRegistry.getUserProfileManager());
	}

	private static InputStream contributorJar() throws Exception {
		Manifest manifest = new Manifest(new ByteArrayInputStream(("Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
				+ "Bundle-SymbolicName: contributed.manager;singleton:=true\nBundle-Version: 1.0.0\n"
				+ "Import-Package: fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.api.extension\n").getBytes(StandardCharsets.UTF_8)));
		String className = ContributedUserProfileManager.class.getName();
		String classFile = className.replace('.', '/') + ".class";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
			jar.putNextEntry(new JarEntry("plugin.xml"));
			jar.write(("<?xml version=\"1.0\"?><?eclipse version=\"3.4\"?><plugin><extension point=\"" + Activator.PLUGIN_ID
					+ ".manager\"><userProfileManager id=\"contributed\" class=\"" + className + "\"/></extension></plugin>")
							.getBytes(StandardCharsets.UTF_8));
			jar.putNextEntry(new JarEntry(classFile));
			jar.write(PluginLifecycleTest.class.getClassLoader().getResourceAsStream(classFile).readAllBytes());
		}
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	@Test
	void permissionCreationFollowsThePreferences() throws Exception {
		UserProfileModelerServices services = new UserProfileModelerServices();
		for (AdminPermissionPreferenceKeys key : AdminPermissionPreferenceKeys.values()) {
			assertTrue(DefaultScope.INSTANCE.getNode(Activator.PLUGIN_ID).getBoolean(key.name(), false));
		}
		assertTrue(services.isClassPermissionCreationAllowed(null) && services.isPackagePermissionCreationAllowed(null)
				&& services.isResourcePermissionCreationAllowed(null) && services.isConcreteObjectPermissionCreationAllowed(null));
		try {
			for (AdminPermissionPreferenceKeys key : AdminPermissionPreferenceKeys.values()) {
				InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID).putBoolean(key.name(), false);
			}
			assertFalse(services.isClassPermissionCreationAllowed(null));
			assertFalse(services.isPackagePermissionCreationAllowed(null));
			assertFalse(services.isResourcePermissionCreationAllowed(null));
			assertFalse(services.isConcreteObjectPermissionCreationAllowed(null));
		} finally {
			InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID).clear();
		}
	}
}
