/*
 * Collects the EObjects of a CDO repository that can be chosen as a role target, as a
 * progress-reporting runnable over a transaction given by the caller. run first walks the root
 * resource and its folders recursively to list the CDOResources, then scans each one. For session
 * resource files it adds the DAnalysis root, its views and their loaded representations; for other
 * resources it adds every contained object, except in userprofile and security files. Results
 * gather in a field that run recreates each time and that getPossibleRelatedEObjects exposes
 * afterwards. Cancellation throws OperationCanceledException from the checks inside each loop.
 */
package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.services;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.eresource.CDOResourceFolder;
import org.eclipse.emf.cdo.eresource.CDOResourceNode;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.sirius.business.api.query.DViewQuery;
import org.eclipse.sirius.business.api.query.FileQuery;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DView;

/**
 * Compute all EObject which are owned by a CDOResource. This EObject is
 * potentially uses as target for a Role
 * 
 */
public class PossibleRelatedEObjectComputer implements IRunnableWithProgress {

	/**
	 * Transaction used to reach the repository root resource; this class neither opens nor closes
	 * it.
	 */
	private CDOTransaction cdoTransaction;
	/**
	 * Null until run is called, then replaced by a fresh list at the start of each run.
	 */
	private Collection<EObject> possibleRelatedEObjects;

	/**
	 * Constructor
	 * 
	 * @param transaction
	 *            the transaction connected to the repository
	 */
	public PossibleRelatedEObjectComputer(final CDOTransaction transaction) {
		this.cdoTransaction = transaction;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		try {
			// Four units in all: one for listing resources and three for scanning them, each
			// handed on as a sub-monitor.
			monitor.beginTask("Possible related EObject computation", 4);

			this.possibleRelatedEObjects = new ArrayList<EObject>();

			List<CDOResource> allCDOResourceFromRepository = computeAllCDOResourceFromRepository(
					new SubProgressMonitor(monitor, 1));
			computePossibleRelatedEObjects(allCDOResourceFromRepository, new SubProgressMonitor(monitor, 3));
		} finally {
			monitor.done();
		}
	}

	/**
	 * Compute a list of the {@link CDOResource} which are registered into the
	 * repository, including those inside folders
	 * 
	 * @return the list of CDOResource into the repository.
	 *         Return an empty list if repository is empty
	 */
	private List<CDOResource> computeAllCDOResourceFromRepository(final IProgressMonitor monitor) {
		List<CDOResource> allCDOResources = new ArrayList<CDOResource>();
		try {
			// Only the direct children of the root resource; folders are descended into below.
			Collection<EObject> resources = this.cdoTransaction.getRootResource().getContents();

			// One tick per top-level entry, so a folder counts as a single tick however many
			// resources it holds.
			monitor.beginTask("Compute all CDOResources from repository", resources.size());

			for (EObject resource : resources) {
				if (resource instanceof CDOResource) {
					allCDOResources.add((CDOResource) resource);
				} else if (resource instanceof CDOResourceFolder) {
					// The same monitor is passed down only for cancellation checks, because the
					// recursive method reports no work.
					allCDOResources.addAll(computeAllCDOResourceFromRepository((CDOResourceFolder) resource, monitor));
				}
				if (monitor.isCanceled()) {
					throw new OperationCanceledException();
				}
				monitor.worked(1);
			}

		} finally {
			monitor.done();
		}
		return allCDOResources;
	}

	/**
	 * Compute CDOResource inside a CDOResourceFolder
	 * 
	 * @param cdoResouceFolder
	 *            the CDOResourceFolder to get CDOResource
	 * @return a list of CDOResource which are inside
	 *         <code>cdoResouceFolder</code>
	 */
	private List<CDOResource> computeAllCDOResourceFromRepository(final CDOResourceFolder cdoResouceFolder,
			final IProgressMonitor monitor) {
		EList<CDOResourceNode> nodes = cdoResouceFolder.getNodes();
		ArrayList<CDOResource> allCDOResources = Lists.newArrayList();

		// Depth-first: the resources of a nested folder are appended in place, before those of
		// later sibling nodes.
		for (CDOResourceNode cdoResourceNode : nodes) {
			if (cdoResourceNode instanceof CDOResource) {
				allCDOResources.add((CDOResource) cdoResourceNode);
			} else if (cdoResourceNode instanceof CDOResourceFolder) {
				allCDOResources
						.addAll(computeAllCDOResourceFromRepository((CDOResourceFolder) cdoResourceNode, monitor));
			}
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
		}
		return allCDOResources;
	}

	private void computePossibleRelatedEObjects(final List<CDOResource> allCDOResourceFromRepository,
			final IProgressMonitor monitor) {

		try {
			monitor.beginTask("Compute possible related EObjects", allCDOResourceFromRepository.size());

			for (CDOResource resource : allCDOResourceFromRepository) {

				// FileQuery decides from the URI extension whether this is a Sirius session
				// resource. Such resources are covered through their DAnalysis root instead of a
				// walk of all their contents.
				if (new FileQuery(resource.getURI().fileExtension()).isSessionResourceFile()) {
					// Only a resource whose first root is a DAnalysis contributes; any other roots
					// in it are ignored.
					if (!resource.getContents().isEmpty() && resource.getContents().get(0) instanceof DAnalysis) {
						DAnalysis dAnalysis = (DAnalysis) resource.getContents().get(0);
						this.possibleRelatedEObjects.add(dAnalysis);
						// Owned views that are not DView instances are dropped by the filter.
						Iterable<DView> dViews = Iterables.filter(dAnalysis.getOwnedViews(), DView.class);
						for (DView dView : dViews) {
							this.possibleRelatedEObjects.add(dView);
							DViewQuery modelQuery = new DViewQuery(dView);

							/*
							 * Add all loaded representations.
							 */
							this.possibleRelatedEObjects.addAll(modelQuery.getLoadedRepresentations());
							if (monitor.isCanceled()) {
								throw new OperationCanceledException();
							}
						}
					}
					/*
					 * The contents of user profile and security resources are
					 * not registered.
					 */
				} else if (!"userprofile".equals(resource.getURI().fileExtension())
						&& !"security".equals(resource.getURI().fileExtension())) {
					// getAllContents visits every nested object in tree order, so a root with two
					// children adds three objects.
					TreeIterator<EObject> allContents = resource.getAllContents();
					while (allContents.hasNext()) {
						final EObject next = allContents.next();
						this.possibleRelatedEObjects.add(next);

						if (monitor.isCanceled()) {
							throw new OperationCanceledException();
						}
					}
				}

				// Checked again for each resource, so cancellation also stops the loop between
				// resources that add nothing.
				if (monitor.isCanceled()) {
					throw new OperationCanceledException();
				}
				monitor.worked(1);
			}
		} finally {
			monitor.done();
		}
	}

	/**
	 * Returns the collection filled by the last run, not a copy; it is null if run has not been
	 * called.
	 */
	public Collection<EObject> getPossibleRelatedEObjects() {
		return possibleRelatedEObjects;
	}

}
