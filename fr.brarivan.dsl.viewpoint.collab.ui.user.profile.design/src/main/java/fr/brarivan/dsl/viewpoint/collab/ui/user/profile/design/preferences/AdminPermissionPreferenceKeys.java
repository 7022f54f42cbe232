package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.preferences;

/**
 * These keys will be used to retrieved property value into preferences.
 * <ul>
 * <li>Key is the key used in preferences. It corresponds to the enum literal</li>
 * <li>Default value. For instance, to enable this feature set "true".</li>
 * </ul>
 * 
 */
public enum AdminPermissionPreferenceKeys {

	/**
	 * Every kind of permission creation is enabled by default.
	 */
	PREF_ENABLE_CLASS_PERMISSION_CREATION(Boolean.TRUE.toString()),
	PREF_ENABLE_PACKAGE_PERMISSION_CREATION(Boolean.TRUE.toString()),
	PREF_ENABLE_OBJECT_PERMISSION_CREATION(Boolean.TRUE.toString()),
	PREF_ENABLE_RESOURCE_PERMISSION_CREATION(Boolean.TRUE.toString());

	/**
	 * Kept as a string so that the initializer, not this enum, decides how it is parsed.
	 */
	private String defaultValue;

	/**
	 * Constructor.
	 * 
	 * @param defaultValue
	 *            the default value
	 */
	private AdminPermissionPreferenceKeys(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * Gets the default value used to initialize this value.
	 * 
	 * @return the default value
	 */
	public String getInitializationDefaultValue() {
		return this.defaultValue;
	}
}
