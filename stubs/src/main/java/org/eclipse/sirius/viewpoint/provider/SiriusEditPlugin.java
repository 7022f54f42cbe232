// Stand-in for the Sirius edit plug-in: gives the item providers (labels) of the models.
package org.eclipse.sirius.viewpoint.provider;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;

/**
 * Access to the item providers.
 */
public final class SiriusEditPlugin {

	private static final SiriusEditPlugin PLUGIN = new SiriusEditPlugin();

	private SiriusEditPlugin() {
	}

	/**
	 * @return the plug-in.
	 */
	public static SiriusEditPlugin getPlugin() {
		return PLUGIN;
	}

	/**
	 * @return the registered item providers, and reflective ones for the other models.
	 */
	public AdapterFactory getItemProvidersAdapterFactory() {
		ComposedAdapterFactory adapterFactory = new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE);
		adapterFactory.addAdapterFactory(new ReflectiveItemProviderAdapterFactory());
		return adapterFactory;
	}
}
