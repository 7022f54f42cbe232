// Stand-in for the collaboration server: a CDO 4.7 repository (MEM store) served over Net4j TCP, whose accounts are the users of its user profile realm.
package fr.brarivan.dsl.viewpoint.collab.server;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import org.eclipse.emf.cdo.common.branch.CDOBranchPoint;
import org.eclipse.emf.cdo.common.revision.CDORevision;
import org.eclipse.emf.cdo.common.security.CDOPermission;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.internal.security.PermissionUtil;
import org.eclipse.emf.cdo.net4j.CDONet4jSessionConfiguration;
import org.eclipse.emf.cdo.net4j.CDONet4jUtil;
import org.eclipse.emf.cdo.security.Access;
import org.eclipse.emf.cdo.security.PatternStyle;
import org.eclipse.emf.cdo.security.Permission;
import org.eclipse.emf.cdo.security.Realm;
import org.eclipse.emf.cdo.security.RealmUtil;
import org.eclipse.emf.cdo.security.Role;
import org.eclipse.emf.cdo.security.SecurityFactory;
import org.eclipse.emf.cdo.security.User;
import org.eclipse.emf.cdo.security.UserPassword;
import org.eclipse.emf.cdo.server.CDOServerUtil;
import org.eclipse.emf.cdo.server.IPermissionManager;
import org.eclipse.emf.cdo.server.ISession;
import org.eclipse.emf.cdo.server.mem.MEMStoreUtil;
import org.eclipse.emf.cdo.server.net4j.CDONet4jServerUtil;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.spi.server.InternalRepository;
import org.eclipse.emf.cdo.spi.server.InternalSession;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CommitException;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.acceptor.IAcceptor;
import org.eclipse.net4j.connector.IConnector;
import org.eclipse.net4j.jvm.JVMUtil;
import org.eclipse.net4j.tcp.TCPUtil;
import org.eclipse.net4j.util.container.ContainerUtil;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;

import fr.brarivan.dsl.viewpoint.collab.api.model.cdoconfig.utils.CDOConfigUtils;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;
import fr.brarivan.dsl.viewpoint.collab.user.profile.UserProfilePackage;
import fr.brarivan.dsl.viewpoint.collab.user.profile.UserProfileUtil;

/**
 * A CDO repository kept in memory and served over Net4j TCP on host:port. On start, its resource
 * {@link #USER_PROFILE_RESOURCE_PATH} holds a realm with the administrator (WRITE default access override) and
 * the technical roles ({@link UserProfileUtil#TECHNICAL_ROLE_IDS}); every session logs in with the id and the
 * password (kept as is in {@link UserPassword#getEncrypted()}) of a user of that realm as it is at login time, and
 * gets on each revision the permission that the realm grants that user.
 */
public class RepositoryServer {

	/**
	 * Path of the resource holding the user profile realm.
	 */
	public static final String USER_PROFILE_RESOURCE_PATH = "/users.userprofile"; //$NON-NLS-1$

	private final String host;

	private final int port;

	private final String repositoryName;

	private final String adminLogin;

	private final String adminPassword;

	private IManagedContainer container;

	private InternalRepository repository;

	private InternalSession systemSession;

	/**
	 * @param host
	 *            the host name or address to listen on
	 * @param port
	 *            the TCP port to listen on
	 * @param repositoryName
	 *            the repository name
	 * @param adminLogin
	 *            the administrator's login
	 * @param adminPassword
	 *            the administrator's password
	 */
	public RepositoryServer(String host, int port, String repositoryName, String adminLogin, String adminPassword) {
		this.host = host;
		this.port = port;
		this.repositoryName = repositoryName;
		this.adminLogin = adminLogin;
		this.adminPassword = adminPassword;
	}

	/**
	 * Runs the server until the process is ended. Settings (system properties): repository.host, repository.port,
	 * repository.name, repository.admin.login and repository.admin.password.
	 * 
	 * @param args
	 *            unused
	 * @throws InterruptedException
	 *             when the waiting thread is interrupted
	 */
	public static void main(String[] args) throws InterruptedException {
		RepositoryConfig config = CDOConfigUtils.createDefaultRepositoryConfig();
		String[] hostAndPort = config.getHostLocation().split(":"); //$NON-NLS-1$
		new RepositoryServer(hostAndPort[0], Integer.parseInt(hostAndPort[1]), config.getRepositoryName(),
				System.getProperty("repository.admin.login", "admin"), //$NON-NLS-1$ //$NON-NLS-2$
				System.getProperty("repository.admin.password", "admin")).start(); //$NON-NLS-1$ //$NON-NLS-2$
		System.out.println("Repository " + config.getRepositoryName() + " served on " + config.getHostLocation()); //$NON-NLS-1$ //$NON-NLS-2$
		Thread.currentThread().join();
	}

	/**
	 * Creates the repository and its realm, then accepts TCP connections.
	 */
	public synchronized void start() {
		// Known before any revision is read, so that concrete object permissions are read as such.
		UserProfilePackage.eINSTANCE.getConcreteObjectPermission();
		container = ContainerUtil.createContainer();
		Net4jUtil.prepareContainer(container);
		JVMUtil.prepareContainer(container);
		TCPUtil.prepareContainer(container);
		CDONet4jServerUtil.prepareContainer(container);
		container.activate();
		repository = (InternalRepository) CDOServerUtil.createRepository(repositoryName, MEMStoreUtil.createMEMStore(), new HashMap<>());
		CDOServerUtil.addRepository(container, repository);
		storeRealm();
		// A session opened without protocol skips authentication: it reads the realm for the authenticator.
		systemSession = repository.getSessionManager().openSession(null);
		repository.getSessionManager().setAuthenticator(this::authenticate);
		repository.getSessionManager().setPermissionManager(new IPermissionManager() {
			@Override
			@Deprecated
			public CDOPermission getPermission(CDORevision revision, CDOBranchPoint securityContext, String userID) {
				return permission(revision, securityContext, userID);
			}

			@Override
			public CDOPermission getPermission(CDORevision revision, CDOBranchPoint securityContext, ISession session) {
				return permission(revision, securityContext, session.getUserID());
			}

			/** This manager keeps no rules apart from the realm's: no rule is impacted by a commit. */
			@Override
			public boolean hasAnyRule(ISession session, Set<? extends Object> rules) {
				return false;
			}
		});
		TCPUtil.getAcceptor(container, host + ":" + port); //$NON-NLS-1$
	}

	/**
	 * Stops accepting connections and drops the repository.
	 */
	public synchronized void stop() {
		if (container != null) {
			LifecycleUtil.deactivate(systemSession);
			LifecycleUtil.deactivate(container);
			container = null;
		}
	}

	/**
	 * Stores the initial realm through an in-process (JVM) connection, before authentication is on.
	 */
	private void storeRealm() {
		String acceptorName = "init-" + repositoryName; //$NON-NLS-1$
		IAcceptor acceptor = JVMUtil.getAcceptor(container, acceptorName);
		IConnector connector = JVMUtil.getConnector(container, acceptorName);
		CDONet4jSessionConfiguration configuration = CDONet4jUtil.createNet4jSessionConfiguration();
		configuration.setConnector(connector);
		configuration.setRepositoryName(repositoryName);
		CDOSession session = configuration.openNet4jSession();
		try {
			CDOTransaction transaction = session.openTransaction();
			CDOResource resource = transaction.createResource(USER_PROFILE_RESOURCE_PATH);
			resource.getContents().add(createRealm());
			transaction.commit();
		} catch (CommitException e) {
			throw new IllegalStateException("Cannot store the user profile realm", e); //$NON-NLS-1$
		} finally {
			session.close();
			LifecycleUtil.deactivate(connector);
			LifecycleUtil.deactivate(acceptor);
		}
	}

	private Realm createRealm() {
		SecurityFactory factory = SecurityFactory.eINSTANCE;
		Realm realm = factory.createRealm("User Profiles"); //$NON-NLS-1$
		User admin = factory.createUser(adminLogin);
		UserPassword password = factory.createUserPassword();
		password.setEncrypted(adminPassword);
		admin.setPassword(password);
		admin.setDefaultAccessOverride(Access.WRITE);
		realm.getItems().add(admin);
		Role resourceTreeReader = factory.createRole(UserProfileUtil.TECHNICAL_ROLE_IDS.get(0));
		resourceTreeReader.getPermissions().add(factory.createFilterPermission(Access.READ,
				factory.createResourceFilter("/**", PatternStyle.ANT).setModelObjects(false))); //$NON-NLS-1$
		realm.getItems().add(resourceTreeReader);
		return realm;
	}

	private void authenticate(String userID, char[] password) {
		CDOView view = CDOServerUtil.openView(systemSession, repository.getBranchManager().getMainBranch().getHead());
		try {
			User user = findUser(view, userID);
			if (user != null && !user.isLocked() && user.getPassword() != null && user.getPassword().getEncrypted() != null
					&& Arrays.equals(password, user.getPassword().getEncrypted().toCharArray())) {
				return;
			}
		} finally {
			view.close();
		}
		throw new SecurityException("Wrong login or password for " + userID); //$NON-NLS-1$
	}

	/**
	 * WRITE for the server's own sessions (no user); NONE for an unknown user; else the user's default access
	 * (its override, or the realm's), raised by the user's permissions that apply to the revision.
	 */
	private CDOPermission permission(CDORevision revision, CDOBranchPoint securityContext, String userID) {
		if (userID == null) {
			return CDOPermission.WRITE;
		}
		CDOView view = CDOServerUtil.openView(systemSession, securityContext);
		// Object permissions find the objects of the revisions they are asked about in this view.
		PermissionUtil.initViewCreation(provider -> view);
		try {
			User user = findUser(view, userID);
			if (user == null) {
				return CDOPermission.NONE;
			}
			Access defaultAccess = user.getDefaultAccess();
			CDOPermission granted = defaultAccess == null ? CDOPermission.NONE : CDOPermission.valueOf(defaultAccess.getName());
			for (Permission permission : user.getAllPermissions()) {
				CDOPermission candidate = CDOPermission.valueOf(permission.getAccess().getName());
				if (candidate.compareTo(granted) > 0 && permission.isApplicable(revision, view, securityContext)) {
					granted = candidate;
				}
			}
			return granted;
		} finally {
			PermissionUtil.doneViewCreation();
			view.close();
		}
	}

	private User findUser(CDOView view, String userID) {
		// A server view has no root resource set: resources are found from the root resource's object.
		CDOResource root = (CDOResource) view.getObject(repository.getRootResourceID());
		for (EObject node : root.getContents()) {
			if (node instanceof CDOResource && USER_PROFILE_RESOURCE_PATH.equals(((CDOResource) node).getPath())) {
				for (EObject content : ((CDOResource) node).getContents()) {
					User user = content instanceof Realm ? RealmUtil.findUser(((Realm) content).getItems(), userID) : null;
					if (user != null) {
						return user;
					}
				}
			}
		}
		return null;
	}
}
