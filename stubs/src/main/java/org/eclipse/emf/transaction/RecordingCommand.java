// Stand-in for EMF Transaction: a command whose changes its domain's transaction records, written from its callers.
package org.eclipse.emf.transaction;

import org.eclipse.emf.common.command.AbstractCommand;

/**
 * A command that changes the model in {@link #doExecute()}; run on a {@link TransactionalEditingDomain}'s command
 * stack, its changes are recorded by the transaction, which listeners may roll back.
 */
public abstract class RecordingCommand extends AbstractCommand {

	/**
	 * Creates the command.
	 *
	 * @param domain
	 *            the domain whose command stack runs it (not kept: its transaction does the recording)
	 */
	public RecordingCommand(TransactionalEditingDomain domain) {
		super();
	}

	/**
	 * Changes the model.
	 */
	protected abstract void doExecute();

	@Override
	protected boolean prepare() {
		return true;
	}

	/**
	 * Runs {@link #doExecute()}.
	 */
	@Override
	public void execute() {
		doExecute();
	}

	/**
	 * Not supported, as the command is never undone.
	 */
	@Override
	public void redo() {
		throw new UnsupportedOperationException();
	}
}
