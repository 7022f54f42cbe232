package fr.brarivan.dsl.viewpoint.collab.ui.user.profile.design.internal.dialogs;

import org.eclipse.emf.cdo.security.Realm;
import org.eclipse.emf.cdo.security.RealmUtil;
import org.eclipse.emf.cdo.security.User;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A dialog used to create or edit user informations.
 */
public class UserProfileInformationsDialog extends TitleAreaDialog implements ModifyListener {

    /**
     * Standard message.
     */
    public static final String STANDARD_MESSAGE = "A user requires a login and a password.";

    /**
     * Informations message for login only.
     */
    public static final String STANDARD_MESSAGE_WITHOUT_PASSWORD = "A user requires a login.";

    /**
     * Error message for two users owning the same login.
     */
    public static final String ERROR_MESSAGE_ABOUT_SEVERAL_USERS_WITH_SAME_LOGIN = "A user with the same login already exists.";

    /**
     * Error message when the login is empty.
     */
    public static final String ERROR_MESSAGE_ABOUT_EMPTY_LOGIN = "A user must have a login.";

    /**
     * Error message when the password is empty.
     */
    public static final String ERROR_MESSAGE_ABOUT_EMPTY_PASSWORD = "A user must have a password.";

    private static final String CANNOT_EDIT_LOGIN_TOOLTIP = "You cannot rename your own user or you have no write permission.";

    private static final String PASSWORD_NOT_MANAGED = "The password is managed by an external authentication system.";

    private Text loginText;

    private Text passwordText;

    private Realm realm;

    private String login;

    private String password;

    private User user;

    /**
     * When false, no password field is created, and getPassword stays null after OK.
     */
    private boolean isPasswordManaged = true;

    private boolean canEditLogin = true;

    /**
     * Constructor.
     * 
     * @param parentShell
     *            the parent shell
     * @param realm
     *            the realm containing all the users from which access the login and password fields
     * @param user
     *            the old user
     */
    public UserProfileInformationsDialog(Shell parentShell, Realm realm, User user) {
        super(parentShell);
        this.realm = realm;
        this.user = user;
    }

    /**
     * Constructor.
     * 
     * @param parentShell
     *            the parent shell
     * @param realm
     *            the realm containing all the users from which access the login and password fields
     * @param user
     *            the old user
     * @param isPasswordManaged
     *            whether the password is managed by this interface or not
     */
    public UserProfileInformationsDialog(Shell parentShell, Realm realm, User user,
            boolean isPasswordManaged) {
        this(parentShell, realm, user);
        this.isPasswordManaged = isPasswordManaged;
    }

    /**
     * Constructor.
     * 
     * @param parentShell
     *            the parent shell
     * @param realm
     *            the realm containing all the users from which access the login and password fields
     * @param user
     *            the old user
     * @param isPasswordManaged
     *            whether the password is managed by this interface or not
     * @param canEditLogin
     *            whether the login text can be edited or not
     */
    public UserProfileInformationsDialog(Shell parentShell, Realm realm, User user,
            boolean isPasswordManaged, boolean canEditLogin) {
        this(parentShell, realm, user, isPasswordManaged);
        this.canEditLogin = canEditLogin;
    }

    /**
     * Getter of the login field.
     * 
     * @return the login
     */
    public String getLogin() {
        return login;
    }

    /**
     * Getter of the password field.
     * 
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.jface.dialogs.TitleAreaDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);

        Composite container = new Composite(area, SWT.NONE);
        container.setLayout(new GridLayout(2, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label lblLogin = new Label(container, SWT.NONE);
        lblLogin.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblLogin.setText("Login:");

        loginText = new Text(container, SWT.BORDER);
        loginText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // A null user, or a user without an id, leaves the login field empty, which the check then
        // reports as an error.
        if (user != null && user.getId() != null) {
            loginText.setText(user.getId());
        }
        loginText.setEditable(canEditLogin);
        if (!canEditLogin) {
            loginText.setToolTipText(CANNOT_EDIT_LOGIN_TOOLTIP);
        }
        loginText.addModifyListener(this);

        if (isPasswordManaged) {
            Label lblPassword = new Label(container, SWT.NONE);
            lblPassword.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
            lblPassword.setText("Password:");

            passwordText = new Text(container, SWT.BORDER | SWT.PASSWORD);
            passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
            if (user != null && user.getPassword() != null) {
                // The field is filled with the stored encrypted value, so on OK that same value
                // comes back from getPassword unless the user edits it.
                passwordText.setText(user.getPassword().getEncrypted());
            }
            passwordText.addModifyListener(this);

            setMessage(STANDARD_MESSAGE);
        } else {
            setMessage(STANDARD_MESSAGE_WITHOUT_PASSWORD + "\n" + PASSWORD_NOT_MANAGED);
        }

        return area;
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.jface.dialogs.TitleAreaDialog#createContents(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createContents(Composite parent) {
        Control contents = super.createContents(parent);
        // Runs after the buttons exist; during createDialogArea getButton still returns null, so
        // the check must wait until here.
        checkLoginAndPasswordText();
        return contents;
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
     */
    @Override
    public void modifyText(ModifyEvent e) {
        checkLoginAndPasswordText();
    }

    /**
     * The OK button is enabled first and then disabled by each failed check; when several checks
     * fail, the last error message set is the one shown.
     */
    private void checkLoginAndPasswordText() {
        setErrorMessage(null);
        Button okButton = getButton(IDialogConstants.OK_ID);
        // The check does nothing until the button bar is created.
        if (okButton != null) {
            okButton.setEnabled(true);

            if (isPasswordManaged) {
                // passwordText exists only when the password is managed, so this guard keeps it
                // from being read when null.
                String newPassword = passwordText.getText();
                if (newPassword == null || newPassword.length() == 0) {
                    setErrorMessage(ERROR_MESSAGE_ABOUT_EMPTY_PASSWORD);
                    okButton.setEnabled(false);
                }
            }

            String newLogin = loginText.getText();
            if (newLogin == null || newLogin.length() == 0) {
                setErrorMessage(ERROR_MESSAGE_ABOUT_EMPTY_LOGIN);
                okButton.setEnabled(false);
            }

            // Looks the login up in the realm; finding the edited user itself is allowed, so
            // keeping its own login is not a duplicate.
            User existingUser = RealmUtil.findUser(realm.getItems(), newLogin);
            if (existingUser != null && existingUser != user) {
                setErrorMessage(ERROR_MESSAGE_ABOUT_SEVERAL_USERS_WITH_SAME_LOGIN);
                okButton.setEnabled(false);
            }
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.jface.dialogs.TitleAreaDialog#okPressed()
     */
    @Override
    protected void okPressed() {
        // Login and password are copied before closing; if the password is not managed, it stays
        // null.
        login = loginText.getText();
        if (isPasswordManaged) {
            password = passwordText.getText();
        }

        super.okPressed();
    }
}
