/*
 * Shows a modal "New Map" menu with three sources: an image file, the clipboard image, or a raw
 * map. Each button starts a CommitTask behind the blocker. The task disposes this menu, then opens
 * CreateImageBasedMapWRP for an image or CreateRawMapWRP for a raw map. A SilentException from a
 * cancelled or missing file reopens a fresh menu quietly. A UserVisibleException shows its
 * message, then also reopens the menu.
 */
package com.calsatro.d20.dm.console;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.win.MGWindowReadyPanel;
import com.lorbenix.common.control.exception.SilentException;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;

public class CreateMapWRP extends D20OKReadyPanel {
    public static final int FF = 18;

    /**
     * These labels are both the button texts and the attachmentFilePath argument passed to
     * CreateImageBasedMapWRP.
     */
    public static final String TOGGLE_FILE = "From File...";
    public static final String TOGGLE_CLIP = "From Clipboard";
    public static final String TOGGLE_RAW = "Raw Map";

    private final DM dm;

    /**
     * Wraps the button panel. CommitTask blocks it while working, and it is the parent of the file
     * dialog.
     */
    private BlockerView blocker;

    private JButton fromFileButton;
    private JButton fromClipboardButton;
    private JButton rawMapButton;

    public CreateMapWRP(DM dm) {
        this.dm = dm;
        buildLayout();
    }

    @Override
    public String getTitle() {
        return "New Map";
    }

    private void buildLayout() {
        this.fromFileButton = LAF.Button.common(new FromFileAction());
        this.fromClipboardButton = LAF.Button.common(new FromClipboardAction());
        this.rawMapButton = LAF.Button.common(new RawMapAction());

        JButton[] buttons = {fromFileButton, fromClipboardButton, rawMapButton};

        JComponent panel = PanelFactory.newClearPanel(new GridLayout(3, 1, 0, 4));
        for (int i = 0; i < buttons.length; i++)
            panel.add(buttons[i]);
        panel.setBorder(D20LF.Brdr.padded(4));

        blocker = D20LF.Spcl.blocker(panel);

        setLayout(new BorderLayout());
        add(blocker, "Center");

        rawMapButton.setSelected(true);

        setModal(true);
    }

    /**
     * The OK slot is filled with a cancel button, and recognizePressedOK is empty, so pressing it
     * starts no map creation.
     */
    protected JButton buildButtonOK() {
        return LAF.Button.cancel();
    }

    public void recognizePressedOK() {
    }

    /**
     * Key handed to showFileOpen, derived from the nested action's class name.
     */
    private static final String FILE_DIALOG_KEY = FromFileAction.class.getName();

    /**
     * A cancelled file dialog, or a returned file that does not exist, becomes a SilentException,
     * so work() reopens the chooser without an error message.
     */
    private void importFromFile() throws UserVisibleException {
        try {
            File file = D20LF.Dlg.showFileOpen(this.dm, blocker, FILE_DIALOG_KEY, "Import", null);
            if (file.exists()) {
                BufferedImage image = D20ImageUtil.loadImage(file);
                showNext(new CreateImageBasedMapWRP(this.dm, image, TOGGLE_FILE));
            } else {
                throw new SilentException("missing");
            }
        } catch (UserCancelledException e) {
            throw new SilentException("cancel");
        }
    }

    /**
     * The clipboard image goes straight to the next dialog. A UserVisibleException from here is
     * shown by work(), which then reopens the menu.
     */
    private void importFromClipboard() throws UserVisibleException {
        Image image = D20LF.Dlg.chooseImageOnClipboard();
        showNext(new CreateImageBasedMapWRP(this.dm, image, TOGGLE_CLIP));
    }

    /**
     * The next dialog is shown through SwingSafe.runLater because this is reached from the task's
     * work(). It is parented to the main frame, since this menu has already been disposed.
     */
    private void showNext(final MGWindowReadyPanel wrp) {
        SwingSafe.runLater(new SafeRunnable("showNextWRP") {
            protected void safeRun() {
                wrp.showDialog(dm.accessFrame());
            }
        });
    }

    /**
     * Its constructor starts the thread at once, so creating one is all an action needs to do. The
     * source is chosen by comparing the button reference.
     */
    private class CommitTask extends BlockerControl {
        private final JButton button;

        private CommitTask(JButton button) {
            super("CommitTask", "Please wait...", CreateMapWRP.this.blocker, false);
            this.button = button;
            startThread();
        }


        protected void work() {
            try {
                // The menu is disposed before any branch runs. For that reason, every failure path
                // shows a new CreateMapWRP instead of this one.
                CreateMapWRP.this.disposeWindow();
                // Any button other than file or clipboard falls through to the raw map dialog.
                if (this.button == CreateMapWRP.this.fromFileButton)
                    CreateMapWRP.this.importFromFile();
                else if (this.button == CreateMapWRP.this.fromClipboardButton)
                    CreateMapWRP.this.importFromClipboard();
                else
                    CreateMapWRP.this.showNext(new CreateRawMapWRP(dm));
            } catch (SilentException e) {
                reopenMenu();
            } catch (UserVisibleException e) {
                D20LF.Dlg.showError(CreateMapWRP.this.dm.accessFrame(), e.getMessage());
                reopenMenu();
            }
        }

        /**
         * Builds a fresh menu on the main frame, deferred through SwingSafe.runLater.
         */
        private void reopenMenu() {
            SwingSafe.runLater(new SafeRunnable("reopenMenu") {
                protected void safeRun() {
                    new CreateMapWRP(CreateMapWRP.this.dm).showDialog(CreateMapWRP.this.dm.accessFrame());
                }
            });
        }
    }

    /**
     * Each of the three actions only starts a CommitTask for its own button.
     */
    private class FromFileAction extends AbstractAction {
        private FromFileAction() {
            super(CreateMapWRP.TOGGLE_FILE);
        }

        public void actionPerformed(ActionEvent ae) {
            new CommitTask(fromFileButton);
        }
    }

    private class FromClipboardAction extends AbstractAction {
        private FromClipboardAction() {
            super(CreateMapWRP.TOGGLE_CLIP);
        }

        public void actionPerformed(ActionEvent ae) {
            new CommitTask(fromClipboardButton);
        }
    }

    private class RawMapAction extends AbstractAction {
        private RawMapAction() {
            super(CreateMapWRP.TOGGLE_RAW);
        }

        public void actionPerformed(ActionEvent ae) {
            new CommitTask(rawMapButton);
        }
    }
}
