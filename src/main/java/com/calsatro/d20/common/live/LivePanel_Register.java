/*
 * Collects a username, password and email address, each password and email with a confirmation,
 * and registers the account on the server from a background task. On success it moves straight on
 * to a login with the same credentials. Pressing Enter in any field acts as OK. RegisterAction
 * runs the three checks on the Swing event thread and starts RegisterTask only when all pass;
 * RegisterTask then reads and checks the fields again to get the values it sends. The password and
 * email checks are public static and take their fields as arguments, so they use no state of this
 * panel.
 */
package com.calsatro.d20.common.live;

import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.LabeledPanel;
import com.calsatro.transport2.client.TransportClient;
import com.calsatro.transport2.common.handshake.Credentials;
import com.calsatro.userdb.communications.exceptions.RegistrationException;
import com.calsatro.userdb.communications.interfaces.anon.RegistrationServices;
import com.calsatro.userdb.communications.messages.CalsatroUserDetails;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LivePanel_Register extends LivePanel_Abstract {
    public static final String PASSWORD_TOO_SHORT = "Your password must be at least 3 characters.";

    private JTextField usernameField;

    private JPasswordField passwordField;

    private JPasswordField confirmPasswordField;

    private JTextField emailField;

    private JTextField confirmEmailField;

    protected JComponent buildContent() {
        this.usernameField = D20LF.T.field("", 20);
        this.passwordField = D20LF.T.pass("", 20);
        this.confirmPasswordField = D20LF.T.pass("", 20);
        this.emailField = D20LF.T.field("", 20);
        this.confirmEmailField = D20LF.T.field("", 20);
        // The label array and the component array are parallel, seven entries each and in the same
        // order; each null label pairs with a clear spacer panel that separates the username, the
        // password pair and the email pair, so any change must keep both arrays aligned.
        LabeledPanel panel = D20LF.Pnl.labeled(buildContent_Tints(new String[]{"username", null, "password", "confirm", null, "email", "confirm"}, 20), new JComponent[]{this.usernameField, PanelFactory.newClearPanel(), this.passwordField, this.confirmPasswordField, PanelFactory.newClearPanel(), this.emailField, this.confirmEmailField}, 0);
        LivePanelOKCancelConstruct construct = new LivePanelOKCancelConstruct("Registration", panel, new RegisterAction(), new CancelAction());
        // Every one of the five fields gets this listener, so pressing Enter in any of them
        // submits the form just as the OK button does.
        ActionListener l = construct.buildPressOKListener();
        this.usernameField.addActionListener(l);
        this.passwordField.addActionListener(l);
        this.confirmPasswordField.addActionListener(l);
        this.emailField.addActionListener(l);
        this.confirmEmailField.addActionListener(l);
        return construct;
    }

    /**
     * Returns the trimmed text, so "  bob " yields "bob"; the 30-character limit applies after
     * trimming, so 31 non-blank characters are rejected. Each failure moves focus to the field and
     * throws a message meant to be shown to the user.
     */
    private String validateUsername() throws UserVisibleException {
        String stripped = this.usernameField.getText().trim();
        int length = stripped.length();
        if (length == 0) {
            // Clearing removes whitespace-only input, so the user starts again from an empty
            // field.
            this.usernameField.setText("");
            this.usernameField.requestFocus();
            throw new UserVisibleException("Please enter your username.");
        } else if (length > 30) {
            this.usernameField.requestFocus();
            throw new UserVisibleException("Please limit your username to 30 characters.");
        } else if (length < 1) {
            this.usernameField.requestFocus();
            throw new UserVisibleException("Your username must be at least 1 characters.");
        } else {
            return stripped;
        }
    }

    /**
     * Counts after trimming, so " ab " counts as 2 and is rejected, even though callers keep and
     * send the untrimmed password.
     */
    public static void ensureMinPasswordLength(String password, JPasswordField field) throws UserVisibleException {
        if (password.trim().length() < 3) {
            field.requestFocus();
            throw new UserVisibleException("Your password must be at least 3 characters.");
        }
    }

    /**
     * Checks run in a fixed order: empty password, minimum length, empty confirmation, then
     * mismatch. The comparison is exact and untrimmed, so "abc" and "abc " do not match, and the
     * untrimmed password is returned.
     */
    public static String accessPassword(JPasswordField passwordField, JPasswordField confirmPasswordField) throws UserVisibleException {
        String password = new String(passwordField.getPassword());
        String confirmPassword = new String(confirmPasswordField.getPassword());
        if (password.trim().length() == 0) {
            passwordField.requestFocus();
            throw new UserVisibleException("Please provide a password.");
        }
        ensureMinPasswordLength(password, passwordField);
        if (confirmPassword.trim().length() == 0) {
            confirmPasswordField.requestFocus();
            throw new UserVisibleException("Please provide a confirmed password.");
        } else if (!password.equals(confirmPassword)) {
            passwordField.requestFocus();
            throw new UserVisibleException("Your passwords do not match.  Please try again.");
        } else {
            return password;
        }
    }

    /**
     * Follows the same pattern as accessPassword: both fields must be non-blank and exactly equal
     * before the format is checked, and the untrimmed email is returned.
     */
    public static String accessEmail(JTextField emailField, JTextField confirmEmailField) throws UserVisibleException {
        String email = emailField.getText();
        String confirmEmail = confirmEmailField.getText();
        if (email.trim().length() == 0) {
            emailField.requestFocus();
            throw new UserVisibleException("Please provide an email address.");
        } else if (confirmEmail.trim().length() == 0) {
            confirmEmailField.requestFocus();
            throw new UserVisibleException("Please provide a confirmed email address.");
        } else if (!email.equals(confirmEmail)) {
            emailField.requestFocus();
            throw new UserVisibleException("Your email addresses do not match.  Please try again.");
        } else {
            // Rough check: an '@' that is not first, followed somewhere by a '.'
            int firstAtIndex = email.indexOf(64);
            int lastDotIndex = email.lastIndexOf(46);
            if (!(firstAtIndex == -1 || lastDotIndex == -1 || firstAtIndex == 0 || lastDotIndex < firstAtIndex)) {
                return email;
            }
            emailField.requestFocus();
            throw new UserVisibleException("Please enter a valid email address.");
        }
    }

    protected void initialize() {
        // Registers the username field to receive focus when the panel is shown, and triggers the
        // "register" hint.
        stashFocusComponent(this.usernameField);
        accessWRP().accessHints().triggerHint("register");
    }

    private class CancelAction extends AbstractAction {
        private CancelAction() {
            putValue("ShortDescription", "Cancel registration");
        }

        public void actionPerformed(ActionEvent e) {
            LiveFrameWRP wrp = LivePanel_Register.this.accessWRP();
            // Returns to the welcome panel.
            wrp.assignPanel(wrp.panelWelcome());
        }
    }

    private class RegisterAction extends AbstractAction {
        private RegisterAction() {
            putValue("ShortDescription", "Submit registration");
        }

        /**
         * Validating here on the event thread means bad input shows an error without starting the
         * background task. The task is created only when all three checks pass.
         */
        public void actionPerformed(ActionEvent e) {
            try {
                LivePanel_Register.this.validateUsername();
                LivePanel_Register.accessPassword(LivePanel_Register.this.passwordField, LivePanel_Register.this.confirmPasswordField);
                LivePanel_Register.accessEmail(LivePanel_Register.this.emailField, LivePanel_Register.this.confirmEmailField);
                // The instance is not kept, because its constructor itself starts the thread.
                new RegisterTask();
            } catch (UserVisibleException uue) {
                D20LF.Dlg.showError(LivePanel_Register.this.accessWRP(), uue.getMessage());
            }
        }
    }

    private class RegisterTask extends AbstractPanelTask {
        private RegisterTask() {
            super(RegisterTask.class);
            // A block delay of 0 is set before startThread, so the settings are in place by the
            // time the task begins.
            setBlockDelay(0);
            startThread();
        }

        protected void logic() {
            LiveFrameWRP wrp = LivePanel_Register.this.accessWRP();
            try {
                // The fields are read again on the task's own thread, so the values sent are
                // whatever the fields hold when the task runs.
                String username = LivePanel_Register.this.validateUsername();
                String password = LivePanel_Register.accessPassword(LivePanel_Register.this.passwordField, LivePanel_Register.this.confirmPasswordField);
                final String email = LivePanel_Register.accessEmail(LivePanel_Register.this.emailField, LivePanel_Register.this.confirmEmailField);
                ProgressListener listener = wrp.accessBlockable();
                listener.updateMessage("Connecting...");
                TransportClient transport = wrp.accessTransport();
                listener.updateMessage("Registering...");
                RegistrationServices stub = (RegistrationServices) transport.accessServerStub();
                Credentials credentials = Credentials.createCredentials(username, password);
                try {
                    stub.registerUser(credentials, new CalsatroUserDetails(email));
                    // On success the same username and password go straight into a login
                    // transition.
                    wrp.transition(new LiveTask_Login(username, password));
                } catch (RegistrationException refe) {
                    // A registration refusal only shows the server's message; the transport stays
                    // open and no panel change happens here, so the user can correct the input and
                    // retry.
                    D20LF.Dlg.showError(wrp, refe.getMessage());
                } catch (Exception e) {
                    D20LF.Dlg.showError(wrp, "Unable to register", e);
                    // Any other failure reports the exception and also shuts the transport down.
                    transport.loggoffAndShutdown();
                }
            } catch (LiveConnectionException lce) {
                // These outer handlers cover failures raised outside the inner try, such as during
                // validation or while obtaining the transport.
                new ServerUnavailableWRP(lce).showDialog(wrp);
            } catch (UserVisibleException uue) {
                D20LF.Dlg.showError(wrp, uue);
            }
        }
    }
}
