// Stand-in for the collaboration layer's wizard base (remote resource choice), written from its callers.
package fr.brarivan.dsl.viewpoint.collab.ui.api.wizards;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.cdo.eresource.CDOResourceFolder;
import org.eclipse.emf.cdo.eresource.CDOResourceNode;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A wizard page choosing one resource of the repository, by its path, in a combo.
 */
public class SelectRemoteResourcePage extends WizardPage {

	/**
	 * The page's top composite (one column).
	 */
	protected Composite control;

	/**
	 * The transaction the repository is browsed through.
	 */
	protected CDOTransaction transaction;

	/**
	 * The paths listed in the combo.
	 */
	protected String[] valueLabels;

	/**
	 * The combo of the resource paths; editable.
	 */
	protected Combo comboBox;

	/**
	 * The chosen resource path.
	 */
	protected String resourcePath;

	private final String comboLabel;

	private final Set<URI> uris;

	/**
	 * Creates the page.
	 * 
	 * @param session
	 *            the wizard's session (the repository is reached through {@link #setTransaction})
	 * @param pageName
	 *            the page name
	 * @param title
	 *            the page title
	 * @param comboLabel
	 *            the label above the combo
	 * @param uris
	 *            the resources to select first when the repository holds them
	 */
	public SelectRemoteResourcePage(Session session, String pageName, String title, String comboLabel, Set<URI> uris) {
		super(pageName, title, null);
		this.comboLabel = comboLabel;
		this.uris = uris;
	}

	/**
	 * Creates the label and the combo, then the combo's selection listener.
	 */
	@Override
	public void createControl(Composite parent) {
		control = new Composite(parent, SWT.NONE);
		control.setLayout(new GridLayout(1, false));
		Label label = new Label(control, SWT.NONE);
		label.setText(comboLabel);
		comboBox = new Combo(control, SWT.DROP_DOWN | SWT.BORDER);
		comboBox.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		comboBox.addModifyListener(e -> {
			resourcePath = comboBox.getText();
			setPageComplete(isPageComplete());
		});
		addRemoteResourceSelectionListener();
		setControl(control);
		fillCombo();
	}

	/**
	 * Adds the combo's selection listener: the selected path becomes the chosen one.
	 */
	public void addRemoteResourceSelectionListener() {
		comboBox.addListener(SWT.Selection, e -> {
			resourcePath = valueLabels[comboBox.getSelectionIndex()];
			setPageComplete(isPageComplete());
		});
	}

	/**
	 * Sets the transaction the repository is browsed through and, when the combo exists, lists the
	 * usable resources of the repository in it and selects the first.
	 * 
	 * @param cdoTransaction
	 *            the transaction, or null
	 */
	public void setTransaction(CDOTransaction cdoTransaction) {
		transaction = cdoTransaction;
		fillCombo();
	}

	private void fillCombo() {
		if (comboBox == null || comboBox.isDisposed()) {
			return;
		}
		List<CDOResourceNode> nodes = new ArrayList<>();
		if (transaction != null && !transaction.isClosed()) {
			collect(transaction.getRootResource().getContents(), nodes);
		}
		valueLabels = new String[nodes.size()];
		int selected = -1;
		for (int i = 0; i < valueLabels.length; i++) {
			valueLabels[i] = nodes.get(i).getPath();
			if (selected < 0 && uris != null && uris.contains(nodes.get(i).getURI())) {
				selected = i;
			}
		}
		comboBox.setItems(valueLabels);
		if (valueLabels.length > 0) {
			selected = Math.max(selected, 0);
			comboBox.select(selected);
			resourcePath = valueLabels[selected];
		} else {
			resourcePath = null;
		}
		setPageComplete(isPageComplete());
	}

	private void collect(List<? extends EObject> contents, List<CDOResourceNode> nodes) {
		for (EObject object : contents) {
			if (object instanceof CDOResourceFolder) {
				collect(((CDOResourceFolder) object).getNodes(), nodes);
			} else if (object instanceof CDOResourceNode && isUsableResource((CDOResourceNode) object)) {
				nodes.add((CDOResourceNode) object);
			}
		}
	}

	/**
	 * Tells whether a repository resource may be chosen.
	 * 
	 * @param cdoResourceNode
	 *            a resource of the repository
	 * @return true: every resource may be chosen
	 */
	protected boolean isUsableResource(CDOResourceNode cdoResourceNode) {
		return true;
	}

	/**
	 * @return the chosen resource path, or null.
	 */
	public String getResourcePath() {
		return resourcePath;
	}

	/**
	 * @return whether a resource path is chosen.
	 */
	@Override
	public boolean isPageComplete() {
		return resourcePath != null && !resourcePath.isEmpty();
	}
}
