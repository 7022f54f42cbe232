// Stand-in for EMF Transaction: the notifications given to a listener, written from its callers.
package org.eclipse.emf.transaction;

import java.util.List;

import org.eclipse.emf.common.notify.Notification;

/**
 * The notifications of a transaction that a listener's filter matches.
 */
public class ResourceSetChangeEvent {

	private final List<Notification> notifications;

	ResourceSetChangeEvent(List<Notification> notifications) {
		this.notifications = notifications;
	}

	/**
	 * Returns the matching notifications, in the order they were sent.
	 *
	 * @return the notifications
	 */
	public List<Notification> getNotifications() {
		return notifications;
	}
}
