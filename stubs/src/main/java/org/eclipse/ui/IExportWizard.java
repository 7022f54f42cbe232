// Stand-in for the Eclipse workbench wizard type contributed to the Export menu.
package org.eclipse.ui;

/**
 * A wizard contributed to the Export menu.
 */
public interface IExportWizard extends IWorkbenchWizard {
}
