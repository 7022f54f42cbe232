/*
 * Rolls back any EMF transaction that would leave two users with the same id inside one CDO
 * security realm. The constructor registers this listener on the editing domain, with a filter
 * that lets through only login changes and user additions. Before each commit, every notification
 * that passes the filter is checked. The check finds the user's enclosing Realm and counts the
 * users with that id, recursing into nested directories. A count above one throws, which cancels
 * the commit, and dispose detaches the listener from the domain.
 */
package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.services;

import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.Activator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.cdo.security.Directory;
import org.eclipse.emf.cdo.security.Realm;
import org.eclipse.emf.cdo.security.SecurityItem;
import org.eclipse.emf.cdo.security.User;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListenerImpl;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.net4j.util.ObjectUtil;

public class UserWithSameLoginPreventer extends ResourceSetListenerImpl {

	/**
	 * Registering here means that creating an instance is enough to start vetoing commits; the
	 * filter decides which notifications reach transactionAboutToCommit.
	 */
	public UserWithSameLoginPreventer(TransactionalEditingDomain domain) {
		super(new UserWithSameLoginPreventerNotificationFilter());
		domain.addResourceSetListener(this);
	}

	@Override
	public Command transactionAboutToCommit(ResourceSetChangeEvent event) throws RollbackException {
		if (hasUserWithSameLogin(event)) {
			// Throwing RollbackException from this pre-commit callback makes the transaction roll
			// back, undoing the duplicate; the CANCEL status carries the message.
			throw new RollbackException(new Status(IStatus.CANCEL,
					Activator.PLUGIN_ID, "Cannot have 2 users with same login"));
		} else {
			return super.transactionAboutToCommit(event);
		}
	}

	private boolean hasUserWithSameLogin(ResourceSetChangeEvent event) {
		boolean hasUserWithSameLogin = false;
		for (Notification notification : event.getNotifications()) {
			if (hasUserWithSameLogin(notification)) {
				hasUserWithSameLogin = true;
				break;
			}
		}
		return hasUserWithSameLogin;
	}

	/**
	 * Handles three shapes: a single added User, a list of added Users where any clash sets the
	 * result, and a SET on a User. For a SET the new value is the login string, not a User, so the
	 * notifier is checked instead. The user counts itself, so two users sharing one id give a size
	 * of 2 and a clash.
	 */
	private boolean hasUserWithSameLogin(Notification notification) {
		boolean hasUserWithSameLogin = false;
		Object newValue = notification.getNewValue();
		if (newValue instanceof User) {
			User user = (User) newValue;
			Realm realm = getRealm(user);
			// A user that no Realm contains yet is skipped and counts as no clash.
			if (realm != null) {
				List<User> users = getUsers(realm.getItems(), user.getId());
				hasUserWithSameLogin = users.size() > 1;
			}
		} else if (newValue instanceof EList) {
			for (Object obj : (EList<?>) newValue) {
				if (obj instanceof User) {
					User user = (User) obj;
					Realm realm = getRealm(user);
					if (realm != null) {
						List<User> users = getUsers(realm.getItems(), user.getId());
						hasUserWithSameLogin = hasUserWithSameLogin || users.size() > 1;
					}
				}
			}
		} else if (notification.getEventType() == Notification.SET) {
			if (notification.getNotifier() instanceof User) {
				User user = (User) notification.getNotifier();
				Realm realm = getRealm(user);
				if (realm != null) {
					List<User> users = getUsers(realm.getItems(), user.getId());
					hasUserWithSameLogin = users.size() > 1;
				}
			}
		}
		return hasUserWithSameLogin;
	}

	private Realm getRealm(User user) {
		Realm realm = null;
		EObject eContainer = user;
		// Walk up the containment hierarchy until a Realm is found
		do {
			eContainer = eContainer.eContainer();
		} while (eContainer != null && !(eContainer instanceof Realm));
		if (eContainer instanceof Realm) {
			realm = (Realm) eContainer;
		}
		return realm;
	}

	/**
	 * Walks the realm tree depth-first: it descends into Directories and ignores other item kinds,
	 * and it compares ids with ObjectUtil.equals.
	 */
	private List<User> getUsers(EList<SecurityItem> items, String userID) {
		List<User> users = new ArrayList<>();
		for (SecurityItem item : items) {
			if (item instanceof User) {
				User user = (User) item;
				if (ObjectUtil.equals(user.getId(), userID)) {
					users.add(user);
				}
			} else if (item instanceof Directory) {
				Directory folder = (Directory) item;
				users.addAll(getUsers(folder.getItems(), userID));
			}
		}
		return users;
	}

	/**
	 * getTarget is the editing domain that the constructor added this listener to.
	 */
	public void dispose() {
		getTarget().removeResourceSetListener(this);
	}

}
