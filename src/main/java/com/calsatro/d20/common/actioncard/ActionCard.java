/*
 * Defines the abstract side of a decision card: a subclass supplies the title, the center
 * component, the command buttons and the commit step, and an ActionCardView builds the card from
 * these and attaches itself through attachView before it calls them. The OK and Cancel buttons run
 * CommitAction and CancelAction, which call commit or cancel and then close the card through the
 * view. A failure shows an error dialog against the view and leaves the card open. isObsolete must
 * be called on the event thread.
 */
package com.calsatro.d20.common.actioncard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public abstract class ActionCard {
    private ActionCardView view;

    public final void attachView(ActionCardView view) {
        this.view = view;
    }

    protected final ActionCardView accessView() {
        return this.view;
    }

    protected void onPostBuildContent() {
    }

    public ActionCard() {
    }

    public static JComponent buildTitledArea(String title, JComponent content) {
        JComponent area = LAF.Area.clear();

        JComponent header = D20LF.L.header(title, Color.DARK_GRAY);
        area.add(header, BorderLayout.NORTH);
        area.add(content, BorderLayout.CENTER);

        return area;
    }

    public abstract String defineTitle();

    protected abstract JComponent buildCenter();

    protected JComponent declareComponentToRequestFocus() {
        return null;
    }

    protected abstract JComponent[] buildCommands();


    protected abstract void commit() throws UserVisibleException, UserCancelledException;

    private JButton _buttonOK = null;

    /**
     * The OK button is created on the first call and reused after that. clickOK therefore does
     * nothing, apart from a warning, until a subclass has called this, usually from buildCommands.
     */
    protected final JButton accessOK() {
        if (null == _buttonOK) {
            _buttonOK = LAF.Button.ok(new CommitAction());
        }
        return _buttonOK;
    }

    private JButton _buttonCancel = null;

    /**
     * Every call builds a new button and overwrites the field, so clickCancel clicks the most
     * recently built one.
     */
    protected final JButton buildCancel() {
        return _buttonCancel = LAF.Button.cancel(new CancelAction());
    }


    /**
     * Clicking through the button runs its listeners exactly as a user click would, so a disabled
     * OK button fires no commit.
     */
    protected final void clickOK() {
        if (null != _buttonOK) {
            _buttonOK.doClick();
        } else {
            LoggingManager.warn(ActionCard.class, "Ignored attempt to click null _buttonOK");
        }
    }

    protected final void clickCancel() {
        if (null != _buttonCancel) {
            _buttonCancel.doClick();
        } else {
            LoggingManager.warn(ActionCard.class, "Ignored attempt to click null _buttonCancel");
        }
    }


    protected void cancel() throws UserVisibleException {
    }


    /**
     * The card is discarded only when commit returns normally. A UserCancelledException keeps the
     * card open without a message, and any other exception is reported with the view as the dialog
     * parent.
     */
    protected class CommitAction extends AbstractAction {
        public void actionPerformed(ActionEvent arg0) {
            try {
                commit();

                discardCard();
            } catch (UserCancelledException uce) {
                //Ignore
            } catch (Exception e) {
                D20LF.Dlg.showError(view, null, e);
            }
        }
    }

    /**
     * Because the default cancel() is empty, Cancel just closes the card unless a subclass
     * overrides it.
     */
    protected class CancelAction extends AbstractAction {
        public void actionPerformed(ActionEvent arg0) {
            try {
                cancel();

                discardCard();
            } catch (UserVisibleException e) {
                D20LF.Dlg.showError(view, e.getMessage());
            }
        }
    }


    protected final boolean isObsolete() {
        SwingSafe.throwIfNotEventThread();

        // Once the view has been removed from its window, windowForComponent returns null and the
        // card counts as obsolete.
        return null == SwingUtilities.windowForComponent(view);
    }

    /**
     * Relies on attachView having been called, which the ActionCardView constructor does.
     */
    protected void discardCard() {
        view.discardCard();
    }
}
