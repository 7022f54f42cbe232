/*
 * Watches a session's resource set and installs a UserWithSameLoginPreventer the first time a
 * user-profile resource rooted in a Realm is added. The constructor attaches the adapter; dispose
 * detaches it and disposes the preventer, and the instance can't be reused afterwards because
 * domain is then null.
 */
package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.services;

import org.eclipse.emf.cdo.security.Realm;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

public class UserWithSameLoginPreventerInstallerAdapter extends AdapterImpl {

	private TransactionalEditingDomain domain;
	private UserWithSameLoginPreventer userWithSameLoginPreventer;

	public UserWithSameLoginPreventerInstallerAdapter(TransactionalEditingDomain domain) {
		this.domain = domain;
		domain.getResourceSet().eAdapters().add(this);
	}

	public void notifyChanged(Notification notification) {
		if (isSecurityResourceAddition(notification)) {
			// The null check keeps a single preventer per domain even when several matching
			// resources are added.
			if (userWithSameLoginPreventer == null) {
				userWithSameLoginPreventer = new UserWithSameLoginPreventer(domain);
			}
		}
	}

	private boolean isSecurityResourceAddition(Notification notification) {
		boolean isSecurityResourceAddition = false;
		Object notifier = notification.getNotifier();
		Object newValue = notification.getNewValue();
		if (notifier instanceof ResourceSet && newValue instanceof Resource) {
			Resource cdoResource = (Resource) newValue;
			// Matches only resources whose URI ends in .userprofile and whose first root object is
			// a Realm; the isEmpty check guards get(0).
			isSecurityResourceAddition = cdoResource.getURI().toString().endsWith(".userprofile")
					&& !cdoResource.getContents().isEmpty()
					&& cdoResource.getContents().get(0) instanceof Realm;
		}
		return isSecurityResourceAddition;
	}

	/**
	 * Lets callers look this adapter up by passing the installer class as the adapter type.
	 */
	public boolean isAdapterForType(Object type) {
		if (type == UserWithSameLoginPreventerInstaller.class) {
			return true;
		}
		return false;
	}

	public void dispose() {
		domain.getResourceSet().eAdapters().remove(this);
		domain = null;
		if (userWithSameLoginPreventer != null) {
			userWithSameLoginPreventer.dispose();
			userWithSameLoginPreventer = null;
		}
	}

}
