/*
 * Holds a row that displays an AttackOptionsMemoryView. Each assignModel call builds a fresh view
 * for the given memory and replaces the previous one, and accessView returns null until the first
 * call.
 */
package com.calsatro.d20.common.actioncard;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.attack.AttackOptionsMemory;
import com.calsatro.d20.common.creature.view.attack.declare.AttackOptionsMemoryView;

import java.awt.BorderLayout;

import javax.swing.JComponent;

public class CardRow_AttackOptions extends JComponent {

    public CardRow_AttackOptions() {
        setLayout(new BorderLayout());
    }

    public void assignModel(AbstractApp app, AttackOptionsMemory source) {
        this.attackOptionsView = new AttackOptionsMemoryView(app, source);
        // removeAll then validate, so that the old view is gone and the new one is laid out at
        // once.
        removeAll();
        add(this.attackOptionsView, BorderLayout.CENTER);
        validate();
        repaint();
    }

    private AttackOptionsMemoryView attackOptionsView;

    public AttackOptionsMemoryView accessView() {
        return this.attackOptionsView;
    }
}
