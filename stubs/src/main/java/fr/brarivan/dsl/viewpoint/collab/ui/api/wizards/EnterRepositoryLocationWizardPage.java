// Stand-in for the collaboration layer's wizard base (repository location page), written from its callers.
package fr.brarivan.dsl.viewpoint.collab.ui.api.wizards;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.api.CDOAuthenticationManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.RepositoryConnectionException;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;
import fr.brarivan.dsl.viewpoint.collab.ui.internal.wizards.WizardExceptionHelper;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The wizard page where the repository location and the credentials are entered; leaving it
 * connects to the repository and opens a transaction for the wizard's session.
 */
public class EnterRepositoryLocationWizardPage extends WizardPage {

	/** The preference node the last entered location is kept in: the stubs bundle's. */
	private static final String PREFERENCE_NODE = CDOSiriusActivator.PLUGIN_ID;

	private static final String[] KEYS = {"remote.host", "remote.port", "remote.repository", "remote.login"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private static final String[] LABELS = {"Host:", "Port:", "Repository:", "Login:", "Password:"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	private final Session session;

	private final RepositoryConfig config;

	/** Host, port, repository, login and password, as entered. */
	private final String[] values = new String[LABELS.length];

	private CDORepositoryManager repositoryManager;

	private CDOTransaction transaction;

	/**
	 * Creates the page.
	 * 
	 * @param pageName
	 *            the page name
	 * @param session
	 *            the session the transaction is opened for
	 * @param config
	 *            the repository configuration, completed with what is entered
	 */
	public EnterRepositoryLocationWizardPage(String pageName, Session session, RepositoryConfig config) {
		super(pageName, "Repository location", null); //$NON-NLS-1$
		setDescription("Enter the repository location and your credentials."); //$NON-NLS-1$
		this.session = session;
		this.config = config;
		String hostLocation = config.getHostLocation() != null ? config.getHostLocation() : ""; //$NON-NLS-1$
		int colon = hostLocation.lastIndexOf(':');
		String[] defaults = {colon < 0 ? hostLocation : hostLocation.substring(0, colon),
				colon < 0 ? "" : hostLocation.substring(colon + 1), config.getRepositoryName(), ""}; //$NON-NLS-1$ //$NON-NLS-2$
		IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(PREFERENCE_NODE);
		for (int i = 0; i < KEYS.length; i++) {
			values[i] = preferences.get(KEYS[i], defaults[i] != null ? defaults[i] : ""); //$NON-NLS-1$
		}
		values[KEYS.length] = ""; //$NON-NLS-1$
	}

	/**
	 * Creates one labelled text field per setting, prefilled.
	 */
	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		for (int i = 0; i < LABELS.length; i++) {
			new Label(composite, SWT.NONE).setText(LABELS[i]);
			Text text = new Text(composite, SWT.BORDER | (i == KEYS.length ? SWT.PASSWORD : SWT.NONE));
			text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			text.setText(values[i]);
			int index = i;
			text.addModifyListener(e -> {
				values[index] = index == KEYS.length ? text.getText() : text.getText().trim();
				setPageComplete(isFilled());
			});
		}
		setControl(composite);
		setPageComplete(isFilled());
	}

	private boolean isFilled() {
		for (String value : values) {
			if (value.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Next is enabled when the page is complete and the wizard has a page after it (connecting waits
	 * for the Next press).
	 */
	@Override
	public boolean canFlipToNextPage() {
		IWizardPage[] pages = getWizard().getPages();
		return isPageComplete() && pages[pages.length - 1] != this;
	}

	/**
	 * Connects to the repository with what is entered, then gives the wizard's next page; on failure
	 * shows the error and gives null (the page stays).
	 */
	@Override
	public IWizardPage getNextPage() {
		try {
			connect();
		} catch (RepositoryConnectionException | RuntimeException e) {
			setErrorMessage("Cannot connect to the repository: " + WizardExceptionHelper.getMessageFromException(e)); //$NON-NLS-1$
			return null;
		}
		setErrorMessage(null);
		return super.getNextPage();
	}

	private void connect() throws RepositoryConnectionException {
		disconnect();
		config.setHostLocation(values[0] + ":" + values[1]); //$NON-NLS-1$
		config.setRepositoryName(values[2]);
		CDOAuthenticationManagerRegistry.getAuthenticationManager(config).setCredentials(values[3], values[4]);
		CDORepositoryManager manager = new CDORepositoryManager(config);
		manager.connect();
		try {
			transaction = manager.getOrCreateTransaction(session);
		} catch (RepositoryConnectionException | RuntimeException e) {
			manager.disconnect();
			throw e;
		}
		repositoryManager = manager;
	}

	/**
	 * Disconnects the page's repository manager unless a view is still open on its CDO session (a
	 * session created by the wizard may go on using it).
	 */
	private void disconnect() {
		if (repositoryManager != null) {
			if (transaction != null && !transaction.isClosed()) {
				repositoryManager.closeTransaction(transaction);
			}
			CDOSession cdoSession = repositoryManager.getCurrentCDOSession();
			if (cdoSession == null || cdoSession.isClosed() || cdoSession.getViews().length == 0) {
				repositoryManager.disconnect();
			}
		}
		repositoryManager = null;
		transaction = null;
	}

	/**
	 * Disconnects the repository manager when the wizard no longer uses it.
	 */
	@Override
	public void dispose() {
		disconnect();
		super.dispose();
	}

	/**
	 * Remembers the host, port, repository and login (never the password) as the defaults of the
	 * next wizards.
	 */
	public void saveDialogSettings() {
		IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(PREFERENCE_NODE);
		for (int i = 0; i < KEYS.length; i++) {
			preferences.put(KEYS[i], values[i]);
		}
		try {
			preferences.flush();
		} catch (BackingStoreException e) {
			setErrorMessage(WizardExceptionHelper.getMessageFromException(e));
		}
	}

	/**
	 * @return the transaction opened on the wizard's session by the last connection, or null.
	 */
	public CDOTransaction getTransaction() {
		return transaction;
	}

	/**
	 * @return the repository manager of the last connection, or null.
	 */
	public CDORepositoryManager getRepositoryManager() {
		return repositoryManager;
	}

	/**
	 * @return the repository configuration, completed with the entered location.
	 */
	public RepositoryConfig getRepositoryConfig() {
		return config;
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
