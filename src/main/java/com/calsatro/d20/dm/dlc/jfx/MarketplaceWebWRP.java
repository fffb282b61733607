/*
 * A Swing window panel that embeds the marketplace's JavaFX scene through a JFXPanel. The
 * MarketplaceNode is created on the JavaFX thread after the panel exists, the window is sized
 * relative to the screen, and the node is shut down when the window closes.
 */
package com.calsatro.d20.dm.dlc.jfx;

import com.calsatro.d20.common.live.LiveFrameWRP;
import com.calsatro.d20.dm.DM;
import com.calsatro.lf.win.MGWindowReadyPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;

public final class MarketplaceWebWRP extends MGWindowReadyPanel {
    private final DM dm;
    /**
     * Null until the JavaFX task has run, which is why recognizeWindowClosed checks for null.
     */
    private MarketplaceNode marketplaceNode;

    public MarketplaceWebWRP(DM dm) {
        this.dm = dm;
        this.marketplaceNode = null;

        // Creating the JFXPanel starts the JavaFX runtime, which the Platform.runLater call just
        // below needs.
        final JFXPanel jfxPanel = new JFXPanel();
        Platform.runLater(new Runnable() {
            public void run() {
                Platform.setImplicitExit(false); // Keep the JavaFX runtime alive after its last window closes

                marketplaceNode = new MarketplaceNode(MarketplaceWebWRP.this.dm, MarketplaceWebWRP.this);

                // The scene must be created on the JavaFX application thread
                Scene scene = new Scene(marketplaceNode);

                jfxPanel.setScene(scene);
            }
        });
        setLayout(new BorderLayout());
        add(jfxPanel);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        // Width is the smaller of 1024 and 90% of the screen width: a 1280-pixel screen gives
        // 1024, a 1000-pixel screen gives 900. Height is 80% of the screen height.
        int w = 1024;
        int w2 = (int) (screenSize.width * .9);
        w = Math.min(w, w2);

        int h = (int) (screenSize.height * .8);

        setPreferredSize(new Dimension(w, h));
        setResizable(true);
    }

    @Override
    public String getTitle() {
        return LiveFrameWRP.decorateTitle("d20Pro Marketplace");
    }

    @Override
    protected void recognizeWindowClosed(WindowEvent event) {
        if (null != marketplaceNode) {
            marketplaceNode.shutdown();
        }
    }
}
