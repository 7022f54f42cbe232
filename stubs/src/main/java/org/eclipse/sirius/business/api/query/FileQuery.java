// Stand-in for the Sirius file query.
package org.eclipse.sirius.business.api.query;

/**
 * Queries on a file extension.
 */
public class FileQuery {

	private final String extension;

	/**
	 * @param extension
	 *            the file extension
	 */
	public FileQuery(String extension) {
		this.extension = extension;
	}

	/**
	 * @return whether the extension is the one of session files, "aird".
	 */
	public boolean isSessionResourceFile() {
		return "aird".equals(extension); //$NON-NLS-1$
	}
}
