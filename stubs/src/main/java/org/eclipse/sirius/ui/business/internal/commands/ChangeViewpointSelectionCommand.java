// Stand-in for the Sirius command that selects and deselects viewpoints in a session.
package org.eclipse.sirius.ui.business.internal.commands;

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.ui.business.api.viewpoint.ViewpointSelectionCallback;
import org.eclipse.sirius.viewpoint.description.Viewpoint;

/**
 * Selects viewpoints through a callback.
 */
public class ChangeViewpointSelectionCommand extends RecordingCommand {

	private final Session session;

	private final ViewpointSelectionCallback callback;

	private final Set<Viewpoint> newSelectedViewpoints;

	/**
	 * @param session
	 *            the session
	 * @param callback
	 *            what selects
	 * @param newSelectedViewpoints
	 *            the viewpoints to select
	 * @param newDeselectedViewpoints
	 *            the viewpoints to deselect (every caller here passes none; not read)
	 * @param createNewRepresentations
	 *            whether to create the representations marked for creation (no description here
	 *            has any)
	 * @param monitor
	 *            the progress monitor
	 */
	public ChangeViewpointSelectionCommand(Session session, ViewpointSelectionCallback callback,
			Set<Viewpoint> newSelectedViewpoints, Set<Viewpoint> newDeselectedViewpoints, boolean createNewRepresentations,
			IProgressMonitor monitor) {
		super(session.getTransactionalEditingDomain());
		this.session = session;
		this.callback = callback;
		this.newSelectedViewpoints = newSelectedViewpoints;
	}

	@Override
	protected void doExecute() {
		// Here createNewRepresentations and the monitor are ignored; Sirius also deselects
		// viewpoints and creates representations when asked.
		for (Viewpoint viewpoint : newSelectedViewpoints) {
			callback.selectViewpoint(viewpoint, session);
		}
	}
}
