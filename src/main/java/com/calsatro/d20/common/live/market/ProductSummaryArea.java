/*
 * Builds one clickable button tile per product, whose click action comes from the given provider.
 * The tile shows a thumbnail, plus the product name when not compact, and an HTML tooltip with
 * name, publisher and price. decorate switches between the selected and unselected look, and
 * MarketSlaveView.show calls it to move the highlight.
 */
package com.calsatro.d20.common.live.market;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.lf.HTMLTooltip;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;

import org.jdesktop.swingx.border.DropShadowBorder;

final class ProductSummaryArea extends JButton {
    final ProductMetaData product;

    ProductSummaryArea(ProductMetaData product, Ownership ownership, boolean compact, SelectProductActionProvider actionProvider) {
        setAction(actionProvider.buildSelectProductAction(this, ownership));
        this.product = product;

        setBorderPainted(true);
        setContentAreaFilled(false);
        setCursor(new Cursor(Cursor.HAND_CURSOR));
        setLayout(new BorderLayout());

        BalancedImageArea preview = new BalancedImageArea(product.getThumbnailURL());
        preview.setPreferredSize(new Dimension(80, 100));

        JComponent thumbnailArea = PanelFactory.newClearPanel();
        thumbnailArea.add(preview);
        thumbnailArea.setBorder(BorderFactory.createCompoundBorder(D20LF.Brdr.padded(2, 2, 0, 0), new DropShadowBorder()));

        // Compact tiles show only the thumbnail; otherwise the name fills the centre and the
        // thumbnail sits to its left.
        if(compact) {
            add(thumbnailArea, BorderLayout.CENTER);
        } else{
            add(D20LF.L.labelCommon(product.getName()), BorderLayout.CENTER);
            add(thumbnailArea,  BorderLayout.WEST);
        }

        // Every tile starts unselected.
        decorate(false);

        HTMLTooltip tooltipText = new HTMLTooltip();
        tooltipText.bold(product.getName());
        tooltipText.br().append(product.getPublisher());
        tooltipText.br().append(product.getPrice()).append(" Gold");
        setToolTipText(tooltipText.conclude());
    }

    /**
     * Selected tiles get a 1 px dark grey line border and a filled background. Unselected tiles
     * get a 1 px empty border, so the tile keeps the same size and the layout does not shift when
     * the highlight moves.
     */
    void decorate(boolean select) {
        setBorder(select ? BorderFactory.createLineBorder(Color.DARK_GRAY) : BorderFactory.createEmptyBorder(1, 1, 1, 1));

        setContentAreaFilled(select);
        repaint();
    }
}
