// Stand-in for the Sirius session: an .aird resource holding a DAnalysis, and the semantic
// resources, in one resource set edited through a transactional editing domain.
package org.eclipse.sirius.business.internal.session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.SessionManager;
import org.eclipse.sirius.business.api.session.SessionStatus;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DView;
import org.eclipse.sirius.viewpoint.ViewpointPackage;
import org.eclipse.sirius.viewpoint.description.Viewpoint;

/**
 * A session on an .aird file.
 */
public class SessionImpl implements Session {

	private final TransactionalEditingDomain domain;

	private final Resource sessionResource;

	private final List<Resource> semanticResources = new ArrayList<>();

	private SessionStatus status = SessionStatus.SYNC;

	/**
	 * Creates the session file in memory with an empty analysis.
	 * 
	 * @param sessionResourceURI
	 *            the URI of the .aird file
	 */
	public SessionImpl(URI sessionResourceURI) {
		ViewpointPackage.init();
		ResourceSet resourceSet = new ResourceSetImpl();
		domain = new TransactionalEditingDomain(resourceSet);
		sessionResource = resourceSet.createResource(sessionResourceURI);
		sessionResource.getContents().add(ViewpointPackage.createDAnalysis());
		domain.getCommandStack().addCommandStackListener(event -> status = SessionStatus.DIRTY);
	}

	/**
	 * Adds the session to the session manager, which tells its listeners.
	 */
	public void open() {
		SessionManager.INSTANCE.add(this);
	}

	/**
	 * @return the root of the session file.
	 */
	public DAnalysis getAnalysis() {
		return (DAnalysis) sessionResource.getContents().get(0);
	}

	@Override
	public Collection<Resource> getSemanticResources() {
		return new ArrayList<>(semanticResources);
	}

	@Override
	public Resource getSessionResource() {
		return sessionResource;
	}

	@Override
	public TransactionalEditingDomain getTransactionalEditingDomain() {
		return domain;
	}

	@Override
	public Collection<Viewpoint> getSelectedViewpoints() {
		Collection<Viewpoint> viewpoints = new ArrayList<>();
		for (DView view : getAnalysis().getOwnedViews()) {
			viewpoints.add(view.getViewpoint());
		}
		return viewpoints;
	}

	@Override
	public SessionStatus getStatus() {
		return status;
	}

	/**
	 * {@inheritDoc} A resource that is not yet in the resource set is loaded first, then added, so
	 * that the resource set's listeners see it with its contents. To be called inside a command.
	 */
	@Override
	public void addSemanticResource(URI uri) {
		ResourceSet resourceSet = domain.getResourceSet();
		Resource resource = resourceSet.getResource(uri, false);
		if (resource == null) {
			resource = new ResourceSetImpl().getResource(uri, true);
			resourceSet.getResources().add(resource);
		}
		if (!semanticResources.contains(resource)) {
			semanticResources.add(resource);
			if (!resource.getContents().isEmpty()) {
				getAnalysis().getModels().add(resource.getContents().get(0));
			}
			SessionManager.INSTANCE.notifyListeners(listener -> listener.notify(this, SEMANTIC_RESOURCES_CHANGED));
		}
	}

	/**
	 * {@inheritDoc} Saves the session file.
	 */
	@Override
	public void save(IProgressMonitor monitor) {
		try {
			sessionResource.save(null);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		status = SessionStatus.SYNC;
	}

	@Override
	public void close(IProgressMonitor monitor) {
		SessionManager.INSTANCE.remove(this);
		domain.dispose();
	}
}
