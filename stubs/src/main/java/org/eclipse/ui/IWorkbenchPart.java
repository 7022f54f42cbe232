// Stand-in for the Eclipse workbench part type.
package org.eclipse.ui;

/**
 * A view or an editor of the workbench.
 */
public interface IWorkbenchPart {
}
