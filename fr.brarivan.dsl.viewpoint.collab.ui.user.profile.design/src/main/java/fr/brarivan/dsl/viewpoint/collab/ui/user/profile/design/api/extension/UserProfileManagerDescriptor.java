package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.api.extension;

import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.Activator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Lazy wrapper around one 'userProfileManager' configuration element. The class name is read
 * eagerly so that removal can match on it even after the element is gone.
 */
public class UserProfileManagerDescriptor {

	public static final String USER_PROFILE_MANAGER_CLASS_NAME = "class";

	public static final String USER_PROFILE_MANAGER_ID = "id";

	/**
	 * The element.
	 */
	private final IConfigurationElement element;

	/**
	 * The {@link IUserProfileManager} extension class.
	 */
	private String extensionClassName;

	/**
	 * The extension.
	 */
	private IUserProfileManager extension;

	/**
	 * The ID.
	 */
	private String id;

	public UserProfileManagerDescriptor(final IConfigurationElement configuration) {
		super();
		this.element = configuration;
		// May be null when the attribute is absent.
		this.extensionClassName = configuration.getAttribute(USER_PROFILE_MANAGER_CLASS_NAME);
	}

	/**
	 * Gets the {@link IUserProfileManager} extension.
	 * 
	 * @return {@link IUserProfileManager} extension.
	 */
	public IUserProfileManager getUserProfileManager() {
		// Instantiated at most once when it succeeds. After a failure the field stays null, so
		// every later call retries and logs again.
		if (this.extension == null) {
			try {
				this.extension = (IUserProfileManager) this.element.createExecutableExtension(USER_PROFILE_MANAGER_CLASS_NAME);
			} catch (final CoreException e) {
				// The error is logged and null is returned, so callers must handle a null manager.
				Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getMessage(), e));
			}
		}
		return this.extension;
	}

	/**
	 * @return The extension ID.
	 */
	public String getId() {
		if (this.id == null) {
			// Cached once it is non-null. A missing id is looked up again on each call.
			this.id = this.element.getAttribute(USER_PROFILE_MANAGER_ID);
		}
		return this.id;
	}

	/**
	 * @return The {@link IUserProfileManager} extension class name.
	 */
	public String getExtensionClassName() {
		return this.extensionClassName;
	}

}
