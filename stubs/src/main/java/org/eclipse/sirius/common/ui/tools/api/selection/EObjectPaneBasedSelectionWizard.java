// Stand-in for the Sirius object selection wizard: one page listing the candidate objects, each
// with a check box.
package org.eclipse.sirius.common.ui.tools.api.selection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryLabelProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Lets the user choose objects among candidates.
 */
public class EObjectPaneBasedSelectionWizard extends Wizard {

	private final String message;

	private final String choiceOfValuesMessage;

	private final AdapterFactory adapterFactory;

	private final List<EObject> candidates = new ArrayList<>();

	private final List<EObject> selectedEObjects = new ArrayList<>();

	private Table table;

	/**
	 * @param title
	 *            the window title
	 * @param message
	 *            the page message
	 * @param image
	 *            the page image, or null
	 * @param choiceOfValuesMessage
	 *            the label of the candidates
	 * @param selectedValuesMessage
	 *            the label of the chosen objects
	 * @param adapterFactory
	 *            what gives the objects' labels
	 */
	public EObjectPaneBasedSelectionWizard(String title, String message, ImageDescriptor image,
			String choiceOfValuesMessage, String selectedValuesMessage, AdapterFactory adapterFactory) {
		setWindowTitle(title);
		this.message = message;
		this.choiceOfValuesMessage = choiceOfValuesMessage;
		this.adapterFactory = adapterFactory;
	}

	/**
	 * @param candidateObjects
	 *            the objects to choose from
	 * @param preselectedObjects
	 *            the objects chosen at first
	 */
	public void init(Collection<EObject> candidateObjects, Collection<EObject> preselectedObjects) {
		candidates.addAll(candidateObjects);
		selectedEObjects.addAll(preselectedObjects);
	}

	/**
	 * @return the chosen objects.
	 */
	public Collection<EObject> getSelectedEObjects() {
		return selectedEObjects;
	}

	@Override
	public void addPages() {
		// The image and selectedValuesMessage arguments are ignored in this stub. The page has no
		// image and shows one checked list, not the separate pane of chosen objects that Sirius
		// shows.
		addPage(new WizardPage("selection", getWindowTitle(), null) { //$NON-NLS-1$
			@Override
			public void createControl(Composite parent) {
				setMessage(message);
				Composite control = new Composite(parent, SWT.NONE);
				control.setLayout(new GridLayout(1, false));
				new Label(control, SWT.NONE).setText(choiceOfValuesMessage);
				table = new Table(control, SWT.CHECK | SWT.BORDER);
				table.setLayoutData(new GridData(GridData.FILL_BOTH));
				AdapterFactoryLabelProvider labelProvider = new AdapterFactoryLabelProvider(adapterFactory);
				for (EObject candidate : candidates) {
					TableItem item = new TableItem(table, SWT.NONE);
					item.setText(labelProvider.getText(candidate));
					item.setData(candidate);
					item.setChecked(selectedEObjects.contains(candidate));
				}
				setControl(control);
			}
		});
	}

	@Override
	public boolean performFinish() {
		selectedEObjects.clear();
		for (TableItem item : table.getItems()) {
			if (item.getChecked()) {
				selectedEObjects.add((EObject) item.getData());
			}
		}
		return true;
	}
}
