// Stand-in for the Eclipse workbench wizard type contributed to the Import menu.
package org.eclipse.ui;

/**
 * A wizard contributed to the Import menu.
 */
public interface IImportWizard extends IWorkbenchWizard {
}
