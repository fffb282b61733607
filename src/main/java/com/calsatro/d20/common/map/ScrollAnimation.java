/*
 * Steps through a fixed image array on a Swing Timer. start sets WAITING; the first tick switches
 * to ANIMATING without advancing, and later ticks advance one frame until the last, where the
 * state becomes DONE. The timer keeps firing after DONE; stop halts it, marks STOPPED and rewinds
 * to frame 0.
 */
package com.calsatro.d20.common.map;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class ScrollAnimation {
    private Image[] images;
    private final Timer timer;
    private int frame;

    static final int WAITING = 0;
    static final int ANIMATING = 1;
    static final int DONE = 2;
    static final int STOPPED = 3;
    int state;

    public ScrollAnimation(final Image[] images, int delay, int initialDelay) {
        frame = 0;
        this.images = new Image[images.length];
        this.images = images;
        timer = new Timer(delay, new AnimationAction());
        timer.setInitialDelay(initialDelay);
    }

    public int getState() {
        return state;
    }

    public Image getCurrentImage() {
        return images[frame];
    }

    private class AnimationAction implements ActionListener {
        /**
         * The first tick after start only changes the state, so frame 0 stays visible for a full
         * delay; with 3 images, ticks show frames 0, 1, 2 and the fourth tick sets DONE.
         */
        public void actionPerformed(ActionEvent evt) {
            boolean skipIncrement = false;

            if (state == WAITING) {
                state = ANIMATING;
                skipIncrement = true;
            }

            if (state == ANIMATING) {
                if (frame < images.length - 1) {
                    if (skipIncrement == false) {
                        frame++;
                    }
                } else {
                    state = DONE;
                }
            }
        }
    }

    public void start() {
        state = WAITING;
        timer.start();
    }

    public void stop() {
        timer.stop();
        state = STOPPED;
        frame = 0;
    }
}
