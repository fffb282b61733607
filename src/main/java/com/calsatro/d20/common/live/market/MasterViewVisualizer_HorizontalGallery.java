/*
 * Lays product tiles out in a centred flow inside a scroll pane that scrolls only sideways, and
 * supplies the bottom-list icons and a compact flag for this layout. When there are no products, a
 * single notice label takes the place of the tiles.
 */
package com.calsatro.d20.common.live.market;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.FlowLayout;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class MasterViewVisualizer_HorizontalGallery implements MasterViewVisualizer {
    public JComponent buildVisualizer(List<ProductSummaryArea> products) {
        // Centred, with a 4 px horizontal and 2 px vertical gap.
        JComponent productList = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 4, 2));

        // An empty list shows a notice instead of leaving the strip blank.
        if (!products.isEmpty()) {
            for (ProductSummaryArea product : products)
                productList.add(product);
        } else {
            productList.add(D20LF.L.labelCommon("The Marketplace is currently empty, please try back later."));
        }

        // The vertical scrollbar is never shown and the horizontal one always is; each arrow step
        // moves 50 px.
        JScrollPane sPane = LAF.Area.sPane(productList, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        sPane.getHorizontalScrollBar().setUnitIncrement(50);
        return sPane;
    }

    /**
     * Compares state to "active" without regard to case; any other value gives the passive icon.
     * state must not be null, since toLowerCase is called on it.
     */
    public ImageIcon buildIcon(String state) {
        if("active".equals(state.toLowerCase()))
            return new ImageIcon("res/img/icon/list-bottom-active.png");
        else
            return new ImageIcon("res/img/icon/list-bottom-passive.png");
    }

    public boolean compact() {
        return true;
    }
}
