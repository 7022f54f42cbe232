// Stand-in for the Sirius session status.
package org.eclipse.sirius.business.api.session;

/**
 * Whether a session has unsaved changes.
 */
public enum SessionStatus {
	/** Saved. */
	SYNC,
	/** Changed since the last save. */
	DIRTY
}
