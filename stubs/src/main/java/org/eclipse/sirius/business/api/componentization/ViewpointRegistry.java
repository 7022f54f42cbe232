// Stand-in for the Sirius viewpoint registry: loads the viewpoints of .odesign files of plug-ins.
package org.eclipse.sirius.business.api.componentization;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.sirius.viewpoint.ViewpointPackage;
import org.eclipse.sirius.viewpoint.description.Group;
import org.eclipse.sirius.viewpoint.description.Viewpoint;

/**
 * The registered viewpoints.
 */
public final class ViewpointRegistry {

	private static final ViewpointRegistry INSTANCE = new ViewpointRegistry();

	private final ResourceSet resourceSet = new ResourceSetImpl();

	private final Set<Viewpoint> viewpoints = new LinkedHashSet<>();

	private ViewpointRegistry() {
		ViewpointPackage.init();
	}

	/**
	 * @return the registry.
	 */
	public static ViewpointRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Loads the viewpoints of an .odesign file of a plug-in.
	 * 
	 * @param pluginPath
	 *            the plug-in id followed by the path of the file in the plug-in
	 * @return the viewpoints registered.
	 */
	public synchronized Set<Viewpoint> registerFromPlugin(String pluginPath) {
		Resource resource = resourceSet.getResource(URI.createPlatformPluginURI(pluginPath, true), true);
		Set<Viewpoint> registered = new LinkedHashSet<>();
		for (EObject root : resource.getContents()) {
			if (root instanceof Group) {
				registered.addAll(((Group) root).getOwnedViewpoints());
			}
		}
		viewpoints.addAll(registered);
		return registered;
	}

	/**
	 * Removes a viewpoint, and unloads its file once none of its viewpoints is registered.
	 * 
	 * @param viewpoint
	 *            the viewpoint
	 */
	public synchronized void disposeFromPlugin(Viewpoint viewpoint) {
		viewpoints.remove(viewpoint);
		Resource resource = viewpoint.eResource();
		if (resource != null && viewpoints.stream().noneMatch(registered -> registered.eResource() == resource)) {
			resource.unload();
			resourceSet.getResources().remove(resource);
		}
	}

	/**
	 * @return the registered viewpoints.
	 */
	public synchronized Set<Viewpoint> getViewpoints() {
		return new LinkedHashSet<>(viewpoints);
	}
}
