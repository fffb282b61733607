/*
 * Lays a label over a component within the same bounds, with the label on the popup layer above
 * it, and shows or hides that label on request. EmptyTextMonitor uses this to show placeholder
 * text over a text component whenever its text is empty, rechecking on each document change and
 * then running a caller-supplied callback.
 */
package com.calsatro.d20.laf;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;

import java.awt.Color;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.text.JTextComponent;

public class LabelOverlayArea<C extends JComponent> extends JLayeredPane {

    private final C component;
    private final JLabel label;

    public static class EmptyTextMonitor {
        private final LabelOverlayArea<JTextComponent> area;
        private final String emptyText;

        private EmptyTextMonitor(LabelOverlayArea<JTextComponent> area, String emptyText) {
            this.area = area;
            this.emptyText = emptyText;
            updateLabel();
        }

        /**
         * The listener fires on every document change. Text of exactly one space is cleared later
         * on the event thread with a beep, and that change skips the label update and the
         * callback. The clearing fires another change, which then shows the placeholder and runs
         * the callback.
         */
        public static LabelOverlayArea<JTextComponent> build(final JTextComponent text, final String emptyText,
                                                             final Runnable callback) {
            final LabelOverlayArea<JTextComponent> overlay = new LabelOverlayArea<>(text);

            // The monitor's constructor already sets the label to match the text's current
            // content.
            final EmptyTextMonitor m = new EmptyTextMonitor(overlay, emptyText);

            text.getDocument().addDocumentListener(new ContentChangedAdapter() {
                @Override
                protected void recognizeChange() {
                    // A lone space is wiped out with a beep:
                    if (text.getText().equals(" ")) {
                        // Deferred because a Swing document cannot be changed from inside its own
                        // listener notification.
                        SwingSafe.runLater(new SafeRunnable("delay wipeout") {
                            protected void safeRun() {
                                D20Sound.beep();
                                text.setText("");
                            }
                        });
                        return;
                    }

                    m.updateLabel();
                    callback.run();
                }
            });
            return overlay;
        }

        /**
         * Empty text shows the placeholder; any non-empty text hides it.
         */
        private void updateLabel() {
            if (area.peekContent().getText().equals("")) {
                area.showLabel(this.emptyText);
            } else {
                area.hideLabel();
            }
        }
    }

    public LabelOverlayArea(final C c) {
        this(c, buildRedItalic());
    }

    /**
     * The label is added first on POPUP_LAYER, so it paints above the component on DEFAULT_LAYER.
     * The preferred size is copied once from the component and does not follow later changes.
     */
    public LabelOverlayArea(final C c, final JLabel l) {
        this.component = c;
        this.label = l;

        this.add(this.label, JLayeredPane.POPUP_LAYER);
        this.add(c, JLayeredPane.DEFAULT_LAYER);

        this.setPreferredSize(c.getPreferredSize());
    }

    public C peekContent() {
        return this.component;
    }

    public boolean isLabelShown() {
        return this.label.isVisible();
    }

    /**
     * The text is updated on every call; validate and repaint run only when visibility actually
     * changes.
     */
    public void showLabel(final String displayText) {
        this.label.setText(displayText);
        if (false == this.isLabelShown()) {
            this.label.setVisible(true);
            this.validate();
            this.repaint();
        }
    }

    public void hideLabel() {
        if (this.isLabelShown()) {
            this.label.setVisible(false);
            this.validate();
            this.repaint();
        }
    }

    /**
     * Left-aligned red italic label with a 4-pixel left inset and a 1-pixel bottom inset.
     */
    public static JLabel buildRedItalic() {
        JLabel label = LAF.Label.left("");
        label.setForeground(Color.RED);
        label.setBorder(BorderFactory.createEmptyBorder(0, 4, 1, 0));
        return D20LF.F.goItalic(label);
    }

    /**
     * Both children take the full area, so the label text lies directly over the component.
     */
    @Override
    public void doLayout() {
        super.doLayout();

        Rectangle panelSize = new Rectangle(this.getSize());

        this.component.setBounds(panelSize);
        this.label.setBounds(panelSize);
    }
}
