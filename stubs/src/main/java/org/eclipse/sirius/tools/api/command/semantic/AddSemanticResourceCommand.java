// Stand-in for the Sirius command that adds a semantic resource to a session.
package org.eclipse.sirius.tools.api.command.semantic;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.sirius.business.api.session.Session;

/**
 * Adds a semantic resource to a session.
 */
public class AddSemanticResourceCommand extends RecordingCommand {

	private final Session session;

	private final URI semanticResourceURI;

	/**
	 * @param session
	 *            the session
	 * @param semanticResourceURI
	 *            the URI of the resource to add
	 * @param monitor
	 *            the progress monitor
	 */
	public AddSemanticResourceCommand(Session session, URI semanticResourceURI, IProgressMonitor monitor) {
		super(session.getTransactionalEditingDomain());
		this.session = session;
		this.semanticResourceURI = semanticResourceURI;
	}

	@Override
	protected void doExecute() {
		session.addSemanticResource(semanticResourceURI);
	}
}
