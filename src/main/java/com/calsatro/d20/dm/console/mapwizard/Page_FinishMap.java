/*
 * Final wizard page that previews the map and commits it on Finish. A ConfigureMapVC supplies the
 * grid dimensions and the optional image. RenderArea paints the canvas colour, then the image
 * scaled into the grid rectangle, then the grid lines, and a magnified view while dragPoint is
 * set. Every change the configuration reports runs ConfigChangeAdapter, which recolours the
 * surrounding background, re-checks whether the wizard's OK may be enabled, and repaints.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class Page_FinishMap extends MapWizardPage {
    private final ConfigureMapVC configVC;
    private final RenderArea renderArea;

    /** Used for having no image */
    Page_FinishMap(MapWizardWRP wrp) {
        // Passes a null image, so the configuration has no image to show or save.
        this(wrp, null);
    }

    /** Used when there is an image */
    Page_FinishMap(MapWizardWRP wrp, Image image) {
        super(wrp);
        this.configVC = new ConfigureMapVC(wrp, image);
        this.renderArea = new RenderArea();

        this.configVC.addChangeListener(new ConfigChangeAdapter());
    }

    @Override
    public boolean processCancel() {
        return false;
    }

    /**
     * The last page: Finish commits the wizard.
     */
    @Override
    public WizardPage processNext() {
        return this;
    }

    @Override
    public boolean isFinisher() {
        return true;
    }

    @Override
    protected JComponent buildContent() {
        JComponent content = LAF.Area.clear();

        content.add(renderArea, BorderLayout.CENTER);
        content.add(configVC.buildContent_Initial(), BorderLayout.SOUTH);

        updateBackground();

        return content;
    }

    @Override
    protected void activate() {
        updateOkEnabled();
    }

    private void updateBackground() {
        // The area around the grid uses a colour that contrasts with the canvas so the map's edges
        // stay visible.
        renderArea.setBackground(LAF.Colors.contrast(this._wrp._def.getColorCanvas()));
    }

    private void updateOkEnabled() {
        // Runs on activation and on every configuration change, so OK tracks the current settings.
        this._wrp.setEnabled_OK(configVC.isValidToCreateMap());
    }

    /**
     * Fills a new image of the source's own size with the canvas colour and draws the source over
     * it, so transparent source pixels take the canvas colour; returns null when there is no
     * image.
     */
    BufferedImage peekImageToWrite() {
        if (configVC.hasImage()) {
            Image originalImage = configVC.peekImg();
            BufferedImage newImage = JAdvImageFactory.newFilled(originalImage.getWidth(this._wrp), originalImage.getHeight(this._wrp), this._wrp._def.getColorCanvas());
            Graphics g = newImage.getGraphics();
            try {
                g.drawImage(originalImage, 0, 0, this._wrp);
            } finally {
                g.dispose();
            }
            return newImage;
        } else
            return null;
    }

    private class RenderArea extends JPanel {
        private final Calcs calcs = new Calcs();
        private final ZoomCalcs zoomCalcs = new ZoomCalcs();

        private Point dragPoint;

        RenderArea() {
            super();
            setOpaque(true);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            final Graphics2D graf = (Graphics2D) g;

            Dimension ofComponent = getSize();
            try {
                // A grid size that cannot be resolved throws UserVisibleException, and the catch
                // below then paints a centred warning label instead of the preview.
                Dimension ofGrid = configVC._vcDim.resolve();
                // Calcs must be updated before any paint step reads its bounds; canvas, image,
                // grid and zoom are drawn in that order so each lies over the previous one.
                calcs.update(ofComponent, ofGrid);

                paintCanvas(graf);

                if (configVC.hasImage())
                    paintImage(graf);

                paintGrid(graf);

                if (null != dragPoint)
                    paintZoom(graf);

            } catch (UserVisibleException uve) {
                JAdvImageFactory.paintLabel(graf, ofComponent.width / 2, ofComponent.height / 2, "Invalid Grid Size", D20LF.F.common(18f), Color.YELLOW);
            }
        }

        /**
         * Zero when there is no image, so callers can pass the size without a null check.
         */
        private int imageWidth() {
            Image img = configVC.peekImg();
            return (null != img) ? img.getWidth(this) : 0;
        }

        private int imageHeight() {
            Image img = configVC.peekImg();
            return (null != img) ? img.getHeight(this) : 0;
        }

        private void paintZoom(Graphics2D graf) {
            // Recomputes the magnified view around dragPoint from the current grid calculations
            // and image size; nothing is drawn when it is reported as not meaningful.
            zoomCalcs.update(150, calcs, dragPoint, imageWidth(), imageHeight());
            if (!zoomCalcs.isMeaningful())
                return;

            zoomCalcs.renderZoom(graf, configVC.peekImg(), this);

            graf.setColor(_wrp._def.getColorGrid());
            zoomCalcs.renderGridAndBorder(graf, true);
        }

        private void paintCanvas(Graphics2D graf) {
            graf.setColor(_wrp._def.getColorCanvas());
            graf.fillRect(calcs._fromX, calcs._fromY, calcs._toX - calcs._fromX, calcs._toY - calcs._fromY);
        }

        private void paintImage(Graphics2D graf) {
            final int dx = 0;
            final int dy = 0;
            // Scales the whole source image into the grid rectangle, so the image fills the grid
            // exactly whatever its pixel size; dx and dy are zero shifts.
            graf.drawImage(configVC.peekImg(), calcs._fromX + dx, calcs._fromY + dy, calcs._toX + dx, calcs._toY + dy, 0, 0, imageWidth(), imageHeight(), this);
        }

        private void paintGrid(Graphics2D graf) {
            graf.setColor(_wrp._def.getColorGrid());
            graf.setStroke(new BasicStroke(1f));

            // Lines start at the grid's top-left corner and step by calcs._delta, one more line
            // than rows or columns: 3 rows give 4 horizontal lines.
            int y = calcs._fromY;

            for (int iY = 0; iY <= calcs._numRows; iY++) {
                graf.drawLine(calcs._fromX, y, calcs._toX, y);
                y += calcs._delta;
            }

            int x = calcs._fromX;

            for (int iX = 0; iX <= calcs._numCols; iX++) {
                graf.drawLine(x, calcs._fromY, x, calcs._toY);
                x += calcs._delta;
            }
        }
    }

    private class ConfigChangeAdapter implements ChangeListener {
        @Override
        public void stateChanged(ChangeEvent e) {
            updateBackground();
            updateOkEnabled();
            renderArea.repaint();
        }
    }
}
