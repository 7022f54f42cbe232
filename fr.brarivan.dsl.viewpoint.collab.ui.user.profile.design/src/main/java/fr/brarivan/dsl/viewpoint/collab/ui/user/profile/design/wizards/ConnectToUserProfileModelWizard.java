package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.wizards;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.RepositoryConnectionException;
import fr.brarivan.dsl.viewpoint.collab.api.model.cdoconfig.utils.CDOConfigUtils;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;
import fr.brarivan.dsl.viewpoint.collab.ui.api.wizards.AbstractCreateLocalProjectRemoteWizard;
import fr.brarivan.dsl.viewpoint.collab.ui.api.wizards.EnterRepositoryLocationWizardPage;
import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.services.UserProfileModelerServices;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.sirius.business.api.componentization.ViewpointRegistry;
import org.eclipse.sirius.business.api.dialect.DialectManager;
import org.eclipse.sirius.business.api.session.DefaultLocalSessionCreationOperation;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.SessionStatus;
import org.eclipse.sirius.tools.api.command.semantic.AddSemanticResourceCommand;
import org.eclipse.sirius.ui.business.api.dialect.DialectUIManager;
import org.eclipse.sirius.ui.business.api.session.IEditingSession;
import org.eclipse.sirius.ui.business.api.session.SessionUIManager;
import org.eclipse.sirius.ui.business.api.viewpoint.ViewpointSelectionCallback;
import org.eclipse.sirius.ui.business.internal.commands.ChangeViewpointSelectionCommand;
import org.eclipse.sirius.viewpoint.DRepresentation;
import org.eclipse.sirius.viewpoint.description.Viewpoint;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * Wizard to connect a local project (possibly empty) to a remote User
 * Profiles Model.
 * 
 */
public class ConnectToUserProfileModelWizard extends AbstractCreateLocalProjectRemoteWizard implements INewWizard {

	/**
	 * default wizard title.
	 */
	private static final String WIZARD_TITLE = "Connect to Shared User Profiles Project";

	/**
	 * Generic error message.
	 */
	private static final String GENERIC_ERROR_MESSAGE = "Error while connecting to remote repository";

	/**
	 * Remote resource selection page title.
	 */
	private static final String SELECT_SHARED_USER_PROFILE_MODEL_PAGE_TITLE = "Select the Shared User Profiles to connect to";

	/**
	 * Remote resource selection page description.
	 */
	private static final String SELECT_SHARED_USER_PROFILE_MODEL_PAGE_DESCRIPTION = "Shared User Profiles to connect to:";

	/**
	 * Error message displayed when connecting to shared project fails.
	 */
	private static final String CONNECT_TO_SHARE_PROJECT_ERROR_MESSAGE = "Error while connecting to shared project";

	/**
	 * Server connection page.
	 */
	protected EnterRepositoryLocationWizardPage repositoryLocationPage;


	/**
	 * Page allowing to choose which Server Model to connect to, and the name
	 * of the project to create.
	 */
	protected SelectRemoteUserProfileResourceAndLocalProjectNamePage selectRemoteUserProfileResourceAndLocalProjectNamePage;

	/**
	 * Runnable in charge of the connecting the local project with the remote
	 * server model.
	 */
	private final class ConnectOperation extends WorkspaceModifyOperation {

		private final String projectName;

		/**
		 * the local session created during the operation.
		 */
		private CollaborativeSession createdCollaborativeSession;

		private ConnectOperation(String projectName) {
			this.projectName = projectName;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see org.eclipse.ui.actions.WorkspaceModifyOperation#execute(org.eclipse.core.runtime.IProgressMonitor)
		 */
		@Override
		public void execute(IProgressMonitor monitor) {
			// Stays false until ensureLocalProjectExists returns, so a failure before that point
			// still allows the project to be deleted in the finally block.
			boolean projectExistedAlready = false;
			CDORepositoryManager repoManager = null;

			try {
				// Six units in total: 1 for the project, 3 for the session, 1 for the transaction,
				// and the rest shared by the security resource and post-creation sub-monitors.
				monitor.beginTask("Connecting to remote server", 6);
				// finished is a field of the enclosing wizard, not of this operation, so it is
				// reset here before any step and decides whether the finally block rolls back.
				finished = false;

				// 1. Create local project
				projectExistedAlready = ensureLocalProjectExists(projectName, new SubProgressMonitor(monitor, 1));
				preSessionCreation();

				// 2. create the local session that will reference the
				// remote
				// session
				createdCollaborativeSession = createLocalSession(projectName, new SubProgressMonitor(monitor, 3));
				repoManager = repositoryLocationPage.getRepositoryManager();
				// The repository manager id is taken from the local aird URI, so it must be set
				// after the session exists and before a transaction is requested for it.
				repoManager.setId(createdCollaborativeSession.getSessionResource().getURI().toString());
				CDOTransaction currentTransaction = repoManager.getOrCreateTransaction(createdCollaborativeSession);
				monitor.worked(1);
				CDOSiriusActivator.getDefault().logInConsole(IStatus.INFO,
						"Connect Wizard->GET CDO TRANSACTION:" + currentTransaction + "-"
								+ currentTransaction.getSession());
				// 3. Connect to remote
				synchronized (currentTransaction) {
					connectLocalSessionToRemote(createdCollaborativeSession);

					// 3b. Add the remote security resource
					addRemoteSecurityResource(currentTransaction, createdCollaborativeSession, new SubProgressMonitor(
							monitor, 1));
				}

				// 4. Activate the viewpoint and save the session
				postSessionCreation(createdCollaborativeSession, new SubProgressMonitor(monitor, 1));

				// 5. Finalize
				finished = true;
			} catch (CoreException exception) {
				CDOSiriusActivator.getDefault().log(IStatus.ERROR, GENERIC_ERROR_MESSAGE, exception);
				repositoryLocationPage.displayError(GENERIC_ERROR_MESSAGE);
			} catch (RepositoryConnectionException exception) {
				CDOSiriusActivator.getDefault().log(IStatus.ERROR, GENERIC_ERROR_MESSAGE, exception);
				repositoryLocationPage.displayError(GENERIC_ERROR_MESSAGE);
			} catch (InvocationTargetException exception) {
				CDOSiriusActivator.getDefault().log(IStatus.ERROR, GENERIC_ERROR_MESSAGE, exception);
				repositoryLocationPage.displayError(GENERIC_ERROR_MESSAGE);
			} catch (InterruptedException exception) {
				CDOSiriusActivator.getDefault().log(IStatus.ERROR, GENERIC_ERROR_MESSAGE, exception);
				repositoryLocationPage.displayError(GENERIC_ERROR_MESSAGE);
			} catch (OperationCanceledException exception) {
				CDOSiriusActivator.getDefault().log(IStatus.ERROR, CONNECT_TO_SHARE_PROJECT_ERROR_MESSAGE, exception);
				selectRemoteUserProfileResourceAndLocalProjectNamePage
						.displayError(CONNECT_TO_SHARE_PROJECT_ERROR_MESSAGE + ": " + exception.getMessage());
			} finally {

				// Cleanup runs only when step 5 was not reached, so any exception path, including
				// ones not caught above, rolls back the session, the UI session and a newly
				// created project.
				if (!finished) {
					if (createdCollaborativeSession != null) {
						if (repoManager != null) {
							// The transaction is closed before the session, and only if the
							// repository manager was obtained, which happens only after session
							// creation succeeded.
							repoManager.closeTransaction(createdCollaborativeSession);
						}
						createdCollaborativeSession.close(new NullProgressMonitor());
					}
					// Looked up even when the session is null; the UI session is closed
					// asynchronously on the display thread because this operation runs in a worker
					// thread.
					final IEditingSession uiSession = SessionUIManager.INSTANCE
							.getUISession(createdCollaborativeSession);
					if (uiSession != null) {
						Display.getDefault().asyncExec(new Runnable() {

							@Override
							public void run() {
								uiSession.close();

							}
						});

					}
					// A project that was already there before the wizard ran is never deleted on
					// failure.
					if (!projectExistedAlready) {
						IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
						if (project != null) {
							try {
								project.delete(true, new SubProgressMonitor(monitor, IProgressMonitor.UNKNOWN));
							} catch (CoreException e) {
								CDOSiriusActivator.getDefault().log(IStatus.ERROR,
										"Error when reverting the Shared Modeling Project creation", e);
							}
						}
					}
				}
				monitor.done();
			}

		}

		/**
		 * Add the remote user profile resource containing the user security
		 * model to the current session.
		 * 
		 * @param newTransaction
		 * @param localSession
		 * @param subProgressMonitor
		 * @throws RepositoryConnectionException
		 */
		protected void addRemoteSecurityResource(CDOTransaction newTransaction, CollaborativeSession localSession,
				IProgressMonitor subProgressMonitor) throws RepositoryConnectionException {
			String remoteUserProfileResourcePath = selectRemoteUserProfileResourceAndLocalProjectNamePage
					.getResourcePath();

			// The path chosen on the selection page is resolved through the CDO transaction so
			// that the session references the resource's remote URI.
			URI remoteUserProfileModelURI = newTransaction.getResource(URI.createURI(remoteUserProfileResourcePath, false)
					.toString()).getURI();
			// Add existing remote model resource to the local active
			// session
			final AddSemanticResourceCommand addSemanticResourceCmd = new AddSemanticResourceCommand(localSession,
					remoteUserProfileModelURI, new NullProgressMonitor());
			// Running the command through the session's command stack keeps the semantic resource
			// addition inside the editing domain's transaction.
			localSession.getTransactionalEditingDomain().getCommandStack().execute(addSemanticResourceCmd);
		}

		/**
		 * Getter for the newly created collaborative session.
		 * 
		 * @return the created collaborative session.
		 */
		public CollaborativeSession getCreatedCollaborativeSession() {
			return createdCollaborativeSession;
		}

	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench,
	 *      org.eclipse.jface.viewers.IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle(WIZARD_TITLE);
		setNeedsProgressMonitor(true);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	@Override
	public void addPages() {
		// Memory session
		Session memorySession = getMemorySession();

		// Repository server connection page
		if (repositoryLocationPage == null) {
			repositoryLocationPage = new EnterRepositoryLocationWizardPage("locationPage", memorySession,
					CDOConfigUtils.createDefaultRepositoryConfig());
			repositoryLocationPage.setTitle(WIZARD_TITLE);
			addPage(repositoryLocationPage);
		}

		// Remote resource selection page
		Set<URI> uris = new LinkedHashSet<URI>();
		// Rebuilt on every call, while the location page is built only once; the transaction
		// passed here may be stale, so getNextPage refreshes it.
		selectRemoteUserProfileResourceAndLocalProjectNamePage = new SelectRemoteUserProfileResourceAndLocalProjectNamePage(
				memorySession, "selectPage", SELECT_SHARED_USER_PROFILE_MODEL_PAGE_TITLE,
				SELECT_SHARED_USER_PROFILE_MODEL_PAGE_DESCRIPTION, repositoryLocationPage.getTransaction(), this, uris);
		// The override group is turned off for this wizard before the page is added.
		selectRemoteUserProfileResourceAndLocalProjectNamePage.activateOverrideGroup(false);
		selectRemoteUserProfileResourceAndLocalProjectNamePage.setTitle(WIZARD_TITLE);
		addPage(selectRemoteUserProfileResourceAndLocalProjectNamePage);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#getNextPage(org.eclipse.jface.wizard.IWizardPage)
	 */
	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		IWizardPage nextPage = super.getNextPage(page);
		if (nextPage == selectRemoteUserProfileResourceAndLocalProjectNamePage) {
			// Entering the selection page hands it the location page's current transaction, which
			// can change after the user edits the connection settings.
			selectRemoteUserProfileResourceAndLocalProjectNamePage.setTransaction(repositoryLocationPage
					.getTransaction());
		}
		// Saves repository information if we are actually going somewhere
		if (page == repositoryLocationPage) {
			this.repositoryLocationPage.saveDialogSettings();
		}

		return nextPage;
	}

	@Override
	public boolean performFinish() {
		// Settings are saved again here because Finish may be pressed without getNextPage ever
		// leaving the location page.
		this.repositoryLocationPage.saveDialogSettings();
		final String projectName = selectRemoteUserProfileResourceAndLocalProjectNamePage.getProjectName();
		try {
			// We will create the session inside the project
			ConnectOperation connectOperation = new ConnectOperation(projectName);
			// Runs forked and not cancelable; if ConnectOperation failed, its own handling has
			// already displayed the error and rolled the session back, so the wizard stays open.
			getContainer().run(true, false, connectOperation);
			if (!finished) {
				return false;
			}

			final CollaborativeSession createdCollaborativeSession = connectOperation
					.getCreatedCollaborativeSession();
			// Open the created representations
			getContainer().run(false, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

					// Open representations
					Collection<DRepresentation> allRepresentations = DialectManager.INSTANCE
							.getAllRepresentations(createdCollaborativeSession);
					if (!allRepresentations.isEmpty()) {
						DRepresentation firstDRepresentation = allRepresentations.iterator().next();
						DialectUIManager.INSTANCE.openEditor(createdCollaborativeSession, firstDRepresentation, monitor);

						// Saving the resource
						if (createdCollaborativeSession.getStatus() == SessionStatus.DIRTY) {
							saveSession(createdCollaborativeSession, monitor);
						}
					}
				}
			});
		} catch (InvocationTargetException e) {
			CDOSiriusActivator.getDefault().getLog()
					.log(new Status(IStatus.ERROR, "fr.brarivan.dsl.viewpoint.collab", GENERIC_ERROR_MESSAGE, e));
			repositoryLocationPage.displayError(GENERIC_ERROR_MESSAGE);
		} catch (InterruptedException e) {
			CDOSiriusActivator.getDefault().getLog()
					.log(new Status(IStatus.ERROR, "fr.brarivan.dsl.viewpoint.collab", GENERIC_ERROR_MESSAGE, e));
			repositoryLocationPage.displayError(GENERIC_ERROR_MESSAGE);
		}
		// The wizard stays open with the error when the connection failed.
		return finished;
	}

	/**
	 * Creates the Sirius session which will reference the remote one and
	 * initiates its life cycle (creation and initialization).
	 * 
	 * @param projectName
	 *            the name of the created project.
	 * @param monitor
	 *            the monitor to display the creation progress in.
	 * @return the newly created session.
	 * @throws CoreException
	 *             if any error occurs.
	 */
	protected CollaborativeSession createLocalSession(String projectName, final IProgressMonitor monitor)
			throws CoreException {
		// The aird resource is created as <projectName>/<projectName>.aird
		final URI localAirdURI = URI.createPlatformResourceURI(projectName + "/" + projectName + "." + "aird", true);
		DefaultLocalSessionCreationOperation sessionCreationOperation = new DefaultLocalSessionCreationOperation(
				localAirdURI, monitor);
		sessionCreationOperation.execute();
		// The cast assumes the session factory in use creates CollaborativeSession instances for
		// this URI.
		CollaborativeSession localSession = (CollaborativeSession) sessionCreationOperation.getCreatedSession();
		return localSession;
	}

	/**
	 * @param localSession
	 * @throws RepositoryConnectionException
	 */
	protected void connectLocalSessionToRemote(CollaborativeSession localSession) throws RepositoryConnectionException {
		localSession.connect(repositoryLocationPage.getRepositoryConfig());
	}

	/**
	 * When you create a local session referencing one from a remote server,
	 * post creation is a bit different than default local session creation.
	 * 
	 * @param session
	 * @param monitor
	 * @throws CoreException
	 * @throws InterruptedException
	 * @throws InvocationTargetException
	 */
	protected void postSessionCreation(final Session session, final IProgressMonitor monitor) throws CoreException,
			InvocationTargetException, InterruptedException {

		// Can be null if no registered viewpoint is named "User Profiles" or if it does not
		// resolve in this resource set.
		final Viewpoint userProfileViewpoint = getUserProfileViewpoint(session.getTransactionalEditingDomain()
				.getResourceSet());
		// Activate the User Profiles viewpoint in the session
		Command command = new ChangeViewpointSelectionCommand(session, new ViewpointSelectionCallback(),
				Collections.singleton(userProfileViewpoint), Collections.<Viewpoint> emptySet(), true, monitor);
		TransactionalEditingDomain domain = session.getTransactionalEditingDomain();
		domain.getCommandStack().execute(command);

		// The result is discarded; the call is made only for its side effects before saving.
		DialectManager.INSTANCE.getAllRepresentations(session);

		// Saving the resource
		saveSession(session, monitor);
	}

	/**
	 * Search for the viewpoint to activate by default.
	 * 
	 * @param resourceSet
	 *            in which to search the requested Viewpoint
	 * @return the expected Viewpoint.
	 */
	private Viewpoint getUserProfileViewpoint(ResourceSet resourceSet) {
		Viewpoint viewpoint = null;
		Set<Viewpoint> viewpoints = ViewpointRegistry.getInstance().getViewpoints();
		for (final Viewpoint vp : viewpoints) {
			// Matching is by exact name, and the registry's viewpoint is resolved in the session's
			// resource set so the session references its own instance.
			if (UserProfileModelerServices.VIEWPOINT_USER_PROFILE_NAME.equals(vp.getName())) {
				EObject resolvedElement = resourceSet.getEObject(EcoreUtil.getURI(vp), true);
				if (resolvedElement instanceof Viewpoint) {
					viewpoint = (Viewpoint) resolvedElement;
					break;
				}
			}
		}
		return viewpoint;
	}

	@Override
	public void dispose() {
		if (this.repositoryLocationPage != null) {
			// The transaction the location page opened is closed when the wizard is disposed,
			// whether or not Finish was pressed.
			CDOTransaction currentTransaction = this.repositoryLocationPage.getTransaction();
			if (currentTransaction != null && currentTransaction.getSession() != null) {
				final CDORepositoryManager repositoryManager = CDORepositoryManagerRegistry
						.getRepositoryManager(currentTransaction.getSession());
				// The lookup may find no manager for this session, in which case nothing is
				// closed.
				if (repositoryManager != null) {
					repositoryManager.closeTransaction(currentTransaction);
				}
			}
		}
		super.dispose();
	}

}
