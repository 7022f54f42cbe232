// Stand-in for the Sirius session creation: creates the .aird file and opens a session on it; in
// this host the sessions are those of the collaboration layer.
package org.eclipse.sirius.business.api.session;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;

import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;

/**
 * Creates a session file and opens a session on it.
 */
public class DefaultLocalSessionCreationOperation {

	private final URI sessionResourceURI;

	private final IProgressMonitor monitor;

	private Session createdSession;

	/**
	 * @param sessionResourceURI
	 *            the URI of the .aird file to create
	 * @param monitor
	 *            the progress monitor
	 */
	public DefaultLocalSessionCreationOperation(URI sessionResourceURI, IProgressMonitor monitor) {
		this.sessionResourceURI = sessionResourceURI;
		this.monitor = monitor;
	}

	/**
	 * Creates the session file and opens the session.
	 * 
	 * @throws CoreException
	 *             when the session file cannot be written
	 */
	public void execute() throws CoreException {
		CollaborativeSession session = new CollaborativeSession(sessionResourceURI);
		try {
			session.save(monitor);
		} catch (IllegalStateException e) {
			throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.sirius", e.getMessage(), e)); //$NON-NLS-1$
		}
		session.open();
		createdSession = session;
	}

	/**
	 * @return the session created by {@link #execute()}.
	 */
	public Session getCreatedSession() {
		return createdSession;
	}
}
