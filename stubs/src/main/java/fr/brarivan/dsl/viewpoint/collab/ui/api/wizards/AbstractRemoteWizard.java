// Stand-in for the collaboration layer's wizard base, written from its callers.
package fr.brarivan.dsl.viewpoint.collab.ui.api.wizards;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.internal.session.SessionImpl;

/**
 * A wizard that browses a remote repository through an in-memory session.
 */
public abstract class AbstractRemoteWizard extends Wizard {

	private Session memorySession;

	/**
	 * Gives the wizard's in-memory session, not registered in the session manager, on whose resource
	 * set the repository transaction is opened. It is created on first call and closed with the wizard.
	 * 
	 * @return the in-memory session
	 */
	protected Session getMemorySession() {
		if (memorySession == null) {
			memorySession = new SessionImpl(URI.createURI("memory:/remote.aird")); //$NON-NLS-1$
		}
		return memorySession;
	}

	/**
	 * Disposes the pages, then closes the in-memory session.
	 */
	@Override
	public void dispose() {
		super.dispose();
		if (memorySession != null) {
			memorySession.close(new NullProgressMonitor());
			memorySession = null;
		}
	}
}
