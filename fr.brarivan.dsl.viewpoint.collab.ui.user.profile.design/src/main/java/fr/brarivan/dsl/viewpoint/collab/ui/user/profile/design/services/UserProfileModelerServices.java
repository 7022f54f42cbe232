/*
 * Backs a Sirius viewpoint editor for CDO security realms. It lists roles and users, passes user
 * creation, update and deletion to the user profile manager held by the registry, and lets an
 * administrator add or edit class, package, resource and concrete-object permissions on roles
 * through dialogs. Most permission methods go from the model element to its Sirius session, then
 * to the CDO repository manager. They build the choices from the CDO package registry or the
 * repository contents, open a dialog, and write into the permission only when it is confirmed with
 * a usable choice. Add methods also attach the new permission to the role. Creation gates read
 * boolean preferences, and assignee editing refuses to add users treated as administrators.
 */
package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.services;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.RepositoryConnectionException;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;
import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.Activator;
import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.api.extension.UserProfileManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.internal.admin.AdministratorEditingResourceSetListener;
import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.internal.dialogs.ClassPermissionCreationDialog;
import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.internal.dialogs.PackagePermissionCreationDialog;
import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.internal.dialogs.ResourcePermissionCreationDialog;
import fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.preferences.AdminPermissionPreferenceKeys;
import fr.brarivan.dsl.viewpoint.collab.user.profile.ConcreteObjectPermission;
import fr.brarivan.dsl.viewpoint.collab.user.profile.UserProfileFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.cdo.common.model.CDOPackageInfo;
import org.eclipse.emf.cdo.common.model.CDOPackageRegistry;
import org.eclipse.emf.cdo.security.Access;
import org.eclipse.emf.cdo.security.ClassPermission;
import org.eclipse.emf.cdo.security.PackagePermission;
import org.eclipse.emf.cdo.security.Realm;
import org.eclipse.emf.cdo.security.RealmUtil;
import org.eclipse.emf.cdo.security.ResourcePermission;
import org.eclipse.emf.cdo.security.Role;
import org.eclipse.emf.cdo.security.SecurityFactory;
import org.eclipse.emf.cdo.security.User;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryLabelProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.SessionManager;
import org.eclipse.sirius.common.tools.api.util.StringUtil;
import org.eclipse.sirius.common.ui.tools.api.selection.EObjectPaneBasedSelectionWizard;
import org.eclipse.sirius.ecore.extender.business.api.permission.IPermissionAuthority;
import org.eclipse.sirius.ecore.extender.business.api.permission.PermissionAuthorityRegistry;
import org.eclipse.sirius.viewpoint.provider.SiriusEditPlugin;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Services class used by VSM.
 */
public class UserProfileModelerServices {
	/**
	 * File suffix used for the Sirius user profiles.
	 */
	public static final String USER_PROFILES_RESOURCE_EXTENSION = "userprofile";

	/**
	 * Default name for the new Sirius user profiles.
	 */
	public static final String VIEWPOINT_USER_PROFILE_NAME = "User Profiles"; //$NON-NLS-1$


	/**
	 * Gathers the roles among the realm's items through CDO's RealmUtil; the realm must not be
	 * null, since its items are read directly.
	 */
	public Collection<Role> getAllRoles(final Realm realm) {
		return RealmUtil.allRoles(realm.getItems());
	}

	/**
	 * Same lookup as getAllRoles, but for users; the realm must not be null.
	 */
	public Collection<User> getAllUsers(final Realm realm) {
		return RealmUtil.allUsers(realm.getItems());
	}

	/**
	 * Ask creation to the registered IUserProfileManager.
	 * 
	 * @param realm
	 *            the root realm used in the user profile model.
	 */
	public User createUser(Realm realm) {
		// The result is exactly what the manager currently returned by the registry gives back; no
		// session, dialog or validation work happens here.
		return UserProfileManagerRegistry.getUserProfileManager().createUser(realm); 
	}
	/**
	 * Ask user's information modification to the registered IUserProfileManager.
	 * 
	 * @param user
	 *            the user to edit.
	 */
	public User updateUserInformations(User user) {
		// Whatever editing or persistence happens is left entirely to the registered manager; this
		// method only forwards the user and returns its answer.
		return UserProfileManagerRegistry.getUserProfileManager().updateUser(user);
	}

	/**
	 * User can not delete himself. Otherwise, he can delete the users he is allowed to edit.
	 * 
	 * @param user
	 *            the user to potentially delete.
	 */
	public boolean canDeleteUser(User user) {
		// The session is found from the user object itself, so the user must belong to a model
		// opened in a Sirius session.
		Session session =  SessionManager.INSTANCE.getSession(user);

		CDORepositoryManager repositoryManager = CDORepositoryManagerRegistry.getRepositoryManager(session);
		// The current CDO session must carry a user ID, because that string is the receiver of the
		// equals call below.
		String userID = repositoryManager.getCurrentCDOSession().getUserID();

		// Edit rights are asked of the permission authority tied to the session's resource set, so
		// the answer reflects the logged-in account's rights on this model.
		IPermissionAuthority permissionAuthority = PermissionAuthorityRegistry.getDefault().getPermissionAuthority(
				session.getTransactionalEditingDomain().getResourceSet());
		// Both checks must pass. For example, when logged in as "alice", the user "alice" gives
		// false even if editable, and an editable "bob" gives true.
		if (!userID.equals(user.getId()) && permissionAuthority.canEditInstance(user)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Ask deletion to the registered IUserProfileManager.
	 * 
	 * @param user
	 *            the user to delete.
	 * @throws RepositoryConnectionException
	 */
	public boolean deleteUser(User user) throws RepositoryConnectionException {
		// Deletion and its result come entirely from the registered manager; a repository
		// connection failure surfaces as RepositoryConnectionException to the caller.
		return UserProfileManagerRegistry.getUserProfileManager().deleteUser(user);
	}


	/**
	 * Display the classPermissionCreationDialog to create a new ClassPermission on the given role.
	 */
	public ClassPermission addClassPermission(Role role) throws RepositoryConnectionException {
		// Stays null unless every step succeeds. The method returns null when the session is not
		// collaborative, there is no repository manager, the dialog is cancelled, the choice is
		// empty or the chosen name maps to no class.
		ClassPermission createdClassPermission = null;
		Session session = SessionManager.INSTANCE.getSession(role);

		if (session instanceof CollaborativeSession) {
			CollaborativeSession collaborativeSession = (CollaborativeSession) session;
			final CDORepositoryManager cdoRepositoryManager = collaborativeSession.getRepositoryManager();

			if (cdoRepositoryManager != null) {
				// Registry entries are either loaded EPackages or CDOPackageInfo descriptors, so
				// both kinds are handled to cover every package the repository knows.
				CDOPackageRegistry cdoPackageRegistry = cdoRepositoryManager.getCurrentCDOSession().getPackageRegistry();
				// Keys are instance class names and the insertion order follows the registry, so
				// the dialog list keeps that order. A later EClass with the same instance class
				// name replaces the earlier one.
				Map<String, EClass> eClassMap = new LinkedHashMap<>();
				for (Map.Entry<String, Object> entry : cdoPackageRegistry.entrySet()) {
					Object o = entry.getValue();
					if (o instanceof EPackage) {
						EPackage ePackage = (EPackage) o;
						for (EClass eClass : Iterables.filter(ePackage.getEClassifiers(), EClass.class)) {
							eClassMap.put(eClass.getInstanceClassName(), eClass);
						}
					} else if (o instanceof CDOPackageInfo) {
						CDOPackageInfo info = (CDOPackageInfo) o;
						// Passing true makes CDO load the package on demand when only its
						// descriptor is present.
						EPackage ePackage = info.getEPackage(true);
						for (EClass eClass : Iterables.filter(ePackage.getEClassifiers(), EClass.class)) {
							eClassMap.put(eClass.getInstanceClassName(), eClass);
						}
					}
				}

				// The permission is created before the dialog so the dialog can work on it. If the
				// dialog is not accepted, it is simply never attached to the role and is dropped.
				ClassPermission classPermission = SecurityFactory.eINSTANCE.createClassPermission();
				ClassPermissionCreationDialog classDialog = new ClassPermissionCreationDialog(classPermission,
						Lists.newArrayList(eClassMap.keySet()));
				// JFace needs create before open so the dialog's widgets exist when it is shown.
				classDialog.create();
				int result = classDialog.open();
				// A cancel, a null or an empty selection all leave the role untouched.
				if (result == Window.OK && classDialog.getSelectedElement() != null
						&& !"".equals(classDialog.getSelectedElement())) {
					// The selected string is a key of eClassMap, so a name not in the map yields
					// null and no permission is added.
					EClass applicableEClass = eClassMap.get(classDialog.getSelectedElement());
					if (applicableEClass != null) {
						classPermission.setApplicableClass(applicableEClass);
						createdClassPermission = classPermission;
						// Adding to the role's permissions is the step that puts the permission
						// into the model; before it, the object is detached.
						role.getPermissions().add(createdClassPermission);
					}
				}
			}
		}
		return createdClassPermission;

	}

	/**
	 * Display the classPermissionCreationDialog to edit an existing permission.
	 */
	public void updateClassPermission(ClassPermission classPermission) throws RepositoryConnectionException {
		// Mirrors addClassPermission, but it only changes the applicable class of the given
		// permission and never touches its role.
		Session session = SessionManager.INSTANCE.getSession(classPermission);

		if (session instanceof CollaborativeSession) {
			CollaborativeSession collaborativeSession = (CollaborativeSession) session;
			final CDORepositoryManager cdoRepositoryManager = collaborativeSession.getRepositoryManager();

			if (cdoRepositoryManager != null) {
				CDOPackageRegistry cdoPackageRegistry = cdoRepositoryManager.getCurrentCDOSession().getPackageRegistry();
				Map<String, EClass> eClassMap = new LinkedHashMap<>();
				for (Map.Entry<String, Object> entry : cdoPackageRegistry.entrySet()) {
					Object o = entry.getValue();
					if (o instanceof EPackage) {
						EPackage ePackage = (EPackage) o;
						for (EClass eClass : Iterables.filter(ePackage.getEClassifiers(), EClass.class)) {
							eClassMap.put(eClass.getInstanceClassName(), eClass);
						}
					} else if (o instanceof CDOPackageInfo) {
						CDOPackageInfo info = (CDOPackageInfo) o;
						EPackage ePackage = info.getEPackage(true);
						for (EClass eClass : Iterables.filter(ePackage.getEClassifiers(), EClass.class)) {
							eClassMap.put(eClass.getInstanceClassName(), eClass);
						}
					}
				}
				ClassPermissionCreationDialog classDialog = new ClassPermissionCreationDialog(classPermission,
						Lists.newArrayList(eClassMap.keySet()));
				classDialog.create();
				int result = classDialog.open();
				if (result == Window.OK && classDialog.getSelectedElement() != null
						&& !"".equals(classDialog.getSelectedElement())) {
					EClass applicableEClass = eClassMap.get(classDialog.getSelectedElement());
					// When the chosen name resolves to nothing, the previous applicable class is
					// kept.
					if (applicableEClass != null) {
						classPermission.setApplicableClass(applicableEClass);
					}
				}
			}
		}

	}

	/**
	 * Display the packagePermissionURIDialog to create a new PackagePermission on the given role.
	 */
	public PackagePermission addPackagePermission(Role role) throws RepositoryConnectionException {
		PackagePermission createdPackagePermission = null;
		Session session = SessionManager.INSTANCE.getSession(role);

		if (session instanceof CollaborativeSession) {
			CollaborativeSession collaborativeSession = (CollaborativeSession) session;
			final CDORepositoryManager cdoRepositoryManager = collaborativeSession.getRepositoryManager();
			if (cdoRepositoryManager != null) {
				CDOPackageRegistry cdoPackageRegistry = cdoRepositoryManager.getCurrentCDOSession().getPackageRegistry();
				// Holds one namespace URI per registry entry in registry order; no duplicate check
				// is made.
				List<String> packageURIs = new ArrayList<>();
				for (Map.Entry<String, Object> entry : cdoPackageRegistry.entrySet()) {
					Object o = entry.getValue();
					if (o instanceof EPackage) {
						EPackage ePackage = (EPackage) o;
						packageURIs.add(ePackage.getNsURI());
					} else if (o instanceof CDOPackageInfo) {
						CDOPackageInfo info = (CDOPackageInfo) o;
						EPackage ePackage = info.getEPackage(true);
						packageURIs.add(ePackage.getNsURI());
					}
				}

				// Created before the dialog and attached to the role only after a confirmed,
				// resolvable choice, as with class permissions.
				PackagePermission packagePermission = SecurityFactory.eINSTANCE.createPackagePermission();
				PackagePermissionCreationDialog packageURIDialog = new PackagePermissionCreationDialog(
						packagePermission, packageURIs);
				packageURIDialog.create();
				int result = packageURIDialog.open();
				if (result == Window.OK && packageURIDialog.getSelectedElement() != null
						&& !"".equals(packageURIDialog.getSelectedElement())) {
					// The chosen namespace URI is resolved again through the current CDO session's
					// registry. A URI it cannot resolve gives null, so nothing is set or added.
					EPackage applicableEPackage = collaborativeSession.getRepositoryManager().getCurrentCDOSession()
							.getPackageRegistry().getEPackage(packageURIDialog.getSelectedElement());
					if (applicableEPackage != null) {
						packagePermission.setApplicablePackage(applicableEPackage);
						createdPackagePermission = packagePermission;
						role.getPermissions().add(createdPackagePermission);
					}
				}
			}
		}
		return createdPackagePermission;
	}

	/**
	 * Display the packagePermissionURIDialog to edit an existing permission.
	 */
	public void updatePackagePermission(PackagePermission packagePermission) throws RepositoryConnectionException {
		// Same flow as addPackagePermission applied to an existing permission; only its applicable
		// package may change.
		Session session = SessionManager.INSTANCE.getSession(packagePermission);
		if (session instanceof CollaborativeSession) {
			CollaborativeSession collaborativeSession = (CollaborativeSession) session;
			final CDORepositoryManager cdoRepositoryManager = collaborativeSession.getRepositoryManager();
			if (cdoRepositoryManager != null) {
				CDOPackageRegistry cdoPackageRegistry = cdoRepositoryManager.getCurrentCDOSession().getPackageRegistry();
				List<String> packageURIs = new ArrayList<>();
				for (Map.Entry<String, Object> entry : cdoPackageRegistry.entrySet()) {
					Object o = entry.getValue();
					if (o instanceof EPackage) {
						EPackage ePackage = (EPackage) o;
						packageURIs.add(ePackage.getNsURI());
					} else if (o instanceof CDOPackageInfo) {
						CDOPackageInfo info = (CDOPackageInfo) o;
						EPackage ePackage = info.getEPackage(true);
						packageURIs.add(ePackage.getNsURI());
					}
				}
				PackagePermissionCreationDialog packageURIDialog = new PackagePermissionCreationDialog(
						packagePermission, packageURIs);
				packageURIDialog.create();
				int result = packageURIDialog.open();
				if (result == Window.OK && packageURIDialog.getSelectedElement() != null
						&& !"".equals(packageURIDialog.getSelectedElement())) {
					EPackage applicableEPackage = collaborativeSession.getRepositoryManager().getCurrentCDOSession()
							.getPackageRegistry().getEPackage(packageURIDialog.getSelectedElement());
					// An unresolved URI leaves the existing applicable package in place.
					if (applicableEPackage != null) {
						packagePermission.setApplicablePackage(applicableEPackage);
					}
				}
			}
		}

	}

	/**
	 * Display the resourcePermissionPatternDialog to create a new ResourcePermission on the given role.
	 */
	public ResourcePermission addResourcePermission(Role role) throws RepositoryConnectionException {
		// Needs no session or repository: the only input is the pattern typed in the dialog.
		ResourcePermission createdResourcePermission = null;
		ResourcePermission resourcePermission = SecurityFactory.eINSTANCE.createResourcePermission();
		ResourcePermissionCreationDialog patternDialog = new ResourcePermissionCreationDialog(resourcePermission);
		patternDialog.create();
		int result = patternDialog.open();
		// A cancelled dialog or a null or empty pattern discards the new permission and returns
		// null.
		if (result == Window.OK && patternDialog.getPattern() != null && !"".equals(patternDialog.getPattern())) {
			createdResourcePermission = resourcePermission;
			resourcePermission.setPattern(patternDialog.getPattern());
			// The pattern is set before attaching, so the role never holds a resource permission
			// without a pattern.
			role.getPermissions().add(createdResourcePermission);
		}
		return createdResourcePermission;
	}

	/**
	 * Display the resourcePermissionPatternDialog to edit an existing permission.
	 */
	public void updateResourcePermission(ResourcePermission resourcePermission)
			throws RepositoryConnectionException {
		// The dialog receives the existing permission. The pattern is then overwritten only when a
		// non-empty one is confirmed, so an empty entry keeps the old pattern.
		ResourcePermissionCreationDialog patternDialog = new ResourcePermissionCreationDialog(resourcePermission);
		patternDialog.create();
		int result = patternDialog.open();

		if (result == Window.OK && patternDialog.getPattern() != null && !"".equals(patternDialog.getPattern())) {
			resourcePermission.setPattern(patternDialog.getPattern());
		}
	}

	/**
	 * Display the Viewpoint select element wizard to create a new ConcreteObjectPermission on the given role.
	 */
	public ConcreteObjectPermission addConcreteObjectPermission(Role role) throws RepositoryConnectionException {
		// Stays null when no repository manager is found for the session, the wizard is cancelled
		// or candidate collection fails.
		ConcreteObjectPermission createdConcreteObjectPermission = null;
		Session session = SessionManager.INSTANCE.getSession(role);

		// Unlike the class and package methods, the manager comes from the registry rather than
		// from a CollaborativeSession cast.
		final CDORepositoryManager cdoRepositoryManager = CDORepositoryManagerRegistry.getRepositoryManager(session);
		if (cdoRepositoryManager != null) {
			// The transaction is handed to the computer, which gathers the objects offered for
			// selection.
			final CDOTransaction cdoTransaction = cdoRepositoryManager.getOrCreateTransaction(session);
			// Initialize progress monitor dialog
			final ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(PlatformUI.getWorkbench()
					.getDisplay().getActiveShell());
			final PossibleRelatedEObjectComputer possibleRelatedEObjectComputer = new PossibleRelatedEObjectComputer(
					cdoTransaction);
			// Execute long action asynchronously
			try {
				// Runs the computer on a worker thread (fork true) with a cancel button
				// (cancelable true). The call blocks until it finishes, so the candidates can be
				// read right after.
				progressMonitorDialog.run(true, true, possibleRelatedEObjectComputer);

				final Collection<EObject> possibleRelatedEObjects = possibleRelatedEObjectComputer
						.getPossibleRelatedEObjects();

				// Build and open the selection wizard
				EObjectPaneBasedSelectionWizard wizard = new EObjectPaneBasedSelectionWizard(
						"Concrete Object Permission creation", "Select concrete object on which the new permission should apply", null,
						"Select Object to apply permission on", "Permission applied on:", SiriusEditPlugin
								.getPlugin().getItemProvidersAdapterFactory());

				// A fresh permission has no related objects, so the wizard opens with nothing
				// preselected.
				ConcreteObjectPermission concreteObjectPermission = UserProfileFactory.eINSTANCE.createConcreteObjectPermission();
				wizard.init(possibleRelatedEObjects, concreteObjectPermission.getRelatedEObjects());
				WizardDialog dlg = new WizardDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(), wizard);
				if (dlg.open() == Window.OK) {
					Collection<EObject> selectedEObjects = wizard.getSelectedEObjects();
					// The permission stores the chosen objects as URI strings rather than object
					// references.
					Collection<String> uriStrings = getURIStrings(selectedEObjects);
					concreteObjectPermission.getUris().addAll(uriStrings);
					createdConcreteObjectPermission = concreteObjectPermission;
					role.getPermissions().add(createdConcreteObjectPermission);
				}
			} catch (InvocationTargetException e) {
				Activator.getDefault().getLog()
						.log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getLocalizedMessage(), e));
			} catch (InterruptedException e) {
				Activator.getDefault().getLog()
						.log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getLocalizedMessage(), e));
			}
		}
		return createdConcreteObjectPermission;
	}

	/**
	 * Display the Viewpoint select element wizard to edit an existing permission.
	 */
	public void updateConcreteObjectPermission(final ConcreteObjectPermission concreteObjectPermission)
			throws RepositoryConnectionException {
		// Same flow as addConcreteObjectPermission, applied to an existing permission that stays
		// attached to its role.
		Session session = SessionManager.INSTANCE.getSession(concreteObjectPermission);
		final CDORepositoryManager cdoRepositoryManager = CDORepositoryManagerRegistry.getRepositoryManager(session);
		if (cdoRepositoryManager != null) {
			final CDOTransaction cdoTransaction = cdoRepositoryManager.getOrCreateTransaction(session);
			// Initialize progress monitor dialog
			final ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(PlatformUI.getWorkbench()
					.getDisplay().getActiveShell());
			final PossibleRelatedEObjectComputer possibleRelatedEObjectComputer = new PossibleRelatedEObjectComputer(
					cdoTransaction);
			// Execute long action asynchronously
			try {
				progressMonitorDialog.run(true, true, possibleRelatedEObjectComputer);

				final Collection<EObject> possibleRelatedEObjects = possibleRelatedEObjectComputer
						.getPossibleRelatedEObjects();

				// Build and open the selection wizard
				EObjectPaneBasedSelectionWizard wizard = new EObjectPaneBasedSelectionWizard(
						"Concrete Object Permission creation", "Select concrete object on which the new permission should apply", null,
						"Select Object to apply permission on", "Permission applied on:", SiriusEditPlugin
								.getPlugin().getItemProvidersAdapterFactory());
				// The wizard opens with the permission's current related objects preselected.
				wizard.init(possibleRelatedEObjects, concreteObjectPermission.getRelatedEObjects());
				WizardDialog dlg = new WizardDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(), wizard);
				if (dlg.open() == Window.OK) {
					Collection<EObject> selectedEObjects = wizard.getSelectedEObjects();
					Collection<String> uriStrings = getURIStrings(selectedEObjects);
					// Clearing before adding replaces the whole selection; confirming with nothing
					// selected leaves the permission with no URIs.
					concreteObjectPermission.getUris().clear();
					concreteObjectPermission.getUris().addAll(uriStrings);
				}
			} catch (InvocationTargetException e) {
				Activator.getDefault().getLog()
						.log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getLocalizedMessage(), e));
			} catch (InterruptedException e) {
				Activator.getDefault().getLog()
						.log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getLocalizedMessage(), e));
			}
		}

	}

	/**
	 * Return the label to call on the header panel to display the related eObjects.
	 */
	public String getConcreteObjectPermissionHeaderLabel(ConcreteObjectPermission concreteObjectPermission) {
		// Without related objects the label is just this base text. With two objects labelled A
		// and B, the loop yields "ConcreteObjectPermission : A, B".
		String concreteObjectPermissionHeaderLabel = "ConcreteObjectPermission"; //$NON-NLS-1$
		if (!concreteObjectPermission.getRelatedEObjects().isEmpty()) {
			// The composed factory draws on the globally registered item provider factories, so
			// each related object gets its usual label text.
			ComposedAdapterFactory adapterFactory = new ComposedAdapterFactory(
					ComposedAdapterFactory.Descriptor.Registry.INSTANCE);
			AdapterFactoryLabelProvider provider = new AdapterFactoryLabelProvider(adapterFactory);
			concreteObjectPermissionHeaderLabel += " : ";
			EList<EObject> relatedEObjects = concreteObjectPermission.getRelatedEObjects();
			for (int i = 0; i < relatedEObjects.size(); i++) {
				final EObject relatedEObject = relatedEObjects.get(i);
				final String relatedEObjectText = provider.getText(relatedEObject);
				// The separator goes before every element except the first, so no trailing comma
				// is produced.
				if (i > 0) {
					concreteObjectPermissionHeaderLabel += ", ";
				}
				concreteObjectPermissionHeaderLabel += relatedEObjectText;
			}
			// Disposing the factory removes the item providers it attached to the related objects.
			provider.dispose();
			adapterFactory.dispose();
			return concreteObjectPermissionHeaderLabel;
		}
		return concreteObjectPermissionHeaderLabel;
	}

	/**
	 * @param selectedEObjects
	 *            a selection
	 * @return the list of uris as string for the given eObjects.
	 */
	private Collection<String> getURIStrings(Collection<EObject> selectedEObjects) {
		// Order follows the input collection, and objects for which EcoreUtil gives no URI are
		// skipped.
		Collection<String> uriStrings = new ArrayList<>();
		for (EObject selectedEObject : selectedEObjects) {
			// EcoreUtil builds the URI from the containing resource's URI plus the object's
			// fragment.
			URI uri = EcoreUtil.getURI(selectedEObject);
			if (uri != null) {
				uriStrings.add(uri.toString());
			}
		}
		return uriStrings;
	}
	
	/**
	 * Whether class permission creation is enabled in the preferences.
	 */
	public boolean isClassPermissionCreationAllowed(final Role targetRole) {
		// Reads the plugin's boolean preference. When no value is stored, the fallback is the
		// key's initialization default parsed as a boolean, and a null lookup order lets the
		// preferences service search its default scopes. The role argument does not affect the
		// result.
		return Platform.getPreferencesService().getBoolean(Activator.PLUGIN_ID,
				AdminPermissionPreferenceKeys.PREF_ENABLE_CLASS_PERMISSION_CREATION.name(),
				Boolean.parseBoolean(AdminPermissionPreferenceKeys.PREF_ENABLE_CLASS_PERMISSION_CREATION
						.getInitializationDefaultValue()), 
				null);
	}
	
	/**
	 * Whether package permission creation is enabled in the preferences.
	 */
	public boolean isPackagePermissionCreationAllowed(final Role targetRole) {
		// Same preference lookup as for class permissions, for the package permission key.
		return Platform.getPreferencesService().getBoolean(Activator.PLUGIN_ID,
				AdminPermissionPreferenceKeys.PREF_ENABLE_PACKAGE_PERMISSION_CREATION.name(),
				Boolean.parseBoolean(AdminPermissionPreferenceKeys.PREF_ENABLE_PACKAGE_PERMISSION_CREATION
						.getInitializationDefaultValue()), 
				null);
	}

	/**
	 * Whether Resource permission creation is enabled in the preferences.
	 */
	public boolean isResourcePermissionCreationAllowed(final Role targetRole) {
		// Same preference lookup, for the resource permission key.
		return Platform.getPreferencesService().getBoolean(Activator.PLUGIN_ID,
				AdminPermissionPreferenceKeys.PREF_ENABLE_RESOURCE_PERMISSION_CREATION.name(),
				Boolean.parseBoolean(AdminPermissionPreferenceKeys.PREF_ENABLE_RESOURCE_PERMISSION_CREATION
						.getInitializationDefaultValue()), 
				null);
	}

	/**
	 * Whether ConcreteObject permission creation is enabled in the preferences.
	 */
	public boolean isConcreteObjectPermissionCreationAllowed(final Role targetRole) {
		// Same preference lookup, for the concrete-object permission key.
		return Platform.getPreferencesService().getBoolean(Activator.PLUGIN_ID,
				AdminPermissionPreferenceKeys.PREF_ENABLE_OBJECT_PERMISSION_CREATION.name(),
				Boolean.parseBoolean(AdminPermissionPreferenceKeys.PREF_ENABLE_OBJECT_PERMISSION_CREATION
						.getInitializationDefaultValue()), 
				null);
	}
	
	/**
	 * Prevent Administrators modifications on roles.
	 */
	public void updateAssignees(Role role, String marker, User user) {
		// An empty marker removes the user, "x" or "X" adds a non-administrator, and any other
		// marker changes nothing. For example, "X" for a user with WRITE default access only shows
		// a message.
		if(StringUtil.isEmpty(marker)) {
			// Removing a user who is not assigned leaves the list unchanged.
			role.getAssignees().remove(user);
		} else if ("x".equals(marker) || "X".equals(marker)) {
			if (!isAdministrator(user)) {
				role.getAssignees().add(user);
			} else {
				// The information dialog is queued on the UI thread so this call returns first;
				// the administrator is not added to the role.
				Display.getDefault().asyncExec(() -> {
					Shell activeShell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
					String title = "Administrator roles";
					String message = AdministratorEditingResourceSetListener.INFORMATION_MSG;
					MessageDialog.openInformation(activeShell, title, message);
				});
			}
		}
	}
	
	/**
	 * If user is Administrator.
	 */
	public boolean isAdministrator(User user) {
		// A user counts as administrator only when the default access override equals WRITE; a
		// null override gives false.
		return Access.WRITE.equals(user.getDefaultAccessOverride());
	}
	
}
