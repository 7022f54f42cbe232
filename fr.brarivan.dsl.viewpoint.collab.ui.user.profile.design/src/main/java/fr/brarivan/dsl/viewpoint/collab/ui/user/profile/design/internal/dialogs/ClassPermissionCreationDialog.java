/*
 * Lets the user pick the EClass a class permission applies to, from a combo of instance class
 * names. It preselects the permission's current class when that class is in the list. The
 * inherited createDialogArea fills the combo from applicableElements, so the constructor sets that
 * list before the dialog opens. After OK, the chosen text is read through getSelectedElement.
 */
package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.internal.dialogs;

import java.util.List;

import org.eclipse.emf.cdo.security.ClassPermission;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * A dialog used to select the applicable class of the Class Permission.
 */
public class ClassPermissionCreationDialog extends AbstractPermissionCreationDialog {

    private ClassPermission classPermission;

    /**
     * Constructor.
     * 
     * @param classPermission
     *            the ClassPermission
     * @param classInstanceNames
     *            the different EClass names possible to apply the ClassPermission
     */
    public ClassPermissionCreationDialog(ClassPermission classPermission,
            List<String> classInstanceNames) {
        // The dialog is parented to whatever shell is active when it is constructed.
        super(PlatformUI.getWorkbench().getDisplay().getActiveShell());
        this.classPermission = classPermission;
        // Needed before open: the inherited createDialogArea iterates this list to fill the combo,
        // and a null list would throw there.
        this.applicableElements = classInstanceNames;
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.jface.dialogs.TitleAreaDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        // super builds the combo first, so combo exists when select is called below.
        Composite area = (Composite) super.createDialogArea(parent);
        setTitle("Class Permission");
        setMessage("Select the EClass applicable to the Class Permission");
        // Matching uses the instance class name. For example, with the list [a.A, b.B] and a
        // current class whose instance class name is b.B, index 1 is selected; an unlisted name
        // leaves the combo blank.
        if (!applicableElements.isEmpty() && classPermission != null
                && classPermission.getApplicableClass() != null
                && applicableElements.contains(classPermission.getApplicableClass()
                        .getInstanceClassName())) {
            combo.select(applicableElements.indexOf(classPermission.getApplicableClass()
                    .getInstanceClassName()));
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
        shell.setText("Class Permission");
    }
}
