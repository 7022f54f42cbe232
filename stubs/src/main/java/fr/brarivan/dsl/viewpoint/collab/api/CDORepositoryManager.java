// Stand-in for the collaboration layer's repository manager: a Net4j TCP CDO session and one transaction per Sirius session.
package fr.brarivan.dsl.viewpoint.collab.api;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.emf.cdo.net4j.CDONet4jSessionConfiguration;
import org.eclipse.emf.cdo.net4j.CDONet4jUtil;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.tcp.ITCPConnector;
import org.eclipse.net4j.tcp.TCPUtil;
import org.eclipse.net4j.util.container.ContainerUtil;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.eclipse.net4j.util.security.IPasswordCredentials;
import org.eclipse.net4j.util.security.PasswordCredentialsProvider;
import org.eclipse.sirius.business.api.session.Session;

import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;
import fr.brarivan.dsl.viewpoint.collab.user.profile.UserProfilePackage;

/**
 * Connects to the repository of a configuration with the credentials of its
 * {@link CDOAuthenticationManagerRegistry authentication manager}, and opens the CDO transactions of Sirius
 * sessions on their resource sets.
 */
public class CDORepositoryManager {

	private final RepositoryConfig config;

	private final Map<Session, CDOTransaction> transactions = new HashMap<>();

	private IManagedContainer container;

	private CDOSession cdoSession;

	private String id;

	/**
	 * @param config
	 *            the repository to connect to
	 */
	public CDORepositoryManager(RepositoryConfig config) {
		this.config = config;
	}

	/**
	 * Opens the CDO session and registers this manager under it.
	 * 
	 * @throws RepositoryConnectionException
	 *             when the repository cannot be reached or refuses the credentials
	 */
	public void connect() throws RepositoryConnectionException {
		IPasswordCredentials credentials = CDOAuthenticationManagerRegistry.getAuthenticationManager(config).getCredentials();
		container = ContainerUtil.createContainer();
		try {
			cdoSession = openSession(container, config.getConnectionType(),
					getConnectorDescription(config.getConnectionType(), config.getHostLocation()), config.getRepositoryName(), credentials);
		} catch (RuntimeException e) {
			container = null;
			throw new RepositoryConnectionException("Cannot connect to repository " + config.getRepositoryName() + " on " //$NON-NLS-1$ //$NON-NLS-2$
					+ config.getHostLocation() + ": " + e.getMessage(), e); //$NON-NLS-1$
		}
		CDORepositoryManagerRegistry.register(cdoSession, this);
	}

	/**
	 * Opens a Net4j CDO session through a container, which is prepared and activated here and deactivated again
	 * when the session cannot be opened.
	 * 
	 * @param container
	 *            a new container, for this session only
	 * @param connectionType
	 *            the Net4j connector type, such as "tcp"
	 * @param connectorDescription
	 *            the connector description, "host:port"
	 * @param repositoryName
	 *            the repository name
	 * @param credentials
	 *            the login and password, or null
	 * @return the open session.
	 */
	public static CDOSession openSession(IManagedContainer container, String connectionType, String connectorDescription,
			String repositoryName, IPasswordCredentials credentials) {
		// Sessions read user profile objects as ConcreteObjectPermission only when the model is registered.
		EPackage.Registry.INSTANCE.put(UserProfilePackage.eNS_URI, UserProfilePackage.eINSTANCE);
		Net4jUtil.prepareContainer(container);
		TCPUtil.prepareContainer(container);
		container.activate();
		try {
			CDONet4jSessionConfiguration configuration = CDONet4jUtil.createNet4jSessionConfiguration();
			configuration.setConnector(Net4jUtil.getConnector(container, connectionType, connectorDescription));
			configuration.setRepositoryName(repositoryName);
			if (credentials != null) {
				configuration.setCredentialsProvider(new PasswordCredentialsProvider(credentials));
			}
			return configuration.openNet4jSession();
		} catch (RuntimeException e) {
			LifecycleUtil.deactivate(container);
			throw e;
		}
	}

	/**
	 * @return the CDO session, or null before {@link #connect()}.
	 */
	public CDOSession getCurrentCDOSession() {
		return cdoSession;
	}

	/**
	 * @return the repository configuration.
	 */
	public RepositoryConfig getRepositoryConfig() {
		return config;
	}

	/**
	 * @param session
	 *            a Sirius session
	 * @return the session's transaction, opened on its resource set when it has none open.
	 * @throws RepositoryConnectionException
	 *             when not connected or the transaction cannot be opened
	 */
	public CDOTransaction getOrCreateTransaction(Session session) throws RepositoryConnectionException {
		synchronized (transactions) {
			CDOTransaction transaction = transactions.get(session);
			if (transaction == null || transaction.isClosed()) {
				if (cdoSession == null || cdoSession.isClosed()) {
					throw new RepositoryConnectionException("Not connected to repository " + config.getRepositoryName(), null); //$NON-NLS-1$
				}
				try {
					transaction = cdoSession.openTransaction(session.getTransactionalEditingDomain().getResourceSet());
				} catch (RuntimeException e) {
					throw new RepositoryConnectionException("Cannot open a transaction: " + e.getMessage(), e); //$NON-NLS-1$
				}
				transactions.put(session, transaction);
				CDORepositoryManagerRegistry.register(session, this);
			}
			return transaction;
		}
	}

	/**
	 * Closes a transaction and forgets the Sirius session it was opened for.
	 * 
	 * @param transaction
	 *            the transaction
	 */
	public void closeTransaction(CDOTransaction transaction) {
		synchronized (transactions) {
			for (Iterator<Map.Entry<Session, CDOTransaction>> it = transactions.entrySet().iterator(); it.hasNext();) {
				Map.Entry<Session, CDOTransaction> entry = it.next();
				if (entry.getValue() == transaction) {
					it.remove();
					CDORepositoryManagerRegistry.unregister(entry.getKey());
				}
			}
		}
		transaction.close();
	}

	/**
	 * Closes the transaction of a Sirius session, if any, and forgets the session.
	 * 
	 * @param session
	 *            the Sirius session
	 */
	public void closeTransaction(Session session) {
		CDOTransaction transaction;
		synchronized (transactions) {
			transaction = transactions.remove(session);
			CDORepositoryManagerRegistry.unregister(session);
		}
		if (transaction != null) {
			transaction.close();
		}
	}

	/**
	 * @param id
	 *            the id under which the registry finds this manager
	 */
	public void setId(String id) {
		CDORepositoryManagerRegistry.unregister(this.id);
		this.id = id;
		if (id != null) {
			CDORepositoryManagerRegistry.register(id, this);
		}
	}

	/**
	 * Closes the transactions and the CDO session, and removes this manager from the registry.
	 */
	public void disconnect() {
		synchronized (transactions) {
			transactions.values().forEach(CDOTransaction::close);
			transactions.clear();
		}
		CDORepositoryManagerRegistry.unregisterAll(this);
		if (cdoSession != null) {
			cdoSession.close();
		}
		LifecycleUtil.deactivate(container);
		container = null;
	}

	/**
	 * @param connectionType
	 *            the Net4j connector type, such as "tcp"
	 * @param hostLocation
	 *            "host:port", or "host" for the default CDO port
	 * @return the Net4j connector description, "host:port".
	 */
	public static String getConnectorDescription(String connectionType, String hostLocation) {
		return hostLocation.contains(":") ? hostLocation : hostLocation + ":" + ITCPConnector.DEFAULT_PORT; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
