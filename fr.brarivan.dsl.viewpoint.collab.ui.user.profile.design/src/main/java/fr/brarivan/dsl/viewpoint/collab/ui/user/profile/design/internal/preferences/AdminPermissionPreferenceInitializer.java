/*
 * Writes the built-in default of each of the four AdminPermissionPreferenceKeys constants into
 * this plug-in's default preference scope, so values the user has not set resolve to them.
 */
package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.internal.preferences;

import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.Activator;
import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.preferences.AdminPermissionPreferenceKeys;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * Initializes the default values of the {@link AdminPermissionPreferenceKeys}.
 */
public class AdminPermissionPreferenceInitializer extends AbstractPreferenceInitializer {

	/**
	 * {@inheritDoc}
	 */
	public void initializeDefaultPreferences() {
		// The node is keyed by the plug-in ID, and each entry by the enum constant's name, so
		// readers must use the same node and names.
		IEclipsePreferences preferencesNode = DefaultScope.INSTANCE
				.getNode(Activator.PLUGIN_ID);

		// Each default is stored as a boolean parsed from the enum's string; parseBoolean gives
		// true only for "true" in any letter case, so any other string would be stored as false.
		preferencesNode.putBoolean(
				AdminPermissionPreferenceKeys.PREF_ENABLE_CLASS_PERMISSION_CREATION.name(),
				Boolean.parseBoolean(
						AdminPermissionPreferenceKeys.PREF_ENABLE_CLASS_PERMISSION_CREATION.getInitializationDefaultValue()));
		
		preferencesNode.putBoolean(
				AdminPermissionPreferenceKeys.PREF_ENABLE_PACKAGE_PERMISSION_CREATION.name(),
				Boolean.parseBoolean(
						AdminPermissionPreferenceKeys.PREF_ENABLE_PACKAGE_PERMISSION_CREATION.getInitializationDefaultValue()));
		
		preferencesNode.putBoolean(
				AdminPermissionPreferenceKeys.PREF_ENABLE_OBJECT_PERMISSION_CREATION.name(),
				Boolean.parseBoolean(
						AdminPermissionPreferenceKeys.PREF_ENABLE_OBJECT_PERMISSION_CREATION.getInitializationDefaultValue()));
		
		preferencesNode.putBoolean(
				AdminPermissionPreferenceKeys.PREF_ENABLE_RESOURCE_PERMISSION_CREATION.name(),
				Boolean.parseBoolean(
						AdminPermissionPreferenceKeys.PREF_ENABLE_RESOURCE_PERMISSION_CREATION.getInitializationDefaultValue()));
		
	}
	
}
