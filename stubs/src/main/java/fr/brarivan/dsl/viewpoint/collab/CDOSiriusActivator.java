// Stand-in for the collaboration layer's plug-in: the activator of the stand-ins' bundle.
package fr.brarivan.dsl.viewpoint.collab;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The plug-in of the collaboration layer.
 */
public class CDOSiriusActivator extends Plugin {

	/**
	 * The plug-in ID.
	 */
	public static final String PLUGIN_ID = "fr.brarivan.dsl.viewpoint.collab"; //$NON-NLS-1$

	private static CDOSiriusActivator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * @return the started plug-in.
	 */
	public static CDOSiriusActivator getDefault() {
		return plugin;
	}

	/**
	 * Logs in the platform log.
	 * 
	 * @param severity
	 *            an {@link IStatus} severity
	 * @param message
	 *            the message
	 * @param exception
	 *            the cause, or null
	 */
	public void log(int severity, String message, Throwable exception) {
		getLog().log(new Status(severity, PLUGIN_ID, message, exception));
	}

	/**
	 * Prints on the console, errors on the error stream.
	 * 
	 * @param severity
	 *            an {@link IStatus} severity
	 * @param message
	 *            the message
	 */
	public void logInConsole(int severity, String message) {
		(severity == IStatus.ERROR ? System.err : System.out).println(message);
	}
}
