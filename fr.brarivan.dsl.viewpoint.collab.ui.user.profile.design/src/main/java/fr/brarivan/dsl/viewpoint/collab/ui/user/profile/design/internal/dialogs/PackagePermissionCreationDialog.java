/*
 * Lets the user pick the EPackage a package permission applies to, offering the given namespace
 * URIs in the inherited combo. The permission's current package URI is preselected when it is
 * listed. The combo is not read-only, so whatever text it holds on OK, including typed text absent
 * from the list, becomes the selected element.
 */
package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.internal.dialogs;

import java.util.List;

import org.eclipse.emf.cdo.security.PackagePermission;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * A dialog used to select the applicable EPackage of the Package Permission.
 */
public class PackagePermissionCreationDialog extends AbstractPermissionCreationDialog {

    private PackagePermission packagePermission;

    /**
     * Constructor.
     * 
     * @param packagePermission
     *            the PackagePermission
     * @param packageUris
     *            the different EPackage URI possible to apply the PackagePermission
     */
    public PackagePermissionCreationDialog(PackagePermission packagePermission,
            List<String> packageUris) {
        super(PlatformUI.getWorkbench().getDisplay().getActiveShell());
        this.packagePermission = packagePermission;
        // Fills the inherited combo and must be non-null before the dialog opens, because
        // createDialogArea iterates it.
        this.applicableElements = packageUris;
    }

    /**
     * Getter of the selectedElement field.
     * 
     * @return the selectedElement
     */
    @Override
    public String getSelectedElement() {
        // Stays null if the dialog was cancelled, since only okPressed assigns it.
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
        setTitle("EPackage Permission");
        setMessage("Select the EPackage applicable to the Package Permission");
        // Example: with URIs [u1, u2] and a current package whose nsURI is u2, index 1 is
        // selected. A null applicable package or an unlisted URI leaves the combo unselected and
        // its text empty.
        if (!applicableElements.isEmpty() && packagePermission != null
                && packagePermission.getApplicablePackage() != null
                && applicableElements.contains(packagePermission.getApplicablePackage().getNsURI())) {
            combo.select(applicableElements.indexOf(packagePermission.getApplicablePackage()
                    .getNsURI()));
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
        shell.setText("EPackage Permission");
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.jface.dialogs.TitleAreaDialog#okPressed()
     */
    @Override
    protected void okPressed() {
        // The text is copied before super.okPressed closes the dialog and disposes the combo, so
        // getSelectedElement can return it afterwards.
        selectedElement = combo.getText();
        super.okPressed();

    }
}
