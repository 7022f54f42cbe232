// Stand-in for the Sirius session file model: a representation (diagram, table...). Only its name
// is kept; no renderer is rebuilt.
package org.eclipse.sirius.viewpoint;

import org.eclipse.emf.internal.cdo.CDOObjectImpl;
import org.eclipse.emf.ecore.EClass;

/**
 * A representation of semantic objects.
 */
public class DRepresentation extends CDOObjectImpl {

	@Override
	protected EClass eStaticClass() {
		return ViewpointPackage.DREPRESENTATION;
	}

	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	/**
	 * @param name
	 *            the name of the representation
	 */
	public void setName(String name) {
		eSet(ViewpointPackage.DREPRESENTATION__NAME, name);
	}
}
