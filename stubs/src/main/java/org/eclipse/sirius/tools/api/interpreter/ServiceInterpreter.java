// Stand-in for the Sirius interpreter of "service:" expressions, as a table tool calls them: the
// method is found by name on the Java extensions of the session's selected viewpoints and run
// inside a command on the session's editing domain.
package org.eclipse.sirius.tools.api.interpreter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.viewpoint.description.JavaExtension;
import org.eclipse.sirius.viewpoint.description.Viewpoint;

/**
 * Evaluates "service:" expressions.
 */
public final class ServiceInterpreter {

	/**
	 * The prefix of service expressions.
	 */
	public static final String PREFIX = "service:"; //$NON-NLS-1$

	private ServiceInterpreter() {
	}

	/**
	 * Calls the service named by the expression on the target and the arguments, in a command.
	 * 
	 * @param session
	 *            the session whose viewpoints give the services
	 * @param expression
	 *            "service:" followed by the method name
	 * @param target
	 *            the object the expression is evaluated on, the first argument of the method
	 * @param arguments
	 *            the other arguments of the method
	 * @return what the service returned.
	 * @throws InvocationTargetException
	 *             when the service failed
	 */
	public static Object evaluate(Session session, String expression, EObject target, Object... arguments)
			throws InvocationTargetException {
		String methodName = expression.substring(PREFIX.length());
		Object[] parameters = new Object[arguments.length + 1];
		parameters[0] = target;
		System.arraycopy(arguments, 0, parameters, 1, arguments.length);
		for (Viewpoint viewpoint : session.getSelectedViewpoints()) {
			for (JavaExtension extension : viewpoint.getOwnedJavaExtensions()) {
				Class<?> serviceClass = loadClass(viewpoint, extension.getQualifiedClassName());
				for (Method method : serviceClass.getMethods()) {
					if (method.getName().equals(methodName) && accepts(method, parameters)) {
						return invoke(session, serviceClass, method, parameters);
					}
				}
			}
		}
		throw new IllegalArgumentException("No service " + methodName + " in the selected viewpoints"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static Class<?> loadClass(Viewpoint viewpoint, String className) throws InvocationTargetException {
		// The viewpoint comes from platform:/plugin/<plug-in id>/...: its plug-in holds the class.
		String pluginId = viewpoint.eResource().getURI().segment(1);
		try {
			return Platform.getBundle(pluginId).loadClass(className);
		} catch (ClassNotFoundException e) {
			throw new InvocationTargetException(e);
		}
	}

	private static boolean accepts(Method method, Object[] parameters) {
		Class<?>[] types = method.getParameterTypes();
		if (types.length != parameters.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (parameters[i] != null && !types[i].isInstance(parameters[i])) {
				return false;
			}
		}
		return true;
	}

	private static Object invoke(Session session, Class<?> serviceClass, Method method, Object[] parameters)
			throws InvocationTargetException {
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		// This stub runs the service in a command of its own, unlike the Sirius interpreter, which
		// opens none.
		session.getTransactionalEditingDomain().getCommandStack().execute(new RecordingCommand(session.getTransactionalEditingDomain()) {
			@Override
			protected void doExecute() {
				try {
					result[0] = method.invoke(serviceClass.getConstructor().newInstance(), parameters);
				} catch (InvocationTargetException e) {
					failure[0] = e;
				} catch (ReflectiveOperationException e) {
					failure[0] = new InvocationTargetException(e);
				}
			}
		});
		if (failure[0] != null) {
			throw (InvocationTargetException) failure[0];
		}
		return result[0];
	}
}
