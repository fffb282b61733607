/*
 * Calls keepAlive on a fixed interval until a tick limit is reached, then stops its Swing timer;
 * resetCounter grants a fresh allowance.
 */
package com.calsatro.d20.common.live.content;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import org.apache.log4j.Logger;

public final class KeepAliveTimer {

	private static final Logger LOG = Logger.getLogger(KeepAliveTimer.class);

	private final Timer timer;
	private int count = 0;

	public KeepAliveTimer(final AdminManagerWRP wrp, final int millis, final int maxCount) {
		this.timer = new Timer(millis, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Post-increment: with maxCount 3, the ticks at count 0, 1 and 2 send keep-alives
				// and the fourth tick stops the timer.
				if (count++ < maxCount) {
					LOG.debug("Keep alive!");
					wrp.keepAlive();
				} else {
					LOG.info("Max count reached: " + maxCount);
					stop();
				}
			}
		});
	}

	public void start() {
		LOG.debug("Start");
		this.timer.start();
	}

	public void stop() {
		LOG.debug("Stop");
		this.timer.stop();
	}

	public void resetCounter() {
		this.count = 0;
	}
}
