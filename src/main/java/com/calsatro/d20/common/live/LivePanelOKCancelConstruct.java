/*
 * Lays out a titled form: title on top, a padded center holding an optional logo above the
 * caller's component, and a south row with OK and Cancel buttons built from the given actions. A
 * Control decides whether the logo appears and whether the center is wrapped to hug the north
 * edge; DefaultControl turns both on and MaxRealEstateControl turns both off. Only the OK button
 * is kept, so the OK helpers can click or enable it programmatically.
 */
package com.calsatro.d20.common.live;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.jadvanced.panel.PanelFactory;
import com.lorbenix.jadvanced.panel.StretchImagePanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;

public class LivePanelOKCancelConstruct extends JComponent {

	private final JButton okButton;

	public LivePanelOKCancelConstruct(String title, JComponent center, Action okAction, Action cancelAction) {
		this(title, center, okAction, cancelAction, new DefaultControl());
	}

	public LivePanelOKCancelConstruct(String title, JComponent center, Action okAction, Action cancelAction,
			Control control) {
		JComponent south = LivePanel_Abstract.buildContent_South();
		// Buttons centered with a 2-pixel horizontal gap and no vertical gap.
		south.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 0));
		south.add(this.okButton = LAF.Button.ok(okAction));
		south.add(LAF.Button.cancel(cancelAction));

		JComponent content = LivePanel_Abstract.buildContent_Center();
		// 16-pixel vertical gap between the logo and the center component.
		content.setLayout(new BorderLayout(0, 16));

		if (control.includeLogo()) {
			StretchImagePanel logo = new StretchImagePanel("res/img/d20pro-256.png");
			logo.setPreferredSize(new Dimension(128, 128));
			content.add(PanelFactory.newFloatingPanelH(logo), BorderLayout.NORTH);
		}

		if (control.centerHugsNorth()) {
			center = PanelFactory.newHuggingPanelN(center);
		}

		content.add(center);

		this.setLayout(new BorderLayout());
		this.add(LivePanel_Abstract.buildContent_Title(title), BorderLayout.NORTH);
		this.add(content, BorderLayout.CENTER);

		this.add(south, BorderLayout.SOUTH);
	}

	public void pressOK() {
		// doClick fires the OK action on the calling thread; pressOKQueued instead defers the
		// click to a later Swing event.
		this.okButton.doClick();
	}

	public void pressOKQueued() {
		SwingSafe.runLater(new SafeRunnable("doClick( AbstractButton )") {
			protected void safeRun() {
				okButton.doClick();
			}
		});
	}

	public void setEnabledOK(boolean enabled) {
		this.okButton.setEnabled(enabled);
	}

	public static interface Control {
		public boolean includeLogo();

		public boolean centerHugsNorth();
	}

	public static class DefaultControl implements Control {
		public boolean includeLogo() {
			return true;
		}

		public boolean centerHugsNorth() {
			return true;
		}
	}

	public static class MaxRealEstateControl implements Control {
		public boolean includeLogo() {
			return false;
		}

		public boolean centerHugsNorth() {
			return false;
		}
	}

	/**
	 * Lets another component's action event click OK, firing the same action as the button.
	 */
	public ActionListener buildPressOKListener() {
		return new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				pressOK();
			}
		};
	}
}
