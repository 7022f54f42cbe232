// Stand-in for the Sirius dialect manager: lists the representations of a session.
package org.eclipse.sirius.business.api.dialect;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.internal.session.SessionImpl;
import org.eclipse.sirius.viewpoint.DRepresentation;
import org.eclipse.sirius.viewpoint.DView;

/**
 * Access to the representations.
 */
public final class DialectManager {

	/**
	 * The dialect manager.
	 */
	public static final DialectManager INSTANCE = new DialectManager();

	private DialectManager() {
	}

	/**
	 * @param session
	 *            the session
	 * @return the representations of every view of the session.
	 */
	public Collection<DRepresentation> getAllRepresentations(Session session) {
		Collection<DRepresentation> representations = new ArrayList<>();
		for (DView view : ((SessionImpl) session).getAnalysis().getOwnedViews()) {
			representations.addAll(view.getOwnedRepresentations());
		}
		return representations;
	}
}
