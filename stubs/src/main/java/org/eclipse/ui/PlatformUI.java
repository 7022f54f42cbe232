// Stand-in for the Eclipse workbench entry point: the workbench cannot run outside a full Eclipse
// application, so only the display it hands out is provided.
package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;

/**
 * Access to the workbench.
 */
public final class PlatformUI {

	/**
	 * Always returns, unlike Eclipse, which throws when no workbench runs.
	 */
	private static final IWorkbench WORKBENCH = Display::getDefault;

	private PlatformUI() {
	}

	/**
	 * @return the workbench, whose display is the current SWT display.
	 */
	public static IWorkbench getWorkbench() {
		return WORKBENCH;
	}
}
