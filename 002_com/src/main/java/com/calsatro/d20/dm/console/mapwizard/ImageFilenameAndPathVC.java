/*
 * Wizard step where the user may override the default filename and path under which the imported
 * image is stored. Each checkbox flips the matching override flag in the shared definition and
 * enables or disables its text field. Edits in either field copy both trimmed values into the
 * definition and notify listeners. verify rejects an enabled override whose field is blank and
 * focuses that field. The tooltips state the fallbacks: the map name for the filename and the
 * module for the path.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.LabelOverlayArea;
import com.calsatro.lf.HTMLTooltip;
import com.lorbenix.common.control.exception.VerificationException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

final class ImageFilenameAndPathVC extends ConfigureVC {
   private final JTextField filenameField;
   private final JTextField pathField;

   private JCheckBox filenameCheck;
   private JCheckBox pathCheck;

   private final MapWizardDefinition definition;

   ImageFilenameAndPathVC(final MapWizardDefinition definition, ActionListener al) {
      this.definition = definition;
      // Both fields start from the definition's stored values, and the given ActionListener fires
      // when Enter is pressed in either one.
      filenameField = D20LF.T.field(this.definition.getImageFilename(), 18, 12);
      pathField = D20LF.T.field(this.definition.getImagePath(), 18, 12);
      filenameField.addActionListener(al);
      pathField.addActionListener(al);
   }

   String peekFilename() {
      return filenameField.getText().trim();
   }

   String peekImagePath() {
      return pathField.getText().trim();
   }

   /**
    * The filename is checked before the path, so when both are blank only the filename error is
    * thrown and focused. A field whose override is off is not checked, even when it is empty.
    */
   public void verify() throws VerificationException {
      if (overridesFilename()) {
         if (peekFilename().isEmpty()) {
            requestFocusIfNotValidating(filenameField);
            throw new VerificationException("Please provide a filename for the image to be stored");
         }
      }

      if (overridesPath()) {
         if (peekImagePath().isEmpty()) {
            requestFocusIfNotValidating(pathField);
            throw new VerificationException("Please provide a path for the image to be stored");
         }
      }
   }

   private boolean overridesFilename() {
      return definition.isOverrideFilename();
   }

   private boolean overridesPath() {
      return definition.isOverridePath();
   }

   @Override
   protected JComponent buildContent_Initial() {
      // The same runnable is handed to both field monitors, so whenever it runs it writes both
      // trimmed field values back, not just the one that changed.
      final Runnable postRun = new Runnable() {
         @Override
         public void run() {
            definition.setImageFilename(peekFilename());
            definition.setImagePath(peekImagePath());
            notifyChangeListeners();
         }
      };

      this.filenameCheck = LAF.Check.common("Filename");
      filenameCheck.setFont(D20LF.F.common(14.0F));
      filenameCheck.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            // The field state is updated, then the flag is stored, then focus moves into the newly
            // enabled field so the user can type at once.
            boolean on = filenameCheck.isSelected();
            updateFilenameState(on);
            definition.setOverrideFilename(on);
            if (on) {
               filenameField.requestFocus();
            }
         }
      });

      // The starting state comes from the definition. setSelected fires no ActionEvent, so
      // updateFilenameState must be called directly to match the field to the checkbox.
      boolean initialOFF = overridesFilename();
      filenameCheck.setSelected(initialOFF);
      updateFilenameState(initialOFF);

      this.pathCheck = LAF.Check.common("Path");
      pathCheck.setFont(D20LF.F.common(14.0F));
      pathCheck.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            boolean on = pathCheck.isSelected();
            updatePathState(on);
            definition.setOverridePath(on);
            if (on) {
               pathField.requestFocus();
            }
         }
      });

      // The same initialisation is done for the path, for the same reason.
      boolean initialOP = overridesPath();
      pathCheck.setSelected(initialOP);
      updatePathState(initialOP);

      // Checkboxes form the label column and the monitored fields form the other column, in
      // matching row order.
      JComponent left = D20LF.Pnl.labeled(
            new JComponent[]{
                  LAF.Area.Hugging.right(filenameCheck),
                  LAF.Area.Hugging.right(pathCheck),}
            ,
            new JComponent[]{
                  LabelOverlayArea.EmptyTextMonitor.build(filenameField, "Provide an Image Filename", postRun),
                  LabelOverlayArea.EmptyTextMonitor.build(pathField, "Provide an Image Path", postRun),}
            , 2);

      return left;
   }

   /**
    * Builds one HTML tooltip for both the checkbox and the field. When the override is off it adds
    * a line saying the map name is used, and the field becomes disabled and read-only.
    */
   private void updateFilenameState(final boolean TRUE) {
      HTMLTooltip tt = new HTMLTooltip();
      tt.append("Define the filename where this image will be stored (in res/FLR)");
      if (!TRUE) {
         tt.br().append("Currently defaulting to Map Name. Select to override.");
      }
      String precook = tt.conclude();
      filenameCheck.setToolTipText(precook);
      filenameField.setToolTipText(precook);
      filenameField.setEnabled(TRUE);
      filenameField.setEditable(TRUE);
   }

   /**
    * Mirrors updateFilenameState for the path, where the stated fallback is the module.
    */
   private void updatePathState(final boolean TRUE) {
      HTMLTooltip tt = new HTMLTooltip();
      tt.append("Defines where these images are stored (in res/FLR)");
      if (!TRUE) {
         tt.br().append("Currently defaulting to Module. Select to override.");
      }
      String precook = tt.conclude();
      pathCheck.setToolTipText(precook);
      pathField.setToolTipText(precook);
      pathField.setEnabled(TRUE);
      pathField.setEditable(TRUE);
   }

   @Override
   boolean requiresImage() {
      return true;
   }
}
