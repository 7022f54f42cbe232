// Stand-in for the collaboration layer's user profile utilities.
package fr.brarivan.dsl.viewpoint.collab.user.profile;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.emf.cdo.security.Realm;
import org.eclipse.emf.cdo.security.Role;

/**
 * Helpers on user profile models (CDO security realms).
 */
public final class UserProfileUtil {

	/**
	 * Ids of the technical roles, the roles every user needs to reach the repository: "Resource Tree Reader"
	 * lets a user read the repository's folders and resources (not their objects). The repository server
	 * creates them in its realm.
	 */
	public static final List<String> TECHNICAL_ROLE_IDS = List.of("Resource Tree Reader"); //$NON-NLS-1$

	private UserProfileUtil() {
	}

	/**
	 * @param realm
	 *            a realm
	 * @return the realm's roles (directories included) whose ids are in {@link #TECHNICAL_ROLE_IDS}.
	 */
	public static Collection<Role> getTechnicalRoles(Realm realm) {
		return realm.getAllRoles().stream().filter(role -> TECHNICAL_ROLE_IDS.contains(role.getId())).collect(Collectors.toList());
	}
}
