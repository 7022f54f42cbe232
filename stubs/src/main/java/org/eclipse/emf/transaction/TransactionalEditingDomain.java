// Stand-in for EMF Transaction: an editing domain running each command as a transaction, written from its callers.
package org.eclipse.emf.transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.command.AbortExecutionException;
import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CommandWrapper;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.ecore.change.util.ChangeRecorder;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * An editing domain whose command stack runs each command as a transaction: the changes in the resource set are
 * recorded, and the listeners see the matching notifications before the commit and may roll every change back.
 */
public class TransactionalEditingDomain extends AdapterFactoryEditingDomain {

	private final List<ResourceSetListenerImpl> listeners = new CopyOnWriteArrayList<>();

	/**
	 * Creates an editing domain on a resource set.
	 *
	 * @param resourceSet
	 *            the resource set whose changes the transactions record
	 */
	public TransactionalEditingDomain(ResourceSet resourceSet) {
		super(new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE),
				new TransactionalCommandStack(), resourceSet);
		((TransactionalCommandStack) commandStack).domain = this;
	}

	/**
	 * Adds a listener of the transactions and makes this domain its target.
	 *
	 * @param listener
	 *            the listener
	 */
	public void addResourceSetListener(ResourceSetListenerImpl listener) {
		listener.target = this;
		listeners.add(listener);
	}

	/**
	 * Removes a listener of the transactions, which then has no target.
	 *
	 * @param listener
	 *            the listener
	 */
	public void removeResourceSetListener(ResourceSetListenerImpl listener) {
		if (listeners.remove(listener)) {
			listener.target = null;
		}
	}

	/**
	 * Drops every listener. Changes are recorded only while a command runs, so no recorder stays attached.
	 */
	public synchronized void dispose() {
		listeners.clear();
	}

	/**
	 * Runs a command as a transaction; called with this domain locked.
	 *
	 * @throws AbortExecutionException
	 *             when a listener rolled the transaction back
	 */
	private void runTransaction(Command command) {
		Recorder running = new Recorder();
		running.beginRecording(Collections.singleton(getResourceSet()));
		boolean committed = false;
		try {
			command.execute();
			for (ResourceSetListenerImpl listener : listeners) {
				ResourceSetChangeEvent event = createEvent(listener, running.notifications);
				if (event != null) {
					listener.transactionAboutToCommit(event);
				}
			}
			committed = true;
		} catch (RollbackException e) {
			Bundle bundle = FrameworkUtil.getBundle(TransactionalEditingDomain.class);
			if (bundle != null) {
				ILog.of(bundle).log(e.getStatus());
			}
			throw new AbortExecutionException(e.getMessage());
		} finally {
			ChangeDescription change = running.endRecording();
			running.dispose();
			if (!committed) {
				change.apply();
			}
		}
	}

	/** Returns the event of the notifications the listener's filter matches, null when none matches. */
	private ResourceSetChangeEvent createEvent(ResourceSetListenerImpl listener, List<Notification> notifications) {
		NotificationFilter filter = listener.getFilter();
		List<Notification> matching = notifications.stream().filter(n -> filter == null || filter.matches(n)).collect(Collectors.toList());
		return matching.isEmpty() ? null : new ResourceSetChangeEvent(matching);
	}

	/** A change recorder that also keeps, in order, the notifications it receives while recording. */
	private static final class Recorder extends ChangeRecorder {
		private final List<Notification> notifications = new ArrayList<>();

		@Override
		public void notifyChanged(Notification notification) {
			if (isRecording()) {
				notifications.add(notification);
			}
			super.notifyChanged(notification);
		}
	}

	/** The command stack of the domain: each command runs as a transaction. */
	private static final class TransactionalCommandStack extends BasicCommandStack {
		private TransactionalEditingDomain domain;

		@Override
		public void execute(Command command) {
			synchronized (domain) {
				if (command != null) {
					super.execute(new CommandWrapper(command) {
						@Override
						public void execute() {
							domain.runTransaction(command);
						}
					});
				}
			}
		}
	}
}
