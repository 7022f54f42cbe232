/*
 * Vetoes any commit that edits the roles of a user whose default access override is WRITE, and
 * tells the user why in an information dialog. The editing domain uses the filter from getFilter
 * to pick the notifications it passes on. It calls transactionAboutToCommit before a transaction
 * commits, and only when at least one notification passes that filter. Throwing RollbackException
 * there undoes the whole transaction.
 */
package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.internal.admin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.transaction.NotificationFilter;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListenerImpl;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Listen the permission edition by an administrator and prevent it with a pop-up.
 */
public class AdministratorEditingResourceSetListener extends ResourceSetListenerImpl {

    /**
     * The information message.
     */
    public static final String INFORMATION_MSG = "Administrators have full access to the CDO server and its shared projects.\n"
            + "Editing roles assignement has no effect.";

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.emf.transaction.ResourceSetListenerImpl#isPrecommitOnly()
     */
    @Override
    public boolean isPrecommitOnly() {
        // Precommit only, so the listener acts solely before commit, while a rollback is still
        // possible, and receives no post-commit events.
        return true;
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.emf.transaction.ResourceSetListenerImpl#getFilter()
     */
    @Override
    public NotificationFilter getFilter() {
        // A new filter is built on each call, and it admits only role assignments on such users,
        // so the veto below runs just for those.
        return new AdministratorEditionScope();
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.emf.transaction.ResourceSetListenerImpl#transactionAboutToCommit(org.eclipse.emf.transaction.ResourceSetChangeEvent)
     */
    @Override
    public Command transactionAboutToCommit(ResourceSetChangeEvent event) throws RollbackException {
        // On the display thread the modal dialog opens directly and blocks until closed; only then
        // is the rollback thrown.
        if (Thread.currentThread() == Display.getDefault().getThread()) {
            displayDialog();
        } else {
            // SWT widgets must be created on the display thread, so other threads queue the dialog
            // and go on to the rollback without waiting for it.
            Display.getDefault().asyncExec(() -> displayDialog());
        }
        // Thrown on every call, so a transaction that reaches this point is always rolled back,
        // with INFO severity and the same message.
        throw new RollbackException(new Status(IStatus.INFO,
                "fr.brarivan.dsl.viewpoint.collab.user.profile", INFORMATION_MSG));
    }

    private void displayDialog() {
        Shell activeShell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
        MessageDialog.openInformation(activeShell, "Administrator roles", INFORMATION_MSG);
    }
}
