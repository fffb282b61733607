/*
 * Draws a translucent blue rectangle that shrinks over 300 ms from the region's full size to
 * nothing, staying anchored at the bottom centre. When the shrink finishes, the region removes
 * itself from the pane given to the constructor. The rectangle is added and the transition started
 * only from the callback handed to JFXUtil.setOnFirstSized.
 */
package com.calsatro.d20.dm.dlc.jfx;

import javafx.animation.Transition;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import org.apache.log4j.Logger;

final class DownloadAnimationRegion extends Region {
    private static final Logger LOG = Logger.getLogger(DownloadAnimationRegion.class);
    /**
     * The initial bounds are overwritten by the first interpolate call, which recomputes position
     * and size from the region's own width and height.
     */
    private final Rectangle rectangle = new Rectangle(5.0d, 100.0d, 200.0d, 200.0d);
    private final Pane pane;

    DownloadAnimationRegion(Pane pane) {
        this.pane = pane;
        this.rectangle.setFill(new Color(0.0d, 0.0d, 1.0d, 0.25d));
        JFXUtil.setOnFirstSized(this, new Runnable() {
            @Override
            public void run() {
                DownloadAnimationRegion.this.getChildren().add(DownloadAnimationRegion.this.rectangle);
                new AttentionTransition().play();
            }
        });
    }

    private class AttentionTransition extends Transition {
        AttentionTransition() {
            setCycleDuration(Duration.millis(300.0d));
            setOnFinished(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {
                    // Removing this region from the owning pane ends the effect, so the pane must
                    // still hold the region when the 300 ms elapse.
                    DownloadAnimationRegion.this.pane.getChildren().remove(DownloadAnimationRegion.this);
                }
            });
        }

        @Override
        protected void interpolate(double fraction) {
            double totalWidth = DownloadAnimationRegion.this.getWidth();
            double totalHeight = DownloadAnimationRegion.this.getHeight();
            // Width and height shrink linearly to zero as fraction goes from 0 to 1.
            double currentWidth = totalWidth * (1.0d - fraction);
            double currentHeight = totalHeight * (1.0d - fraction);
            DownloadAnimationRegion.this.rectangle.setWidth(currentWidth);
            DownloadAnimationRegion.this.rectangle.setHeight(currentHeight);
            // Centring horizontally and pinning the bottom edge: with a 200 by 100 region at
            // fraction 0.5, the rectangle is 100 by 50 at x 50, y 50.
            DownloadAnimationRegion.this.rectangle.setX((totalWidth - currentWidth) / 2.0d);
            DownloadAnimationRegion.this.rectangle.setY(totalHeight - currentHeight);
        }
    }
}
