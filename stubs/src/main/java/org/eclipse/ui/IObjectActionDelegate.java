// Stand-in for the Eclipse workbench popup menu action delegate.
package org.eclipse.ui;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;

/**
 * An action contributed to the popup menu of objects.
 */
public interface IObjectActionDelegate {

	/**
	 * Runs the action.
	 * 
	 * @param action
	 *            the proxy action of the menu item
	 */
	void run(IAction action);

	/**
	 * Tells the action the current selection.
	 * 
	 * @param action
	 *            the proxy action of the menu item
	 * @param selection
	 *            the selection
	 */
	void selectionChanged(IAction action, ISelection selection);

	/**
	 * Tells the action the part it is run from.
	 * 
	 * @param action
	 *            the proxy action of the menu item
	 * @param targetPart
	 *            the part
	 */
	void setActivePart(IAction action, IWorkbenchPart targetPart);
}
