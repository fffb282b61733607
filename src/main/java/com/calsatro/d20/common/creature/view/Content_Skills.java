/*
 * Shows a creature's skills in a scrolling table, with a console below it holding the Add and
 * Delete buttons (only when editable), three radio filters and a Ranks field showing the rank
 * total. The table model reports each change to a listener that recomputes that total, so the
 * field follows adds, deletes and rank edits without extra calls. refresh recomputes the total and
 * repaints the table. commit copies only the model's ranked skills back into the template, so
 * unranked rows never reach it.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.dice.SkillRollListener;
import com.calsatro.d20.common.game.skill.GenericSkillChooser;
import com.calsatro.d20.common.game.skill.GenericSkillTable;
import com.calsatro.d20.common.game.skill.GenericSkillTableModel;
import com.calsatro.d20.common.game.skill.GenericSkillTemplate;
import com.calsatro.d20.common.game.skill.SkillBinder;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class Content_Skills extends AbstractCreatureContent {
    private final AbstractApp app;
    private final SkillBinder skillBinder;
    private final SkillRollListener rollListener;

    private GenericSkillTable skillTable;

    private JTextField rankField;

    public Content_Skills(AbstractApp app, CreatureTemplate template, SkillRollListener listener, boolean editable) {
        super(template, editable);
        this.app = app;

        // The binder supplies the full skill list, which the table and the Add chooser both use.
        this.skillBinder = app.accessBinder_Skill();
        this.rollListener = listener;

        setLayout(new BorderLayout(0, 2));
        Container skillsContent = buildContent_Skills(template, editable);
        add(LAF.Area.sPane(skillsContent), BorderLayout.CENTER);

        JComponent consolePanel = buildContent_Console(editable);
        add(consolePanel, BorderLayout.SOUTH);

        // A zero preferred size means the panel requests no space of its own, so its size is set
        // by the enclosing container.
        setPreferredSize(new Dimension(0, 0));

        // This call runs last because it reads both skillTable and rankField, which the two build
        // methods create.
        updateRankField();
    }

    protected Container buildContent_Skills(CreatureTemplate template, boolean editable) {
        this.skillTable = new GenericSkillTable(this.rollListener, this.skillBinder.accessSkills(), template, editable);
        // Each change the model reports recomputes the Ranks total, whether it came from the
        // table, the Add dialog or a filter action.
        this.skillTable.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                updateRankField();
            }
        });

        return skillTable;
    }

    protected JComponent buildContent_Console(boolean editable) {
        JPanel ctrlPanel = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
        // Adding and deleting need an editable creature; the three filter buttons are added either
        // way.
        if (editable) {
            Action[] actions =
                    new Action[]{new AddSkillAction(), new DeleteSelectedSkillsAction()};
            for (Action a : actions) {
                JButton button = LAF.Button.common(a);
                ctrlPanel.add(reduceButton(button));
            }
        }

        ButtonGroup showBtnGroup = new ButtonGroup();
        JRadioButton allBtn = D20LF.Bttn.radio(new ShowSkillsAction_All());
        JRadioButton rankedBtn = D20LF.Bttn.radio(new ShowSkillsAction_Ranked());
        JRadioButton unrankedBtn = D20LF.Bttn.radio(new ShowSkillsAction_Unranked());

        showBtnGroup.add(allBtn);
        showBtnGroup.add(rankedBtn);
        showBtnGroup.add(unrankedBtn);
        // Ranked starts selected; setSelected only marks the button and does not fire its action.
        rankedBtn.setSelected(true);

        ctrlPanel.add(reduce(allBtn));
        ctrlPanel.add(reduce(rankedBtn));
        ctrlPanel.add(reduce(unrankedBtn));

        // This field only shows the total that updateRankField writes into it.
        this.rankField = buildText(false, true);

        JComponent consolePanel = LAF.Area.clear();
        consolePanel.add(LAF.Area.Floating.vertical(ctrlPanel), BorderLayout.WEST);
        consolePanel.add(D20LF.Pnl.labeled("Ranks", this.rankField), BorderLayout.EAST);

        return consolePanel;
    }

    @Override
    public void refresh() {
        updateRankField();
        this.skillTable.repaint();
    }

    private void updateRankField() {
        // The cast is needed because getModel returns the plain Swing TableModel type; the model's
        // countRanks result becomes the field text.
        int rank = ((GenericSkillTableModel) this.skillTable.getModel()).countRanks();
        this.rankField.setText(Integer.toString(rank));
    }

    @Override
    public void commit(CreatureTemplate template) {
        // Only ranked skills are stored, so any skill left at no rank is dropped from the template
        // on commit.
        template.getSkills().setSkills(this.skillTable.accessModel().accessRankedSkills());
    }

    private class AddSkillAction extends AbstractAction {
        private AddSkillAction() {
            super("Add");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The chooser offers every known skill; nothing changes if the user cancels.
            GenericSkillChooser chooser = new GenericSkillChooser(skillBinder.accessSkills());
            chooser.showDialog(Content_Skills.this);
            if (!chooser.isCancelled()) {
                GenericSkillTemplate[] selectedSkills = chooser.getSelectedSkills();
                GenericSkillTableModel model = skillTable.accessModel();
                // addSkills returns how many chosen skills the creature already had, and those
                // keep their existing entries; for example, choosing 3 skills when 1 is already
                // present adds 2 and reports 1.
                int numOverlapped = model.addSkills(selectedSkills);
                if (numOverlapped > 0)
                    D20LF.Dlg.showInfo(Content_Skills.this,
                            "This Creature already had "
                                    + numOverlapped
                                    + " of these skills.  The originals were kept instead.");
            }
        }
    }

    private class DeleteSelectedSkillsAction extends AbstractAction {
        private DeleteSelectedSkillsAction() {
            super("Delete");
            putValue(Action.SHORT_DESCRIPTION, "Deletes the selected Skills");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            skillTable.deleteSelectedItems();
        }

    }

    /**
     * The three filter actions pass the pair (show ranked, show unranked) to the model's refresh:
     * Ranked uses (true, false), Unranked uses (false, true) and Show All uses (true, true).
     */
    private class ShowSkillsAction_Ranked extends AbstractAction {
        private ShowSkillsAction_Ranked() {
            super("Ranked");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            skillTable.accessModel().refresh(true, false);
        }
    }

    private class ShowSkillsAction_Unranked extends AbstractAction {
        private ShowSkillsAction_Unranked() {
            super("Unranked");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            skillTable.accessModel().refresh(false, true);
        }
    }

    private class ShowSkillsAction_All extends AbstractAction {
        private ShowSkillsAction_All() {
            super("Show All");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            skillTable.accessModel().refresh(true, true);
        }
    }
}
