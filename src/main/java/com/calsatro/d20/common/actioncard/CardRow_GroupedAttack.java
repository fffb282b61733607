/*
 * Renders one grouped attack on a DeclareAttacksCard as a toggle row. The row holds a name label,
 * one to-hit toggle per DeclaredCreatureAttack, and a footer with a pulldown for the defense
 * choice ("vs") and the damage text. bindAttack fills all of these from the PotentialGroupAttack,
 * or blanks and disables the row when the attack is null. Toggling the row selects or clears every
 * attack, toggling a to-hit button changes one attack, and the row's selected state follows
 * whether anything is selected. With the "declareAttacksOneClick" preference on, a click also
 * calls card.clickOK, which commits the card.
 */
package com.calsatro.d20.common.actioncard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.attack.AttackOptionsMemory;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.lf.HTMLTooltip;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

public class CardRow_GroupedAttack extends CardRow_ToggleButton {

    private final AbstractApp app;
    private DeclareAttacksCard.PotentialGroupAttack groupAttack;
    private final FooterArea footer;
    private final JLabel nameLabel;
    private final ToHitArea toHitArea;
    private final DeclareAttacksCard card;

    private static final int FOOTER_SIZE = 14;
    private static final int LABEL_SIZE = 18;

    public CardRow_GroupedAttack(AbstractApp app, DeclareAttacksCard card, DeclareAttacksCard.PotentialGroupAttack groupAttack) {
        this.app = app;
        this.card = card;
        // The field is left null here; bindAttack sets it. That call has to wait until the label,
        // footer and to-hit area below exist, because bindAttack writes to all of them.
        this.groupAttack = null;

        this.nameLabel = LAF.Label.common("", SwingConstants.LEFT, LABEL_SIZE);

        this.footer = new FooterArea();
        this.toHitArea = new ToHitArea();

        JComponent area_GridHeader = LAF.Area.clear();
        area_GridHeader.add(this.nameLabel, BorderLayout.CENTER);
        area_GridHeader.add(this.toHitArea, BorderLayout.EAST);

        setLayout(new BorderLayout());
        add(area_GridHeader, BorderLayout.CENTER);
        add(this.footer, BorderLayout.SOUTH);

        addActionListener(new SelectAllAction());

        bindAttack(groupAttack);

        setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));
    }

    private void bindAttack(DeclareAttacksCard.PotentialGroupAttack attack) {
        // The defense choices are rebuilt on every bind. resolveVs and selectVs use indices into
        // this array.
        this.vsChoices = AttackOptionsMemory.buildDefenseChoices(app);
        groupAttack = attack;

        boolean attackIsSet = null != this.groupAttack;

        HTMLTooltip buildTooltip = new HTMLTooltip();

        if (attackIsSet) {
            String name = this.groupAttack.resolveName();
            this.nameLabel.setText(name);
            buildTooltip.append("Attack Name: ").bold(name);
        } else {
            this.nameLabel.setText("");
        }

        // rebuildButtons reads groupAttack, so it has to run after the assignment above.
        this.toHitArea.rebuildButtons();

        if (attackIsSet) {
            String damage = this.groupAttack.resolveDamage(this.app);
            this.footer.damageLabel.setText(damage);
            buildTooltip.br().append("Damage: ").bold(damage);
        } else {
            this.footer.damageLabel.setText("");
        }

        refreshVsLabel(attackIsSet);

        this.nameLabel.setVisible(attackIsSet);

        this.footer.setVisible(attackIsSet);

        // A null attack disables the row, so a vacant row cannot be toggled.
        setEnabled(attackIsSet);

        // The tooltip is set only when there is an attack and tooltips are on, so rebinding to
        // null leaves any earlier tooltip in place.
        if (attackIsSet && this.app.showTooltips()) {
            setToolTipText(buildTooltip.toString());
        }
    }

    private void refreshVsLabel(boolean attackIsSet) {
        // The value from resolveVs is used directly as an index, so it must lie within vsChoices.
        this.footer.vsArea.vsLabel.setText(attackIsSet ? this.vsChoices[this.groupAttack.resolveVs()] : "");
    }

    private String[] vsChoices;

    @Override
    protected boolean isVacant() {
        return null == this.groupAttack;
    }

    @Override
    protected boolean isAnythingSelected() {
        // This dereferences groupAttack, so it is meaningful only while isVacant is false.
        return this.groupAttack.isAnythingSelected();
    }

    private class FooterArea extends JComponent {
        private final JLabel damageLabel;
        private final VsArea vsArea;

        private FooterArea() {
            this.damageLabel = LAF.Label.common("", SwingConstants.LEFT, FOOTER_SIZE);
            this.vsArea = new VsArea();

            setLayout(new BorderLayout(4, 0));
            add(this.vsArea, BorderLayout.WEST);
            add(this.damageLabel, BorderLayout.CENTER);
        }

        private class VsArea extends JComponent {
            private final JLabel vsLabel;

            private VsArea() {
                this.vsLabel = LAF.Label.common("", FOOTER_SIZE);

                setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
                add(this.vsLabel);
                add(PanelFactory.newFloatingPanelV(LAF.Button.pulldown(new PopupVsAction())));
            }

            private class PopupVsAction extends AbstractAction {

                @Override
                public void actionPerformed(ActionEvent e) {
                    JPopupMenu menu = D20LF.Mn.popup();
                    // One menu item per defense choice, indexed by byte. Three choices, for
                    // example, give items 0, 1 and 2.
                    for (byte b = 0; b < vsChoices.length; b++) {
                        menu.add(D20LF.Mn.menuItem(new ChangeVsAction(b)));
                    }

                    // The menu opens directly below the vs label (y equals the label height).
                    menu.show(VsArea.this.vsLabel, 0, VsArea.this.vsLabel.getSize().height);
                }

                private class ChangeVsAction extends AbstractAction {
                    private final byte vsIndex;

                    private ChangeVsAction(byte b) {
                        super(vsChoices[b]);
                        vsIndex = b;
                    }

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The label is written immediately, and then refreshVsLabel rewrites it
                        // from the model's resolveVs. The model's value therefore has the final
                        // word.
                        VsArea.this.vsLabel.setText(vsChoices[this.vsIndex]);
                        groupAttack.selectVs(this.vsIndex);

                        refreshVsLabel(true);
                        CardRow_GroupedAttack.this.validate();
                        VsArea.this.repaint();
                    }
                }
            }

        }
    }

    private class ToHitArea extends JComponent {

        private ToHitArea() {
            setLayout(new GridLayout(1, 0, 2, 0));
        }

        private void rebuildButtons() {
            // Clears the old buttons so that a rebind never leaves stale attacks. The area holds
            // one button per attack in accessAllAttacks, and none when the row is vacant.
            toHitArea.removeAll();

            if (null != groupAttack) {
                for (DeclaredCreatureAttack attack : groupAttack.accessAllAttacks()) {
                    ToHitButton button = new ToHitButton(attack);
                    toHitArea.add(button);
                }
            }

            // The whole row is validated because a change in the number of buttons changes the
            // room left for the name label.
            CardRow_GroupedAttack.this.validate();
            CardRow_GroupedAttack.this.repaint();
        }

        private void setAllSelected(boolean selected) {
            Component[] allToHitButtons = toHitArea.getComponents();
            for (Component component : allToHitButtons) {
                // The cast holds because rebuildButtons only ever adds ToHitButtons to this area.
                ToHitButton buttons = (ToHitButton) component;
                buttons.setSelected(selected);
            }
        }
    }

    private class ToHitButton extends JToggleButton {

        private final DeclaredCreatureAttack attack;

        private ToHitButton(DeclaredCreatureAttack attack) {
            this.attack = attack;

            D20LF.Bttn.strip(this);
            setCursor(new Cursor(Cursor.HAND_CURSOR));

            Dimension labelSize = JAdvImageFactory.getLabelRect(0, 0, this.attack.formatToHit(app), getFont()).getSize();
            // The button is the text width plus 4 px by 18 px. A to-hit text 20 px wide, for
            // example, gives a 24 by 18 button.
            setPreferredSize(new Dimension(labelSize.width + 4, 18));

            // The listener is chosen once, from the preference at construction time. Changing the
            // preference only affects buttons created by a later rebuildButtons.
            addActionListener(isOneClickEnabled() ? new TriggerToHitAction() : new ToggleToHitAction());
        }

        private class ToggleToHitAction implements ActionListener {

            @Override
            public void actionPerformed(ActionEvent e) {
                groupAttack.selectAttackSelected(attack, ToHitButton.this.isSelected());
                // After a single attack is toggled, the row shows as selected if any attack in the
                // group is still selected.
                CardRow_GroupedAttack.this.setSelected(groupAttack.isAnythingSelected());
                CardRow_GroupedAttack.this.repaint();
            }

        }

        private class TriggerToHitAction implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                groupAttack.selectAttackSelected(attack, ToHitButton.this.isSelected());
                // In one-click mode the selection is recorded and the card is committed at once.
                // This only works if the card has created its OK button through accessOK.
                card.clickOK();
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2d = (Graphics2D) g;

            Dimension length = getSize();
            int oX = length.width / 2;
            // For an 18 px high button, iH = 18 - 8 = 10, so the rounded fill covers y = 4 to 14.
            // The text is centered at (width / 2, 8).
            int oY = length.height / 2 - 1;
            int iHa = 4;
            int iW = length.width - 1;
            int iH = length.height - iHa * 2;

            Color color = isSelected() ? COLOR_SUBSELECT : COLOR_VACANT;
            g2d.setColor(color);
            g2d.fillRoundRect(0, iHa, iW, iH, 4, 4);

            JAdvImageFactory.paintLabel(g2d, oX, oY, this.attack.formatToHit(app), getFont(), getForeground());
        }
    }

    private class SelectAllAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // The row's new toggle state is pushed to the model and then mirrored on every to-hit
            // button, so both stay consistent.
            boolean selected = CardRow_GroupedAttack.this.isSelected();
            groupAttack.selectAll(selected);
            toHitArea.setAllSelected(selected);

            if (isOneClickEnabled()) {
                card.clickOK();
            }
        }
    }

    private boolean isOneClickEnabled() {
        // The preference is read again on every call, so the row-level one-click behaviour follows
        // changes immediately.
        return this.app.accessPreferences().accessBoolean("declareAttacksOneClick");
    }

}
