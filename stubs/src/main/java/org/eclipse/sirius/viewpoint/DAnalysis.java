// Stand-in for the Sirius session file model: the root of an .aird resource.
package org.eclipse.sirius.viewpoint;

import org.eclipse.emf.internal.cdo.CDOObjectImpl;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * The root of a session file: the semantic models and one view per selected viewpoint.
 */
public class DAnalysis extends CDOObjectImpl {

	@Override
	protected EClass eStaticClass() {
		return ViewpointPackage.DANALYSIS;
	}

	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	/**
	 * @return the root objects of the semantic resources.
	 */
	@SuppressWarnings("unchecked")
	public EList<EObject> getModels() {
		return (EList<EObject>) eGet(ViewpointPackage.DANALYSIS__MODELS, true);
	}

	/**
	 * @return the views, one for each selected viewpoint.
	 */
	@SuppressWarnings("unchecked")
	public EList<DView> getOwnedViews() {
		return (EList<DView>) eGet(ViewpointPackage.DANALYSIS__OWNED_VIEWS, true);
	}
}
