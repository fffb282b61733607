/*
 * Builds a map from an imported image inside a modal, resizable dialog. A MapDryDockView holds the
 * image and the current grid, canvas and mask colors and pixels per square. These start from the
 * create-map preferences, and the slider, the tumbler and the color area all write back into that
 * view. The read-only square count shown below is recomputed from the view's suggested map size
 * each time pixels per square changes. On OK the name and module are checked and a DMMapModel is
 * built from the view's size and colors. The preferences are then saved, the rendered image is
 * written and imported, the view is attached to the model, and a CreateMapTask is created; Cancel
 * reopens the "New Map" source menu.
 */
package com.calsatro.d20.dm.console;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.calsatro.d20.common.util.AlternateJPEGEncoder;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.mapeditor.CreateMapTask;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.instrument.fow.MapFlooder;
import com.calsatro.d20.dm.options.D20PreferenceModel_CreateMap;
import com.calsatro.d20.dm.portable.ImageImportUtil;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CreateImageBasedMapWRP extends D20OKCancelReadyPanel {

    /**
     * The slider's range. PixelsTumbler clamps with the literals 1 and 300 rather than these
     * constants, so both places must change together.
     */
    private static final int MIN_PIXELS_PER_CELL = 1;
    private static final int MAX_PIXELS_PER_CELL = 300;

    private final DM dm;

    private JTextField nameField;
    private JTextField moduleField;
    private JLabel statusLabel;

    /**
     * The one place the chosen colors and pixels per square live. OK reads size, colors and pixels
     * back from here, not from the widgets.
     */
    private final MapDryDockView dryDock;
    /**
     * The result of the last suggestMapSize call, refreshed by applyPixelsPerCell. It is null
     * until the constructor's final applyPixelsPerCell call.
     */
    private Dimension suggestedSize;
    private MapDimArea dimArea;
    private MapColorArea colorArea;
    private JSlider pixelsSlider;
    private D20TextFieldWithTumbler pixelsField;

    private JComboBox formatCombo;
    private JCheckBox floodCheckBox;

    /**
     * Order matters here. The view must get its pixels per square before buildLayout, because
     * buildSouthPanel seeds the slider from it. applyPixelsPerCell must run after buildLayout,
     * because it writes to dimArea and pixelsField, which are created there.
     */
    public CreateImageBasedMapWRP(DM dm, Image image, String attachmentFilePath) {
        this.dm = dm;
        this.dryDock = new MapDryDockView();
        dryDock.assignImage(image);
        D20PreferenceModel_CreateMap prefs = dm.accessPreferences().accessCreateMap();
        dryDock.setGridColor(prefs.getColorGrid());
        dryDock.setCanvasColor(prefs.getColorCanvas());
        dryDock.setMaskColor(prefs.getColorMask());
        dryDock.setPixelsPerCell(prefs.getPixelsPerSquare());
        buildLayout();
        applyPixelsPerCell(dryDock.getPixelsPerCell());
    }

    @Override
    public String getTitle() {
        return "Create Map from Image";
    }

    private void buildLayout() {
        setLayout(new BorderLayout(0, 2));
        add(buildNorthPanel(), "North");
        add(buildCenterPanel(), "Center");
        add(buildSouthPanel(), "South");
        Dimension size = dm.accessFrame().getSize();
        // Sizes the dialog to three quarters of the main frame in each direction; for example, a
        // 1200x800 frame gives 900x600.
        setPreferredSize(new Dimension((int) (size.width * 0.75), (int) (size.height * 0.75)));
        setBorder(D20LF.Brdr.padded(2));
        setResizable(true);
        setModal(true);
    }

    private JComponent buildNorthPanel() {
        D20PreferenceModel_CreateMap prefs = dm.accessPreferences().accessCreateMap();

        this.formatCombo = D20LF.Spcl.combo(D20ImageUtil.ImageFormat.CHOICES);
        // JPG is selected first as a fallback. On a non-editable combo, selecting a preference
        // value that is not among the choices leaves JPG selected.
        formatCombo.setSelectedItem("JPG");
        formatCombo.setSelectedItem(prefs.getImageFormat());
        PanelFactory.fixWidth(formatCombo, 55);

        this.nameField = D20LF.T.field("A New Map", 18);
        this.moduleField = D20LF.T.field(prefs.getModule(), 18);

        JComponent namePanel = D20LF.Pnl.labeled("Name", nameField);
        JComponent modulePanel = D20LF.Pnl.labeled("Module", moduleField);
        JComponent panel = PanelFactory.newClearPanel(new GridLayout(1, 2, 4, 0));
        panel.add(namePanel);
        panel.add(modulePanel);

        JComponent outterPanel = PanelFactory.newClearPanel();
        outterPanel.add(panel, "Center");
        outterPanel.add(D20LF.Pnl.labeled("Save As", formatCombo), "East");
        return outterPanel;
    }

    private JComponent buildSouthPanel() {
        this.dimArea = new MapDimArea();
        // The square count is display only. It follows from pixels per square, and OK takes the
        // size from the view rather than from these fields.
        dimArea.setEditable(false);
        this.colorArea = new MapColorArea(
                new GridColorUpdater(),
                new CanvasColorUpdater(),
                new MaskColorUpdater());

        this.pixelsSlider = D20LF.Spcl.slider();
        pixelsSlider.setMinimum(MIN_PIXELS_PER_CELL);
        pixelsSlider.setMaximum(MAX_PIXELS_PER_CELL);
        // The slider is seeded before its listener is attached. A change event fired now would
        // reach applyPixelsPerCell while pixelsField is still null, since it is built further
        // down.
        pixelsSlider.setValue(dryDock.getPixelsPerCell());
        pixelsSlider.addChangeListener(new SliderPixeler());

        this.floodCheckBox = MapFlooder.buildFloodControl();
        if (dm.accessPreferences().accessCreateMap().isEasyFoW())
            floodCheckBox.setSelected(true);

        this.pixelsField = new D20TextFieldWithTumbler("", new PixelsTumbler());
        // The pixels value can only change through the tumbler arrows or the slider, never by
        // typing.
        pixelsField.accessTextField().setEditable(false);

        Box box = Box.createHorizontalBox();
        box.add(dimArea);
        box.add(pixelsSlider);
        box.add(pixelsField);
        box.add(D20LF.L.labelCommon(" pixels / square"));
        box.add(Box.createHorizontalStrut(4));
        box.add(colorArea);
        box.add(Box.createHorizontalStrut(2));
        box.add(floodCheckBox);
        this.statusLabel = D20LF.L.labelCommon("", SwingConstants.CENTER, 16);

        return D20LF.Pnl.adjustable(PanelFactory.newHuggingPanelW(box));
    }

    private JComponent buildCenterPanel() {
        return LAF.Area.sPane(dryDock);
    }

    /**
     * Copies suggestedSize into the width and height fields, so suggestedSize must be set first,
     * as applyPixelsPerCell does.
     */
    private void refreshSizeDisplay() {
        StringBuffer buf = new StringBuffer();
        dimArea.setWidth(suggestedSize.width);
        dimArea.setHeight(suggestedSize.height);
        this.statusLabel.setText(buf.toString());
    }

    /**
     * The single path for changing pixels per square; the slider listener calls it, and the
     * tumbler reaches it by moving the slider. The value is set on the view before suggestMapSize
     * is asked, so the new square count reflects the new value.
     */
    private void applyPixelsPerCell(int pixels) {
        this.dryDock.setPixelsPerCell(pixels);
        this.suggestedSize = dryDock.suggestMapSize();
        refreshSizeDisplay();
        pixelsField.accessTextField().setText(Integer.toString(pixels));
    }

    /**
     * Fires on every slider value change, including those made by PixelsTumbler.
     */
    private class SliderPixeler implements ChangeListener {
        public void stateChanged(ChangeEvent e) {
            int px = ((JSlider) e.getSource()).getValue();
            CreateImageBasedMapWRP.this.applyPixelsPerCell(px);
        }
    }


    /**
     * Writes the view's rendered image to a file obtained from ImageImportUtil and returns the
     * short category from importCategoryImage. The format name is lowercased, so "PNG" becomes
     * "png" and the extension ".png". Because of that, the JPG test compares case-insensitively.
     * JPG goes through AlternateJPEGEncoder and every other format through ImageIO.write. A
     * UserVisibleException passes through unchanged; any other exception is logged and wrapped
     * with a generic message.
     */
    private short exportImage(String name, String module) throws UserVisibleException {
        String format = ((String) formatCombo.getSelectedItem()).toLowerCase();
        ImageImportUtil task = new ImageImportUtil(this.dm, "FLR", name, module, '.' + format);
        try {
            task.resolve();
            if ("JPG".equalsIgnoreCase(format))
                AlternateJPEGEncoder.encode(this.dryDock.resolveImage(), task.getFile());
            else
                ImageIO.write(this.dryDock.resolveImage(), format, task.getFile());
            return task.importCategoryImage();
        } catch (UserVisibleException e) {
            throw e;
        } catch (Exception e) {
            String message = "Failed to write map image";
            LoggingManager.warn(CreateMapWRP.class, message, e);
            throw new UserVisibleException(message, e);
        }
    }

    /**
     * Validates the name before the module, and each is trimmed, so whitespace alone counts as
     * empty. A failure moves focus to the offending field and throws, which leaves the dialog up
     * with nothing saved or written.
     */
    protected void recognizePressedOK() throws UserVisibleException {
        String mapName = nameField.getText().trim();
        if (mapName.length() == 0) {
            nameField.requestFocus();
            throw new UserVisibleException("Map must have a name.");
        }
        String module = moduleField.getText().trim();
        if (module.length() == 0) {
            moduleField.requestFocus();
            throw new UserVisibleException("Please specify a folder name.");
        }
        // The size comes straight from the view's suggestion for the current pixels per square;
        // the dimArea fields are not parsed.
        Dimension dimension = this.dryDock.suggestMapSize();
        DMMapModel model = new DMMapModel(mapName, module, dimension);
        Color gridColor = this.dryDock.getGridColor();
        LoggingManager.debug(CreateImageBasedMapWRP.class, "Applying grid color: " + gridColor);
        model.setGridColor(gridColor);
        Color canvasColor = this.dryDock.getCanvasColor();
        model.setCanvasColor(canvasColor);
        Color maskColor = this.dryDock.getMaskColor();
        model.setMaskColor(maskColor);

        // When checked, the model gets its easy fog-of-war setup, and the same flag is stored as
        // the preference default.
        boolean isEasyFoW = floodCheckBox.isSelected();
        if (isEasyFoW)
            model.establishEasyFOW();

        // Preferences are stored before the image export, so a failed export still keeps the
        // chosen module, format, colors, pixels and fog setting.
        D20PreferenceModel_CreateMap prefs = dm.accessPreferences().accessCreateMap();
        prefs.setModule(module);
        prefs.setImageFormat((String) formatCombo.getSelectedItem());
        prefs.setColorGrid(gridColor);
        prefs.setColorCanvas(canvasColor);
        prefs.setColorMask(maskColor);
        prefs.setPixelsPerSquare(this.dryDock.getPixelsPerCell());
        prefs.setEasyFoW(isEasyFoW);
        dm.savePreferences();


        // The category returned by the import links the view to the model. Only after that is the
        // model handed to CreateMapTask.
        short category = exportImage(mapName, module);
        this.dryDock.attachToMap(model, category);
        new CreateMapTask(this.dm, model, dm.accessAppBlockerView());
    }

    /**
     * Cancel returns to the source menu. The menu is shown on the owner of this dialog's window
     * and deferred with invokeLater, so it opens after the current event finishes.
     */
    protected void recognizePressedCancel() {
        final Window anchor = SwingUtilities.getWindowAncestor(this).getOwner();
        SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        new CreateMapWRP(dm).showDialog(anchor);
                    }
                }
        );
    }

    /**
     * Pushes grid color picks into the view and repaints. The starting color is read from the
     * preferences, the same value the constructor gave the view.
     */
    private class GridColorUpdater implements MapColorArea.ColorApplicator {
        public void applyColor(Color color) {
            CreateImageBasedMapWRP.this.dryDock.setGridColor(color);
            CreateImageBasedMapWRP.this.dryDock.repaint();
        }

        public Color initialColor() {
            return CreateImageBasedMapWRP.this.dm.accessPreferences().accessCreateMap().getColorGrid();
        }
    }

    /**
     * Canvas counterpart of GridColorUpdater.
     */
    private class CanvasColorUpdater implements MapColorArea.ColorApplicator {
        public void applyColor(Color color) {
            CreateImageBasedMapWRP.this.dryDock.setCanvasColor(color);
            CreateImageBasedMapWRP.this.dryDock.repaint();
        }

        public Color initialColor() {
            return CreateImageBasedMapWRP.this.dm.accessPreferences().accessCreateMap().getColorCanvas();
        }
    }

    /**
     * Mask counterpart of GridColorUpdater. Passing it non-null is what makes the fog-of-war
     * button appear.
     */
    private class MaskColorUpdater implements MapColorArea.ColorApplicator {
        public void applyColor(Color color) {
            CreateImageBasedMapWRP.this.dryDock.setMaskColor(color);
            CreateImageBasedMapWRP.this.dryDock.repaint();
        }

        public Color initialColor() {
            return CreateImageBasedMapWRP.this.dm.accessPreferences().accessCreateMap().getColorMask();
        }
    }

    /**
     * Three color buttons plus an opacity combo. The grid color keeps its RGB from the chooser and
     * takes its alpha from the combo; canvas and mask colors are applied as chosen.
     */
    static class MapColorArea extends JComponent {
        private final JComboBox opacityCombo;

        private final ColorApplicator gridApplicator;
        private final ColorApplicator canvasApplicator;
        private final ColorApplicator maskApplicator;

        /**
         * The last chosen grid RGB. Its alpha is replaced by the combo's opacity whenever it is
         * applied.
         */
        private Color gridColor;

        /**
         * Rebuilds the grid color with the combo's alpha; for example, choosing 50 sends alpha
         * 127.
         */
        private void applyGridOpacity() {
            Color color = new Color(gridColor.getRed(), gridColor.getGreen(), gridColor.getBlue(), currentOpacity());
            this.gridApplicator.applyColor(color);
        }

        /**
         * The inverse of currentOpacity. Only the exact alphas it produces (0, 63, 127, 191) map
         * back to 0, 25, 50 and 75. Any other alpha, including 255, gives 100, and a null color
         * also gives 100 with a warning.
         */
        private static int extractOpacity(Color color) {
            if (null == color) {
                LoggingManager.warn(MapColorArea.class, "Unexpected null color in extractOpacity");
                return 100;
            }

            switch (color.getAlpha()) {
                case 0:
                    return 0;
                case 63:
                    return 25;
                case 127:
                    return 50;
                case 191:
                    return 75;
            }
            return 100;
        }

        /**
         * Converts the selected percent to an alpha by truncation; 75 gives 255 × 0.75 = 191.25,
         * so 191. A null or non-numeric selection makes parseInt throw, and the result stays at
         * 255.
         */
        private int currentOpacity() {
            int opacity = 255; // 100%
            try {
                String sOpacity = (String) this.opacityCombo.getSelectedItem();
                opacity = Integer.parseInt(sOpacity);
                float pct = opacity / 100.0F;
                float fAlpha = 255.0F * pct;
                opacity = (int) fAlpha;
            } catch (NumberFormatException e) {
            }

            return opacity;
        }

        private Color canvasColor;
        private Color maskColor;

        /**
         * The mask applicator may be null; then maskColor stays null and no fog-of-war button is
         * added.
         */
        MapColorArea(ColorApplicator gridApplicator, ColorApplicator canvasApplicator, ColorApplicator maskApplicator) {
            this.gridApplicator = gridApplicator;
            this.canvasApplicator = canvasApplicator;
            this.maskApplicator = maskApplicator;

            this.gridColor = gridApplicator.initialColor();
            LoggingManager.debug(CreateImageBasedMapWRP.class, "Initial grid color: " + this.gridColor);
            this.canvasColor = canvasApplicator.initialColor();
            this.maskColor = (null != maskApplicator ? maskApplicator.initialColor() : null);

            final String[] chs = {"100", "75", "50", "25", "0"};
            this.opacityCombo = D20LF.Spcl.combo(chs);
            opacityCombo.setToolTipText("The opacity of the gridlines in %");
            // Preselects the percent matching the stored grid alpha. The listener is added only
            // afterwards, so this selection pushes no color.
            opacityCombo.setSelectedItem(Integer.toString(extractOpacity(this.gridColor)));
            opacityCombo.addActionListener(new UpdateGridColorAction());

            PanelFactory.fixWidth(opacityCombo, 55);


            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            add(LAF.Button.common(new GridColorAction()));
            add(this.opacityCombo);
            add(Box.createHorizontalStrut(4));
            add(LAF.Button.common(new CanvasColorAction()));

            if (null != this.maskColor) {
                add(Box.createHorizontalStrut(4));
                add(LAF.Button.common(new MaskColorAction()));
            }
        }

        /**
         * Re-applies the grid color each time the opacity choice changes.
         */
        private class UpdateGridColorAction implements ActionListener {
            public void actionPerformed(ActionEvent ae) {
                MapColorArea.this.applyGridOpacity();
            }
        }

        private class GridColorAction extends AbstractAction {
            private GridColorAction() {
                super("Grid...");
            }

            /**
             * A cancelled chooser returns null and leaves the color as it was. The chosen color is
             * applied with the combo's current opacity.
             */
            public void actionPerformed(ActionEvent ae) {
                Color color = JColorChooser.showDialog(MapColorArea.this, "Grid Color", MapColorArea.this.gridColor);
                if (null != color) {
                    MapColorArea.this.gridColor = color;
                    MapColorArea.this.applyGridOpacity();
                }
            }
        }

        /**
         * A cancelled chooser returns null and leaves the canvas color unchanged.
         */
        private class CanvasColorAction extends AbstractAction {
            private CanvasColorAction() {
                super("Canvas...");
            }

            public void actionPerformed(ActionEvent ae) {
                Color color = JColorChooser.showDialog(MapColorArea.this, "Canvas Color", MapColorArea.this.canvasColor);
                if (null != color) {
                    MapColorArea.this.canvasColor = color;
                    MapColorArea.this.canvasApplicator.applyColor(color);
                }
            }
        }

        /**
         * Only built when an initial mask color exists; a cancelled chooser leaves the color
         * unchanged.
         */
        private class MaskColorAction extends AbstractAction {
            private MaskColorAction() {
                super("Fog of War...");
                putValue("ShortDescription", "The color of active Fog of War Regions");
            }

            public void actionPerformed(ActionEvent ae) {
                Color color = JColorChooser.showDialog(MapColorArea.this, "Fog of War Mask Color", MapColorArea.this.maskColor);
                if (null != color) {
                    MapColorArea.this.maskColor = color;
                    MapColorArea.this.maskApplicator.applyColor(color);
                }
            }
        }

        /**
         * initialColor is read once, in the MapColorArea constructor; applyColor is called on each
         * accepted pick.
         */
        static interface ColorApplicator {
            Color initialColor();

            void applyColor(Color color);
        }
    }

    /**
     * Width and height fields for non-negative whole numbers, both starting at 50.
     */
    static class MapDimArea extends JComponent {
        private final JTextField widthField;
        private final JTextField heightField;

        MapDimArea() {
            this.widthField = D20LF.T.fieldNonNegInt(Integer.toString(50), 18);
            this.heightField = D20LF.T.fieldNonNegInt(Integer.toString(50), 18);
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            add(this.widthField);
            add(D20LF.T.labelCommon(" x ", 12));
            add(this.heightField);
            add(D20LF.L.labelCommon(" squares"));
        }

        /**
         * Also toggles enabled, so a read-only area is shown greyed out.
         */
        void setEditable(boolean isEditable) {
            this.widthField.setEditable(isEditable);
            this.heightField.setEditable(isEditable);
            this.widthField.setEnabled(isEditable);
            this.heightField.setEnabled(isEditable);
        }

        void setWidth(int width) {
            this.widthField.setText(Integer.toString(width));
        }

        void setHeight(int height) {
            this.heightField.setText(Integer.toString(height));
        }

        /**
         * Parses width, then height. The first bad value gets focus and a message: "valid" for
         * non-numeric text, "positive" for 0 or less.
         */
        Dimension resolve() throws UserVisibleException {
            int width = 0;
            try {
                width = Integer.parseInt(this.widthField.getText());
            } catch (NumberFormatException e) {
                this.widthField.requestFocus();
                throw new UserVisibleException("Please enter a valid Width.");
            }
            if (width < 1) {
                this.widthField.requestFocus();
                throw new UserVisibleException("Please enter a positive Width.");
            }
            int height = 0;
            try {
                height = Integer.parseInt(this.heightField.getText());
            } catch (NumberFormatException e) {
                this.heightField.requestFocus();
                throw new UserVisibleException("Please enter a valid Height.");
            }
            if (height < 1) {
                this.heightField.requestFocus();
                throw new UserVisibleException("Please enter a positive Height.");
            }
            return new Dimension(width, height);
        }

        /**
         * Sends focus to the width field. The null check covers a call made before the constructor
         * has assigned it.
         */
        public void requestFocus() {
            if (null != this.widthField)
                this.widthField.requestFocus();
        }
    }

    /**
     * Adds the arrow delta to the view's current value and clamps it to 1..300, so 299 + 5 gives
     * 300. It then moves the slider, whose listener applies the value. At a bound the slider value
     * does not change, so nothing further happens.
     */
    private class PixelsTumbler implements D20TumblerListener {
        public void recognizeTumblerDelta(int delta) {
            int newValue = CreateImageBasedMapWRP.this.dryDock.getPixelsPerCell() + delta;
            if (newValue > 300) {
                newValue = 300;
            } else if (newValue < 1) {
                newValue = 1;
            }
            CreateImageBasedMapWRP.this.pixelsSlider.setValue(newValue);
        }
    }
}
