// Stand-in for the Eclipse workbench UI plug-in base class: a plain plug-in here.
package org.eclipse.ui.plugin;

import org.eclipse.core.runtime.Plugin;

/**
 * Base class of the UI plug-ins.
 */
public abstract class AbstractUIPlugin extends Plugin {
}
