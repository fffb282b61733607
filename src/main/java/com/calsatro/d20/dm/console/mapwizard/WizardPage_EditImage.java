/*
 * Shows a map wizard step where the user fits an image to a square grid by choosing pixels per
 * square, shifting the image by dragging, arrow keys or buttons, and setting a view zoom. Every
 * setting is stored in the wizard's shared map definition (_wrp._def), which the edit area reads
 * on each repaint, so each control writes there and then triggers a repaint. The slider, the step
 * buttons and the first load all set pixels per square through setPixelsPerSquareAndFocus, and the
 * combo's change then runs onPixelsPerSquareChanged. On Next, Calcs turns the image size and
 * pixels per square into whole squares, and buildFinishPage builds the image and unit counts
 * handed to the finish page.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.AutoLayeredPane;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;
import com.lorbenix.jadvanced.graphics.IconFactory;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class WizardPage_EditImage extends MapWizardPage {
    /**
     * Pixels per square value that means unset: while it holds, Next stays disabled, no grid is
     * drawn and Calcs gives zero units.
     */
    private static final int INITIAL_VALUE = 0;
    private final Image sourceImage;
    private final JComboBox pixelsPerSquareCombo;
    private final JSlider pixelsPerSquareSlider;
    /**
     * Set while the slider's own listener pushes its value into the combo, so
     * onPixelsPerSquareChanged does not write the value back into the slider and loop.
     */
    private boolean adjustingFromSlider = false;
    private final JCheckBox rescaleCheck;
    private final GridVC gridVC;
    private final CanvasVC canvasVC;
    private final EditImageArea editArea;
    private final JLabel imageSizeLabel, offsetLabel;
    private final AbstractButton resetOffsetButton;

    /**
     * Fields are built in dependency order: the edit area comes before the reset button, because
     * the button's action comes from the area. The grid and canvas controls share one listener
     * that only repaints the edit area.
     */
    WizardPage_EditImage(final MapWizardWRP wrp, final Image image) {
        super(wrp);

        this.sourceImage = image;

        this.editArea = new EditImageArea();
        this.imageSizeLabel = LAF.Label.common("--x--");
        this.offsetLabel = LAF.Label.common("Offset");
        // The runnable runs setOffset with 0, 0, which updates the label, hides the reset button
        // and stores the zero offset in the definition.
        this.resetOffsetButton = LAF.Button.miniX(this.editArea.buildResetOffsetAction(new Runnable() {
            public void run() {
                setOffset(new Point());
            }
        }));
        this.resetOffsetButton.setToolTipText("Reset the offset to 0, 0");

        this.setPixelsPerSquare(wrp._def.getPixelsPerCell());

        this.pixelsPerSquareCombo = buildPixelsPerSquareCombo();

        this.pixelsPerSquareSlider = D20LF.Spcl.slider();

        ChangeListener zoomChangeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                WizardPage_EditImage.this.editArea.repaint();
            }
        };

        this.rescaleCheck = LAF.Check.common("Rescale");
        this.rescaleCheck.setSelected(_wrp._def.isRescale());
        this.rescaleCheck.setToolTipText("If selected the image will be rescaled to match the pixels per square");
        this.rescaleCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                WizardPage_EditImage.this.editArea.repaint();
                WizardPage_EditImage.this.updateImageSizeLabel();
            }
        });

        this.gridVC = new GridVC(_wrp._def);
        this.gridVC.addChangeListener(zoomChangeListener);

        this.canvasVC = new CanvasVC(_wrp._def);
        this.canvasVC.addChangeListener(zoomChangeListener);
    }

    private void setPixelsPerSquare(final int value) {
        this._wrp._def.setPixelsPerCell(value);
    }

    private int getPixelsPerSquare() {
        return this._wrp._def.getPixelsPerCell();
    }

    /**
     * Fixed choices run from 10 to 300. Because the combo is editable, a typed value outside this
     * list can also become the selected item.
     */
    private JComboBox buildPixelsPerSquareCombo() {
        int[] entrys = {10, 20, 25, 50, 100, 150, 200, 250, 300};
        Integer[] comboOptions = new Integer[entrys.length];
        // Counts down from the last index, boxing each int into the Integer array the combo model
        // takes.
        for (int i = comboOptions.length; i-- > 0; )
            comboOptions[i] = entrys[i];

        D20LF.T.fieldNonNegInt(Integer.toString(getPixelsPerSquare()), 18);

        JComboBox ppcCombo = LAF.Combo.customEditorForInteger(comboOptions, D20LF.T.fieldNonNegInt("", 18));
        ppcCombo.setEditable(true);

        return ppcCombo;
    }

    /**
     * Reads the combo's current value, stores it in the definition and mirrors it onto the slider.
     * For example, typing 450 stores 450 and raises the slider maximum to 450, while picking 100
     * leaves the maximum at 300.
     */
    private void onPixelsPerSquareChanged() {
        try {
            int ppc = (Integer) this.pixelsPerSquareCombo.getSelectedItem();
            this.setPixelsPerSquare(ppc);

            // Max value on the slider should never be lower than the
            // current value.
            this.pixelsPerSquareSlider.setMaximum(Math.max(ppc, 300));

            // Skipped when the change came from the slider, which already holds this value.
            if (!this.adjustingFromSlider)
                this.pixelsPerSquareSlider.setValue(ppc);
        } catch (NumberFormatException nfx) {
            // A NumberFormatException falls back to 0, and updateNextEnabled below then disables
            // Next.
            this.setPixelsPerSquare(INITIAL_VALUE);
        }

        this.updateNextEnabled();
    }

    @Override
    public boolean processCancel() {
        return false;
    }

    /**
     * Only exactly 0, 0 shows "No Offset" in italics and hides the reset button. Any other point
     * is shown as x and y, and the button appears. In both cases the point is passed on to the
     * definition as given. The drag and key handlers pass the edit area's own _offset object.
     */
    private void setOffset(Point p) {
        if (p.x == 0 && p.y == 0) {
            this.offsetLabel.setText("No Offset");
            D20LF.F.goItalic(this.offsetLabel);
            this.resetOffsetButton.setVisible(false);
        } else {
            this.offsetLabel.setText("" + p.x + "x, " + p.y + "y");
            D20LF.F.goPlain(this.offsetLabel);
            this.resetOffsetButton.setVisible(true);
        }

        this._wrp._def.setOffset(p);
    }

    @Override
    protected JComponent buildContent() {
        JComponent t = Box.createHorizontalBox();
        t.add(new OffsetView());
        t.add(Box.createHorizontalStrut(2));
        t.add(new PixelsPerSquareView());
        t.add(Box.createHorizontalStrut(2));
        t.add(new ZoomView());

        // The stored value is selected before the change listener is attached, so this first
        // selection does not run the handler. Focus also moves to the edit area.
        this.setPixelsPerSquareAndFocus(this.getPixelsPerSquare());
        this.pixelsPerSquareCombo.addActionListener(new ContentChangedAdapter() {
            @Override
            protected void recognizeChange() {
                WizardPage_EditImage.this.onPixelsPerSquareChanged();
                WizardPage_EditImage.this.editArea.repaint();
            }
        });

        // Runs the handler once by hand, so the slider maximum, the slider value and the Next
        // button match the stored value from the start.
        this.onPixelsPerSquareChanged();

        AutoLayeredPane alp = new AutoLayeredPane();
        // The edit area scrolls inside the layered pane, and the control row floats over it as the
        // south HUD.
        alp.pokeChildren(LAF.Area.sPane(this.editArea));
        alp.pokeSouthHUD(t);

        return alp;
    }

    /**
     * Runs when the page is shown. It refreshes Next, puts the image size label on the wizard's
     * west HUD and builds a new east HUD box from the grid and canvas views.
     */
    @Override
    protected void activate() {
        this.updateNextEnabled();

        this._wrp.pokeWestHUD(ConsoleView.build("Image Size", this.imageSizeLabel));
        this.updateImageSizeLabel();

        Box box = Box.createHorizontalBox();
        box.add(this.gridVC.peekView());
        box.add(Box.createHorizontalStrut(2));
        box.add(this.canvasVC.peekView());
        this._wrp.pokeEastHUD(box);
    }

    /**
     * Uses a new Calcs each time because resolveDim raises the unit counts it holds. For a 130x95
     * image at 50, this shows 150x100 with Rescale on and 130x95 with it off.
     */
    private void updateImageSizeLabel() {
        Dimension dim = new Calcs().resolveDim();
        this.imageSizeLabel.setText("" + dim.width + "x" + dim.height);
    }

    private void updateNextEnabled() {
        // Next is enabled for any pixels per square other than 0.
        this._wrp.setEnabledNext(this.getPixelsPerSquare() != INITIAL_VALUE);
    }

    /**
     * With Rescale on, the source is drawn unscaled at the offset into a new ARGB image sized to
     * whole squares, so 130x95 at 50 gives 150x100. With Rescale off, the source size is kept. A
     * copy is made only when there is an offset, so the shifted image is clipped to the original
     * bounds. With no offset, the source image itself is passed on.
     */
    private WizardPage buildFinishPage() throws UserVisibleException {
        Calcs l = new Calcs();

        // resolveDim must run before unitsW and unitsH are read, since with Rescale on it rounds
        // them up in place.
        Dimension dim = l.resolveDim();

        Image representation;
        if (this.rescaleCheck.isSelected()) {
            BufferedImage temp = JAdvImageFactory.newImageARGB(dim.width, dim.height);
            Graphics g = temp.getGraphics();
            g.drawImage(this.sourceImage, this.editArea._offset.x, this.editArea._offset.y, this._wrp);
            g.dispose();
            representation = temp;
            this._wrp._def.setRescale(true);
        } else {
            if (this.hasOffset()) {
                BufferedImage temp = JAdvImageFactory.newImageARGB(dim.width, dim.height);
                Graphics g = temp.getGraphics();
                g.drawImage(this.sourceImage, this.editArea._offset.x, this.editArea._offset.y, this._wrp);
                g.dispose();
                representation = temp;
            } else
                representation = this.sourceImage;

            this._wrp._def.setRescale(false);
        }

        // Continuing the 130x95 at 50 example, Rescale on stores 3x2 units and Rescale off stores
        // 2x1.
        this._wrp._def.setUnitsW(l.unitsW);
        this._wrp._def.setUnitsH(l.unitsH);

        return new WizardPage_FinishMap(this._wrp, representation);
    }

    private boolean hasOffset() {
        return this.editArea._offset.x != 0 || this.editArea._offset.y != 0;
    }

    @Override
    public WizardPage processNext() {
        try {
            return buildFinishPage();
        } catch (UserVisibleException gex) {
            D20LF.Dlg.showError(this._wrp, gex);
            return null;
        } catch (OutOfMemoryError oom) {
            D20LF.Dlg.showError(this._wrp, new D20LF.OOM(oom));
        }
        return null;
    }

    @Override
    public boolean isFinisher() {
        return false;
    }

    /**
     * Selecting an item makes the combo fire its action listeners. Once buildContent has attached
     * its listener, this stores the value, syncs the slider and repaints. Focus then goes to the
     * edit area so the arrow keys reach its key listener.
     */
    private void setPixelsPerSquareAndFocus(int count){
        this.pixelsPerSquareCombo.setSelectedItem(count);
        this.editArea.requestFocus();
    }

    /**
     * Console panel with four arrow buttons, each moving the image offset one pixel, plus the
     * offset label and the reset button.
     */
    private class OffsetView extends ConsoleView {
        OffsetView() {
            super("Image Offset");
        }

        @Override
        protected JComponent buildContent() {
            Dimension dim = new Dimension(24, 24);
            Color color = D20LF.C.withAlpha(Color.BLACK, 150);

            JComponent left = LAF.Area.clear(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.HORIZONTAL;

            gbc.gridx = 0;
            gbc.gridy = 1;
            // gridheight 2 stays set for all four buttons. West and east span rows 1 to 2, north
            // spans rows 0 to 1 and south spans rows 2 to 3, so the side arrows sit between the up
            // and down arrows.
            gbc.gridheight = 2;
            left.add(LAF.Button.common(this.new OffsetAction(-1, 0, IconFactory.newTriangleIcon_W(dim, color))), gbc);

            gbc.gridx = 1;
            gbc.gridy = 0;
            left.add(LAF.Button.common(this.new OffsetAction(0, -1, IconFactory.newTriangleIcon_N(dim, color))), gbc);

            gbc.gridy = 2;
            left.add(LAF.Button.common(this.new OffsetAction(0, 1, IconFactory.newTriangleIcon_S(dim, color))), gbc);

            gbc.gridx = 2;
            gbc.gridy = 1;
            left.add(LAF.Button.common(this.new OffsetAction(1, 0, IconFactory.newTriangleIcon_E(dim, color))), gbc);

            JComponent t = LAF.Area.clear();
            t.add(offsetLabel);
            t.add(WizardPage_EditImage.this.resetOffsetButton, BorderLayout.EAST);
            // The button starts hidden. setOffset then reshows it and sets the label text when the
            // edit area's current offset is not 0, 0.
            WizardPage_EditImage.this.resetOffsetButton.setVisible(false);
            WizardPage_EditImage.this.setOffset(WizardPage_EditImage.this.editArea._offset);

            JComponent u = LAF.Area.clear();
            u.add(LAF.Area.Floating.vertical(left), BorderLayout.CENTER);
            u.add(t, BorderLayout.NORTH);

            return u;
        }

        private class OffsetAction extends AbstractAction {
            private final int dx, dy;

            OffsetAction(int dx, int dy, Icon icon) {
                this.dx = dx;
                this.dy = dy;
                this.putValue(SMALL_ICON, icon);
            }

            public void actionPerformed(ActionEvent e) {
                // adjustOffset on the edit area applies the step, and the point it returns is what
                // setOffset displays and stores.
                WizardPage_EditImage.this.setOffset(WizardPage_EditImage.this.editArea.adjustOffset(this.dx, this.dy));
            }
        }
    }

    /**
     * Zoom control in which the slider, the up and down buttons and the mouse wheel all act on
     * zoomIndex into one list of levels. applyZoom pushes that index out to every dependent.
     */
    private class ZoomView extends ConsoleView {
        private JLabel zoomLabel;
        private List<ZoomLevel> zoomLevels;
        private int zoomIndex;
        private JSlider zoomSlider;
        /** True while the slider is updated programmatically, so its listener
         *  ignores the resulting stateChanged events. */
        private boolean syncingSlider = false;

        ZoomView() {
            super("Zoom");
        }

        private void buildZoomLevels() {
            this.zoomLevels = new ArrayList<>();
            // Steps of 0.1 from 0.1 to 0.9
            for (int i = 1; i <= 9; i++)
                this.zoomLevels.add(new ZoomLevel(Double.valueOf("." + i)));

            // Integer values from 1 to 5
            for (int i = 1; i <= 5; i++)
                this.zoomLevels.add(new ZoomLevel(i));

            // Restore the stored zoom, falling back to 1.0 or else the first level.
            int persisted = this.zoomLevels.indexOf(
                    new ZoomLevel(WizardPage_EditImage.this._wrp._def.getDragGridZoom()));
            // The list holds 14 levels with 1.0 at index 9, so a stored zoom not found in the list
            // resolves to index 9.
            if (persisted > -1)
                this.zoomIndex = persisted;
            else {
                int one = this.zoomLevels.indexOf(new ZoomLevel(1.0));
                this.zoomIndex = one > -1 ? one : 0;
            }

            // Store the resolved level back so the grid zoom matches a known level.
            WizardPage_EditImage.this._wrp._def.setDragGridZoom(this.currentZoomLevel()._factor);
        }

        private ZoomLevel currentZoomLevel() {
            return this.zoomLevels.get(this.zoomIndex);
        }

        /** Applies the current zoom level to the grid zoom, the edit area, the label
         *  and the slider. */
        private void applyZoom() {
            double factor = this.currentZoomLevel()._factor;

            // The definition is written first, so the edit area and the grid stroke width read the
            // new factor when they next paint.
            WizardPage_EditImage.this._wrp._def.setDragGridZoom(factor);
            WizardPage_EditImage.this.editArea.pokeZoom(factor);
            this.updateZoomLabel();
            this.syncSliderToIndex();
        }

        @Override
        protected JComponent buildContent() {
            this.buildZoomLevels();

            this.zoomSlider = D20LF.Spcl.slider();
            this.zoomSlider.setOrientation(SwingConstants.VERTICAL);
            this.zoomSlider.setMinimum(0);
            // The slider range 0 to 13 matches the list indices, so a slider value can be used as
            // zoomIndex directly.
            this.zoomSlider.setMaximum(this.zoomLevels.size() - 1);
            Dimension sliderPref = this.zoomSlider.getPreferredSize();
            this.zoomSlider.setPreferredSize(new Dimension(sliderPref.width, 80));
            this.zoomSlider.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    // Only react to user-driven changes; ignore programmatic updates.
                    if (!ZoomView.this.syncingSlider) {
                        ZoomView.this.zoomIndex = ZoomView.this.zoomSlider.getValue();
                        ZoomView.this.applyZoom();
                    }
                }
            });
            // Set initial value to current zoomIndex.
            this.syncSliderToIndex();

            this.zoomLabel = LAF.Label.common("");
            this.updateZoomLabel();
            this.zoomLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));

            Dimension iconSize = new Dimension(14, 14);
            Color iconColor = Color.BLACK;

            JButton increase = LAF.Button.icon(IconFactory.newTriangleIcon_N(iconSize, iconColor), new AbstractAction() {
                public void actionPerformed(final ActionEvent ev) {
                    // Clamped at the last index, so pressing up at 5 keeps 5 and still reapplies
                    // it.
                    if (++ZoomView.this.zoomIndex >= ZoomView.this.zoomLevels.size())
                        ZoomView.this.zoomIndex = ZoomView.this.zoomLevels.size() - 1;
                    ZoomView.this.applyZoom();
                }
            });

            JButton decrease = LAF.Button.icon(IconFactory.newTriangleIcon_S(iconSize, iconColor), new AbstractAction() {
                public void actionPerformed(final ActionEvent ev) {
                    // Clamped at index 0, so pressing down at 0.1 keeps 0.1.
                    if (--ZoomView.this.zoomIndex < 0)
                        ZoomView.this.zoomIndex = 0;
                    ZoomView.this.applyZoom();
                }
            });

            JComponent thumb = LAF.Area.clear(new BorderLayout(0, 4));
            thumb.add(increase, BorderLayout.NORTH);
            thumb.add(this.zoomLabel, BorderLayout.CENTER);
            thumb.add(decrease, BorderLayout.SOUTH);
            PanelFactory.fixWidth(thumb, 25);

            JComponent box = Box.createHorizontalBox();
            box.add(this.zoomSlider);
            box.add(LAF.Area.Floating.vertical(thumb));

            // Use mouse wheel to change the slider value.
            D20LF.Spcl.useMouseWheelOnSlider(box, this.zoomSlider);

            return box;
        }

        private void updateZoomLabel() {
            this.zoomLabel.setText(this.currentZoomLevel().toString());
        }

        /** Moves the slider to {@link #zoomIndex} without firing the listener's side effects. */
        private void syncSliderToIndex() {
            this.syncingSlider = true;
            try {
                this.zoomSlider.setValue(this.zoomIndex);
            } finally {
                this.syncingSlider = false;
            }
        }
    }

    /**
     * Panel with step buttons around the shared combo, the shared slider and the Rescale check
     * box. Each step control routes through setPixelsPerSquareAndFocus.
     */
    private class PixelsPerSquareView extends ConsoleView {
        PixelsPerSquareView() {
            super("Pixels per Square");
        }

        @Override
        protected JComponent buildContent() {
            Dimension dim = new Dimension(14, 14);
            Color color = Color.DARK_GRAY;

            JButton decrease = LAF.Button.icon(IconFactory.newTriangleIcon_W(dim, color), new AbstractAction() {
                public void actionPerformed(final ActionEvent ev) {
                    // The lower bound is 0. Stepping down to 0 disables Next.
                    WizardPage_EditImage.this.setPixelsPerSquareAndFocus(Math.max(INITIAL_VALUE, WizardPage_EditImage.this.getPixelsPerSquare() - 1));
                }
            });

            JButton increase = LAF.Button.icon(IconFactory.newTriangleIcon_E(dim, color), new AbstractAction() {
                public void actionPerformed(final ActionEvent ev) {
                    // No upper bound here. Values above 300 raise the slider maximum in
                    // onPixelsPerSquareChanged.
                    WizardPage_EditImage.this.setPixelsPerSquareAndFocus( WizardPage_EditImage.this.getPixelsPerSquare() + 1);
                }
            });

            JComponent row = Box.createHorizontalBox();
            row.add(decrease, BorderLayout.WEST);
            row.add(Box.createHorizontalStrut(2));
            row.add(WizardPage_EditImage.this.pixelsPerSquareCombo, BorderLayout.CENTER);
            row.add(Box.createHorizontalStrut(4));
            row.add(increase, BorderLayout.EAST);

            JComponent col = LAF.Area.clear(new GridLayout(0, 1, 0, 1));
            col.add(row);

            // The slider's minimum is 1, while the combo and the step buttons allow 0.
            WizardPage_EditImage.this.pixelsPerSquareSlider.setMinimum(1);
            WizardPage_EditImage.this.pixelsPerSquareSlider.setOrientation(SwingConstants.HORIZONTAL);
            Dimension sliderPref = WizardPage_EditImage.this.pixelsPerSquareSlider.getPreferredSize();
            WizardPage_EditImage.this.pixelsPerSquareSlider.setPreferredSize(new Dimension(80, sliderPref.height));
            WizardPage_EditImage.this.pixelsPerSquareSlider.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    // The flag stays set while the combo change runs onPixelsPerSquareChanged, so
                    // that handler does not set the slider again. The finally block clears the
                    // flag even if the change throws.
                    WizardPage_EditImage.this.adjustingFromSlider = true;
                    try {
                        WizardPage_EditImage.this.setPixelsPerSquareAndFocus(
                                WizardPage_EditImage.this.pixelsPerSquareSlider.getValue());
                    } finally {
                        WizardPage_EditImage.this.adjustingFromSlider = false;
                    }
                }
            });
            col.add(WizardPage_EditImage.this.pixelsPerSquareSlider);

            col.add(LAF.Area.Floating.horizontal(WizardPage_EditImage.this.rescaleCheck));
            col.setBorder(D20LF.Brdr.padded(2, 0, 0, 0));

            // Use mouse wheel to change the slider's value.
            D20LF.Spcl.useMouseWheelOnSlider(col, WizardPage_EditImage.this.pixelsPerSquareSlider);

            return col;
        }
    }

    /**
     * Draws the image on a canvas-colored backing with the square grid over it, and turns mouse
     * drags and the left and right keys into offset changes. Offsets and grid sizes are in image
     * pixels and pass through the definition's zoom and unzoom.
     */
    private class EditImageArea extends MapTuneArea {
        private Point dragStart;

        EditImageArea() {
            super(WizardPage_EditImage.this._wrp, WizardPage_EditImage.this.sourceImage);
            this.setFocusable(true);
            this.setRequestFocusEnabled(true);
            this.addKeyListener(new Typer());

            this.setCursor(new Cursor(Cursor.MOVE_CURSOR));
            // Starts from the offset already stored in the definition.
            this._offset.setLocation(WizardPage_EditImage.this._wrp._def.getOffset());
        }

        @Override
        protected void paintImage(Graphics2D g2d) {
            int ppsq = WizardPage_EditImage.this.getPixelsPerSquare();

            if (ppsq != 0) {
                Color dark = WizardPage_EditImage.this._wrp._def.getColorCanvas();

                // Ceiling division: 130 pixels at 50 gives 2, and since 2 < 2.6 it becomes 3.
                int sqRows = this._imageW / ppsq;
                if (sqRows < (double) this._imageW / ppsq) sqRows++;
                int sqCols = this._imageH / ppsq;
                if (sqCols < (double) this._imageH / ppsq) sqCols++;

                g2d.setColor(dark);
                int fill = 0;
                // With Rescale on, the backing covers whole squares, for example 150x100 for a
                // 130x95 image at 50, marking the area the padded image will fill. With it off,
                // the backing covers only the image size.
                if (WizardPage_EditImage.this.rescaleCheck.isSelected()) {
                    fill = WizardPage_EditImage.this._wrp._def.zoom(sqRows * ppsq);
                    g2d.fillRect(0, 0, fill, WizardPage_EditImage.this._wrp._def.zoom(sqCols * ppsq));
                } else {
                    fill = WizardPage_EditImage.this._wrp._def.zoom(this._imageW);
                    g2d.fillRect(0, 0, fill, WizardPage_EditImage.this._wrp._def.zoom(this._imageH));
                }
            }

            super.paintImage(g2d);
        }

        @Override
        protected void paintOverlay(Graphics2D g2d) {
            // The grid is drawn only when pixels per square is nonzero, which also keeps both grid
            // methods from dividing by 0.
            if (WizardPage_EditImage.this.getPixelsPerSquare() != INITIAL_VALUE) {
                if (WizardPage_EditImage.this.rescaleCheck.isSelected())
                    this.paintRescaledGrid(g2d);
                else
                    this.paintUnrescaledGrid(g2d);
            }
        }

        private void setGridStroke(Graphics2D g2d) {
            g2d.setColor(WizardPage_EditImage.this._wrp._def.getColorGrid());
            // The stroke thickness should not be less than 1 and should be controlled by the Zoom.
            float strokeWidth = Math.max(1, (float) WizardPage_EditImage.this._wrp._def.getDragGridZoom());
            g2d.setStroke(new BasicStroke(strokeWidth));
        }

        /**
         * Draws lines every ppsq pixels over the rounded-up area. Horizontal lines count up to
         * sqCols and vertical lines up to sqRows. For 130x95 at 50, this draws horizontal lines at
         * 0, 50 and 100, and vertical lines at 0, 50, 100 and 150.
         */
        private void paintRescaledGrid(Graphics2D g2d) {
            int ppsq = WizardPage_EditImage.this.getPixelsPerSquare();
            int sqRows = this._imageW / ppsq;
            if (sqRows < (double) this._imageW / ppsq) sqRows++;
            int sqCols = this._imageH / ppsq;
            if (sqCols < (double) this._imageH / ppsq) sqCols++;

            setGridStroke(g2d);

            int fill = WizardPage_EditImage.this._wrp._def.zoom(sqRows * ppsq);
            for (int a = 0; a <= sqCols; a++) {
                int at = WizardPage_EditImage.this._wrp._def.zoom(a * ppsq);
                g2d.drawLine(0, at, fill, at);
            }

            fill = WizardPage_EditImage.this._wrp._def.zoom(sqCols * ppsq);
            for (int a = 0; a <= sqRows; a++) {
                int at = WizardPage_EditImage.this._wrp._def.zoom(a * ppsq);
                g2d.drawLine(at, 0, at, fill);
            }
        }

        /**
         * Keeps the image size and spreads the whole squares across it, so the spacing is the
         * image size divided by the floor count. For 130x95 at 50, the counts are 2 and 1 and the
         * spacing is 65.0 and 95.0. Vertical lines fall at 0, 65 and 130, and horizontal lines at
         * 0 and 95.
         */
        private void paintUnrescaledGrid(Graphics2D g2d) {
            int ppsq = WizardPage_EditImage.this.getPixelsPerSquare();

            int sqRows = this._imageW / ppsq;
            int sqCols = this._imageH / ppsq;


            double remainingW = (double) this._imageW / sqRows;
            double remainingH = (double) this._imageH / sqCols;

            setGridStroke(g2d);

            int fill = WizardPage_EditImage.this._wrp._def.zoom(this._imageW);
            for (int a = 0; a <= sqCols; a++) {
                int at = WizardPage_EditImage.this._wrp._def.zoom(a * remainingH);
                g2d.drawLine(0, at, fill, at);
            }

            fill = WizardPage_EditImage.this._wrp._def.zoom(this._imageH);
            for (int a = 0; a <= sqRows; a++) {
                int at = WizardPage_EditImage.this._wrp._def.zoom(a * remainingW);
                g2d.drawLine(at, 0, at, fill);
            }
        }

        @Override
        protected void mouseExited(MouseEvent ev) {
        }

        private void unzoomPoint(Point p) {
            p.x = WizardPage_EditImage.this._wrp._def.unzoom(p.x);
            p.y = WizardPage_EditImage.this._wrp._def.unzoom(p.y);
        }

        /**
         * Stores the grab point in image pixels relative to the current offset. For example, with
         * offset 10, 5 and an unzoomed press at 40, 40, dragStart becomes 30, 35.
         */
        @Override
        protected void mousePressed(MouseEvent ev) {
            this.requestFocusInWindow();
            this.dragStart = ev.getPoint();
            unzoomPoint(this.dragStart);
            // Keep the press point relative to the current offset
            this.dragStart.translate(-this._offset.x, -this._offset.y);

        }

        @Override
        protected void mouseReleased(MouseEvent ev) {
            this.dragStart = null;
        }

        @Override
        protected void mouseMoved(MouseEvent ev) {
        }

        /**
         * The offset becomes the unzoomed cursor minus the grab point, so the image pixel first
         * grabbed stays under the cursor. Continuing the press example, dragging to 50, 45 sets
         * the offset to 20, 10.
         */
        @Override
        protected void mouseDragged(MouseEvent ev) {
            Point end = ev.getPoint();
            unzoomPoint(end);
            this._offset.x = end.x - this.dragStart.x;
            this._offset.y = end.y - this.dragStart.y;
            WizardPage_EditImage.this.setOffset(this._offset);
        }

        /**
         * Only the left and right keys change the offset, by one pixel each. Any other key still
         * stores the unchanged offset and repaints.
         */
        class Typer extends KeyAdapter {
            @Override
            public void keyPressed(KeyEvent ev) {
                switch (ev.getKeyCode()) {
                    case KeyEvent.VK_LEFT:
                        EditImageArea.this._offset.x--;
                        break;
                    case KeyEvent.VK_RIGHT:
                        EditImageArea.this._offset.x++;
                        break;
                    default:
                        break;
                }
                WizardPage_EditImage.this.setOffset(EditImageArea.this._offset);
                EditImageArea.this.repaint();
            }
        }
    }

    /**
     * Takes a snapshot of the image size and pixels per square at construction. The unit counts
     * are floor divisions until resolveDim rounds them up.
     */
    private class Calcs {
        private final int imageW, imageH;
        private int unitsW, unitsH;
        private final int remainderW, remainderH;

        /**
         * This divides by pixels per square; a zero value gives zero units. For a 130x95 image at
         * 50 it gives units 2x1 and remainders 30x45.
         */
        Calcs() {
            this.imageW = WizardPage_EditImage.this.sourceImage.getWidth(WizardPage_EditImage.this._wrp);
            this.imageH = WizardPage_EditImage.this.sourceImage.getHeight(WizardPage_EditImage.this._wrp);

            int ppsq = WizardPage_EditImage.this.getPixelsPerSquare();

            this.unitsW = ppsq == 0 ? 0 : this.imageW / ppsq;
            this.unitsH = ppsq == 0 ? 0 : this.imageH / ppsq;

            this.remainderW = this.imageW - (this.unitsW * ppsq);
            this.remainderH = this.imageH - (this.unitsH * ppsq);
        }

        /**
         * With Rescale on, any remainder adds one unit on that axis, and the size becomes units
         * times ppsq. This changes unitsW and unitsH in place, so a second call on the same
         * instance would add another unit. At ppsq 0, the units become 1x1 and the size 0x0.
         */
        Dimension resolveDim() {
            if (WizardPage_EditImage.this.rescaleCheck.isSelected()) {
                if (this.remainderW > 0)
                    this.unitsW++;
                if (this.remainderH > 0)
                    this.unitsH++;

                int ppsq = WizardPage_EditImage.this.getPixelsPerSquare();

                return new Dimension(this.unitsW * ppsq, this.unitsH * ppsq);
            } else
                return new Dimension(this.imageW, this.imageH);
        }
    }
}
