/*
 * Builds the DM's options console as a tabbed pane of general, rules, judge and about pages, and
 * connects the rules page's combo boxes to the DM so that each choice takes effect at once. Each
 * selector starts from the value the DM currently holds, and its listener writes the new choice
 * back. Power attack and death rule changes update both the stored preferences and the live
 * additional rules, then save. One listener is shared by all the death rule objects, so changes
 * made in a rule's own settings panel are applied and saved just as choosing a rule is.
 */
package com.calsatro.d20.dm.options;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.calsatro.d20.common.options.Console_AbstractOptions;
import com.calsatro.d20.common.options.Console_OptionsContent_About;
import com.calsatro.d20.common.options.Console_OptionsContent_General;
import com.calsatro.d20.common.options.Console_OptionsContent_Rules;
import com.calsatro.d20.common.options.D20PreferenceModel_Units;
import com.calsatro.d20.common.rules.DeathConditionRule;
import com.calsatro.d20.common.rules.DeathCondition_Ability;
import com.calsatro.d20.common.rules.DeathCondition_Fixed;
import com.calsatro.d20.common.rules.DeathCondition_PercMax;
import com.calsatro.d20.dm.DM;
import com.calsatro.lf.HTMLTooltip;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Console_DMOptions extends Console_AbstractOptions {
    /**
     * Source of every current setting shown and target of every change; the inner pages and
     * actions reach it through the outer instance.
     */
    private final DM dm;

    public Console_DMOptions(DM dm) {
        this.dm = dm;
    }

    public String getName() {
        return "Options";
    }

    @Override
    protected JComponent buildContent_Initial() {
        // Array order is tab order: each page's getName becomes the tab title and accessContent
        // the tab body.
        TabbedStackContent[] pages = new TabbedStackContent[]{
                new DMGeneralOptions(),
                new DMRulesOptions(),
                new Console_OptionsContent_Judge(this.dm),
                new Console_OptionsContent_About()
        };

        JTabbedPane panelTabbed = D20LF.Spcl.tabs();
        for (int i = 0; i < pages.length; i++) {
            TabbedStackContent page = pages[i];
            panelTabbed.addTab(page.getName(), page.accessContent());
        }
        return panelTabbed;
    }

    @Override
    public void reap() {
        // do nothing
    }

    /**
     * Adds nothing to the shared general page except handing it this console's DM.
     */
    private class DMGeneralOptions extends Console_OptionsContent_General {
        private DMGeneralOptions() {
            super(dm);
        }
    }

    private class DMRulesOptions extends Console_OptionsContent_Rules {
        /**
         * Holder for the selected death rule's settings panel; it is created in
         * buildDeathConditionPanel and its contents are swapped by ToggleDeathRuleAction.
         */
        private JComponent ruleArea;

        private DMRulesOptions() {
            super(dm);
        }

        @Override
        protected JComponent buildContent_UnitsAndMeasure() {
            JComboBox comboUnits = D20LF.Spcl.combo(D20PreferenceModel_Units.MODES);
            comboUnits.setSelectedItem(dm.accessUnits());
            comboUnits.addActionListener(new ToggleMeasureUnitsAction());

            JComboBox comboDiagMove = D20LF.Spcl.combo(DIAG_MODES);
            // The DM flag is mapped to one of two labels, which must match the DIAG_MODES entries
            // and the string tested in ToggleCountDiagonalAction.
            comboDiagMove.setSelectedItem(dm.accessCountDiagonalAsExtra() ? "Diagonal counts as 1.5" : "Diagonal counts as 1");
            comboDiagMove.addActionListener(new ToggleCountDiagonalAction());

            JComponent wrap = PanelFactory.newClearPanel(new BorderLayout(4, 0));
            wrap.add(D20LF.Pnl.labeled("Units are ", comboUnits), BorderLayout.WEST);
            wrap.add(comboDiagMove, BorderLayout.CENTER);
            return wrap;
        }

        /**
         * Builds the death condition selector; the area beside it shows the selected rule's settings.
         */
        private JComponent buildDeathConditionPanel() {
            // Fresh candidates, one per kind of rule; the DM's active rule replaces its equal
            // below.
            DeathConditionRule[] rules = new DeathConditionRule[]{
                    new DeathCondition_Fixed(),
                    new DeathCondition_Ability(),
                    new DeathCondition_PercMax()
            };
            class Applier implements ChangeListener {
                @Override
                public void stateChanged(ChangeEvent e) {
                    // Expects the rule to fire with itself as the event source, so the edited rule
                    // is the one applied and saved.
                    applyDeathRule((DeathConditionRule) e.getSource());
                }
            }
            final Applier applier = new Applier();
            DeathConditionRule active = dm.getAdditionalRules().getDeathCondition();
            // A candidate equal to the active rule is swapped for the active instance itself. This
            // lets setSelectedItem(active) select it, and it means edits in its panel change the
            // live rule. Every candidate, swapped or not, gets the shared applier.
            for (int i = rules.length; --i >= 0; ) {
                if (rules[i].equals(active)) {
                    rules[i] = active;
                }
                rules[i].setListener(applier);
            }

            // Created before the action listener is added and the active rule is selected, because
            // that selection can run ToggleDeathRuleAction, which fills this area.
            this.ruleArea = LAF.Area.clear();

            JComboBox combo = D20LF.Spcl.combo(rules);
            combo.addActionListener(new ToggleDeathRuleAction());
            combo.setSelectedItem(active);

            HTMLTooltip tt = new HTMLTooltip();
            tt.append("Death occurs when HP = ");
            tt.ulOn();
            tt.li().append("-Value").append(": negative value (3.5 uses 10)");
            tt.li().append("-Ability").append(": negative Ability (Pathfinder uses CON)");
            tt.li().append("%Max").append(": negative value percent of Max HP (4E uses 50)");
            tt.ulOff();
            combo.setToolTipText(tt.conclude());

            // Pins the combo to 70 pixels so the settings area in CENTER takes the remaining
            // width.
            PanelFactory.fixWidth(combo, 70);

            JComponent panel = LAF.Area.clear(new BorderLayout(2, 0));
            panel.add(combo, BorderLayout.WEST);
            panel.add(this.ruleArea, BorderLayout.CENTER);
            return panel;
        }

        @Override
        protected JComponent buildContent_AdditionalRules() {
            JComboBox comboPowerAtk = D20LF.Spcl.combo(D20Rules.PowerAttack.values());
            comboPowerAtk.setSelectedItem(dm.getAdditionalRules().getPowerAttack());
            comboPowerAtk.addActionListener(new TogglePowerAttackAction());

            return D20LF.Pnl.labeled(
                    new String[]{"Power Attack is", "Death condition is"},
                    new JComponent[]{comboPowerAtk, buildDeathConditionPanel()});
        }

        /**
         * Stores the rule in the preferences' additional rules and pokes it into the DM's live
         * rules, then saves. Both choosing a rule and editing a rule's settings arrive here.
         */
        private void applyDeathRule(DeathConditionRule rule) {
            LoggingManager.info(DMRulesOptions.class, "Applying death rule: " + rule);
            dm.accessPreferences().peekAdditonalRules().setDeathCondition(rule);
            dm.getAdditionalRules().pokeDeathCondition(rule);
            dm.savePreferences();
        }

        private abstract class ToggleAction implements ActionListener {
            protected abstract void doAction(JComboBox source);

            @Override
            public final void actionPerformed(ActionEvent e) {
                // Each subclass is only added to a JComboBox, so the source cast holds and
                // doAction gets the combo directly.
                doAction((JComboBox) e.getSource());
            }
        }

        private class ToggleMeasureUnitsAction extends ToggleAction {
            @Override
            protected void doAction(JComboBox comboBox) {
                // The item is one of D20PreferenceModel_Units.MODES, passed to the DM as is.
                final String unitsMode = (String) comboBox.getSelectedItem();
                dm.assignUnits(unitsMode);
            }
        }

        private class ToggleCountDiagonalAction extends ToggleAction {
            @Override
            protected void doAction(JComboBox comboBox) {
                Object mode = comboBox.getSelectedItem();
                // Only the exact 1.5 label turns extra diagonal cost on; any other item, including
                // null, gives false.
                boolean countDiagAsExtra = "Diagonal counts as 1.5".equals(mode);
                dm.assignCountDiagonalAsExtra(countDiagAsExtra);
            }
        }

        private class TogglePowerAttackAction extends ToggleAction {
            @Override
            protected void doAction(JComboBox comboBox) {
                D20Rules.PowerAttack mode = (D20Rules.PowerAttack) comboBox.getSelectedItem();

                // Same two-place update as applyDeathRule: the preference copy for saving, and the
                // live rules for play.
                dm.accessPreferences().peekAdditonalRules().setPowerAttack(mode);
                dm.getAdditionalRules().setPowerAttack(mode);

                dm.savePreferences();
            }
        }

        private class ToggleDeathRuleAction extends ToggleAction {
            @Override
            protected void doAction(JComboBox comboBox) {
                DeathConditionRule rule = (DeathConditionRule) comboBox.getSelectedItem();

                // Applied before the panel swap, so the rule is saved even if building its content
                // fails.
                applyDeathRule(rule);

                // The previous rule's panel is removed so only the selected rule's settings show;
                // validate relays out the new child, and repaint then draws it.
                DMRulesOptions.this.ruleArea.removeAll();
                DMRulesOptions.this.ruleArea.add(rule.peekContent());
                DMRulesOptions.this.ruleArea.validate();
                DMRulesOptions.this.ruleArea.repaint();
            }
        }
    }


}
