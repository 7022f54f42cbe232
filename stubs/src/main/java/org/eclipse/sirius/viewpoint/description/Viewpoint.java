// Stand-in for the Sirius viewpoint description model: a viewpoint and its service classes.
package org.eclipse.sirius.viewpoint.description;

import org.eclipse.emf.internal.cdo.CDOObjectImpl;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.sirius.viewpoint.ViewpointPackage;

/**
 * A viewpoint.
 */
public class Viewpoint extends CDOObjectImpl {

	@Override
	protected EClass eStaticClass() {
		return ViewpointPackage.VIEWPOINT_CLASS;
	}

	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	/**
	 * @return the name of the viewpoint.
	 */
	public String getName() {
		return (String) eGet(ViewpointPackage.VIEWPOINT__NAME, true);
	}

	/**
	 * @return the classes whose methods the viewpoint's expressions call as services.
	 */
	@SuppressWarnings("unchecked")
	public EList<JavaExtension> getOwnedJavaExtensions() {
		return (EList<JavaExtension>) eGet(ViewpointPackage.VIEWPOINT__OWNED_JAVA_EXTENSIONS, true);
	}
}
