// Stand-in for EMF Transaction: the exception that rolls a transaction back, written from its callers.
package org.eclipse.emf.transaction;

import org.eclipse.core.runtime.IStatus;

/**
 * Thrown by a listener before a commit to undo every change of the transaction.
 */
public class RollbackException extends Exception {

	private static final long serialVersionUID = 1L;

	private final transient IStatus status;

	/**
	 * Creates the exception.
	 *
	 * @param status
	 *            why the transaction is rolled back
	 */
	public RollbackException(IStatus status) {
		super(status.getMessage());
		this.status = status;
	}

	/**
	 * Returns why the transaction is rolled back.
	 *
	 * @return the status
	 */
	public IStatus getStatus() {
		return status;
	}
}
