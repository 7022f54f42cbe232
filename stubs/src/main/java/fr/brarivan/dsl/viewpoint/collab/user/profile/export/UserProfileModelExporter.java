// Stand-in for the collaboration layer's user profile exporter: copies a local user profile model into a repository resource.
package fr.brarivan.dsl.viewpoint.collab.user.profile.export;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

import fr.brarivan.dsl.viewpoint.collab.user.profile.RemoteUserProfileConnection;

/**
 * Replaces the contents of an existing repository resource with a copy of a local (XMI) user profile model.
 */
public class UserProfileModelExporter {

	private final URI local;

	private final URI remote;

	/**
	 * @param local
	 *            the file or platform:/resource URI of the local model
	 * @param remote
	 *            the cdo.net4j.tcp://login:password@host:port/repository/path URI of the remote resource
	 */
	public UserProfileModelExporter(URI local, URI remote) {
		this.local = local;
		this.remote = remote;
	}

	/**
	 * Copies the local model into the remote resource and commits.
	 * 
	 * @param monitor
	 *            the progress monitor, or null
	 * @return OK, or an ERROR diagnostic holding the exception that stopped the export.
	 */
	public Diagnostic process(IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor, "Exporting " + local, 2); //$NON-NLS-1$
		try (RemoteUserProfileConnection connection = new RemoteUserProfileConnection(remote)) {
			ResourceSet resourceSet = new ResourceSetImpl();
			resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put(Resource.Factory.Registry.DEFAULT_EXTENSION, new XMIResourceFactoryImpl());
			Resource localResource = resourceSet.getResource(local, true);
			progress.worked(1);
			CDOResource remoteResource = connection.getTransaction().getResource(connection.getResourcePath());
			remoteResource.getContents().clear();
			remoteResource.getContents().addAll(EcoreUtil.copyAll(localResource.getContents()));
			connection.getTransaction().commit();
			progress.worked(1);
			return Diagnostic.OK_INSTANCE;
		} catch (Exception e) {
			return BasicDiagnostic.toDiagnostic(e);
		} finally {
			progress.done();
		}
	}
}
