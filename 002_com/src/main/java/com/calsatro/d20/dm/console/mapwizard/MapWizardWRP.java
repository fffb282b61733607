/*
 * Resizable wizard dialog that creates a new map from remembered settings, starting at the
 * map-type page. On OK a background worker builds the map. It writes the chosen image as a JPG in
 * the FLR folder, attaches it as the floor, saves the settings back to preferences and registers
 * the map. It then refreshes an open library view and offers to open the map. On failure it shows
 * the error and re-enables OK so the user can retry.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.map.scaling.AutoScalingImage;
import com.calsatro.d20.common.util.AlternateJPEGEncoder;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.CreateMapWRP;
import com.calsatro.d20.dm.console.mapeditor.Console_MapLibrary;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.StoredMapReference;
import com.calsatro.d20.dm.portable.ImageImportUtil;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.OKCancelWizard;
import com.calsatro.lf.MinPause;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

public final class MapWizardWRP extends OKCancelWizard {
   final DM _dm;
   final MapWizardDefinition _def;

   private String titleSuffix;

   public MapWizardWRP(DM dm) {
      _dm = dm;
      // The wizard edits a gleaned copy with the name, filename and offset cleared, so preferences
      // change only when a create succeeds.
      _def = MapWizardDefinition.glean(dm.accessPreferences().peekMapWizardDefinition());

      setResizable(true);
      setHovering(true);

      Dimension size = dm.accessFrame().getSize();
      double fraction = .75;
      // The preferred size is three quarters of the main frame: a 1600x1000 frame gives 1200x750.
      Dimension dMax = new Dimension((int) (size.width * fraction), (int) (size.height * fraction));
      setPreferredSize(dMax);

      establishContent();
   }

   @Override
   protected void recognizeWindowClosed(WindowEvent e) {
      _dm.accessFrame().toFront();
   }

   @Override
   public String getTitle() {
      String base = "Create Map";
      if (null != titleSuffix && !titleSuffix.isEmpty()) {
         base += (" - " + titleSuffix);
      }

      return base;
   }

   void pokeTitleSuffix(String m) {
      titleSuffix = m;

      // Pushes the new title to the enclosing window at once when one exists.
      Frame parent = (Frame) SwingUtilities.windowForComponent(this);
      if (null != parent)
         parent.setTitle(getTitle());
   }

   @Override
   protected Page buildFirstPage() {
      return new Page_MapType(this);
   }

   @Override
   protected void commit() throws Exception {
      // OK is disabled before the worker starts, so a second click cannot begin a second creation.
      // The worker re-enables it only on failure.
      setEnabled_OK(false);

      new CreateMapLogic();
      haltOKRecognition();
   }

   private class CreateMapLogic extends BlockerControl {
      CreateMapLogic() {
         // The constructor itself calls startThread, so commit needs no reference to this object.
         super(CreateMapLogic.class, "Creating Map...", blocker());
         startThread();
      }

      @Override
      protected void work() {
         // The window is disposed only after createMap returns. Any exception leaves the wizard
         // open with OK re-enabled.
         try {
            createMap();
            disposeWindow();
         } catch (Exception e) {
            D20LF.Dlg.showError(blocker(), "Failed to create Map", e);
            setEnabled_OK(true);
         }
      }

      private void createMap() throws UserVisibleException {
         DMMapModel map = _def.buildMap();

         // This cast expects the current page to be the finish page when OK is pressed. A null
         // image creates the map without a floor image.
         BufferedImage toWrite = ((Page_FinishMap) peekCurrentPage()).peekImageToWrite();
         if (null != toWrite) {
            short mapImageMIR = writeMapImage(toWrite);
            addMapImage(map, mapImageMIR);
         }

         // Settings are saved only after any image is written, so a failed write leaves
         // preferences untouched.
         _dm.accessPreferences().pokeMapWizardDefinition(_def);
         _dm.savePreferences();

         MinPause pause = MinPause.quick();

         StoredMapReference ref = new StoredMapReference(map);
         _dm.addStoredMap(ref);

         Console_MapLibrary maplibrary = Console_MapLibrary.peek(_dm);
         if (maplibrary.isViewValid())
            maplibrary.updateTable();

         pause.conclude();

         if (D20LF.Dlg.showConfirmation(blocker(), "Your Map was successfully saved to the Library.\nOpen this Map now?"))
            Console_MapLibrary.showMap(_dm, ref, blocker());
      }

      private String imageFilenameFor() {
         // The filename falls back to the map name and the path to the module unless the user
         // turned that override on.
         return (_def.isOverrideFilename()) ? _def.getImageFilename() : _def.getName();
      }

      private String imagePathFor() {
         return (_def.isOverridePath()) ? _def.getImagePath() : _def.getModule();
      }

      private short writeMapImage(BufferedImage bi) throws UserVisibleException {
         String extension = "JPG";
         String folder = "FLR";

         extension = extension.toLowerCase();
         // The target file is named from the resolved filename and path with the extension
         // appended. The short value from importCategoryImage is what addMapImage uses to
         // reference the image.
         ImageImportUtil iiu = new ImageImportUtil(_dm, folder, imageFilenameFor(), imagePathFor(), "." + extension);

         try {
            iiu.resolve();
            if ("JPG".equalsIgnoreCase(extension)) {
               AlternateJPEGEncoder.encode(bi, iiu.getFile());
            } else {
               ImageIO.write(bi, extension, iiu.getFile());
            }

            return iiu.importCategoryImage();
         } catch (UserVisibleException uve) {
            throw uve;
         } catch (Exception e) {
            String err = "Failed to write map image";
            LoggingManager.warn(CreateMapWRP.class, err, e);
            throw new UserVisibleException(err, e);
         }
      }

      private void addMapImage(DMMapModel model, short mapImageMIR) {
         Dimension size2 = model.getSize();
         // The image spans the whole map rectangle, from (0, 0) to the model's size, and is
         // labelled Map Floor.
         AutoScalingImage asi = new AutoScalingImage(mapImageMIR, new Rectangle(0, 0, size2.width, size2.height), "Map Floor", true, false);
         model.accessBundle_AutoScalingImage().addASI(asi);
      }
   }
}
