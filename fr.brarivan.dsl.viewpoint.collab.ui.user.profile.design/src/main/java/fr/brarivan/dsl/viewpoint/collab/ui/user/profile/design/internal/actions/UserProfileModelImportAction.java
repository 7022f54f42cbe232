/*
 * Workbench object action that opens the user profile model import wizard, but only when the first
 * selected element is a CDO resource. selectionChanged stores each new selection from the
 * workbench, and run acts on the last one stored.
 */
package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.internal.actions;

import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.wizards.UserProfileModelImportWizard;

import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;

public class UserProfileModelImportAction extends Action implements IObjectActionDelegate {

	/**
	 * Stays null until the workbench first reports a selection, and run is then a no-op.
	 */
	private ISelection selection;

	@Override
	public void run(IAction action) {
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;
			if (!structuredSelection.isEmpty()) {
				Object firstElement = structuredSelection.getFirstElement();
				// Other elements of a multi-selection are not checked here, yet init receives all
				// of them.
				if (firstElement instanceof CDOResource) {
					IWorkbenchWizard importWizard = new UserProfileModelImportWizard();
					importWizard.init(PlatformUI.getWorkbench(), structuredSelection);
					// Parented to the active shell of the workbench display, with the wizard's
					// window title as the dialog title.
					WizardDialog wd = new WizardDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
							importWizard);
					wd.setTitle(importWizard.getWindowTitle());
					wd.open();
				}
			}
		}

	}

	@Override
	public void selectionChanged(IAction action, ISelection newSelection) {
		this.selection = newSelection;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction,
	 *      org.eclipse.ui.IWorkbenchPart)
	 */
	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		// Nothing to do here.
	}

}
