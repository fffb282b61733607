/*
 * Holds one purchased product parsed from a line of admin-command text: id, product name and
 * purchase time, with the time kept as raw text.
 */
package com.calsatro.d20.common.live.content.license;

import org.apache.log4j.Logger;

public final class ProductRecord {
   private static final Logger LOGGER = Logger.getLogger(ProductRecord.class);
   private static final String ID_PREFIX = "ID: ";
   private static final String NAME_PREFIX = "productName: ";
   private static final String PURCHASED_PREFIX = "purchasedAt: ";
   protected final long _id;
   protected final String _productName;
   protected final String _purchasedAt;

   private ProductRecord(long id, String productName, String purchasedAt) {
      this._id = id;
      this._productName = productName;
      this._purchasedAt = purchasedAt;
   }

   /**
    * Cuts fields at marker text. For example, "[ID: 42] productName: Widget] Company: c
    * purchasedAt: t" gives id 42, name "Widget" and purchasedAt "t". The id ends at the first ']'
    * in the line. A missing marker makes indexOf return -1, so substring or parseLong throws;
    * UserRecord catches and logs that.
    */
   static ProductRecord extractRecord(String line) {
      LOGGER.debug("Product line: " + line);
      int idIndex = line.indexOf("ID: ");
      int idClose = line.indexOf(']');
      long id = Long.parseLong(line.substring(idIndex + "ID: ".length(), idClose).trim());
      String name = line.substring(line.indexOf("productName: ") + "productName: ".length(), line.indexOf("] Company:"));
      String purchasedAt = line.substring(line.indexOf("purchasedAt: ") + "purchasedAt: ".length());
      return new ProductRecord(id, name, purchasedAt);
   }
}
