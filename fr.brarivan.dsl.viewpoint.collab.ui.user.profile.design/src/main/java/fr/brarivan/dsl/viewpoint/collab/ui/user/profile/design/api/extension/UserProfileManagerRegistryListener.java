package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.api.extension;

import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.Activator;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryEventListener;
import org.eclipse.core.runtime.Platform;

/**
 * Listens to {@link IUserProfileManager} contributions.
 */
public class UserProfileManagerRegistryListener implements IRegistryEventListener {

	/**
	 * Extension point for User Profiles.
	 */
	public static final String USER_PROFILE_MANAGER_EXTENSION_POINT = Activator.PLUGIN_ID + ".manager";

	/**
	 * 'userProfileManager' extension.
	 */
	private static final String USER_PROFILE_MANAGER_EXTENSION = "userProfileManager";

	/**
	 * Constructor.
	 */
	public UserProfileManagerRegistryListener() {
		// Does nothing until init() is called.
		super();
	}

	/**
	 * Called once to initialize the listener.
	 */
	public void init() {
		// The listener is added before the initial parse, so extensions that arrive in between are
		// not missed. Such an extension could then be parsed twice, and the registry would hold
		// two descriptors for it.
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		// Listen to extension point dynamic contributions.
		registry.addListener(this, USER_PROFILE_MANAGER_EXTENSION_POINT);
		// Parse initial contributions
		parseInitialContributions();
	}

	/**
	 * Called once to dispose the listener.
	 */
	public void dispose() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		// Clearing the registry here keeps it in step with the listener's lifetime.
		registry.removeListener(this);
		UserProfileManagerRegistry.clearRegistry();
	}

	/**
	 * Parses an extension and add all of its 'userProfileManager' contributions to the registry.
	 * 
	 * @param extension
	 *            the extension to parse.
	 */
	private void parseExtension(IExtension extension) {
		IConfigurationElement[] configElements = extension.getConfigurationElements();
		for (IConfigurationElement elem : configElements) {
			// Elements with any other name under the extension are ignored.
			if (USER_PROFILE_MANAGER_EXTENSION.equals(elem.getName())) {
				try {
					// Failures here are swallowed so that one bad contribution does not stop the
					// rest from being parsed.
					UserProfileManagerRegistry.addExtension(new UserProfileManagerDescriptor(elem));
				} catch (IllegalArgumentException e) {
					// continue
				}
			}
		}
	}

	/**
	 * {@inheritDoc} Overridden to update the user profile manager registry when the extension registry is
	 * changing.
	 * 
	 * @see org.eclipse.core.runtime.IRegistryEventListener#added(org.eclipse.core.runtime.IExtensionPoint[])
	 */
	public void added(IExtensionPoint[] extensionPoints) {
		// A newly added extension point brings its existing extensions with it, so each one is
		// parsed.
		for (IExtensionPoint extensionPoint : extensionPoints) {
			for (final IExtension extension : extensionPoint.getExtensions()) {
				parseExtension(extension);
			}
		}
	}

	/**
	 * {@inheritDoc} Overridden to update the user profile manager registry when the extension registry is
	 * changing.
	 * 
	 * @see org.eclipse.core.runtime.IRegistryEventListener#added(org.eclipse.core.runtime.IExtension[])
	 */
	public void added(final IExtension[] extensions) {
		for (final IExtension extension : extensions) {
			parseExtension(extension);
		}
	}

	/**
	 * parse initial contributions.
	 */
	private void parseInitialContributions() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point = registry.getExtensionPoint(USER_PROFILE_MANAGER_EXTENSION_POINT);
		// Throws NullPointerException if the extension point is not declared in the registry.
		for (final IExtension extension : point.getExtensions()) {
			parseExtension(extension);
		}
	}

	/**
	 * {@inheritDoc} Overridden to update the user profile manager registry when the extension registry is
	 * changing.
	 * 
	 * @see org.eclipse.core.runtime.IRegistryEventListener#removed(org.eclipse.core.runtime.IExtension[])
	 */
	public void removed(final IExtension[] extensions) {
		for (final IExtension extension : extensions) {
			IConfigurationElement[] configElements = extension.getConfigurationElements();
			for (IConfigurationElement elem : configElements) {
				if (USER_PROFILE_MANAGER_EXTENSION.equals(elem.getName())) {
					// Removal matches on the class attribute, not on the id or element identity,
					// so two contributions with the same class are removed together.
					final String extensionClassName = elem
							.getAttribute(UserProfileManagerDescriptor.USER_PROFILE_MANAGER_CLASS_NAME);
					UserProfileManagerRegistry.removeExtension(extensionClassName);
				}
			}
		}
	}

	/**
	 * {@inheritDoc} Overridden to update the user profile manager registry when the extension registry is
	 * changing.
	 * 
	 * @see org.eclipse.core.runtime.IRegistryEventListener#removed(org.eclipse.core.runtime.IExtensionPoint[])
	 */
	public void removed(final IExtensionPoint[] extensionPoints) {
		for (final IExtensionPoint extensionPoint : extensionPoints) {
			// Removing a whole extension point removes every extension it held.
			removed(extensionPoint.getExtensions());
		}
	}

}
