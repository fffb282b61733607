/*
 * Provides a player console for picking an exported creature file and uploading it to the Judge.
 * The view is an info text with a single button below it. The button opens a file dialog filtered
 * to native creature files and passes the chosen file to UploadCreatureTask. That task, a
 * BlockerControl, starts its own thread in its constructor and runs the upload in work(). It
 * reports failures both to the log and in an error dialog over the PC frame.
 */
package com.calsatro.d20.pc.portable;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.dm.console.Console_Abstract_Game;
import com.calsatro.d20.dm.console.creature.ImportCreaturePlugin_Native;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.pc.PC;
import com.calsatro.d20.pc.transport.FileUploader;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.util.CryptUtil;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

public class Console_UploadCreature extends Console_Abstract_Game {
    /**
     * This key identifies this console to the file-open dialog.
     */
    private static final String CONSOLE_KEY = "Console_UploadCreature";

    private final PC _pc;

    public Console_UploadCreature(PC pc) {
        _pc = pc;
    }

    public String getName() {
        return "Upload";
    }

    @Override
    public void reap() {
    }

    private JComponent buildInfoPanel() {
        JComponent panel = PanelFactory.newClearPanel();

        final JTextComponent area = D20LF.T.info("\n\n" +
                "The Upload Creature button below allows you to submit creatures to the Judge for approval.  " +
                "Creatures must be created in d20pro's Judge mode and exported to a file.  " +
                "If you have a Player-only license, you may still upload *.d20_ctr files.\n\n", 14);

        // The text area is made non-opaque so the surrounding panel's background shows through it.
        area.setOpaque(false);
        panel.add(area);

        return panel;
    }

    @Override
    protected JComponent buildContent_Initial() {
        JButton uploadDecisionButton = LAF.Button.common(new DemandUploadDecisionAction());

        JComponent view = PanelFactory.newClearPanel();
        view.setBorder(D20LF.Brdr.padded(4));
        // The info text takes the centre of the panel and the upload button floats along the
        // bottom edge.
        view.add(buildInfoPanel(), BorderLayout.CENTER);
        view.add(PanelFactory.newFloatingPanelH(uploadDecisionButton), BorderLayout.SOUTH);

        return view;
    }

    private class DemandUploadDecisionAction extends AbstractAction {
        private DemandUploadDecisionAction() {
            super("Upload Creature");
        }

        public void actionPerformed(ActionEvent evt) {
            try {
                // If the user cancels, this throws UserCancelledException, and the empty catch
                // ends the action without starting an upload.
                File file = D20LF.Dlg.showFileOpen(_pc, null, CONSOLE_KEY, "d20_ctr", "Upload", new ImportCreaturePlugin_Native.NativeFileFilter());
                // The task starts itself in its constructor, so creating it is enough, and no
                // reference needs to be kept.
                new UploadCreatureTask(file);
            } catch (UserCancelledException uce) {
            }
        }
    }

    private class UploadCreatureTask extends BlockerControl {
        private final File file;

        private UploadCreatureTask(File file) {
            super("UploadCreatureTask", "Uploading Creature...", _pc.accessGameBlockerView(), false);
            this.file = file;
            // The thread is started last, after the file field is set, because work() reads that
            // field on the new thread.
            startThread();
        }

        protected void work() {
            try {
                // CryptUtil.isEncoded tells the uploader whether the chosen file is already
                // encoded, and "d20_ctr" names the file type being sent.
                new FileUploader(_pc).uploadFile(this.file, "d20_ctr", CryptUtil.isEncoded(this.file));
            } catch (TransportException te) {
                // Communication errors and I/O errors get separate messages so the user can tell a
                // failure to reach the GM from a failure with the file itself.
                String mesg = "Failed to communicate with GM while uploading Creature";
                LoggingManager.warn(UploadCreatureTask.class, mesg, te);
                D20LF.Dlg.showError(_pc.accessFrame(), mesg);
            } catch (IOException ioe) {
                String mesg = "Failed to upload Creature";
                LoggingManager.warn(UploadCreatureTask.class, mesg, ioe);
                D20LF.Dlg.showError(_pc.accessFrame(), mesg);
            }
        }
    }
}
