// Stand-in for the Sirius view query.
package org.eclipse.sirius.business.api.query;

import java.util.List;

import org.eclipse.sirius.viewpoint.DRepresentation;
import org.eclipse.sirius.viewpoint.DView;

/**
 * Queries on a view.
 */
public class DViewQuery {

	private final DView view;

	/**
	 * @param view
	 *            the view
	 */
	public DViewQuery(DView view) {
		this.view = view;
	}

	/**
	 * @return the representations of the view, all loaded with it here.
	 */
	public List<DRepresentation> getLoadedRepresentations() {
		return view.getOwnedRepresentations();
	}
}
