// Stand-in for the collaboration layer's user profile importer: copies a repository user profile model into a local file.
package fr.brarivan.dsl.viewpoint.collab.user.profile.import_;

import java.io.IOException;
import java.util.Collections;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

import fr.brarivan.dsl.viewpoint.collab.user.profile.RemoteUserProfileConnection;

/**
 * Writes a copy of a repository user profile model into a local (XMI) file, replacing it.
 */
public class UserProfileModelImporter {

	private final URI remote;

	private final URI local;

	/**
	 * @param remote
	 *            the cdo.net4j.tcp://login:password@host:port/repository/path URI of the remote resource
	 * @param local
	 *            the file or platform:/resource URI of the local file; missing workspace projects and folders
	 *            are created
	 */
	public UserProfileModelImporter(URI remote, URI local) {
		this.remote = remote;
		this.local = local;
	}

	/**
	 * Copies the remote model into the local file and saves it.
	 * 
	 * @param monitor
	 *            the progress monitor, or null
	 * @throws CoreException
	 *             when a workspace container cannot be created or the local file cannot be written; a failure to
	 *             reach the repository is thrown as it comes
	 */
	public void process(IProgressMonitor monitor) throws CoreException {
		SubMonitor progress = SubMonitor.convert(monitor, "Importing " + remote.lastSegment(), 3); //$NON-NLS-1$
		try (RemoteUserProfileConnection connection = new RemoteUserProfileConnection(remote)) {
			Resource remoteResource = connection.getTransaction().getResource(connection.getResourcePath());
			progress.worked(1);
			if (local.isPlatformResource()) {
				createContainers(IPath.fromOSString(local.toPlatformString(true)).removeLastSegments(1), progress.split(1));
			}
			ResourceSet resourceSet = new ResourceSetImpl();
			resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put(Resource.Factory.Registry.DEFAULT_EXTENSION, new XMIResourceFactoryImpl());
			Resource localResource = resourceSet.createResource(local);
			localResource.getContents().addAll(EcoreUtil.copyAll(remoteResource.getContents()));
			localResource.save(Collections.emptyMap());
			progress.worked(1);
		} catch (IOException e) {
			throw new CoreException(Status.error(e.getMessage(), e));
		} finally {
			progress.done();
		}
	}

	private static void createContainers(IPath path, IProgressMonitor monitor) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(path.segment(0));
		if (!project.exists()) {
			project.create(monitor);
		}
		if (!project.isOpen()) {
			project.open(monitor);
		}
		IContainer container = project;
		for (String segment : path.removeFirstSegments(1).segments()) {
			IFolder folder = container.getFolder(IPath.fromOSString(segment));
			if (!folder.exists()) {
				folder.create(true, true, monitor);
			}
			container = folder;
		}
	}
}
