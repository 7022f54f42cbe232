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
import fr.brarivan.dsl.viewpoint.collab.user.profile.export.UserProfileModelExporter;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.util.HashSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.net4j.util.security.IPasswordCredentials;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * This wizard allows exporting a User Profile model from a workspace User Profile model to a remote
 * User Profile model on a remote repository. This wizard expects:
 * <ul>
 * <li>An existing User Profile model resource</li>
 * <li>Access to an existing remote repository</li>
 * <li>A path of the local User Profile model resource to export</li>
 * <li>A path of the remote User Profile model resource to export</li>
 * </ul>
 * 
 */
public class UserProfileModelExportWizard extends AbstractRemoteWizard implements IExportWizard {

	/**
	 * The identifier of the wizard.
	 */
	public static final String WIZARD_ID = "fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.wizards.exportUserProfileModelWizard"; //$NON-NLS-1$

	/**
	 * The current selection from which the wizard has been called.
	 */
	private IStructuredSelection selection;

	/**
	 * The page to define the repository location.
	 */
	private EnterRepositoryLocationWizardPage repositoryLocationPage;

	/**
	 * The page to select a User Profile model resource.
	 */
	private SelectRemoteAndLocalUserProfileResourcePathsPage selectRemoteAndLocalUserProfileResourcePathsPage;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection newSelection) {
		setWindowTitle("Export User Profiles"); //$NON-NLS-1$
		setNeedsProgressMonitor(true);
		this.selection = newSelection;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addPages() {
		super.addPages();

		Session memorySession = getMemorySession();

		// Repository location selection page
		repositoryLocationPage = new EnterRepositoryLocationWizardPage("locationPage", memorySession, CDOConfigUtils.createDefaultRepositoryConfig()); //$NON-NLS-1$
		// The location page starts incomplete, so the wizard cannot move on or finish until a
		// repository is entered.
		repositoryLocationPage.setPageComplete(false);
		addPage(repositoryLocationPage);

		// Resource selection page
		selectRemoteAndLocalUserProfileResourcePathsPage = new SelectRemoteAndLocalUserProfileResourcePathsPage(memorySession, new HashSet<URI>(), true);
		// At this point the location page may not have connected yet; getNextPage supplies the
		// transaction again once the user moves forward.
		selectRemoteAndLocalUserProfileResourcePathsPage.setTransaction(repositoryLocationPage.getTransaction());
		final String localUserProfileModelResourcePath = getLocalUserProfileModelResourcePath();
		if (localUserProfileModelResourcePath != null) {
			// A workspace file selected when the wizard was opened replaces the default local
			// path. The extension is not checked here; isPageComplete checks it later.
			selectRemoteAndLocalUserProfileResourcePathsPage.setLocalUserProfileModelResourcePath(localUserProfileModelResourcePath);
		}
		addPage(selectRemoteAndLocalUserProfileResourcePathsPage);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		final IWizardPage nextPage = super.getNextPage(page);
		// The transaction is refreshed each time the resource page is reached, because the user
		// may have gone back and changed the repository.
		if (nextPage == selectRemoteAndLocalUserProfileResourcePathsPage) {
			// Sets the transaction previously entered on the
			// repositoryLocationPage for the resource selection page
			selectRemoteAndLocalUserProfileResourcePathsPage.setTransaction(repositoryLocationPage.getTransaction());
		}

		if (page == repositoryLocationPage) {
			repositoryLocationPage.saveDialogSettings();
		}

		return nextPage;
	}

	/**
	 * Returns the local User Profile model resource path, or null if the current selection is not
	 * a file.
	 * 
	 * @return The local User Profile model resource path to export, or null if the current
	 *         selection is not a file
	 */
	private String getLocalUserProfileModelResourcePath() {
		String localUserProfileModelResourcePath = null;
		if (selection != null && selection.getFirstElement() instanceof IFile) {
			IFile file = (IFile) selection.getFirstElement();
			// Get the model path from the current selection in
			// Project Explorer
			localUserProfileModelResourcePath = URI.createPlatformResourceURI(file.getFullPath().toString(), true).toString();
		}

		return localUserProfileModelResourcePath;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean performFinish() {
		boolean finished = true;

		// Export the User Profile model
		final String localUserProfileModelResourcePath = selectRemoteAndLocalUserProfileResourcePathsPage.getLocalUserProfileModelResourcePath();
		// The path is decoded with URI.createURI(..., true); a malformed path throws
		// IllegalArgumentException here, outside the try block.
		final URI localUserProfileModelResourceURI = URI.createURI(localUserProfileModelResourcePath, true);
		try {
			final URI remoteUserProfileModelResourceURI = getRemoteUserProfileModelResourceURI();
			// The export runs in a forked thread and cannot be cancelled. Any diagnostic severity
			// other than OK, warnings included, is turned into a failure.
			getContainer().run(true, false, new IRunnableWithProgress() {

				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					UserProfileModelExporter userProfileModelExporter = new UserProfileModelExporter(localUserProfileModelResourceURI, remoteUserProfileModelResourceURI);

					// Perform the export
					Diagnostic diagnostic = userProfileModelExporter.process(monitor);
					if (diagnostic.getSeverity() != Diagnostic.OK) {
						// OperationCanceledException is unchecked, so it is not wrapped into the
						// InvocationTargetException caught below.
						throw new OperationCanceledException(diagnostic.toString());
					}
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			String message = WizardExceptionHelper.getMessageFromException(e);
			Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, message, e));
			repositoryLocationPage.displayError(message);
			selectRemoteAndLocalUserProfileResourcePathsPage.displayError(message);

			finished = false;
		} catch (UnsupportedEncodingException e) {
			String message = WizardExceptionHelper.getMessageFromException(e);
			Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, message, e));
			repositoryLocationPage.displayError(message);
			selectRemoteAndLocalUserProfileResourcePathsPage.displayError(message);

			finished = false;
		}

		// Dialog settings are saved whether the export succeeded or failed.
		repositoryLocationPage.saveDialogSettings();

		return finished;
	}

	/**
	 * Gets the {@link URI} of the remote User Profile model resource.
	 * 
	 * @return The remote User Profile model URI for the export
	 * @throws UnsupportedEncodingException
	 *             If the login or the password can not be encoded to a string in the UTF-8 format
	 */
	private URI getRemoteUserProfileModelResourceURI() throws UnsupportedEncodingException {
		final RepositoryConfig repositoryConfig = repositoryLocationPage.getRepositoryConfig();
		CDOAuthenticationManager authenticationManager = CDOAuthenticationManagerRegistry.getAuthenticationManager(repositoryConfig);
		IPasswordCredentials credentials = authenticationManager.getCredentials();

		final String userProfileResourcePath = selectRemoteAndLocalUserProfileResourcePathsPage.getResourcePath();

		// Login and password are URL-encoded so that characters such as ":" or "@" cannot break
		// the URI authority. String.valueOf on a char array gives its text.
		final String login = URLEncoder.encode(String.valueOf(credentials.getUserID()), "UTF-8");
		final String password = URLEncoder.encode(String.valueOf(credentials.getPassword()), "UTF-8");
		String authority = CDORepositoryManager.getConnectorDescription(repositoryConfig.getConnectionType(), repositoryConfig.getHostLocation());
		URI remoteUserProfileModelResourceURI = URI
				.createURI(repositoryConfig.getNet4JProtocol() + "://" + login + ":" + password + "@" + authority + "/" + repositoryConfig.getRepositoryName() + userProfileResourcePath//$NON-NLS-1$
						+ "?" + "transactional" + "=" + true);//$NON-NLS-1$

		return remoteUserProfileModelResourceURI;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {
		if (repositoryLocationPage != null) {
			final CDOTransaction currentTransaction = repositoryLocationPage.getTransaction();
			// The transaction is closed through its repository manager. If no manager is
			// registered for its session, it is left open.
			if (currentTransaction != null && currentTransaction.getSession() != null) {
				final CDORepositoryManager repositoryManager = CDORepositoryManagerRegistry.getRepositoryManager(currentTransaction.getSession());
				if (repositoryManager != null) {
					repositoryManager.closeTransaction(currentTransaction);
				}
			}
		}
		super.dispose();
	}

}
