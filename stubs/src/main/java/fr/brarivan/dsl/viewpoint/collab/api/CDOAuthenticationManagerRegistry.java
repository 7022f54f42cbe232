// Stand-in for the collaboration layer: the authentication managers, one per repository.
package fr.brarivan.dsl.viewpoint.collab.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

/**
 * Gives the authentication manager of a repository, one per host location and repository name.
 */
public final class CDOAuthenticationManagerRegistry {

	private static final Map<String, CDOAuthenticationManager> MANAGERS = new ConcurrentHashMap<>();

	private CDOAuthenticationManagerRegistry() {
	}

	/**
	 * @param config
	 *            the repository configuration
	 * @return the authentication manager of the configuration's host location and repository name, created on
	 *         first request.
	 */
	public static CDOAuthenticationManager getAuthenticationManager(RepositoryConfig config) {
		return MANAGERS.computeIfAbsent(config.getHostLocation() + "/" + config.getRepositoryName(), key -> new CDOAuthenticationManager()); //$NON-NLS-1$
	}
}
