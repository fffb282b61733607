/*
 * Bridges the marketplace web page and Java. It pushes state into the page by calling page-level
 * script functions through the WebEngine, and answers ownership queries by delegating to
 * MarketplaceNode. The local gold count changes only through setGoldAvailable, which sends each
 * new value to the page. The buy and redeem methods update that count and then call the page's
 * matching completion function.
 */
package com.calsatro.d20.dm.dlc.jfx;

import javafx.scene.web.WebEngine;

import org.apache.log4j.Logger;

public final class MarketplaceJavascriptInterop {
    private static final Logger LOG = Logger.getLogger(MarketplaceJavascriptInterop.class);
    private final WebEngine engine;
    /**
     * The last gold value sent to the page; the buy and redeem methods compute new totals from it.
     */
    private int goldAvailable;
    private final MarketplaceNode marketplace;

    public MarketplaceJavascriptInterop(MarketplaceNode join, WebEngine webEngine) {
        this.marketplace = join;
        this.engine = webEngine;
    }

    public void setGoldAvailable(int goldAvailable) {
        this.goldAvailable = goldAvailable;
        // WebEngine script calls must run on the JavaFX thread, so callers of these methods have
        // to be on that thread.
        this.engine.executeScript("SetGoldAvailable(" + goldAvailable + ")");
    }

    public void updateWhetherUserOwnsTheProduct() {
        this.engine.executeScript("UpdateWhetherUserOwnsTheProduct()");
    }

    /**
     * Delegates the ownership check to the marketplace and logs the answer at debug level.
     */
    public boolean userOwnsProduct(String productUID) {
        boolean owns = this.marketplace.userOwnsProduct(productUID);
        LOG.debug("userOwnsProduct(" + productUID + ") -> " + (owns ? "true" : "false") + "");
        return owns;
    }

    public void redeemCode(String code) {
        System.out.println("redeemCode(" + code + ")");
        boolean success = true;
        this.engine.executeScript("CompleteBuyGoldModal(" + (success ? "true" : "false") + ")");
        if (success) {
            setGoldAvailable(this.goldAvailable + 200);
        }
        String message = "A message.".replaceAll("\"", "\\\"");
        this.engine.executeScript("CompleteRedeemCodeModal(" + (success ? "true" : "false") + ",\"" + message + "\")");
    }

    public void buyGold(int amount) {
        System.out.println("buyGold(" + amount + ")");
        boolean success = true;
        if (success) {
            setGoldAvailable(this.goldAvailable + amount);
        }
        String message = "A message.".replaceAll("\"", "\\\"");
        this.engine.executeScript("CompleteBuyGoldModal(" + (success ? "true" : "false") + ",\"" + message + "\")");
    }

    public void buyProduct(String modelId) {
        System.out.println("buyProduct(" + modelId + ")");
        int cost = 100;
        boolean success = true;
        if (success) {
            // Gold is reduced and the page is told to recheck ownership before the purchase modal
            // is completed.
            setGoldAvailable(this.goldAvailable - cost);
            updateWhetherUserOwnsTheProduct();
        }
        String message = "A message.".replaceAll("\"", "\\\"");
        this.engine.executeScript("CompleteBuyProductModal(" + (success ? "true" : "false") + ",\"" + message + "\")");
    }

    public void downloadProduct(String modelId) {
        System.out.println("downloadProduct(" + modelId + ")");
    }
}
