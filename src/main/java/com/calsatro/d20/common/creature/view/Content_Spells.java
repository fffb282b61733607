/*
 * Builds a tabbed pane with one tab for each spellcasting class the creature has, followed by one
 * freeform-casting tab. Each class is first looked up in the class binder. A missing class gets a
 * tab showing the exception message, any other failure is logged and gets a placeholder tab, and a
 * class that does not cast spells gets no tab. A tab that offers commands gets a row of buttons
 * under its content. refresh throws away and rebuilds every tab, and commit writes only the
 * freeform-casting object back.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.capability.CreatureCapability_FreeformCaster;
import com.calsatro.d20.common.game.creatureclass.CreatureClassBinder;
import com.calsatro.d20.common.game.creatureclass.CreatureClassNotInstalledException;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;
import com.calsatro.d20.common.game.spell.SpellBeingCastListener;
import com.calsatro.d20.common.lf.BasicTabbedStackContent;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

public class Content_Spells extends AbstractCreatureContent {
    private final AbstractApp app;

    private final CreatureClassBinder classBinder;
    private final SpellBeingCastListener castListener;
    /**
     * The freeform-casting object is taken from the template once, in the constructor. refresh
     * reuses this same object rather than reading it from the creature again.
     */
    private final CreatureCapability_FreeformCaster freeformCasting;

    public Content_Spells(AbstractApp app, CreatureTemplate template, SpellBeingCastListener listener, boolean editable) {
        super(template, editable);
        this.app = app;

        this.classBinder = app.accessBinder_CreatureClass();
        this.freeformCasting = template.getFreeformCasting();
        this.castListener = listener;

        setLayout(new BorderLayout());
        buildTabs(template);
    }

    private void buildTabs(CreatureTemplate template) {
        JTabbedPane tabs = D20LF.Spcl.tabs();

        ArrayList classes = template.getClasses().accessClasses();
        boolean editable = isEditable();

        for (Object c : classes) {
            GenericCreatureClass gcc = (GenericCreatureClass) c;
            String className = gcc.getName();
            TabbedStackContent uiClassTab = null;
            try {
                // The result is not used; the lookup is there to throw
                // CreatureClassNotInstalledException before the class's spellcasting is touched.
                this.classBinder.accessClass(className);
                if (gcc.isSpellcaster()) {
                    uiClassTab = gcc.getSpellcasting().buildContent_Spell(this.app, this.castListener, editable);
                }
            } catch (CreatureClassNotInstalledException e) {
                uiClassTab = new BasicTabbedStackContent(className, D20LF.L.labelCommon(e.getMessage()));
            } catch (Exception e) {
                LoggingManager.severe(Content_Spells.class, "Unexpected exception with " + className, e);
                uiClassTab = new BasicTabbedStackContent(className, D20LF.L.labelCommon(className + " spellcasting not available"));
            }

            // The tab stays null only for an installed class that does not cast spells, and such
            // classes get no tab.
            if (null != uiClassTab)
                addTabContent(tabs, uiClassTab);
        }

        {//Freeform Caster
            TabbedStackContent freeformTab = this.freeformCasting.buildContent_Spell(this.app, this.castListener, editable);
            addTabContent(tabs, freeformTab);
        }

        add(tabs, BorderLayout.CENTER);
    }

    private static void addTabContent(JTabbedPane tabs, TabbedStackContent uiClassTab) {
        JComponent body;

        JComponent[] cmds = uiClassTab.buildCommands();
        // With no commands, the tab content is used as it is, without an overlay panel.
        if (null != cmds) {
            Box buttonContainer = Box.createHorizontalBox();
            boolean firstCommand = true;
            for (JComponent cmd : cmds) {
                // A 2-pixel gap goes between commands but not before the first one, so 3 commands
                // get 2 gaps.
                if (firstCommand)
                    firstCommand = false;
                else
                    buttonContainer.add(Box.createHorizontalStrut(2));

                buttonContainer.add(cmd);
            }

            JComponent bodyOverlay = PanelFactory.newClearPanel(new BorderLayout(0, 2));
            bodyOverlay.add(uiClassTab.accessContent(), BorderLayout.CENTER);
            bodyOverlay.add(buttonContainer, BorderLayout.SOUTH);

            body = bodyOverlay;
        } else
            body = uiClassTab.accessContent();

        tabs.addTab(uiClassTab.getName(), body);
    }

    @Override
    public void refresh() {
        // The old tabs are removed before rebuilding, and validate and repaint then show the new
        // pane.
        if (getComponentCount() > 0)
            removeAll();
        buildTabs(accessCreature());

        validate();
        repaint();
    }

    @Override
    public void commit(CreatureTemplate template) {
        // Only freeform casting is written here; class spellcasting tabs are not saved by this
        // commit.
        template.setFreeformCasting(this.freeformCasting);
    }
}
