// Stand-in for the Sirius session API: only the members the plug-in and the other stand-ins call.
package org.eclipse.sirius.business.api.session;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.sirius.viewpoint.description.Viewpoint;

/**
 * A modelling session: a session resource (the .aird file) and the semantic resources it refers to,
 * all in one resource set edited through a transactional editing domain.
 */
public interface Session {

	/**
	 * Notification code sent to the session manager listeners when the semantic resources change.
	 */
	int SEMANTIC_RESOURCES_CHANGED = 11;

	/**
	 * @return the semantic resources of the session.
	 */
	Collection<Resource> getSemanticResources();

	/**
	 * @return the session resource (the .aird file).
	 */
	Resource getSessionResource();

	/**
	 * @return the editing domain of the session's resource set.
	 */
	TransactionalEditingDomain getTransactionalEditingDomain();

	/**
	 * @return the viewpoints selected in the session.
	 */
	Collection<Viewpoint> getSelectedViewpoints();

	/**
	 * @return whether the session has unsaved changes.
	 */
	SessionStatus getStatus();

	/**
	 * Adds a semantic resource to the session.
	 * 
	 * @param uri
	 *            the URI of the resource to load
	 */
	void addSemanticResource(URI uri);

	/**
	 * Saves the session.
	 * 
	 * @param monitor
	 *            the progress monitor
	 */
	void save(IProgressMonitor monitor);

	/**
	 * Closes the session and removes it from the session manager.
	 * 
	 * @param monitor
	 *            the progress monitor
	 */
	void close(IProgressMonitor monitor);
}
