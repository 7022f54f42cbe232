/*
 * Workbench object action that opens the user profile model export wizard on the current
 * selection, but only when the selection's first element is a workspace file. The workbench passes
 * each new selection to selectionChanged, and run reads the last one stored.
 */
package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.internal.actions;

import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.wizards.UserProfileModelExportWizard;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;

public class UserProfileModelExportAction extends Action implements IObjectActionDelegate {

	/**
	 * Null until the first selectionChanged call, in which case run does nothing.
	 */
	private ISelection selection;

	@Override
	public void run(IAction action) {
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;
			if (!structuredSelection.isEmpty()) {
				Object firstElement = structuredSelection.getFirstElement();
				// Only the first element is checked, but the whole selection is still handed to
				// the wizard.
				if (firstElement instanceof IFile) {
					IWorkbenchWizard exportWizard = new UserProfileModelExportWizard();
					// The wizard gets the workbench and selection before the dialog is built
					// around it.
					exportWizard.init(PlatformUI.getWorkbench(), structuredSelection);
					WizardDialog wd = new WizardDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
							exportWizard);
					wd.setTitle(exportWizard.getWindowTitle());
					wd.open();
				}
			}
		}

	}

	@Override
	public void selectionChanged(IAction action, ISelection newSelection) {
		this.selection = newSelection;
	}

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		// Nothing to do here.
	}

}
