// Stand-in for the Eclipse workbench: only the display is used.
package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;

/**
 * The workbench.
 */
public interface IWorkbench {

	/**
	 * @return the display of the workbench.
	 */
	Display getDisplay();
}
