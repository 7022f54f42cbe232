// Stand-in for EMF Transaction: the filter of the notifications a listener is given, written from its callers.
package org.eclipse.emf.transaction;

import org.eclipse.emf.common.notify.Notification;

/**
 * Selects the notifications of a transaction that a {@link ResourceSetListenerImpl} is given.
 */
public abstract class NotificationFilter {

	/**
	 * Tells whether a notification is selected.
	 *
	 * @param notification
	 *            the notification
	 * @return true to give it to the listener
	 */
	public abstract boolean matches(Notification notification);

	/**
	 * A filter whose selection its subclass writes.
	 */
	public abstract static class Custom extends NotificationFilter {
	}
}
