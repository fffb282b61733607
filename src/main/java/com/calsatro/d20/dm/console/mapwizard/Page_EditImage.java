/*
 * Lets the user fit an acquired image to a square grid before the map is finished. A text field
 * sets the pixels per square. A checkbox chooses whether the output is padded out to whole
 * squares. The image can be dragged or nudged to shift its offset. Every control change ends in a
 * repaint of the edit area, whose overlay draws the grid from the current pixelsPerSquare. The
 * page's own OK button, enabled only while pixelsPerSquare is above zero, runs createMap, which
 * stores the column and row counts on the shared definition and adds the finishing page with the
 * resulting image.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.AutoLayeredPane;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class Page_EditImage extends MapWizardPage {
    /**
     * Sentinel stored when the field text does not parse; being negative, it keeps the OK button
     * disabled and the grid hidden.
     */
    private static final int NO_PIXELS = -1;
    private final Image image;

    private final JButton okButton;
    private final JTextField pixelsField;
    private final JCheckBox rescaleCheck;

    private final GridVC gridVC;
    private final CanvasVC canvasVC;

    private final EditImageArea editArea;
    /**
     * Last value read from pixelsField; it starts from the definition and is refreshed on each
     * document change, so it may be zero or NO_PIXELS.
     */
    private int pixelsPerSquare;

    Page_EditImage(MapWizardWRP wrp, Image image) {
        super(wrp);
        this.image = image;
        this.editArea = new EditImageArea();
        this.pixelsPerSquare = wrp._def.getPixelsPerCell();
        this.pixelsField = D20LF.T.fieldNonNegInt(Integer.toString(this.pixelsPerSquare), 18);

        // Shared by the grid and canvas controls so any change in either redraws the preview.
        ChangeListener repaintller = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                editArea.repaint();
            }
       };

        this.rescaleCheck = LAF.Check.common("Rescale");
        this.rescaleCheck.setSelected(this._wrp._def.isRescale());
        this.rescaleCheck.setToolTipText("If selected the image will be rescaled to match the pixels per square");
        this.rescaleCheck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editArea.repaint();
			}
        	
        });

        this.gridVC = new GridVC(this._wrp._def);
        this.gridVC.addChangeListener(repaintller);

        this.canvasVC = new CanvasVC(this._wrp._def);
        this.canvasVC.addChangeListener(repaintller);

        AbstractAction createAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    createMap();
                } catch (UserVisibleException ex) {
                    D20LF.Dlg.showError(_wrp, ex);
                }
            }
        };

        this.okButton = LAF.Button.ok(createAction);
        // Stays disabled until readPixelsField finds a parseable value above zero when the content
        // is built.
        this.okButton.setEnabled(false);

        // Pressing Enter in the field acts as a click of the OK button.
        this.pixelsField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                okButton.doClick();
            }
        });
    }

    /**
     * Parses the trimmed field text into pixelsPerSquare, falls back to NO_PIXELS for any
     * non-integer text such as an empty field, then re-evaluates the OK button.
     */
    private void readPixelsField() {
        try {
            pixelsPerSquare = Integer.parseInt(pixelsField.getText().trim());
        } catch (NumberFormatException nfe) {
            pixelsPerSquare = NO_PIXELS;
        }

        updateOkButton();
    }

    @Override
    public boolean processCancel() {
        return false;
    }

    /**
     * This page moves on through its own buttons, which add the next page.
     */
    @Override
    public WizardPage processNext() {
        return null;
    }

    @Override
    public boolean isFinisher() {
        return false;
    }

    @Override
    protected JComponent buildContent() {
        // The listener is attached here rather than in the constructor, and the direct
        // readPixelsField call below sets the initial button state from the starting text.
        pixelsField.getDocument().addDocumentListener(new ContentChangedAdapter() {
            @Override
            protected void recognizeChange() {
                readPixelsField();
                editArea.repaint();
            }
        });

        readPixelsField();

        Box controls = Box.createHorizontalBox();
        controls.add(buildZoomCombo());
        controls.add(Box.createHorizontalStrut(8));
        controls.add(LAF.Label.common("Pixels / Square "));
        controls.add(pixelsField);
        controls.add(Box.createHorizontalStrut(2));
        controls.add(rescaleCheck);
        controls.add(Box.createHorizontalStrut(4));
        controls.add(gridVC.buildView());
        controls.add(Box.createHorizontalStrut(2));
        controls.add(canvasVC.buildView());
        controls.add(Box.createHorizontalStrut(10));
        controls.add(okButton);
        controls.add(Box.createHorizontalStrut(4));

        controls.setBorder(D20LF.Brdr.outlinePadded(4));
        controls.setOpaque(true);
        controls.setBackground(D20LF.C.paper());

        // The controls float centred inside a bottom-hugging panel with 20 pixels of padding below
        // it, and the AutoLayeredPane stacks that panel over the scrolling edit area so the bar
        // sits on top of the image.
        JPanel controlsFloater = LAF.Area.Floating.both(controls);
        controlsFloater.setBorder(D20LF.Brdr.padded(0, 0, 20, 0));
        JPanel controlsBounding = LAF.Area.Hugging.bottom(controlsFloater);

        AutoLayeredPane mockForLayout = new AutoLayeredPane();
        mockForLayout.pokeChildren(LAF.Area.sPane(editArea), controlsBounding);

        return mockForLayout;
    }

    private JComponent buildZoomCombo() {
        // Seven levels: 0.25, 0.5 and the whole factors 1 through 5.
        Vector<ZoomLevel> vZooms = new Vector<>();
        vZooms.add(new ZoomLevel(0.25));
        vZooms.add(new ZoomLevel(0.5));
        for (int i = 1; i <= 5; i++) {
            vZooms.add(new ZoomLevel(i));
        }

        final JComboBox comboZooms = D20LF.Spcl.combo(vZooms);
        comboZooms.setSelectedItem(new ZoomLevel(this._wrp._def.getDragGridZoom()));
        // Choosing a level saves it on the definition, where the grid stroke width reads it, and
        // also passes it to the edit area.
        comboZooms.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ZoomLevel zoom = (ZoomLevel) comboZooms.getSelectedItem();
                _wrp._def.setDragGridZoom(zoom._factor);
                editArea.pokeZoom(zoom._factor);
            }
        });

        PanelFactory.fixWidth(comboZooms, (int) (1.15 * comboZooms.getPreferredSize().width));
        return D20LF.Pnl.labeled("Zoom", comboZooms);
    }

    @Override
    protected void activate() {
        // The wizard's own OK stays off on this page because progress goes through okButton.
        this._wrp.setEnabled_OK(false);
    }

    private void updateOkButton() {
        if (pixelsPerSquare <= 0)
            okButton.setEnabled(false);
        else
            okButton.setEnabled(true);
    }

    /**
     * Counts whole squares by integer division and keeps the leftover pixels. Example: a 1030 by
     * 610 image at 50 pixels per square gives 20 columns and 12 rows, with 30 and 10 pixels left
     * over. With Rescale selected, each leftover bumps its count to give 21 by 13 and a new 1050
     * by 650 ARGB canvas with the image drawn at the dragged offset. Otherwise the image passes on
     * unchanged. Relies on okButton being enabled only for a positive pixelsPerSquare, since zero
     * would divide by zero.
     */
    private void createMap() throws UserVisibleException {
        int width = image.getWidth(this._wrp);
        int height = image.getHeight(this._wrp);
        int cols = width / pixelsPerSquare;
        int rows = height / pixelsPerSquare;

        int extraPixelsOnRight = width - cols * pixelsPerSquare;
        int extraPixelsOnBottom = height - rows * pixelsPerSquare;

        Image result;
        if (rescaleCheck.isSelected()) {
            if (extraPixelsOnRight > 0)
                cols++;
            if (extraPixelsOnBottom > 0)
                rows++;
            BufferedImage canvas = JAdvImageFactory.newImageARGB(cols * pixelsPerSquare, rows * pixelsPerSquare);
            Graphics g = canvas.getGraphics();
            g.drawImage(image, this.editArea._offset.x, this.editArea._offset.y, this._wrp);
            result = canvas;
            this._wrp._def.setRescale(true);
        } else {
            result = image;
            this._wrp._def.setRescale(false);
        }

        this._wrp._def.setUnitsW(cols);
        this._wrp._def.setUnitsH(rows);
        this._wrp.addPage(new Page_FinishMap(this._wrp, result));
    }

    /**
     * Edit surface built on MapTuneArea; it takes keyboard focus so arrow keys can nudge the
     * image, and it turns mouse drags into changes of the inherited _offset, which createMap
     * reads.
     */
    private class EditImageArea extends MapTuneArea {
        private Point dragStart;

        EditImageArea() {
            super(Page_EditImage.this._wrp, image);

            setFocusable(true);
            setRequestFocusEnabled(true);

            addKeyListener(new Typer());
        }

        @Override
        protected void paintImage(Graphics2D g2) {
            Color canvasColor = _wrp._def.getColorCanvas();

            g2.setColor(canvasColor);
            int maxW;
            int maxH;
            // The canvas fill covers the rounded-up square area when rescaling with a usable square
            // size and only the image size otherwise, matching what createMap produces.
            if(rescaleCheck.isSelected() && pixelsPerSquare > 0){
                // Rounds the square count up: 1030 pixels at 50 per square gives 20 by integer
                // division, which is below 20.6, so 21 squares and a 1050-pixel fill before
                // zooming.
                int num_w = _imageW / pixelsPerSquare;
                if (num_w < (double) _imageW / pixelsPerSquare)
                    num_w++;
                int num_h = _imageH / pixelsPerSquare;
                if (num_h < (double) _imageH / pixelsPerSquare)
                    num_h++;
                maxW = _wrp._def.zoom(num_w * pixelsPerSquare);
                maxH = _wrp._def.zoom(num_h * pixelsPerSquare);
            }else{
            	maxW = _wrp._def.zoom(_imageW);
                maxH = _wrp._def.zoom(_imageH);
            }
            
            g2.fillRect(0, 0,
                   maxW, maxH);
            super.paintImage(g2);
        }

        @Override
        protected void paintOverlay(Graphics2D g2) {
            // No grid is drawn while the field does not parse or holds zero.
            if (pixelsPerSquare > 0) {
            	if (rescaleCheck.isSelected())
            		paintRescaledGrid(g2);
                else
                	paintUnrescaledGrid(g2);
            }
        }

        private void applyGridStroke(Graphics2D g2) {
            g2.setColor(_wrp._def.getColorGrid());
            // Line width follows the zoom factor but never drops under one: zoom 0.25 draws 1,
            // zoom 3 draws 3.
            final float width = Math.max(1f, (float) _wrp._def.getDragGridZoom());
            g2.setStroke(new BasicStroke(width));
        }

        /**
         * Draws num_h + 1 horizontal and num_w + 1 vertical lines at whole multiples of
         * pixelsPerSquare, with counts rounded up as in paintImage so the grid matches the padded
         * canvas createMap builds.
         */
        private void paintRescaledGrid(Graphics2D g2){
            int num_w = _imageW / pixelsPerSquare;
            if (num_w < (double) _imageW / pixelsPerSquare)
                num_w++;
            int num_h = _imageH / pixelsPerSquare;
            if (num_h < (double) _imageH / pixelsPerSquare)
                num_h++;

            applyGridStroke(g2);
            int maxW = _wrp._def.zoom(num_w * pixelsPerSquare);
            for (int iY = 0; iY <= num_h; iY++) {
                int y = _wrp._def.zoom(iY * pixelsPerSquare);
                g2.drawLine(0, y, maxW, y);
            }

            int maxH = _wrp._def.zoom(num_h * pixelsPerSquare);
            for (int iX = 0; iX <= num_w; iX++) {
                int x = _wrp._def.zoom(iX * pixelsPerSquare);
                g2.drawLine(x, 0, x, maxH);
            }
        }

        /**
         * Without padding, the image is split into the floor count of squares and each square is
         * stretched to fill the whole image. Example: 1030 pixels at 50 per square gives 20
         * columns of 51.5 pixels, so the last line lands on the image edge.
         */
        private void paintUnrescaledGrid(Graphics2D g2) {
            int num_w = _imageW / pixelsPerSquare;
            int num_h = _imageH / pixelsPerSquare;

            double delta_w = (double) _imageW / num_w;
            double delta_h = (double) _imageH / num_h;

            applyGridStroke(g2);
            int maxW = _wrp._def.zoom(_imageW);
            for (int iY = 0; iY <= num_h; iY++) {
                int y = _wrp._def.zoom(iY * delta_h);
                g2.drawLine(0, y, maxW, y);
            }

            int maxH = _wrp._def.zoom(_imageH);
            for (int iX = 0; iX <= num_w; iX++) {
                int x = _wrp._def.zoom(iX * delta_w);
                g2.drawLine(x, 0, x, maxH);
            }
        }

        @Override
        protected void mouseExited(MouseEvent e) {
        }

        private void unzoomPoint(Point p) {
            p.x = _wrp._def.unzoom(p.x);
            p.y = _wrp._def.unzoom(p.y);
        }

        /**
         * Stores the grab point in unzoomed coordinates relative to the current offset. Example in
         * unzoomed units: pressing at x 20 with offset 10 stores 10; dragging to x 30 then sets
         * offset 20, so the image follows the pointer by the same 10 units.
         */
        @Override
        protected void mousePressed(MouseEvent e) {
            requestFocusInWindow();
            dragStart = e.getPoint();
            unzoomPoint(dragStart);
            dragStart.translate(-_offset.x, -_offset.y);

            // A double click submits the page through the OK button.
            if (e.getClickCount() == 2)
                okButton.doClick();
        }

        @Override
        protected void mouseReleased(MouseEvent e) {
            dragStart = null;
        }

        @Override
        protected void mouseMoved(MouseEvent e) {
        }

        /**
         * Keeps the grabbed image point under the pointer by subtracting dragStart from the
         * unzoomed pointer position.
         */
        @Override
        protected void mouseDragged(MouseEvent e) {
            Point p = e.getPoint();
            unzoomPoint(p);
            _offset.x = p.x - dragStart.x;
            _offset.y = p.y - dragStart.y;
        }

        /**
         * Only the left and right arrows change the offset, by one unit per press; every key press
         * repaints.
         */
        class Typer extends KeyAdapter {
            @Override
            public void keyPressed(KeyEvent e) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_LEFT:
                        _offset.x = _offset.x - 1;
                        break;
                    case KeyEvent.VK_RIGHT:
                        _offset.x = _offset.x + 1;
                        break;
                }

                repaint();
            }
        }
    }
}
