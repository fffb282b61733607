/*
 * Stacks product tiles in one column with 8 px between rows inside a vertically scrolling pane,
 * and supplies the left-list icons and a non-compact flag. Unlike the gallery, an empty list shows
 * no notice.
 */
package com.calsatro.d20.common.live.market;

import com.calsatro.d20.LAF;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.GridLayout;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

final class MasterViewVisualizer_Tabular implements MasterViewVisualizer {

    public JComponent buildVisualizer(List<ProductSummaryArea> products) {
        JComponent productList = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 8));

        for (ProductSummaryArea product : products)
            productList.add(product);

        // The grid is wrapped in a hugging panel before it goes into the scroll pane.
        return LAF.Area.sPane(PanelFactory.newHuggingPanelN(productList));
    }

    public ImageIcon buildIcon(String state) {
        if("active".equals(state.toLowerCase()))
            return new ImageIcon("res/img/icon/list-left-active.png");
        else
            return new ImageIcon("res/img/icon/list-left-passive.png");
    }

    /**
     * Returns false, the opposite of the horizontal gallery's flag.
     */
    public boolean compact() {
        return false;
    }
}
