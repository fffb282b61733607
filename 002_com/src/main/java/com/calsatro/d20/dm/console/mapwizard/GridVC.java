/*
 * Lets the user pick the map grid's colour and its opacity. The base class reads and writes the
 * grid colour in the shared wizard definition, and this class adds a 0 to 100 slider whose value
 * becomes that colour's alpha. Each slider move rewrites the stored colour with the new alpha,
 * notifies change listeners and refreshes the percent label.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.Color;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class GridVC extends AbstractColorAwareVC {
   private JSlider opacitySlider;
   private JLabel opacityLabel;

   private final MapWizardDefinition definition;

   GridVC(MapWizardDefinition wiz) {
      this.definition = wiz;
   }

   @Override
   protected String defineActionText() {
      return "Grid";
   }

   @Override
   protected Color readColor() {
      return this.definition.getColorGrid();
   }

   @Override
   protected void writeColor(Color colorB) {
      this.definition.setColorGrid(colorB);
   }

   @Override
   protected Color transformColor(Color readColor) {
      // Maps the slider percent to an alpha of 0 to 255, truncating: 50 gives (int)(0.5 * 255) =
      // 127. It reads the slider built in buildCustomPreviewComponent, so that must have run
      // first.
      return D20LF.C.withAlpha(readColor, (int) ((this.opacitySlider.getValue() / 100d) * 255));
   }

   @Override
   protected JComponent buildCustomPreviewComponent() {
      opacityLabel = LAF.Label.left("");
      opacitySlider = D20LF.Spcl.slider();
      opacitySlider.setMinimum(0);
      opacitySlider.setMaximum(100);
      opacitySlider.setMajorTickSpacing(25);
      opacitySlider.setPaintTicks(true);
      // This is the reverse of transformColor, also truncating: alpha 127 gives (int)(127 / 255 *
      // 100) = 49.
      int initValue = (int) ((readColor().getAlpha() / 255d) * 100);
      // The value is set before the listener is attached, so this initial setValue neither
      // rewrites the colour nor notifies listeners.
      opacitySlider.setValue(initValue);
      updateOpacityLabel();
      opacitySlider.addChangeListener(new ChangeListener() {
         @Override
         public void stateChanged(ChangeEvent e) {
            writeColor(transformColor(readColor()));
            notifyChangeListeners();
            updateOpacityLabel();
         }
      });

      final Box colB = Box.createVerticalBox();
      colB.add(opacityLabel);
      colB.add(opacitySlider);
      PanelFactory.fixWidth(colB, 120);
      return colB;
   }

   private void updateOpacityLabel() {
      opacityLabel.setText(opacitySlider.getValue() + "% Opaque");
   }
}
