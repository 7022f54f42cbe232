// Stand-in for the Eclipse workbench wizard type.
package org.eclipse.ui;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizard;

/**
 * A wizard opened from the workbench on a selection.
 */
public interface IWorkbenchWizard extends IWizard {

	/**
	 * Initializes the wizard before its pages are added.
	 * 
	 * @param workbench
	 *            the workbench
	 * @param selection
	 *            the selection the wizard was opened on
	 */
	void init(IWorkbench workbench, IStructuredSelection selection);
}
