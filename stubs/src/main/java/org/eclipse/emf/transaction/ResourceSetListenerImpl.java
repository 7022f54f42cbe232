// Stand-in for EMF Transaction: a listener of an editing domain's transactions, written from its callers.
package org.eclipse.emf.transaction;

import org.eclipse.emf.common.command.Command;

/**
 * A listener of the transactions of a {@link TransactionalEditingDomain}: before a commit it sees the notifications
 * its filter matches and may roll it back.
 */
public class ResourceSetListenerImpl {

	private final NotificationFilter filter;

	/** The domain this listener is added to; set by the domain. */
	TransactionalEditingDomain target;

	/**
	 * Creates a listener of every notification.
	 */
	public ResourceSetListenerImpl() {
		this(null);
	}

	/**
	 * Creates a listener of the notifications a filter matches.
	 *
	 * @param filter
	 *            the filter, null for every notification
	 */
	public ResourceSetListenerImpl(NotificationFilter filter) {
		this.filter = filter;
	}

	/**
	 * Returns the filter of the notifications this listener is given.
	 *
	 * @return the filter, null for every notification
	 */
	public NotificationFilter getFilter() {
		return filter;
	}

	/**
	 * Tells whether this listener is only called before commits, as every listener of this domain is.
	 *
	 * @return false
	 */
	public boolean isPrecommitOnly() {
		return false;
	}

	/**
	 * Called before a transaction commits, with the matching notifications.
	 *
	 * @param event
	 *            the matching notifications
	 * @return null: no command is run in the transaction
	 * @throws RollbackException
	 *             to undo every change of the transaction
	 */
	public Command transactionAboutToCommit(ResourceSetChangeEvent event) throws RollbackException {
		return null;
	}

	/**
	 * Returns the domain this listener is added to.
	 *
	 * @return the domain, null when the listener is not added to one
	 */
	public TransactionalEditingDomain getTarget() {
		return target;
	}
}
