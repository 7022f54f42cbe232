// Stand-in for the collaboration layer's session: a Sirius session whose semantic resources live in
// a CDO repository, through the transaction its repository manager opened on its resource set.
package fr.brarivan.dsl.viewpoint.collab.api.remotesession;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CommitException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.sirius.business.internal.session.SessionImpl;

import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.RepositoryConnectionException;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

/**
 * A session connected to a CDO repository.
 */
public class CollaborativeSession extends SessionImpl {

	private CDORepositoryManager repositoryManager;

	/**
	 * @param sessionResourceURI
	 *            the URI of the local .aird file
	 */
	public CollaborativeSession(URI sessionResourceURI) {
		super(sessionResourceURI);
	}

	/**
	 * @return the manager of the repository the session is connected to, or null.
	 */
	public CDORepositoryManager getRepositoryManager() {
		return repositoryManager;
	}

	/**
	 * Connects the session to the repository through the manager whose id is the session file's URI;
	 * every caller here registers that manager first.
	 * 
	 * @param config
	 *            the repository configuration (the registered manager already holds it)
	 * @throws RepositoryConnectionException
	 *             when the repository cannot be reached
	 */
	public void connect(RepositoryConfig config) throws RepositoryConnectionException {
		CDORepositoryManager manager = CDORepositoryManagerRegistry.getRepositoryManager(getSessionResource().getURI().toString());
		manager.getOrCreateTransaction(this);
		repositoryManager = manager;
	}

	/**
	 * {@inheritDoc} Commits the changes made in the repository first.
	 */
	@Override
	public void save(IProgressMonitor monitor) {
		if (repositoryManager != null) {
			try {
				CDOTransaction transaction = repositoryManager.getOrCreateTransaction(this);
				if (transaction.isDirty()) {
					transaction.commit(monitor);
				}
			} catch (RepositoryConnectionException | CommitException e) {
				throw new IllegalStateException(e);
			}
		}
		super.save(monitor);
	}

	@Override
	public void close(IProgressMonitor monitor) {
		if (repositoryManager != null) {
			repositoryManager.closeTransaction(this);
		}
		super.close(monitor);
	}
}
