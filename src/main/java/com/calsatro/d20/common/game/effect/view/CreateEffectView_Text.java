/*
 * Shows an effect's text in a scrolling text area and hands edits back to subclasses. accessText
 * supplies the text to display, and commit passes the area's current contents to the subclass's
 * conformTo(modifiers, string). initialize must run before commit or conformTo(modifiers), since
 * both use the text area it creates.
 */
package com.calsatro.d20.common.game.effect.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.lorbenix.jadvanced.panel.PanelFactory;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public abstract class CreateEffectView_Text implements CreateEffectView_Abstract {

    private JTextArea textArea;

    @Override
    public final JComponent initialize(final AbstractApp<?> app, final EffectModifiers modifiers, final boolean forceUnconditional) {
        this.textArea = D20LF.T.info(accessText(modifiers), 14);

        final JScrollPane scroll = LAF.Area.sPane(this.textArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        final JComponent panel = PanelFactory.newClearPanel();

        panel.add(scroll);
        panel.setBorder(D20LF.Brdr.padded(2));

        return panel;
    }

    @Override
    public final void commit(final EffectModifiers modifiers) {
        conformTo(modifiers, this.textArea.getText());
    }

    protected abstract void conformTo(EffectModifiers modifiers, String string);

    protected abstract String accessText(EffectModifiers modifiers);

    @Override
    public final void conformTo(final EffectModifiers modifiers) {
        // Replaces whatever the user typed with text taken from the modifiers, discarding
        // uncommitted edits.
        this.textArea.setText(accessText(modifiers));
    }
}
