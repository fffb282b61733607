/*
 * Lists a creature's special abilities and lets the user add, edit, delete or use them. The list
 * is the default content of a diving context panel, wrapped in a blocker. Add and Edit dive into a
 * ModifyContext that shows an edit form; on OK the form is committed and the ability is written
 * into the held creature. Coming back to the default content reloads the list and clears the
 * editing flag. Edits run on a serialization deep clone, so backing out leaves the listed ability
 * untouched. verifyAbleToCommit refuses while an edit is open, and commit copies the view's
 * resolved abilities into the target template.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.creature.DecisionSubBody_EditEffect;
import com.calsatro.d20.common.console.creature.DecisionVC_UseSpecialAbility;
import com.calsatro.d20.common.console.creature.EditEffectProvider;
import com.calsatro.d20.common.console.creature.EditSpecialAbilityView;
import com.calsatro.d20.common.console.creature.SpecialAbilitiesView;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.decision.DiveInContext;
import com.calsatro.d20.common.decision.DivingContextPanelMVC;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.spell.SpellEffectTemplate;
import com.calsatro.d20.common.lf.BodyReplacer;
import com.calsatro.d20.common.lf.CanReplaceBody;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.exception.SilentException;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;

public class Content_SpecialAbilities extends AbstractCreatureContent {
    private final AbstractApp app;

    private final BlockerView blocker;
    private final ContextView contextView;
    private final SpecialAbilitiesView abilitiesView;
    /**
     * Id of the creature that uses the special abilities.
     */
    private final long creatureId;
    /**
     * This flag is set when an Add or Edit context opens and cleared in updateDefaultContent. It
     * blocks committing the panel while an edit is still open.
     */
    private boolean editing;

    public Content_SpecialAbilities(AbstractApp app, CreatureTemplate template, long creatureId, boolean editable) {
        super(template, editable);

        this.app = app;
        this.creatureId = creatureId;

        this.abilitiesView = new SpecialAbilitiesView(app);
        // The controller receives the list's delete, use and edit requests and applies them to the
        // held creature.
        this.abilitiesView.assignControl(new MCP());
        // Calling refresh this early works because it touches only abilitiesView, which is already
        // built; contextView does not exist yet.
        refresh();

        this.contextView = new ContextView();
        // Hiding the console removes the Add button, so a read-only panel can still show abilities
        // but cannot add any.
        if (!editable)
            this.contextView.hideConsole();
        // The blocker wraps the whole context view and is also handed to each edit view.
        this.blocker = D20LF.Spcl.blocker(this.contextView.buildView());

        setLayout(new BorderLayout(0, 0));

        add(this.blocker, BorderLayout.CENTER);

        this.editing = false;
    }

    @Override
    public void refresh() {
        this.abilitiesView.mimicCreature(accessCreature().getSpecialAbilities());
    }

    @Override
    public void verifyAbleToCommit() throws UserVisibleException {
        if (this.editing)
            throw new VerificationException("You are currently editing a Special Ability.  Please commit or cancel the edit and try again.");
    }

    @Override
    public void commit(CreatureTemplate template) {
        template.setSpecialAbilities(this.abilitiesView.resolveAbilities());
    }

    private class AddAction extends AbstractAction {
        private AddAction() {
            super("Add");
        }

        @Override
        public void actionPerformed(ActionEvent arg0) {
            // The flag is set before diving in, so verifyAbleToCommit sees the open edit at once.
            editing = true;
            AddContext context = new AddContext();
            contextView.diveIntoContext(context);
        }
    }

    private class ContextView extends DivingContextPanelMVC {
        @Override
        protected JComponent[] buildConsoleComponents() {
            JButton addButton = LAF.Button.common(new AddAction());
            return new JComponent[]{reduceButton(addButton)};
        }

        @Override
        protected JComponent buildDefaultContent() {
            return abilitiesView;
        }

        /**
         * On returning from a context, the list is reloaded from the creature to pick up anything
         * OK stored, and the editing flag is cleared so the panel can commit again.
         */
        @Override
        protected void updateDefaultContent() {
            refresh();
            editing = false;
        }
    }

    /**
     * Shared by Add and Edit. It builds the edit form and handles body swaps, while each subclass
     * decides how the edited ability is stored in the creature.
     */
    private abstract class ModifyContext extends DiveInContext implements CanReplaceBody {
        private final SpecialAbility ability;

        private EditSpecialAbilityView editView;
        private JComponent panel, contentPanel;

        protected ModifyContext(SpecialAbility ability) {
            this.ability = ability;
        }

        @Override
        protected JComponent buildContent() {
            ContextProvider provider = new ContextProvider();
            // The edit view expects an action listener, and this one does nothing.
            ActionListener hammer = new NullHammer();
            this.editView = new EditSpecialAbilityView(blocker, this.ability, provider, hammer, this, true);

            this.contentPanel = PanelFactory.newClearPanel();
            this.contentPanel.add(PanelFactory.newHuggingPanelS(this.editView), BorderLayout.CENTER);
            JComponent console = buildStandardConsole();
            this.contentPanel.add(console, BorderLayout.SOUTH);

            this.contentPanel.setBorder(BorderFactory.createLoweredBevelBorder());

            // The edit view's chosen component receives focus when the context opens.
            assignFocusMonger(this.editView.declareInitialFocus());

            // The outer panel holds exactly one child. setBody swaps it between contentPanel and a
            // replacement body, and contentPanel is kept so restoreBody can put the form back.
            this.panel = PanelFactory.newClearPanel();
            this.panel.add(this.contentPanel);
            return this.panel;
        }

        protected abstract void commit(SpecialAbility ability) throws UserVisibleException;

        @Override
        protected void recognizePressedOK() throws UserVisibleException {
            try {
                this.editView.commit();
                commit(this.ability);
            } catch (UserCancelledException e) {
                throw new SilentException("canceled", e);
            }
        }

        private void setBody(JComponent replacement) {
            this.panel.removeAll();
            this.panel.add(replacement);
            // After the swap, the panel is validated and repainted so the new child is laid out
            // and shown.
            this.panel.validate();
            this.panel.repaint();
        }

        @Override
        public void substituteBody(BodyReplacer replacer) {
            JComponent replacementBody = replacer.provideContent();
            setBody(replacementBody);
            ((DecisionSubBody_EditEffect) replacer).demand();
        }

        @Override
        public void restoreBody() {
            setBody(this.contentPanel);
        }


        private class NullHammer implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        }

        private class ContextProvider implements EditEffectProvider {
            @Override
            public AbstractApp accessApp() {
                return app;
            }

            @Override
            public EffectModifiers copyEffectModifiers() {
                // Callers get a deep copy, so changes to it reach the ability only through
                // assignEffectModifiers; accessEffectModifiers returns the live object instead.
                EffectModifiers mods = ModifyContext.this.ability.getEffect().getEffectModifiers();
                return (EffectModifiers) ObjectLibrary.deepCloneUsingSerialization(mods);
            }

            @Override
            public EffectModifiers accessEffectModifiers() {
                return ModifyContext.this.ability.getEffect().getEffectModifiers();
            }

            @Override
            public void assignEffectModifiers(EffectModifiers mods) {
                ModifyContext.this.ability.getEffect().setEffectModifiers(mods);
            }

            @Override
            public SpellEffectTemplate accessEffect() {
                return ModifyContext.this.ability.getEffect();
            }

            @Override
            public void resetEffect() {
                // Resetting replaces the whole effect with a freshly built default.
                SpellEffectTemplate template = SpellEffectTemplate.buildDefault();
                ModifyContext.this.ability.setEffect(template);
            }

            /**
             * This provider does not replace bodies, so provideContent and demand throw if called.
             */
            @Override
            public JComponent provideContent() {
                throw new UnsupportedOperationException("whoops");
            }

            public void demand() {
                throw new UnsupportedOperationException("whoops");
            }

            @Override
            public DecisionVC provideDecision() {
                return null;
            }
        }
    }

    private class EditContext extends ModifyContext {
        /**
         * The name is captured before any editing, so modifyAbility can find the stored entry even
         * if the user renames the ability.
         */
        private final String originalName;

        private EditContext(SpecialAbility ability) {
            super(ability);
            this.originalName = ability.getName();
        }

        @Override
        protected void commit(SpecialAbility ability) throws UserVisibleException {
            accessCreature().getSpecialAbilities().modifyAbility(this.originalName, ability);
        }
    }

    private class AddContext extends ModifyContext {
        private AddContext() {
            // Add starts from a blank ability, which addAbility stores only when OK is pressed.
            super(new SpecialAbility());
        }

        @Override
        protected void commit(SpecialAbility ability) throws UserVisibleException {
            accessCreature().getSpecialAbilities().addAbility(ability);
        }
    }

    private class MCP implements SpecialAbilitiesView.SpecialAbilitiesController {
        @Override
        public void deleteSpecialAbility(AbstractApp app, SpecialAbility ability) {
            // Abilities are deleted by name from the held creature, and the list is then reloaded.
            accessCreature().getSpecialAbilities().deleteAbility(ability.getName());
            refresh();
        }

        @Override
        public void useSpecialAbility(AbstractApp app, SpecialAbility ability) {
            // The app receives a decision built for this creature's id and the chosen ability.
            app.demandDecision(DecisionVC_UseSpecialAbility.buildSpecialAbility(app, creatureId, ability));
        }

        @Override
        public void editSpecialAbility(AbstractApp app, SpecialAbility ability) {
            editing = true;
            // The edit works on a deep copy, so the listed ability stays as it was until OK stores
            // the copy under the original name.
            SpecialAbility clone = (SpecialAbility) ObjectLibrary.deepCloneUsingSerialization(ability);
            EditContext context = new EditContext(clone);
            contextView.diveIntoContext(context);
        }

        @Override
        public boolean isSpecialAbilityEditable() {
            // The list allows editing only when this panel is editable.
            return Content_SpecialAbilities.this.isEditable();
        }
    }
}
