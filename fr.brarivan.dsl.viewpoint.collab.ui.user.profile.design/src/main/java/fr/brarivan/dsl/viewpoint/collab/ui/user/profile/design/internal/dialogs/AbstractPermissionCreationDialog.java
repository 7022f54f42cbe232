package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.internal.dialogs;

import java.util.List;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * An abstract dialog used to select an applicable element (EPackage URI or EClass name).
 */
public abstract class AbstractPermissionCreationDialog extends TitleAreaDialog {

    /**
     * The CCombo to choose applicable element.
     */
    protected CCombo combo;

    /**
     * The list of all the applicable elements.
     */
    protected List<String> applicableElements;

    /**
     * The selected element.
     */
    protected String selectedElement;

    /**
     * Constructor.
     * 
     * @param parentShell
     *            the parentShell
     */
    public AbstractPermissionCreationDialog(Shell parentShell) {
        super(parentShell);
    }

    /**
     * Getter of the selectedElement field.
     * 
     * @return the selectedElement
     */
    public String getSelectedElement() {
        return selectedElement;
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.jface.dialogs.TitleAreaDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        container.setLayout(new GridLayout(2, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label lblPattern = new Label(container, SWT.NONE);
        lblPattern.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblPattern.setText("Select applicable element:");

        // The combo is editable, so the user may type a value that is not in applicableElements.
        combo = new CCombo(container, SWT.BORDER);

        // applicableElements must be set by the subclass constructor before the dialog opens, or
        // this loop throws a NullPointerException.
        for (String s : applicableElements) {
            combo.add(s);
        }

        // Subclasses call this first, so the combo exists when they preselect an entry.
        return area;
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.jface.dialogs.TitleAreaDialog#okPressed()
     */
    @Override
    protected void okPressed() {
        // Read here because the widgets are disposed once the dialog closes; the value may be
        // empty or typed freely.
        selectedElement = combo.getText();
        super.okPressed();

    }
}
