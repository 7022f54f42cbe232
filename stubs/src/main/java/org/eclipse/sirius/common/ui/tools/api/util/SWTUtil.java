// Stand-in for the Sirius SWT utility.
package org.eclipse.sirius.common.ui.tools.api.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * SWT helpers.
 */
public final class SWTUtil {

	private SWTUtil() {
	}

	/**
	 * @param parent
	 *            the parent composite
	 * @param numColumns
	 *            the number of columns of the grid
	 * @param makeColumnsEqualWidth
	 *            whether the columns have the same width
	 * @return a composite with a grid layout that fills its parent horizontally.
	 */
	public static Composite createCompositeHorizontalFill(Composite parent, int numColumns, boolean makeColumnsEqualWidth) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(numColumns, makeColumnsEqualWidth));
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return composite;
	}
}
