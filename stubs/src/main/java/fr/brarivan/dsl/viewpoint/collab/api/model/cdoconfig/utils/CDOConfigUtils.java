// Stand-in for the collaboration layer: the default repository configuration.
package fr.brarivan.dsl.viewpoint.collab.api.model.cdoconfig.utils;

import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

/**
 * Builds repository configurations.
 */
public final class CDOConfigUtils {

	private CDOConfigUtils() {
	}

	/**
	 * @return a TCP configuration whose host, port and repository name come from the system properties
	 *         repository.host (default localhost), repository.port (default 2036) and repository.name (default
	 *         repo1).
	 */
	public static RepositoryConfig createDefaultRepositoryConfig() {
		RepositoryConfig config = new RepositoryConfig();
		config.setHostLocation(System.getProperty("repository.host", "localhost") + ":" + System.getProperty("repository.port", "2036")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		config.setRepositoryName(System.getProperty("repository.name", "repo1")); //$NON-NLS-1$ //$NON-NLS-2$
		return config;
	}
}
