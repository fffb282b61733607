/*
 * Shows the chosen stored handouts as "name / module" entries and offers an optional image
 * rescale. On OK, the factor is checked on the calling thread. A BlockerControl then walks the
 * references on the callback's blocker, updating progress. Each image-type reference has its data
 * fetched from the DM, decoded with ImageIO, rescaled with BulkImageWRP, re-encoded in its
 * detected format, then stored and committed. Encrypted and non-image references are skipped, and
 * a failure on one reference is reported without stopping the loop.
 */
package com.calsatro.d20.dm.console.handout;

import com.lorbenix.jadvanced.layout.VerticalFlowLayout;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.handout.HandoutIdentifier;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.handout.HandoutTemplate;
import com.calsatro.d20.dm.handout.StoredHandoutReference;
import com.calsatro.d20.dm.options.BulkImageWRP;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.document.NumericDocument;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTextField;

final class TuneHandoutWRP
        extends D20OKCancelReadyPanel {

    /**
     * Wraps the list and the options. It is the parent for rescale error dialogs, while progress
     * goes to the callback's blocker instead.
     */
    private final BlockerView blocker;

    private JCheckBox rescaleCheck;
    private JTextField rescaleField;

    private final Callback callback;

    private final List<StoredHandoutReference> references;

    private final DM dm;

    TuneHandoutWRP(final DM dm, final List<StoredHandoutReference> srcList, final Callback callback) {
        this.dm = dm;

        this.references = srcList;
        this.callback = callback;
        final JList list = new JList();
        final DefaultListModel model = new DefaultListModel();

        for (final StoredHandoutReference reference : srcList) {
            // Wrap gives each list row its "name / module" text.
            final Object referenceWrapped = new Wrap(reference);
            model.addElement(referenceWrapped);
        }

        setPreferredSize(new Dimension(400, 400));
        setModal(true);

        list.setModel(model);

        final JComponent panel = LAF.Area.clear();
        panel.add(LAF.Area.sPane(list), BorderLayout.CENTER);
        panel.add(buildOptions(), BorderLayout.SOUTH);

        this.blocker = D20LF.Spcl.blocker(panel);

        setLayout(new BorderLayout());
        add(this.blocker, BorderLayout.CENTER);
    }

    private JComponent buildOptions() {
        this.rescaleCheck = LAF.Check.common("Rescale Image");
        final NumericDocument doc = new NumericDocument(10, false, true);
        // The field starts with ".5", which Float.parseFloat reads as 0.5.
        this.rescaleField = D20LF.T.field(".5", doc, 12, 4);

        final JComponent scaleRow = LAF.Area.clear(new FlowLayout(FlowLayout.LEFT, 2, 0));
        scaleRow.add(this.rescaleCheck);
        scaleRow.add(this.rescaleField);

        final JComponent panel = LAF.Area.clear(new VerticalFlowLayout());
        panel.add(scaleRow);

        return panel;
    }

    @Override
    public String getTitle() {
        return "Tuning Selected Handouts";
    }

    /**
     * An empty field and unparsable text get different messages. For example, "abc" causes a
     * NumberFormatException, which becomes "Please enter a valid Rescale Factor.". Both cases move
     * focus to the field before rethrowing.
     */
    private float readRescaleFactor()
            throws UserVisibleException {
        final String text = this.rescaleField.getText();

        try {
            if (text.isEmpty())
                throw new UserVisibleException("Please enter a Rescale Factor.");

            final float val;
            try {
                val = Float.parseFloat(text);
            } catch (final NumberFormatException e) {
                throw new UserVisibleException("Please enter a valid Rescale Factor.");
            }

            return val;
        } catch (final UserVisibleException uve) {
            this.rescaleField.requestFocus();
            throw uve;
        }
    }

    @Override
    protected void recognizePressedOK()
            throws Exception {
        // Checked here so bad input throws out of recognizePressedOK before any task starts. The
        // value is thrown away and read again for each image in work.
        if (this.rescaleCheck.isSelected())
            readRescaleFactor();

        class CommitTask
                extends BlockerControl {

            CommitTask() {
                // The task's progress and messages go to the blocker from the callback, not to
                // this panel's own blocker.
                super(CommitTask.class, "Tuning...",
                        TuneHandoutWRP.this.callback.provideBlocker());

                startThread();
            }

            @Override
            protected void work() {
                try {
                    final boolean isFactor = TuneHandoutWRP.this.rescaleCheck.isSelected();

                    final BlockerView blocker = TuneHandoutWRP.this.callback.provideBlocker();

                    // progress is a float so the division is not an integer one. With four
                    // references it reports 0.25, 0.5, 0.75 and 1.0, each one before that item is
                    // processed.
                    float progress = 0;
                    final int size = TuneHandoutWRP.this.references.size();
                    for (final StoredHandoutReference reference : TuneHandoutWRP.this.references) {
                        blocker.updateProgress(++progress / size);

                        final HandoutTemplate.DataType type = reference.accessTemplate().getType();
                        // Only references whose template type is IMG are rescaled; the rest only
                        // advance the progress bar.
                        final boolean isImage = type == HandoutTemplate.DataType.IMG;

                        if (isFactor) {
                            if (isImage) {
                                blocker.updateMessage("Rescaling " + reference.getName());
                                TuneHandoutWRP.this.rescaleReference(reference, readRescaleFactor());
                            }
                        }
                    }
                } catch (final Exception e) {
                    // Failures on single references are caught inside rescaleReference, so what
                    // reaches this point is logged rather than shown.
                    LoggingManager.severe(CommitTask.class, "Inconceivable!", e);
                }
            }
        }
        ;

        @SuppressWarnings("unused")
        final CommitTask uselessReference = new CommitTask();

    }

    private void rescaleReference(final StoredHandoutReference reference, final float factor) {
        // Encrypted references are passed over without any message.
        if (reference.isEncrypted())
            return;

        try {
            // The image format is found from these original bytes, so the re-encoded image keeps
            // the same format as the input.
            final byte[] original = this.dm.provideHandoutData(new HandoutIdentifier(reference)).getData();

            BufferedImage source = ImageIO.read(new ByteArrayInputStream(original));

            source = BulkImageWRP.rescale(source, factor, this);

            final ByteArrayOutputStream boas = new ByteArrayOutputStream();
            final String extension = D20ImageUtil.determineImageFormat(original).asExtension();
            // ImageIO.write returns false when no writer exists for the format, and that case is
            // turned into a message.
            if (!ImageIO.write(source, extension, boas))
                throw new UserVisibleException("Unable to encode the rescaled image as " + extension + ".");

            // The rescaled bytes replace the template's raw data before commit stores the
            // reference.
            reference.accessTemplate().assignRawData(boas.toByteArray());

            reference.commit(true);
        } catch (final Exception e) {
            // The error is shown on this panel's blocker and names the reference. The caller's
            // loop then goes on to the next one.
            D20LF.Dlg.showError(this.blocker, "Failed to rescale: " + reference, e);
        }
    }

    private static class Wrap {

        private final StoredHandoutReference reference;

        Wrap(final StoredHandoutReference reference) {
            this.reference = reference;
        }

        @Override
        public String toString() {
            final String name = this.reference.getName();
            final String moduleName = this.reference.getModule();

            return name + " / " + moduleName;
        }

    }

    /**
     * Supplies the blocker that shows the task's progress. It is asked for that blocker both when
     * the task is built and again in work.
     */
    interface Callback {

        BlockerView provideBlocker();

    }

}
