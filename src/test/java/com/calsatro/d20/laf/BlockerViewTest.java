/*
 * Checks BlockerView's blocking overlay: a null banner must still let the overlay lay out, and a
 * second cancel button must take the first one's place in the overlay.
 */
package com.calsatro.d20.laf;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class BlockerViewTest {

	/**
	 * Sizes the view and starts blocking, then flushes the event queue with an empty invokeAndWait
	 * so work queued by startBlocking has run; exactly one component in layer 100 is expected, and
	 * it is returned as the overlay.
	 */
	private static Container blockingOverlay(BlockerView view) throws Exception {
		view.setSize(300, 300);
		view.startBlocking();
		SwingUtilities.invokeAndWait(() -> {});
		Component[] overlays = view.getComponentsInLayer(100);
		assertEquals(1, overlays.length);
		return (Container) overlays[0];
	}

	@Test
	void aNullBannerLeavesTheOverlayToBeLaidOut() throws Exception {
		BlockerView view = new BlockerView(new JPanel());
		Container overlay = blockingOverlay(view);

		// The test passes as long as the layout below throws nothing.
		view.setBanner(null);
		// the banner is applied on the event thread, the layout after it
		SwingUtilities.invokeAndWait(overlay::doLayout);
	}

	@Test
	void aNewCancelButtonTakesThePlaceOfTheOldOne() throws Exception {
		BlockerView view = new BlockerView(new JPanel());
		Container overlay = blockingOverlay(view);
		JButton first = new JButton("Cancel"), second = new JButton("Cancel");

		view.setCancelButton(first);
		view.setCancelButton(second);

		// The replaced button has been detached, and the new one sits directly in the overlay.
		assertNull(first.getParent());
		assertSame(overlay, second.getParent());
	}
}
