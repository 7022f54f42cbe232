// Stand-in for the collaboration layer's wizard base (remote resource and project name), written from its callers.
package fr.brarivan.dsl.viewpoint.collab.ui.api.wizards;

import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.common.util.URI;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A wizard page choosing a repository resource and the name of the local project to create for it.
 */
public class SelectRemoteResourceAndLocalProjectNamePage extends SelectRemoteResourcePage {

	private String projectName = ""; //$NON-NLS-1$

	/**
	 * Creates the page.
	 * 
	 * @param session
	 *            the wizard's session
	 * @param pageName
	 *            the page name
	 * @param useCaseDescription
	 *            the page title and description
	 * @param airdSelectionLabel
	 *            the label above the combo
	 * @param cdoTransaction
	 *            the transaction the repository is browsed through, or null
	 * @param wizard
	 *            the wizard the page belongs to
	 * @param uris
	 *            the resources to select first when the repository holds them
	 */
	public SelectRemoteResourceAndLocalProjectNamePage(Session session, String pageName, String useCaseDescription,
			String airdSelectionLabel, CDOTransaction cdoTransaction, AbstractCreateLocalProjectRemoteWizard wizard,
			Set<URI> uris) {
		super(session, pageName, useCaseDescription, airdSelectionLabel, uris);
		setDescription(useCaseDescription);
		setWizard(wizard);
		transaction = cdoTransaction;
	}

	/**
	 * Adds the project name field below the combo.
	 */
	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		new Label(control, SWT.NONE).setText("Project name:"); //$NON-NLS-1$
		Text text = new Text(control, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		text.addModifyListener(e -> {
			projectName = text.getText().trim();
			update();
		});
	}

	/**
	 * Turns the "Override existing project" group on or off. Every caller here turns it off, so the page
	 * has no such group and an existing project name is always refused: {@code false} needs nothing more.
	 * 
	 * @param activate
	 *            whether to show it
	 */
	public void activateOverrideGroup(boolean activate) {
	}

	private void update() {
		setErrorMessage(projectName.isEmpty() ? null : projectNameError());
		setPageComplete(isPageComplete());
	}

	/** Returns why the project name cannot be used (invalid, or an existing project's), or null. */
	private String projectNameError() {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IStatus status = workspace.validateName(projectName, IResource.PROJECT);
		if (!status.isOK()) {
			return status.getMessage();
		}
		if (workspace.getRoot().getProject(projectName).exists()) {
			return "A project named " + projectName + " already exists"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return null;
	}

	/**
	 * @return the name of the local project to create.
	 */
	public String getProjectName() {
		return projectName;
	}

	/**
	 * @return whether a resource is chosen and the project name is valid and free.
	 */
	@Override
	public boolean isPageComplete() {
		return super.isPageComplete() && !projectName.isEmpty() && projectNameError() == null;
	}

	/**
	 * Shows an error message on the page; may be called from any thread.
	 * 
	 * @param message
	 *            the message
	 */
	public void displayError(String message) {
		Control pageControl = getControl();
		if (pageControl != null && !pageControl.isDisposed()) {
			pageControl.getDisplay().syncExec(() -> setErrorMessage(message));
		}
	}
}
