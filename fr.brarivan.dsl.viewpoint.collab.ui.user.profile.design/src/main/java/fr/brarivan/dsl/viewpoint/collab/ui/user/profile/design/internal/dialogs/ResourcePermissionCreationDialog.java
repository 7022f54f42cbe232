/*
 * Asks for the resource pattern of a resource permission in a single text field, prefilled with
 * the permission's current pattern when it is non-empty. The typed text is copied out on OK so
 * that getPattern still returns it after the widgets are disposed. After a cancel, getPattern
 * returns null. Unlike the combo dialogs, it builds its own label and field on a two-column grid.
 */
package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.internal.dialogs;

import org.eclipse.emf.cdo.security.ResourcePermission;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * A dialog used to select the resource pattern of the Resource Permission.
 */
public class ResourcePermissionCreationDialog extends TitleAreaDialog {

    private Text patternText;

    /**
     * Null until OK is pressed. It may be an empty string, since nothing here stops OK on empty
     * input.
     */
    private String pattern;

    /**
     * Must be non-null, because createDialogArea reads its pattern without a null check.
     */
    private ResourcePermission resourcePermission;

    /**
     * Constructor.
     * 
     * @param resourcePermission
     *            the ResourcePermission
     */
    public ResourcePermissionCreationDialog(ResourcePermission resourcePermission) {
        super(PlatformUI.getWorkbench().getDisplay().getActiveShell());
        this.resourcePermission = resourcePermission;
    }

    /**
     * Getter of the pattern field.
     * 
     * @return the pattern
     */
    public String getPattern() {
        return pattern;
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.jface.dialogs.TitleAreaDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        setTitle("Resource Permission");
        setMessage("Choose a pattern for the ResourcePermission");
        Composite container = new Composite(area, SWT.NONE);
        // Two columns: the label sits right-aligned on the left, and the field fills the remaining
        // width on the right.
        container.setLayout(new GridLayout(2, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label lblPattern = new Label(container, SWT.NONE);
        lblPattern.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblPattern.setText("Resource Permission Pattern:");

        patternText = new Text(container, SWT.BORDER);
        patternText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // Null and empty patterns both leave the field at its default empty text.
        if (resourcePermission.getPattern() != null && !"".equals(resourcePermission.getPattern())) {
            patternText.setText(resourcePermission.getPattern());
        }
        return area;
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.jface.dialogs.TitleAreaDialog#configureShell(org.eclipse.swt.widgets.Shell)
     */
    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Resource Permission");
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.jface.dialogs.TitleAreaDialog#okPressed()
     */
    @Override
    protected void okPressed() {
        // Read before super.okPressed closes the dialog and disposes the text widget.
        pattern = patternText.getText();
        super.okPressed();

    }
}
