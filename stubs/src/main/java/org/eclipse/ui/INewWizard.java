// Stand-in for the Eclipse workbench wizard type contributed to the New menu.
package org.eclipse.ui;

/**
 * A wizard contributed to the New menu.
 */
public interface INewWizard extends IWorkbenchWizard {
}
