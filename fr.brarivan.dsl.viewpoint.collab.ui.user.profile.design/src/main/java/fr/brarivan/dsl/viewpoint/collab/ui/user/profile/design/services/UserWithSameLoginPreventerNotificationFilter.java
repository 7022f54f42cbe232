/*
 * Decides which notifications reach UserWithSameLoginPreventer. Touch notifications are dropped,
 * and the notifier must be an object of the CDO security package. The change must then be a SET of
 * a User's id, an ADD of a User, or an ADD_MANY whose first element is a User. Each check runs
 * only if the one before it passed.
 */
package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.services;

import org.eclipse.emf.cdo.security.SecurityPackage;
import org.eclipse.emf.cdo.security.User;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.transaction.NotificationFilter;

public class UserWithSameLoginPreventerNotificationFilter extends NotificationFilter.Custom {
	public boolean matches(Notification notification) {
		boolean matches = !notification.isTouch();
		if (matches) {
			matches = isSecurityChange(notification);
		}
		if (matches) {
			matches = isUserLoginChange(notification) || isUserAddition(notification) || isUsersAddition(notification);
		}
		return matches;
	}

	private boolean isSecurityChange(Notification notification) {
		Object notifier = notification.getNotifier();
		if (notifier instanceof EObject && ((EObject) notifier).eClass().getEPackage() == SecurityPackage.eINSTANCE) {
			return true;
		}
		return false;
	}

	private boolean isUserLoginChange(Notification notification) {
		// Only a SET of the id feature on a User counts; the preventer handles this case through
		// its notifier branch.
		if (notification.getEventType() == Notification.SET && notification.getFeature() == SecurityPackage.Literals.ASSIGNEE__ID && notification.getNotifier() instanceof User) {
			return true;
		}
		return false;
	}

	private boolean isUserAddition(Notification notification) {
		if (notification.getEventType() == Notification.ADD && notification.getNewValue() instanceof User) {
			return true;
		}
		return false;
	}

	private boolean isUsersAddition(Notification notification) {
		// Only the type of the first element is tested here; the preventer still checks every User
		// in the list.
		if (notification.getEventType() == Notification.ADD_MANY && notification.getNewValue() instanceof EList<?> && ((EList<?>) notification.getNewValue()).get(0) instanceof User) {
			return true;
		}
		return false;
	}
}
