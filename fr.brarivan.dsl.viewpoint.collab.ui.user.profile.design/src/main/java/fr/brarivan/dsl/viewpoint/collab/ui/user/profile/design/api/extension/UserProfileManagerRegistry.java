package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.api.extension;

import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.Activator;
import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.internal.extension.DefaultUserProfileManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.sirius.common.tools.api.util.StringUtil;

/**
 * A registry to contribute {@link IUserProfileManager} extension.
 */
public final class UserProfileManagerRegistry {

	/**
	 * Map to contain the extensions.
	 */
	private static final Map<UserProfileManagerDescriptor, IUserProfileManager> EXTENSIONS = new LinkedHashMap<UserProfileManagerDescriptor, IUserProfileManager>();

	private UserProfileManagerRegistry() {
	}

	/**
	 * Adds a proxy extension to an extension.
	 * 
	 * @param desc
	 *            The descriptor used to register an extension.
	 */
	public static void addExtension(UserProfileManagerDescriptor desc) {
		// Only a warning: the later descriptor is still stored, but getUserProfileManager reads
		// only the first in insertion order.
		if (EXTENSIONS.size() != 0) {
			Activator.getDefault().getLog().log(
					new Status(IStatus.WARNING, Activator.PLUGIN_ID, MessageFormat
							.format("An extension to {0} has already been registered. This last ({1}) will be ignored.",
									Activator.PLUGIN_ID + ".manager", desc.getId())));
		}
		// The null value marks the manager as not yet created. It is filled in on first use.
		EXTENSIONS.put(desc, null);
	}

	/**
	 * Clear the registry.
	 */
	public static void clearRegistry() {
		EXTENSIONS.clear();
	}

	/**
	 * Gets all registered {@link IUserProfileManager} {@link UserProfileManagerDescriptor}.
	 * 
	 * @return A collection of {@link UserProfileManagerDescriptor}.
	 */
	public static Collection<UserProfileManagerDescriptor> getRegisteredExtensions() {
		return new ArrayList<UserProfileManagerDescriptor>(EXTENSIONS.keySet());
	}

	/**
	 * Removes the configuration element with the specified className from this registry.
	 * 
	 * @param className
	 *            the given className
	 */
	public static void removeExtension(String className) {
		// Iterates over a copy, so removing from the map inside the loop cannot throw
		// ConcurrentModificationException. All descriptors with that class name are removed.
		for (UserProfileManagerDescriptor desc : getRegisteredExtensions()) {
			if (Objects.equals(desc.getExtensionClassName(), className)) {
				EXTENSIONS.remove(desc);
			}
		}
	}

	/**
	 * Gets {@link UserProfileManagerDescriptor} identified by the given ID.
	 * 
	 * @param id
	 *            The id.
	 * @return {@link UserProfileManagerDescriptor} identified by the given ID.
	 */
	public static UserProfileManagerDescriptor getRegisteredExtension(String id) {
		for (UserProfileManagerDescriptor desc : EXTENSIONS.keySet()) {
			// Descriptors with an empty id are never returned, even when id is empty.
			if (!StringUtil.isEmpty(desc.getId()) && desc.getId().equals(id)) {
				return desc;
			}
		}
		return null;
	}

	/**
	 * Gets the first registered {@link IUserProfileManager}; if none has been registered, returns the
	 * {@link DefaultUserProfileManager}.
	 * 
	 * @return the first registered {@link IUserProfileManager}; if none has been registered, the
	 *         {@link DefaultUserProfileManager}.
	 */
	public static IUserProfileManager getUserProfileManager() {
		if (getRegisteredExtensions().isEmpty()) {
			return DefaultUserProfileManager.INSTANCE;
		} else {
			// LinkedHashMap order makes this the earliest registered descriptor.
			final UserProfileManagerDescriptor desc = getRegisteredExtensions().iterator().next();
			IUserProfileManager userProfileManager = EXTENSIONS.get(desc);
			if (userProfileManager == null) {
				userProfileManager = desc.getUserProfileManager();
				// If instantiation failed, this stores null and returns null. The next call will
				// try again.
				EXTENSIONS.put(desc, userProfileManager);
			}
			return userProfileManager;
		}
	}
}
