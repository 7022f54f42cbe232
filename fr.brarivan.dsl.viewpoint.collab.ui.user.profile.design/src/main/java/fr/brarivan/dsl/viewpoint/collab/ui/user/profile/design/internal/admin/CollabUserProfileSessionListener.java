/*
 * Attaches an administrator-edit veto listener to the editing domain of each Sirius session whose
 * single semantic resource has a CDO security Realm as its first root, and detaches it when the
 * session is removed. A session is checked when it is added and again on each notify with event
 * code 11. This lets a session that did not qualify at first still get a listener later. The map
 * keeps at most one listener per session and holds the exact instance that removal needs.
 */
package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.internal.admin;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.cdo.security.Realm;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.SessionManagerListener;
import org.eclipse.sirius.viewpoint.description.Viewpoint;

/**
 * the specific session listener for the collab user profile.
 */
public class CollabUserProfileSessionListener implements SessionManagerListener {

    /**
     * Session to the listener registered on its editing domain; removeResourceSetListener needs
     * that same instance, so it is kept here.
     */
    private Map<Session, AdministratorEditingResourceSetListener> sessionTriggerMap = new HashMap<>();

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.sirius.business.api.session.SessionManagerListener#notifyAddSession(org.eclipse.sirius.business.api.session.Session)
     */
    @Override
    public void notifyAddSession(Session newSession) {
        Collection<Resource> semanticResources = newSession.getSemanticResources();
        // The containsKey check keeps a repeated add of the same session from registering a second
        // listener.
        if (!sessionTriggerMap.containsKey(newSession)
                && containsUserProfileSemanticResource(semanticResources)) {
            addTriggerToSession(newSession);
        }

    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.sirius.business.api.session.SessionManagerListener#notifyRemoveSession(org.eclipse.sirius.business.api.session.Session)
     */
    @Override
    public void notifyRemoveSession(Session removedSession) {
        // remove returns null for sessions that never got a listener, and the null check then
        // skips the domain call.
        AdministratorEditingResourceSetListener listener = sessionTriggerMap.remove(removedSession);
        if (listener != null) {
            removedSession.getTransactionalEditingDomain().removeResourceSetListener(listener);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.sirius.business.api.session.SessionManagerListener#viewpointSelected(org.eclipse.sirius.viewpoint.description.Viewpoint)
     */
    @Override
    public void viewpointSelected(Viewpoint selectedSirius) {
        // nothing to do here
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.sirius.business.api.session.SessionManagerListener#viewpointDeselected(org.eclipse.sirius.viewpoint.description.Viewpoint)
     */
    @Override
    public void viewpointDeselected(Viewpoint deselectedSirius) {
        // nothing to do here
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.sirius.business.api.session.SessionManagerListener#notify(org.eclipse.sirius.business.api.session.Session,
     *      int)
     */
    @Override
    public void notify(Session updated, int notification) {
        // Only event code 11 is handled, and sessions already holding a listener are skipped, so
        // repeated events add nothing.
        if (notification == 11
                && !sessionTriggerMap.containsKey(updated)) {
            Collection<Resource> semanticResources = updated.getSemanticResources();
            if (containsUserProfileSemanticResource(semanticResources)) {
                addTriggerToSession(updated);
            }
        }

    }

    private boolean containsUserProfileSemanticResource(Collection<Resource> semanticResources) {
        // True only for exactly one semantic resource whose first root is a Realm. Two resources,
        // or one empty resource, give false, and the emptiness check keeps get(0) from throwing
        // IndexOutOfBoundsException.
        if (semanticResources.size() == 1
                && !semanticResources.iterator().next().getContents().isEmpty()
                && semanticResources.iterator().next().getContents().get(0) instanceof Realm) {
            return true;
        }
        return false;
    }

    /**
     * Registers the listener, then records it. Both callers check the map first, so each session
     * gets at most one listener.
     */
    private void addTriggerToSession(Session session) {
        AdministratorEditingResourceSetListener administratorEditionModelChangeTrigger = new AdministratorEditingResourceSetListener();
        session.getTransactionalEditingDomain().addResourceSetListener(
                administratorEditionModelChangeTrigger);
        sessionTriggerMap.put(session, administratorEditionModelChangeTrigger);
    }
}
