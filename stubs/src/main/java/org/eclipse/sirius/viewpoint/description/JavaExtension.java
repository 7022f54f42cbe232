// Stand-in for the Sirius viewpoint description model: a service class of a viewpoint.
package org.eclipse.sirius.viewpoint.description;

import org.eclipse.emf.internal.cdo.CDOObjectImpl;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.sirius.viewpoint.ViewpointPackage;

/**
 * A service class of a viewpoint.
 */
public class JavaExtension extends CDOObjectImpl {

	@Override
	protected EClass eStaticClass() {
		return ViewpointPackage.JAVA_EXTENSION;
	}

	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	/**
	 * @return the qualified name of the service class.
	 */
	public String getQualifiedClassName() {
		return (String) eGet(ViewpointPackage.JAVA_EXTENSION__QUALIFIED_CLASS_NAME, true);
	}
}
