// Stand-in for the Eclipse workbench operation that changes the workspace in one batch.
package org.eclipse.ui.actions;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Runs {@link #execute(IProgressMonitor)} as one workspace operation.
 */
public abstract class WorkspaceModifyOperation implements IRunnableWithProgress {

	/**
	 * Does the work.
	 * 
	 * @param monitor
	 *            the progress monitor
	 * @throws CoreException
	 *             on a workspace failure
	 * @throws InvocationTargetException
	 *             on another failure
	 * @throws InterruptedException
	 *             when cancelled
	 */
	protected abstract void execute(IProgressMonitor monitor)
			throws CoreException, InvocationTargetException, InterruptedException;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// OperationCanceledException escapes here unchanged, unlike Eclipse, which turns it into
		// InterruptedException.
		try {
			ResourcesPlugin.getWorkspace().run(m -> {
				try {
					execute(m);
				} catch (InvocationTargetException | InterruptedException e) {
					throw new OperationFailure(e);
				}
			}, ResourcesPlugin.getWorkspace().getRoot(), 0, monitor);
		} catch (CoreException e) {
			throw new InvocationTargetException(e);
		} catch (OperationFailure e) {
			if (e.getCause() instanceof InterruptedException) {
				throw (InterruptedException) e.getCause();
			}
			throw (InvocationTargetException) e.getCause();
		}
	}

	/**
	 * Carries a checked failure of {@link #execute(IProgressMonitor)} out of the workspace runnable.
	 */
	private static final class OperationFailure extends RuntimeException {

		private static final long serialVersionUID = 1L;

		OperationFailure(Exception cause) {
			super(cause);
		}
	}
}
