// Stand-in for the collaboration layer's wizard base (local project from a remote one), written from its callers.
package fr.brarivan.dsl.viewpoint.collab.ui.api.wizards;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.sirius.business.api.session.Session;

/**
 * A remote wizard that creates a local workspace project holding a session connected to the
 * repository.
 */
public abstract class AbstractCreateLocalProjectRemoteWizard extends AbstractRemoteWizard {

	/**
	 * Whether the last finish operation went through to its end.
	 */
	protected boolean finished;

	/**
	 * Creates and opens the workspace project when it is absent, opens it when it is closed.
	 * 
	 * @param projectName
	 *            the project name
	 * @param monitor
	 *            the progress monitor
	 * @return whether the project existed already
	 * @throws CoreException
	 *             if the project cannot be created or opened
	 */
	protected boolean ensureLocalProjectExists(String projectName, IProgressMonitor monitor) throws CoreException {
		SubMonitor sub = SubMonitor.convert(monitor, "Creating project " + projectName, 2); //$NON-NLS-1$
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		boolean existed = project.exists();
		if (!existed) {
			project.create(sub.split(1));
		}
		if (!project.isOpen()) {
			project.open(sub.split(1));
		}
		sub.done();
		return existed;
	}

	/**
	 * Hook run once the project exists, before the session is created: nothing to prepare here.
	 */
	protected void preSessionCreation() {
		// Nothing to prepare.
	}

	/**
	 * Saves the session.
	 * 
	 * @param session
	 *            the session
	 * @param monitor
	 *            the progress monitor
	 */
	protected void saveSession(Session session, IProgressMonitor monitor) {
		session.save(monitor);
	}
}
