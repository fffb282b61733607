package com.calsatro.d20.common.live;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The player's launch panel filled from a launch file, as its Open Launch File action fills it.
 */
class LivePanel_LaunchPlayerTest {
	@Test
	void launchFileFillsTheFields() throws Exception {
		final LivePanel_LaunchPlayer panel = new LivePanel_LaunchPlayer();
		SwingUtilities.invokeAndWait(() -> {
			panel.accessContent();
			// the launch file's alias, password, IP and port
			panel.populate("ann", "secret", "10.0.0.7", "7000");
		});

		assertEquals("ann", panel.accessUsername());
		assertEquals("secret", new String(panel.accessPassword()));
		assertEquals("10.0.0.7", panel.accessIP());
	}
}
