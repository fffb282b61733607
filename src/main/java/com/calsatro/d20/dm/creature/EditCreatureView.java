/*
 * Non-modal editor dialog the DM uses for a creature's template, whether or not that creature is
 * already in a game. Fields are edited on a working copy; on OK each section is verified and then
 * committed into the original creature's template, which is stamped with the current version. If a
 * game creature is attached, it is resent over the channels and the game population and map are
 * refreshed. Attack, skill, save, ability and spell requests reach the DM only while the
 * creature's UIN is found in the running game. The portrait can be changed by clicking it or by
 * dropping a file on it, and both paths open an image chooser.
 */
package com.calsatro.d20.dm.creature;

import com.calsatro.d20.D20;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.view.AbstractCreatureContent;
import com.calsatro.d20.common.creature.view.Content_Items;
import com.calsatro.d20.common.creature.view.CreatureStatusView;
import com.calsatro.d20.common.creature.view.InspectCreatureView;
import com.calsatro.d20.common.dice.AbilityRoll;
import com.calsatro.d20.common.dice.SavingThrow;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.lf.res.CategoryEntityChooserView;
import com.calsatro.d20.common.util.AcquireImageLogic;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class EditCreatureView extends InspectCreatureView {
   private final DM dm;
   private final CreatureInPlay play;
   /**
    * Module name, used only to build the window title.
    */
   private final String name;

   public EditCreatureView(final DM dm, final CreatureInPlay play, final String moduleName) {
     super(dm, play, false);
      this.dm = dm;
      this.play = play;
      this.name = moduleName;
     // Non-modal, so opening the editor does not block input to other windows.
     setModal(false);

     setLayout(new BorderLayout());
     add(buildContent(), BorderLayout.CENTER);

      establishListeners();
   }

   @Override
   protected void prepareEnhancedWindowContent(final Component mainContent) {
      super.prepareEnhancedWindowContent(mainContent);
      // Cancel only disposes the window; nothing is committed, because commitTemplate runs only
      // from the OK path.
      setButton_Cancel(new JButton(new CancelAction()));
   }

   @Override
   protected boolean isTemplateEditable() {
      return true;
   }

   @Override
   protected JComponent buildContent_Pic() {
      // The status view is bound to the working copy, so a newly chosen image reaches the original
      // template only when commitTemplate copies the image ID across.
      this._contentCreatureStatus = new CreatureStatusView(this.dm, this._creatureWorkingCopy, false);

      // Makes the status panel behave like a button, so a click opens the image chooser with
      // nothing preloaded.
      new ButtonMimicAdapter(this._contentCreatureStatus, new Clicker());

      this._contentCreatureStatus.setCursor(new Cursor(Cursor.HAND_CURSOR));
      if (this.dm.showTooltips())
         this._contentCreatureStatus.setToolTipText("Click to change image");

      this._contentCreatureStatus.setPreferredSize(new Dimension(128, 128));
      final JPanel panel = PanelFactory.newClearPanel();
      panel.add(this._contentCreatureStatus, BorderLayout.CENTER);
      // Image files dropped on the portrait are handled by Dropper, which opens the chooser
      // preloaded with the dropped file.
      panel.setTransferHandler(new Dropper());

      return panel;
   }

   public static CategoryEntityChooserView buildChooser(final DM dm, final JComponent caller) {
      return createChooser(dm, caller, null);
   }

   private static CategoryEntityChooserView createChooser(final DM dm, final JComponent caller, final File preloadFile) {
      Collection creatureTemplateListing = null;
      try {
         // Lists the "CTR" category. On IOException the error is logged and shown, and the chooser
         // still opens, but with an empty listing.
         creatureTemplateListing = dm.accessRES().getListing("CTR");
      } catch (final IOException e) {
         final String error = "Failed to get entity listing";
         LoggingManager.warn(EditCreatureView.class, error, e);
         D20LF.Dlg.showError(caller, error + " - see log");
         creatureTemplateListing = new ArrayList();
      }
      return new CategoryEntityChooserView(dm, "CTR", creatureTemplateListing, preloadFile);
   }

   private void chooseImage(final File preloadFile) {
      final CategoryEntityChooserView chooser = createChooser(this.dm, this, preloadFile);
      chooser.showDialog(this);
      if (!chooser.isCancelled()) {
         // The chosen ID only updates the status view here; the template gets it at commit.
         short selectedID = chooser.getSelectedID();
         this._contentCreatureStatus.assignImageID(selectedID);
      }
   }

   @Override
   protected Content_Items buildContent_Items(final boolean isInvalid) {
    // The items tab is built on the working copy's template; the isInvalid flag is not used.
    return new DMContent_Items(this.dm, this._creatureWorkingCopy.getTemplate(), this.play);
   }

  /**
   * Writes into the original creature's template, not the working copy: first the image ID, then
   * each registered section commits its own fields, and the version stamp is set last.
   */
  private void commitTemplate() throws VerificationException {
    final CreatureTemplate template = this._creatureOriginal.getTemplate();
    
    template.setImageID(this._contentCreatureStatus.getImageID());

    for (Iterator iter = accessRegisteredContent(); iter.hasNext();) {
      final AbstractCreatureContent iterating = (AbstractCreatureContent) iter.next();
      iterating.commit(template);
    }

    template.setVersion(D20.VERSION);
 }

   /**
    * Verification covers the fixed sections first, then each registered section; nothing is
    * committed until every check passes. A UserVisibleException from a section selects that
    * section's tab before it is rethrown, so the user lands on the problem. A
    * VerificationException passes through unchanged, and any other exception is logged and wrapped
    * in a VerificationException.
    */
   protected void recognizePressedOK() throws Exception {
      try {
         this._contentName.verify();
         this._contentModuleName.verify();
         this._contentHP.verify();
         this._contentAC.verify();
         this._contentSpeed.verify();
         this._contentAbilities.verify();
         Iterator iter = accessRegisteredContent();
         while (iter.hasNext()) {
            AbstractCreatureContent content = (AbstractCreatureContent) iter.next();

            try {
               content.verifyAbleToCommit();
            } catch (UserVisibleException e) {
               selectTab(content);
               throw e;
            }
         }

         commitTemplate();

         // A null play means a bare template is being edited, so there is nothing to send or
         // refresh.
         if (this.play != null) {
            this.dm.accessChannels().sendCreature(this.play);
            this.dm.accessGameNative().notifyPopulationChanged();
            this.dm.accessMapView().refresh();
         }
      } catch (VerificationException ve) {
         throw ve;
      } catch (Exception e) {
         LoggingManager.severe(EditCreatureView.class, "Unexpected error", e);
         throw new VerificationException("Unexpected error", e);
      }

   }

   public CreatureTemplate getTemplate() {
      return this._creatureOriginal.getTemplate();
   }

   public String getTitle() {
      return "Edit " + this.name + " Creature";
   }

   /**
    * Registers listening sections so a change propagates to dependents: classes feed spells and
    * the BAB override, abilities feed AC and skills, and max Dex bonus and size also feed AC.
    */
   protected void establishListeners() {
      this._contentClasses.addListeningContent(this._contentSpells);
      this._contentClasses.addListeningContent(this._contentOverrideBAB);

      this._contentAbilities.addListeningContent(this._contentAC);

      this._contentAbilities.addListeningContent(this._contentSkills);

      this._contentMaxDexBonus.addListeningContent(this._contentAC);

      this._contentSize.addListeningContent(this._contentAC);
   }

   private boolean isInPlay() {
      // The creature counts as in play only while the game holds a creature with this UIN, so one
      // removed from the game falls back to template behaviour.
      return this.dm.accessGameNative().accessCreatureByUIN(this.play.getUIN()) != null;
   }

   public void recognizeAttack(final DeclaredCreatureAttack daa) {
      if (isInPlay())
         this.dm.recognizeAttack(daa);
      else
         D20LF.Dlg.showInfo(this, "Attack rolling is not available because this is just a Creature Template.  Drag this Template to the game first.");
   }

   public void recognizeSkillRoll(final GenericSkill skill) {
      if (isInPlay())
         this.dm.recognizeSkillRoll(this.play, skill);
      else
         D20LF.Dlg.showInfo(this, "Skill rolling is not available because this is just a Creature Template.  Drag this Template to the game first.");
   }

   public void recognizeSpellBeingCast(SpellBeingCast sbc) {
      if (isInPlay()) {
         // OK handling is triggered before the cast is handed to the DM, and the DM receives the
         // working copy.
         doClick_OK();
         this.dm.recognizeSpellBeingCast(this._creatureWorkingCopy, sbc);
      } else
         D20LF.Dlg.showInfo(this, "Spell Casting is not available because this is just a Creature Template.  Drag this Template to the game first.");
   }

   public void recognizeSavingThrow(final SavingThrow save) {
      if (isInPlay())
         this.dm.recognizeSave(this.play, save);
      else
         D20LF.Dlg.showInfo(this, "Rolling Saving Throws is not available because this is just a Creature Template.  Drag this Template to the game first.");
   }

   public void recognizeAbilityRoll(final AbilityRoll roll) {
      if (isInPlay())
         this.dm.recognizeAbilityRoll(this.play, roll);
      else
         D20LF.Dlg.showInfo(this, "Rolling Abilities is not available because this is just a Creature Template.  Drag this Template to the game first.");
   }

   @Override
   protected long accessUINForUsingSpecialAbilities() {
      // A creature that is not in play gets 0 instead of a UIN.
      return isInPlay() ? this._creatureWorkingCopy.getUIN() : 0;
   }

   private class Clicker implements ActionListener {
      public void actionPerformed(final ActionEvent e) {
         EditCreatureView.this.chooseImage(null);
      }
   }

   private class Dropper extends AcquireImageLogic.ImageDropper {
      @Override
      protected boolean handleFile(final File file) {
         // The chooser is opened later on the event thread, after the drop handling has returned;
         // handleFile reports success straight away.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               EditCreatureView.this.chooseImage(file);
            }
         });
         return true;
      }
   }

   private class CancelAction extends AbstractAction {

    private CancelAction() {
      // The label is never shown; the action only exists to close the window.
      super("HiddenCancel");
    }

    public void actionPerformed(ActionEvent ae) {
         disposeWindow();
      }
   }
}
