package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.wizards;

import fr.brarivan.dsl.viewpoint.collab.api.CDOAuthenticationManager;
import fr.brarivan.dsl.viewpoint.collab.api.CDOAuthenticationManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.model.cdoconfig.utils.CDOConfigUtils;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;
import fr.brarivan.dsl.viewpoint.collab.ui.api.wizards.AbstractRemoteWizard;
import fr.brarivan.dsl.viewpoint.collab.ui.api.wizards.EnterRepositoryLocationWizardPage;
import fr.brarivan.dsl.viewpoint.collab.ui.internal.wizards.WizardExceptionHelper;
import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.Activator;
import fr.brarivan.dsl.viewpoint.collab.user.profile.import_.UserProfileModelImporter;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.util.HashSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.net4j.util.security.IPasswordCredentials;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * Wizard aiming at importing a user profile model from a CDO repository into a local resource.
 */
public class UserProfileModelImportWizard extends AbstractRemoteWizard implements IImportWizard {

	public static final String WIZARD_ID = "fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design."
			+ "wizards.importUserProfileModelWizard";

	/** The current selection. */
	private IStructuredSelection selection;

	/**
	 * The page where the remote repository location is defined.
	 */
	private EnterRepositoryLocationWizardPage repositoryLocationPage;

	/**
	 * The page that allows the selection of the user profile model remote resource path and the local resource
	 * path to save.
	 */
	private SelectRemoteAndLocalUserProfileResourcePathsPage selectRemoteAndLocalUserProfileResourcePathsPage;

	/**
	 * {@inheritDoc}
	 */
	public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
		setWindowTitle("Import User Profiles");
		setNeedsProgressMonitor(true);
		selection = currentSelection;
	}

	@Override
	public void addPages() {
		super.addPages();

		final Session memorySession = getMemorySession();

		// Repository location
		repositoryLocationPage = new EnterRepositoryLocationWizardPage("locationPage", memorySession, //$NON-NLS-1$
				CDOConfigUtils.createDefaultRepositoryConfig());
		// Finish and Next stay disabled until the location page marks itself complete.
		repositoryLocationPage.setPageComplete(false);
		addPage(repositoryLocationPage);

		// Remote and local user profile resource paths selections
		selectRemoteAndLocalUserProfileResourcePathsPage = new SelectRemoteAndLocalUserProfileResourcePathsPage(
				memorySession, new HashSet<>(), false);
		// When the wizard is started on a CDOResource, that resource's URI pre-fills the remote
		// path. Any other selection leaves the field empty.
		String remoteUserProfileModelResourcePath = getRemoteUserProfileModelResourcePath();
		if (remoteUserProfileModelResourcePath != null) {
			selectRemoteAndLocalUserProfileResourcePathsPage
					.setRemoteUserProfileModelResourcePath(remoteUserProfileModelResourcePath);
		}
		addPage(selectRemoteAndLocalUserProfileResourcePathsPage);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		IWizardPage nextPage = super.getNextPage(page);
		// The second page browses the repository through the transaction opened by the location
		// page. It is handed over each time that page is reached, so going back and changing the
		// location is taken into account.
		if (nextPage == selectRemoteAndLocalUserProfileResourcePathsPage) {
			selectRemoteAndLocalUserProfileResourcePathsPage
					.setTransaction(repositoryLocationPage.getTransaction());
		}
		// The location settings are stored as soon as the user leaves the first page, so they are
		// kept even if the wizard is cancelled later.
		if (page == repositoryLocationPage) {
			repositoryLocationPage.saveDialogSettings();
		}
		return nextPage;
	}

	/**
	 * Get the CDO resource path provided by the current selection.
	 * 
	 * @return the CDO resource path provided by the current selection. {@code null} if it can not be retrieved.
	 */
	private String getRemoteUserProfileModelResourcePath() {
		String remoteUserProfileModelResourcePath = null;
		// Only the first selected element is looked at. An empty selection yields null from
		// getFirstElement and fails the instanceof check.
		if (selection != null && selection.getFirstElement() instanceof CDOResource) {
			CDOResource userProfileModelCDOResource = (CDOResource)selection.getFirstElement();
			URI userProfileModelCDOResourceURI = userProfileModelCDOResource.getURI();
			remoteUserProfileModelResourcePath = userProfileModelCDOResourceURI.toString();
		}
		return remoteUserProfileModelResourcePath;
	}

	@Override
	public boolean performFinish() {
		boolean finished = true;

		String localUserProfileModelResourcePath = selectRemoteAndLocalUserProfileResourcePathsPage
				.getLocalUserProfileModelResourcePath();
		// The second argument escapes characters that are not valid in a URI, so local paths with
		// spaces still parse.
		final URI localUserProfileModelResourceURI = URI.createURI(localUserProfileModelResourcePath, true);

		try {
			// Built before the operation runs so an encoding failure is reported through
			// handleError and no import is started.
			final URI remoteUserProfileModelResourceURI = getRemoteUserProfileModelResourceURI();

			// The import forks off the UI thread and cannot be cancelled. WorkspaceModifyOperation
			// batches the workspace changes made while writing the local resource.
			getContainer().run(true, false, new WorkspaceModifyOperation() {
				@Override
				protected void execute(IProgressMonitor monitor) throws CoreException,
						InvocationTargetException, InterruptedException {
					UserProfileModelImporter userProfileModelImporter = new UserProfileModelImporter(
							remoteUserProfileModelResourceURI, localUserProfileModelResourceURI);
					userProfileModelImporter.process(monitor);
				}
			});
		} catch (InvocationTargetException | InterruptedException | UnsupportedEncodingException e) {
			// The error is shown on both pages because the user may be on either one when Finish
			// fails. Returning false keeps the wizard open.
			finished = handleError(e);
		}

		// Runs on both success and failure, so the entered location is remembered either way.
		repositoryLocationPage.saveDialogSettings();
		return finished;
	}

	/**
	 * Handle an error that occured during the user profile model import.
	 * 
	 * @param e
	 *            the error to handle.
	 * @return false.
	 */
	private boolean handleError(Exception e) {
		String message = WizardExceptionHelper.getMessageFromException(e);
		Activator.getDefault()
				.getLog()
				.log(new Status(Status.ERROR, Activator.PLUGIN_ID, message,
						e));
		repositoryLocationPage.displayError(message);
		selectRemoteAndLocalUserProfileResourcePathsPage.displayError(message);
		return false;
	}

	/**
	 * Get the URI of the remote user profile model resource described by the first page of the wizard.
	 * 
	 * @return the URI of the remote user profile model resource described by the first page of the wizard.
	 * @throws UnsupportedEncodingException
	 *             if the password or login entered by the user can not be encoded.
	 */
	private URI getRemoteUserProfileModelResourceURI() throws UnsupportedEncodingException {
		final RepositoryConfig repositoryConfig = repositoryLocationPage.getRepositoryConfig();
		final CDOAuthenticationManager authenticationManager = CDOAuthenticationManagerRegistry
				.getAuthenticationManager(repositoryConfig);
		final IPasswordCredentials credentials = authenticationManager.getCredentials();
		final String userProfileResourcePath = selectRemoteAndLocalUserProfileResourcePathsPage
				.getResourcePath();

		// Credentials are percent-encoded so that characters such as '@', ':' or '/' in a login or
		// password cannot split the userinfo part of the URI built below. String.valueOf turns a
		// null user ID into the text "null" instead of failing.
		final String login = URLEncoder.encode(String.valueOf(credentials.getUserID()), "UTF-8"); //$NON-NLS-1$
		final String password = URLEncoder.encode(String.valueOf(credentials.getPassword()), "UTF-8"); //$NON-NLS-1$
		final String authority = CDORepositoryManager.getConnectorDescription(
				repositoryConfig.getConnectionType(), repositoryConfig.getHostLocation());

		final URI remoteUserProfileModelResourceURI = URI.createURI(repositoryConfig.getNet4JProtocol()
				+ "://" + login + ":" + password + "@" + authority + "/" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				+ repositoryConfig.getRepositoryName() + userProfileResourcePath);
		return remoteUserProfileModelResourceURI;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {
		// The transaction opened by the location page is closed here, because this wizard is the
		// last user of it. Each step checks for null, since the wizard may be disposed before a
		// connection was ever made.
		if (repositoryLocationPage != null) {
			CDOTransaction currentTransaction = repositoryLocationPage.getTransaction();
			if (currentTransaction != null && currentTransaction.getSession() != null) {
				CDORepositoryManager repositoryManager = CDORepositoryManagerRegistry
						.getRepositoryManager(currentTransaction.getSession());
				if (repositoryManager != null) {
					repositoryManager.closeTransaction(currentTransaction);
				}
			}
		}
		// Called last so the pages are still available while the transaction is being closed.
		super.dispose();
	}

}
