package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.wizards;

import fr.brarivan.dsl.viewpoint.collab.ui.api.wizards.SelectRemoteResourcePage;

import java.io.File;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.cdo.eresource.CDOResourceNode;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.common.ui.dialogs.ResourceDialog;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.common.ui.tools.api.util.SWTUtil;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.osgi.framework.Bundle;

/**
 * Wizard page to select a remote User Profile model resource and a local User Profile model
 * resource.
 * 
 */
public class SelectRemoteAndLocalUserProfileResourcePathsPage extends SelectRemoteResourcePage {

	/**
	 * The default path to the workspace root when importing models.
	 */
	private static final String LOCAL_USER_PROFILE_ROOT_PATH = "platform:/resource/LocalUserProfilesProject";//$NON-NLS-1$

	/**
	 * True if we are exporting the User Profile model, false if we are importing it.
	 */
	private boolean export;

	/**
	 * The text widget with the path to the local User Profile model.
	 */
	private Text text;

	/**
	 * Button to open the dialog to browse the workspace and select a local User Profile model
	 * resource.
	 */
	private Button browseButton;

	/**
	 * The path to the local User Profile model.
	 */
	private String localUserProfileModelResourcePath = LOCAL_USER_PROFILE_ROOT_PATH;

	/**
	 * Constructor of the page.
	 * 
	 * @param session
	 *            Session useful for dialog.
	 * @param uris
	 *            The remote resources to select
	 * @param export
	 *            The boolean to indicate if we export (true given) or import (false given).
	 */

	public SelectRemoteAndLocalUserProfileResourcePathsPage(Session session, Set<URI> uris, boolean export) {
		// The same text serves as page name and title; the final string labels the remote resource
		// combo created by the parent page.
		super(session, "Remote and local User Profiles paths selection", "Remote and local User Profiles paths selection", "Remote User Profiles path :", uris); //$NON-NLS-1$ //$NON-NLS-2$
		this.export = export;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);

		Label selectLabel = new Label(control, SWT.NONE);
		selectLabel.setText("Local User Profiles path :"); //$NON-NLS-1$

		Composite compositeChild = SWTUtil.createCompositeHorizontalFill(control, 2, true);

		text = new Text(compositeChild, SWT.BORDER);

		// The listener is attached before the initial setText so that the default path also goes
		// through the completeness check.
		text.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent e) {
				localUserProfileModelResourcePath = text.getText();
				setPageComplete(isPageComplete());
			}
		});
		text.setText(localUserProfileModelResourcePath);

		final GridData textData = new GridData();
		textData.grabExcessHorizontalSpace = true;
		textData.horizontalAlignment = GridData.FILL;
		text.setLayoutData(textData);

		browseButton = new Button(compositeChild, SWT.PUSH);
		browseButton.setText("Browse"); //$NON-NLS-1$
		browseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Exporting reads an existing local file, so the dialog opens in OPEN mode;
				// importing writes one, so it uses SAVE mode.
				final ResourceDialog resourceDialog = new ResourceDialog(Display.getCurrent().getActiveShell(),
						"Select User Profiles resource", (export ? SWT.OPEN : SWT.SAVE) | SWT.SINGLE); //$NON-NLS-1$
				if (resourceDialog.open() == ResourceDialog.OK) {
					localUserProfileModelResourcePath = resourceDialog.getURIText();
					text.setText(localUserProfileModelResourcePath);
				}
			}
		});

		setControl(control);

		// A transaction set before the controls existed is applied again now, because
		// setTransaction writes into the text widget.
		if (transaction != null) {
			setTransaction(transaction);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setTransaction(CDOTransaction cdoTransaction) {
		super.setTransaction(cdoTransaction);
		if (!export) {
			if (valueLabels != null && valueLabels.length > 0) {
				// When importing, the local path follows the first remote resource: the workspace
				// project prefix plus that remote path, so a remote "/a.userprofile" becomes
				// "platform:/resource/LocalUserProfilesProject/a.userprofile".
				localUserProfileModelResourcePath = LOCAL_USER_PROFILE_ROOT_PATH + valueLabels[0];
				text.setText(localUserProfileModelResourcePath);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isUsableResource(CDOResourceNode cdoResourceNode) {
		final String resourceExtension = cdoResourceNode.getURI().fileExtension();
		return isUsableExtension(resourceExtension);
	}

	/**
	 * Tests if an extension is valid for security models.
	 * 
	 * @param extension
	 *            The given extension
	 * @return true if the extension is valid, false otherwise
	 */
	private boolean isUsableExtension(final String extension) {
		// Only "security" and "userprofile" are accepted; the match is case-sensitive and a null
		// extension is rejected.
		if (!"security".equals(extension) && !"userprofile".equals(extension)) { //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isPageComplete() {
		// Completeness is checked in a fixed order: the local extension, then local existence or
		// location, then the remote resource in the transaction.
		if (localUserProfileModelResourcePath == null) {
			// Security model path is never set
			return false;
		}

		// Check the file extension
		final int extensionPos = localUserProfileModelResourcePath.lastIndexOf('.');
		// The extension is whatever follows the last dot anywhere in the path, so "a.b/c" yields
		// "b/c", and a path with no dot yields "", which is rejected.
		final String extension = (extensionPos != -1 ? localUserProfileModelResourcePath.substring(extensionPos + 1) : ""); //$NON-NLS-1$
		boolean isPageComplete = isUsableExtension(extension);

		if (isPageComplete) {
			if (export) {
				// Check the local User Profile model existence
				URI localSecurityModelResourceURI = URI.createURI(localUserProfileModelResourcePath);
				// For export, the local model must already exist. A URI that is not platform
				// resource, platform plugin or file keeps the extension result unchanged.
				if (localSecurityModelResourceURI.isPlatformResource()) {
					String workspaceSecurityModelResourcePath = localSecurityModelResourceURI.toPlatformString(true);
					isPageComplete = ResourcesPlugin.getWorkspace().getRoot().findMember(workspaceSecurityModelResourcePath) != null;
				} else if (localSecurityModelResourceURI.isPlatformPlugin()) {
					String pluginName = localSecurityModelResourceURI.segment(1);
					Bundle bundle = Platform.getBundle(pluginName);
					// An unknown plugin bundle leaves the page complete, because only a found
					// bundle is checked for the entry.
					if (bundle != null) {
						String path = localSecurityModelResourceURI.toPlatformString(true).substring(pluginName.length() + 1);
						isPageComplete = bundle.getEntry(path) != null;
					}
				} else if (localSecurityModelResourceURI.isFile()) {
					String filesystemSecurityModelResourcePath = localSecurityModelResourceURI.toFileString();
					isPageComplete = new File(filesystemSecurityModelResourcePath).exists();
				}

				// Check the remote User Profile model resource path
				final String remoteSecurityModelResourcePath = getResourcePath();
				// The remote path must be non-empty and already present in the repository through
				// the current transaction.
				isPageComplete = isPageComplete && remoteSecurityModelResourcePath != null && remoteSecurityModelResourcePath.length() > 0
						&& transaction.hasResource(URI.createURI(remoteSecurityModelResourcePath, false).toString());
			} else {
				// Check the local User Profile model existence
				try {
					// Check the local User Profile model
					URI localSecurityModelResourceURI = URI.createURI(localUserProfileModelResourcePath);
					// For import, any file or platform resource URI is accepted, so the container
					// loop below only runs when neither holds, and in that case the URI is never
					// platform resource.
					isPageComplete = localSecurityModelResourceURI.isFile() || localSecurityModelResourceURI.isPlatformResource();

					// Check the containers of the local User Profile model only in case
					// of URI with platform:/resource
					if (!isPageComplete && localSecurityModelResourceURI.isPlatformResource()) {
						for (int i = 0; i < localSecurityModelResourceURI.segmentCount() - 1; i++) {
							String segment = localSecurityModelResourceURI.segments()[i];
							IResource member = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(segment));
							isPageComplete = member.exists();

							if (!isPageComplete) {
								break;
							}
						}
					}
				} catch (IllegalArgumentException e) {
					isPageComplete = false;
				}

				// Check the remote User Profile model resource path
				if (isPageComplete && comboBox.getSelectionIndex() != -1) {
					final String remoteSecurityModelResourcePath = comboBox.getItem(comboBox.getSelectionIndex());
					isPageComplete = transaction.hasResource(URI.createURI(remoteSecurityModelResourcePath, false).toString());
				}
			}
		}
		return isPageComplete;
	}

	/**
	 * Returns the path to the local User Profile model.
	 * 
	 * @return The path to the local User Profile model
	 */
	public String getLocalUserProfileModelResourcePath() {
		return localUserProfileModelResourcePath;
	}

	/**
	 * Sets the path to the local User Profile model.
	 * 
	 * @param localUserProfileModelResourcePath
	 *            The path to the local User Profile model
	 */
	public void setLocalUserProfileModelResourcePath(String localUserProfileModelResourcePath) {
		this.localUserProfileModelResourcePath = localUserProfileModelResourcePath;
	}

	/**
	 * Sets the path to the remote User Profile model.
	 * 
	 * @param remoteUserProfileModelResourcePath
	 *            The path to the remote User Profile model
	 */
	public void setRemoteUserProfileModelResourcePath(String remoteUserProfileModelResourcePath) {
		// Calling this before createControl has built the combo does nothing; a null or unmatched
		// path leaves the selection unchanged.
		if (comboBox != null) {
			String[] items = comboBox.getItems();

			if (remoteUserProfileModelResourcePath != null) {
				for (int i = 0; i < items.length; i++) {
					String item = items[i];

					if (remoteUserProfileModelResourcePath.equals(item)) {
						comboBox.select(i);
						break;
					}
				}
			}
		}
	}

	/**
	 * Adds a Listener to the Combo to set that page has been modified and to set the correspondent
	 * files in workspace when the selected Text in Combo is modified.
	 */
	@Override
	public void addRemoteResourceSelectionListener() {
		comboBox.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Nothing to do
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// CHECKSTYLE:OFF
				resourcePath = valueLabels[((Combo) e.widget).getSelectionIndex()];
				// CHECKSTYLE:ON
				setPageComplete(isPageComplete());
				localUserProfileModelResourcePath = LOCAL_USER_PROFILE_ROOT_PATH + resourcePath;
				text.setText(localUserProfileModelResourcePath);
			}

		});
	}

	/**
	 * Sets an error message.
	 * 
	 * @param message
	 *            The error message to display
	 */
	public void displayError(final String message) {
		final WizardPage page = this;
		// syncExec lets this be called from a non-UI thread, such as a wizard runnable; without a
		// shell the message is dropped.
		if (getShell() != null && getShell().getDisplay() != null) {
			getShell().getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					page.setErrorMessage(message);
				}
			});
		}
	}

}
