// Stand-in for the collaboration layer: the credentials entered for one repository.
package fr.brarivan.dsl.viewpoint.collab.api;

import org.eclipse.net4j.util.security.IPasswordCredentials;
import org.eclipse.net4j.util.security.PasswordCredentials;

/**
 * Holds the login and password used to open sessions on one repository.
 */
public class CDOAuthenticationManager {

	private IPasswordCredentials credentials;

	/**
	 * @return the credentials last set, or null when none were.
	 */
	public synchronized IPasswordCredentials getCredentials() {
		return credentials;
	}

	/**
	 * @param login
	 *            the login
	 * @param password
	 *            the password
	 */
	public synchronized void setCredentials(String login, String password) {
		credentials = new PasswordCredentials(login, password);
	}
}
