// Stand-in for the collaboration layer's access to a repository resource named by a cdo.net4j.tcp URI (used by the user profile exporter and importer).
package fr.brarivan.dsl.viewpoint.collab.user.profile;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.common.util.URI;
import org.eclipse.net4j.util.container.ContainerUtil;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.eclipse.net4j.util.security.PasswordCredentials;

import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;

/**
 * A CDO transaction on its own Net4j TCP session, opened from a URI
 * cdo.net4j.tcp://login:password@host:port/repository/path (login and password URL-encoded; a query such as
 * ?transactional=true is ignored: a transaction is always opened).
 */
public class RemoteUserProfileConnection implements AutoCloseable {

	private final IManagedContainer container = ContainerUtil.createContainer();

	private final CDOTransaction transaction;

	private final String resourcePath;

	/**
	 * Connects to the repository the URI names.
	 * 
	 * @param uri
	 *            the URI of the remote resource
	 */
	public RemoteUserProfileConnection(URI uri) {
		String userInfo = uri.userInfo();
		int colon = userInfo.indexOf(':');
		String login = URLDecoder.decode(userInfo.substring(0, colon), StandardCharsets.UTF_8);
		String password = URLDecoder.decode(userInfo.substring(colon + 1), StandardCharsets.UTF_8);
		String hostAndPort = uri.authority().substring(uri.authority().lastIndexOf('@') + 1);
		resourcePath = "/" + String.join("/", uri.segmentsList().subList(1, uri.segmentCount())); //$NON-NLS-1$ //$NON-NLS-2$
		CDOSession session = CDORepositoryManager.openSession(container, "tcp", hostAndPort, URI.decode(uri.segment(0)), //$NON-NLS-1$
				new PasswordCredentials(login, password));
		try {
			transaction = session.openTransaction();
		} catch (RuntimeException e) {
			LifecycleUtil.deactivate(container);
			throw e;
		}
	}

	/**
	 * @return the transaction.
	 */
	public CDOTransaction getTransaction() {
		return transaction;
	}

	/**
	 * @return the path of the resource in the repository, such as "/users.userprofile".
	 */
	public String getResourcePath() {
		return URI.decode(resourcePath);
	}

	/**
	 * Closes the transaction, the session and the connection.
	 */
	@Override
	public void close() {
		transaction.getSession().close();
		LifecycleUtil.deactivate(container);
	}
}
