package com.calsatro.lf.win;

import com.lorbenix.common.control.exception.SilentException;
import com.lorbenix.jadvanced.event.ButtonClickAction;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Extension of MGWindowReadyPanel. Use this in place of MGWindowReadyPanel when the panel is to have Yes-No buttons added to the subbottom.
 * Whether a Cancel button is offered and the window's X may close it is decided by the constructor.
 **/
public abstract class MGYesNoReadyPanel extends MGWindowReadyPanel {

    /**
     * Controls the Cancel button, its C key and Esc binding, and whether the window's X may close
     * the dialog.
     */
    private final boolean cancelAllowed;

    /**
     * @param allowCancel TRUE to offer a Cancel button and allow closing the window by its X.
     **/
    public MGYesNoReadyPanel(boolean allowCancel) {
        this.cancelAllowed = allowCancel;

        setWindowXCloseAllowed(allowCancel);

        // Modal by default, so showDialog returns only once the user has answered.
        setModal(true);
    }

    /**
     * @return The value passed to the constructor.
     **/
    protected final boolean allowCancel() {
        return this.cancelAllowed;
    }

    private YesNoCancel result;

    private JButton buttonYes, buttonNo, buttonCancel;

    /**
     * Builds the Yes-No buttons into the result so that they appear below
     **/
    @Override
    protected Component buildEnhancedWindowContent() {
        // Reset on every build, so any close other than Yes or No, including Cancel, Esc and the
        // X, reads as CANCEL.
        result = YesNoCancel.CANCEL;

        JPanel contentPanel = PanelFactory.newColorPanel(getBackground());
        contentPanel.setBorder(getBorderContent());
        contentPanel.add(this, BorderLayout.CENTER);

        // The 4-pixel vertical gap separates the content from the button row below it.
        JPanel rootPanel = PanelFactory.newColorPanel(getWindowBG(), new BorderLayout(0, 4));
        rootPanel.setBorder(getBorderWindow());

        rootPanel.add(contentPanel, BorderLayout.CENTER);
        rootPanel.add(buildContentYesNo(), BorderLayout.SOUTH);

        return rootPanel;
    }

    protected JComponent buildContentYesNo() {
        // The buttons are created here, during content building, which runs before
        // registerKeystrokes binds keys to them.
        buttonYes = getButtonYes();
        buttonNo = getButtonNo();

        JPanel contentButtonsYesNo = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
        contentButtonsYesNo.add(buttonYes);
        contentButtonsYesNo.add(buttonNo);

        if (cancelAllowed) {
            buttonCancel = getButtonCancel();

            contentButtonsYesNo.add(buttonCancel);
            // Registers Cancel as the Esc button. This happens before the base class passes the
            // cancel button to the dialog factory.
            setButton_Cancel(buttonCancel);
        }

        return contentButtonsYesNo;
    }

    /**
     * Handle some keys
     **/
    @Override
    protected void registerKeystrokes(JComponent enhancedWindowContent) {
        enhancedWindowContent.registerKeyboardAction(new ButtonClickAction(buttonYes), KeyStroke.getKeyStroke(
            KeyEvent.VK_Y, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        enhancedWindowContent.registerKeyboardAction(new ButtonClickAction(buttonNo), KeyStroke.getKeyStroke(
            KeyEvent.VK_N, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // buttonCancel stays null when cancel is not allowed, so C is left unbound.
        if (buttonCancel != null)
            enhancedWindowContent.registerKeyboardAction(new ButtonClickAction(buttonCancel), KeyStroke.getKeyStroke(
                KeyEvent.VK_C, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    public final JButton getButtonYes() {
        // Lazy creation, so the action listener is attached only once however often the getter is
        // called.
        if (buttonYes == null) {
            buttonYes = buildButtonYes();
            buttonYes.addActionListener(new YesAction());
        }

        return buttonYes;
    }

    protected JButton buildButtonYes() {
        JButton button = new JButton("Yes");
        button.setMnemonic('Y');
        return button;
    }

    private class YesAction implements ActionListener {
        public void actionPerformed(ActionEvent evt) {
            try {
                // The hook runs before the result is set. If it throws, the dialog stays open and
                // the result is unchanged; a SilentException does so without an error being shown.
                recognizePressedYes();
                result = YesNoCancel.YES;
                Window w = SwingUtilities.getWindowAncestor(MGYesNoReadyPanel.this);
                // This dispose bypasses windowClosing, so the base class reports it through
                // recognizeWindowClosed.
                w.dispose();
            } catch (SilentException se) {
                //Ignore
            } catch (Exception e) {
                handleError(e);
            }
        }
    }

    protected void recognizePressedYes() throws Exception {
        //Do nothing by default.
        //Override as needed to implement the logic yourself.
    }

    public final JButton getButtonNo() {
        if (buttonNo == null) {
            buttonNo = buildButtonNo();
            buttonNo.addActionListener(new NoAction());
        }

        return buttonNo;
    }

    protected JButton buildButtonNo() {
        JButton button = new JButton("No");
        button.setMnemonic('N');
        return button;
    }

    private class NoAction implements ActionListener {
        public void actionPerformed(ActionEvent evt) {
            try {
                recognizePressedNo();
                result = YesNoCancel.NO;
                Window w = SwingUtilities.getWindowAncestor(MGYesNoReadyPanel.this);
                w.dispose();
            } catch (SilentException se) {
                //Ignore
            } catch (Exception e) {
                handleError(e);
            }
        }
    }

    protected void recognizePressedNo() throws Exception {
        //Do nothing by default.
        //Override as needed to implement the logic yourself.
    }

    public final JButton getButtonCancel() {
        if (buttonCancel == null) {
            buttonCancel = buildButtonCancel();
            buttonCancel.addActionListener(buildButtonCancelListener());
        }

        return buttonCancel;
    }

    protected ActionListener buildButtonCancelListener() {
        return new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                try {
                    // The result is not set here; it is already CANCEL from the reset done at
                    // build time.
                    Window w = SwingUtilities.getWindowAncestor(MGYesNoReadyPanel.this);
                    w.dispose();
                } catch (SilentException se) {
                    //Ignore
                } catch (Exception e) {
                    handleError(e);
                }
            }
        };
    }

    protected JButton buildButtonCancel() {
        JButton button = new JButton("Cancel");
        button.setMnemonic('C');
        return button;
    }

    public static enum YesNoCancel {
        YES, NO, CANCEL
    }

    @Override
    protected JDialog buildDialogHelper(Component parent) {
        JDialog dialog = super.buildDialogHelper(parent);

        if (!cancelAllowed) {
            // The base buildDialog also applies DO_NOTHING_ON_CLOSE, and its window listener calls
            // handleIgnoredWindowsXClose. This listener adds the beep on top of that.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            dialog.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent evt) {
                    handleAbortedCancel();
                }
            });
        }

        return dialog;
    }

    protected void handleAbortedCancel() {
        Toolkit.getDefaultToolkit().beep();
    }

    /**
     * @return True if pressed yes.
     **/
    public final boolean isYesPressed() {
        return result == YesNoCancel.YES;
    }

    /**
     * Set/Reset the result on pressed yes, which would otherwise have been set.
     * When false is requested and the check is true, it will be reset to cancelled, else nothing needs to happen.
     **/
    protected final void setYesPressed(boolean trigger) {
        // Clearing affects only a YES result. A NO result is left untouched.
        if (trigger)
            result = YesNoCancel.YES;
        else if (result == YesNoCancel.YES)
            result = YesNoCancel.CANCEL;
    }

    /**
     * @return True if pressed No.
     **/
    public final boolean isNoPressed() {
        return result == YesNoCancel.NO;
    }

    /**
     * Set/Reset the result on pressed No, which would otherwise have been set.
     * When false is requested and the check is true, it will be reset to cancelled, else nothing needs to happen.
     **/
    protected final void setNoPressed(boolean trigger) {
        // Clearing affects only a NO result. A YES result is left untouched.
        if (trigger)
            result = YesNoCancel.NO;
        else if (result == YesNoCancel.NO)
            result = YesNoCancel.CANCEL;
    }

    /**
     * @return True if pressed cancel or closed the window some other way, else false if either yes or no pressed.
     **/
    public boolean isCancelled() {
        return result == YesNoCancel.CANCEL;
    }

    /**
     * Null until the content has been built once.
     */
    public YesNoCancel accessResult() {
        return result;
    }

}
