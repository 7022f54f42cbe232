// Stand-in for the collaboration layer: failure to reach or use the CDO repository.
package fr.brarivan.dsl.viewpoint.collab.api;

/**
 * Thrown when the CDO repository cannot be reached or used.
 */
public class RepositoryConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            the message
	 * @param cause
	 *            the cause
	 */
	public RepositoryConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
