// Stand-in for the collaboration layer's wizard base (error messages), written from its callers.
package fr.brarivan.dsl.viewpoint.collab.ui.internal.wizards;

import java.lang.reflect.InvocationTargetException;

/**
 * Turns the exceptions caught by the remote wizards into messages for their pages.
 */
public final class WizardExceptionHelper {

	private WizardExceptionHelper() {
	}

	/**
	 * Gives the message of the deepest cause of an exception (the target of an
	 * {@link InvocationTargetException} counts as its cause).
	 * 
	 * @param e
	 *            the exception
	 * @return the deepest cause's message, or its class name when it has none
	 */
	public static String getMessageFromException(Exception e) {
		Throwable deepest = e;
		Throwable next = cause(deepest);
		while (next != null && next != deepest) {
			deepest = next;
			next = cause(deepest);
		}
		String message = deepest.getMessage();
		return message != null ? message : deepest.getClass().getName();
	}

	private static Throwable cause(Throwable t) {
		if (t instanceof InvocationTargetException) {
			return ((InvocationTargetException) t).getTargetException();
		}
		return t.getCause();
	}
}
