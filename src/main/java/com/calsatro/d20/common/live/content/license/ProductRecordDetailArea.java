/*
 * Shows one product as a row: "name (id)", such as "Widget (42)", in the center with the same text
 * as its tooltip, and the purchase time on the right.
 */
package com.calsatro.d20.common.live.content.license;

import com.calsatro.d20.LAF;

import javax.swing.JLabel;

final class ProductRecordDetailArea extends AbstractDetailArea {
   ProductRecordDetailArea(ProductRecord productRecord) {
      String nameID = String.format("%s (%d)", productRecord._productName, productRecord._id);
      JLabel nameLabel = LAF.Label.left(nameID);
      nameLabel.setToolTipText(nameID);
      this.add(nameLabel, "Center");
      this.add(LAF.Label.left(productRecord._purchasedAt), "East");
   }
}
