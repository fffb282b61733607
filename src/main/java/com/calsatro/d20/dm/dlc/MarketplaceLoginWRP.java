/*
 * Builds a modal password dialog for d20Pro Marketplace access, with one factory per purpose that
 * differs only in the prompt and in whether the field is prefilled. Callers build one and pass it
 * to obtainPW, which shows it and returns the typed password or throws UserCancelledException when
 * the dialog was cancelled. Pressing OK checks the field first: it must not be empty and must meet
 * the minimum length.
 */
package com.calsatro.d20.dm.dlc;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.LivePanel_Register;
import com.calsatro.d20.common.live.LivePanel_Welcome;
import com.calsatro.d20.dm.DM;
import com.calsatro.lf.win.MGOKCancelReadyPanel;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPasswordField;

public class MarketplaceLoginWRP
        extends MGOKCancelReadyPanel {
    private final JPasswordField pw;

    public static MarketplaceLoginWRP buildForMarketplace(DM dm) {
        String holderName = dm.peekLicenseHolder();
        return new MarketplaceLoginWRP("Welcome " + holderName + ", please enter your password to continue: ");
    }

    public static MarketplaceLoginWRP buildForStartup(DM dm) {
        String holderName = dm.peekLicenseHolder();
        return new MarketplaceLoginWRP(holderName + ", your d20Pro Marketplace access key is missing. Please log in with your d20Pro password: ");
    }

    public static MarketplaceLoginWRP buildForPublishing(DM dm) {
        String holderName = dm.peekLicenseHolder();
        return new MarketplaceLoginWRP(holderName + ", please log in to prepare this Campaign to upload d20Pro Marketplace content: ");
    }

    public static MarketplaceLoginWRP buildForUpload(DM dm) {
        String holderName = dm.peekLicenseHolder();
        return new MarketplaceLoginWRP(holderName + ", please log in to upload this Product to the d20Pro Marketplace: ");
    }

    public static String obtainPW(MarketplaceLoginWRP wrp, JComponent demandingAttention)
            throws UserCancelledException {
        // showDialog comes first; extractPassword then reads the field and checks for
        // cancellation.
        wrp.showDialog(demandingAttention);
        return wrp.extractPassword();
    }

    public static MarketplaceLoginWRP buildForRegen() {
        // The FTP prompt passes false, so it is not prefilled with the password remembered by the
        // welcome panel.
        return new MarketplaceLoginWRP("Marketplace FTP Password: ", false);
    }

    private MarketplaceLoginWRP(String message) {
        this(message, true);
    }

    private MarketplaceLoginWRP(String message, boolean fillMI) {
        // A password field of 14 columns, later pinned to 128 pixels wide.
        this.pw = D20LF.T.pass("", 14);
        if (fillMI)
            this.pw.setText(LivePanel_Welcome.peekPassword());
        PanelFactory.fixWidth(this.pw, 128);

        setLayout(new BorderLayout());
        setBorder(D20LF.Brdr.padded(8));

        add(D20LF.Pnl.labeled(message, this.pw));

        setModal(true);
        setHovering(true);
        setInitialFocusComponent(this.pw);
    }

    @Override
    protected void recognizePressedOK()
            throws UserVisibleException {
        // getPassword returns a char array, copied here into a String for the checks.
        final String CURRENT_PW_CONTENT = new String(this.pw.getPassword());

        if (CURRENT_PW_CONTENT.length() == 0) {
            this.pw.requestFocus();
            throw new UserVisibleException("Please provide your password");
        }

        // A non-empty password must also pass the registration panel's minimum length rule, which
        // is given the field as well.
        LivePanel_Register.ensureMinPasswordLength(CURRENT_PW_CONTENT, this.pw);
    }

    @Override
    public String getTitle() {
        return "Welcome to the d20Pro Content Marketplace";
    }

    public String extractPassword()
            throws UserCancelledException {
        // A cancelled dialog never returns a password, even if the field was filled.
        if (isCancelled()) {
            throw new UserCancelledException("user canceled");
        }
        return new String(this.pw.getPassword());
    }
}
