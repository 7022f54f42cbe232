/*
 * Matches notifications that set or add roles on a user whose default access override is WRITE and
 * that carry a non-null new value. Removals, unsets and changes to any other feature or notifier
 * are not matched.
 */
package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.internal.admin;

import java.util.Arrays;

import org.eclipse.emf.cdo.security.Access;
import org.eclipse.emf.cdo.security.SecurityPackage;
import org.eclipse.emf.cdo.security.User;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.transaction.NotificationFilter;

/**
 * Define the scope to listen the permission edition by an administrator.
 */
public class AdministratorEditionScope extends NotificationFilter.Custom {

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.emf.transaction.NotificationFilter.Custom#matches(org.eclipse.emf.common.notify.Notification)
     */
    @Override
    public boolean matches(Notification notification) {
        // If the notification is of the right type
        if (SecurityPackage.Literals.ASSIGNEE__ROLES.equals(notification.getFeature())
                && Arrays.asList(Notification.SET, Notification.ADD, Notification.ADD_MANY).contains(Integer.valueOf(notification.getEventType()))
                && isAdministrator(notification) && notification.getNewValue() != null) {
            // All four conditions must hold; for example, a REMOVE of a role from such a user
            // fails the event-type check and is not matched.
            return true;
        }
        return false;
    }

    private boolean isAdministrator(Notification notification) {
        // A user counts as an administrator here only when its default access override equals
        // WRITE. A null or READ override fails the equals check, and the instanceof test guards
        // the cast.
        if (notification.getNotifier() instanceof User
                && Access.WRITE
                        .equals(((User) notification.getNotifier()).getDefaultAccessOverride())) {
            return true;
        }
        return false;
    }
}
