// Stand-in for the collaboration layer's user profile model: its factory.
package fr.brarivan.dsl.viewpoint.collab.user.profile;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Creates the objects of the user profile model.
 */
public final class UserProfileFactory extends EFactoryImpl {

	/**
	 * The single instance, the factory of {@link UserProfilePackage#eINSTANCE}.
	 */
	public static final UserProfileFactory eINSTANCE = new UserProfileFactory();

	private UserProfileFactory() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public EObject create(EClass eClass) {
		if (eClass == UserProfilePackage.eINSTANCE.getConcreteObjectPermission()) {
			return createConcreteObjectPermission();
		}
		throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return a new permission with no URIs.
	 */
	public ConcreteObjectPermission createConcreteObjectPermission() {
		return new ConcreteObjectPermission();
	}
}
