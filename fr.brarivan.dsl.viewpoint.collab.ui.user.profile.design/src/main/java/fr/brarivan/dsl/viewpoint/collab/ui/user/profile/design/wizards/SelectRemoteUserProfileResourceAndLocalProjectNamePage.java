package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.wizards;

import fr.brarivan.dsl.viewpoint.collab.ui.api.wizards.AbstractCreateLocalProjectRemoteWizard;
import fr.brarivan.dsl.viewpoint.collab.ui.api.wizards.SelectRemoteResourceAndLocalProjectNamePage;

import java.util.Set;

import org.eclipse.emf.cdo.eresource.CDOResourceNode;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.common.util.URI;
import org.eclipse.sirius.business.api.session.Session;

/**
 * Wizard page to select a User Profile model to import, and the name of a project that does not yet
 * exists in the workspace.
 * 
 */
public class SelectRemoteUserProfileResourceAndLocalProjectNamePage extends SelectRemoteResourceAndLocalProjectNamePage {

	/**
	 * Constructor of the page.
	 * 
	 * @param session
	 *            The session
	 * @param pageName
	 *            The name of the page to display
	 * @param useCaseDescription
	 *            A description of about the use case will take place
	 * @param airdSelectionLabel
	 *            The label of the combo
	 * @param cdoTransaction
	 *            The transaction with the server
	 * @param createLocalProjectFromRemoteWizard
	 *            The wizard that will operate the action
	 * @param uris
	 *            The remote resources to select
	 */
	public SelectRemoteUserProfileResourceAndLocalProjectNamePage(Session session, String pageName, String useCaseDescription, String airdSelectionLabel, CDOTransaction cdoTransaction, AbstractCreateLocalProjectRemoteWizard createLocalProjectFromRemoteWizard,
			Set<URI> uris) {
		super(session, pageName, useCaseDescription, airdSelectionLabel, cdoTransaction, createLocalProjectFromRemoteWizard, uris);
	}

	/**
	 * {@inheritDoc}
	 */
	protected boolean isUsableResource(CDOResourceNode cdoResourceNode) {
		final String resourceExtension = cdoResourceNode.getURI().fileExtension();
		// The same extension rule as the paths page: only "security" or "userprofile", compared
		// case-sensitively.
		if ("security".equals(resourceExtension) || "userprofile".equals(resourceExtension)) { //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}
		return false;
	}
}
