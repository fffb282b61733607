/*
 * A modal dialog panel that shows announcement HTML in a read-only editor pane, with a checkbox
 * asking whether to show it again. The checkbox starts ticked, so closing the dialog without
 * touching it retains the announcement. isRetaining reports the checkbox state once the dialog has
 * closed. The HTML is not set in the constructor. A short-lived thread queues setText on the Swing
 * event thread, so the text arrives after construction.
 */
package com.calsatro.d20.common.psa;

import com.calsatro.common.threading.SafeThread;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKReadyPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

public class PublicServiceAnnouncementWRP extends D20OKReadyPanel {
	private final JCheckBox retainCheckBox;

	public PublicServiceAnnouncementWRP(final String html) {
		JEditorPane viewer = LAF.Text.html();
		// Read-only so the announcement text cannot be altered in the dialog.
		viewer.setEditable(false);

		JComponent viewerFlying = LAF.Area.color(Color.WHITE);
		viewerFlying.setBorder(BorderFactory.createLoweredBevelBorder());
		viewerFlying.add(viewer, BorderLayout.CENTER);

		this.retainCheckBox = D20LF.Bttn.check("Show this announcement next time");
		// Ticked by default; the launcher suppresses the announcement only when this is cleared.
		retainCheckBox.setSelected(true);
		retainCheckBox.setForeground(Color.GRAY);

		JComponent watermarkedPanel = LAF.Area.clear();
		watermarkedPanel.setBorder(D20LF.Brdr.padded(4, 0, 0, 0));
		watermarkedPanel.add(LAF.Label.dialog("Please read this important announcement:"), BorderLayout.NORTH);
		watermarkedPanel.add(LAF.Area.sPane(viewerFlying), BorderLayout.CENTER);
		watermarkedPanel.add(LAF.Area.Floating.horizontal(retainCheckBox), BorderLayout.SOUTH);

		setLayout(new BorderLayout());
		add(watermarkedPanel);
		setPreferredSize(new Dimension(600, 400));

		// Modal, so showDialog holds the user in this dialog until it is dismissed.
		setModal(true);

		class Setter extends SafeThread {

			Setter() {
				super(Setter.class.getName());
			}

			@Override
			protected void safeRun() {
				// Queued with invokeLater so setText runs on the event thread once the events
				// ahead of it have run; until then the pane is empty.
				SwingUtilities.invokeLater(() -> viewer.setText(html));
			}

		}
		new Setter().start();
	}

	/**
	 * Meant to be read after the dialog closes, when the user's choice is final.
	 */
	public boolean isRetaining() {
		return retainCheckBox.isSelected();
	}

	@Override
	public String getTitle() {
		return "Public Service Announcement";
	}
}
