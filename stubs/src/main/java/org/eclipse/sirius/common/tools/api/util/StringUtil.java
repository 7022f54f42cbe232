// Stand-in for the Sirius string utility.
package org.eclipse.sirius.common.tools.api.util;

/**
 * String helpers.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * @param value
	 *            a string
	 * @return whether the string is null or empty.
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
