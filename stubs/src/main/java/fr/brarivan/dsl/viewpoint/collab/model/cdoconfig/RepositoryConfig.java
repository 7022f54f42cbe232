// Stand-in for the collaboration layer's repository configuration model.
package fr.brarivan.dsl.viewpoint.collab.model.cdoconfig;

/**
 * Where and how to reach a CDO repository.
 */
public class RepositoryConfig {

	private String connectionType = "tcp"; //$NON-NLS-1$

	private String hostLocation;

	private String net4JProtocol = "cdo.net4j.tcp"; //$NON-NLS-1$

	private String repositoryName;

	private boolean passwordToStore = true;

	/**
	 * @return the Net4j connector type, such as "tcp".
	 */
	public String getConnectionType() {
		return connectionType;
	}

	/**
	 * @return the host and port, as "host:port".
	 */
	public String getHostLocation() {
		return hostLocation;
	}

	/**
	 * @param hostLocation
	 *            the host and port, as "host:port"
	 */
	public void setHostLocation(String hostLocation) {
		this.hostLocation = hostLocation;
	}

	/**
	 * @return the URI scheme of the repository's resources, such as "cdo.net4j.tcp".
	 */
	public String getNet4JProtocol() {
		return net4JProtocol;
	}

	/**
	 * @return the repository name.
	 */
	public String getRepositoryName() {
		return repositoryName;
	}

	/**
	 * @param repositoryName
	 *            the repository name
	 */
	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	/**
	 * @return whether the users' passwords are stored in the user profile model.
	 */
	public boolean isPasswordToStore() {
		return passwordToStore;
	}
}
