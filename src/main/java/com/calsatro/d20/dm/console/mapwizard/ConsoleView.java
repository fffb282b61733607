/*
 * Builds a collapsible panel: a small dark-grey header label sits at the bottom, and a content
 * area in the center holds a component supplied by the subclass through buildContent. Collapsing
 * hides only that content area. The static build methods wrap an existing component in
 * TrivialConsoleView, so no subclass is needed.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.window.WinUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class ConsoleView extends JPanel {

	private final JComponent contentArea;

	protected ConsoleView(String label, boolean buildContent, boolean decorate) {
		this.contentArea = LAF.Area.clear();

		if (decorate) {
			setBorder(D20LF.Brdr.outlinePadded(2));
			setOpaque(true);
			setBackground(D20LF.C.paper());
		}

		setLayout(new BorderLayout());

		JComponent header = buildHeader(label);

		// Subclasses whose buildContent reads their own fields pass false and call
		// addCenterContent themselves, because those fields are still unset while this constructor
		// runs.
		if (buildContent)
			addCenterContent();

		add(header, "South");
	}

	private JComponent buildHeader(String label) {
		final int HEADER_FONT_SIZE = 10;

		JLabel out = LAF.Label.common(label, HEADER_FONT_SIZE);
		out.setForeground(Color.DARK_GRAY);

		new ButtonMimicAdapter(out, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			}
		});

		return out;
	}

	public boolean isCollapsed() {
		return !this.contentArea.isVisible();
	}

	/**
	 * The header stays visible. Forcing validation lets the layout shrink or grow around the
	 * hidden or shown area before the repaint.
	 */
	public void pokeCollapsed(boolean collapsed) {
		this.contentArea.setVisible(!collapsed);

		WinUtil.forceValidate(this.contentArea);
		repaint();
	}

	protected final void addCenterContent() {
		JComponent content = buildContent();

		this.contentArea.add(content);

		add(this.contentArea, "Center");
	}

	public ConsoleView(String label) {
		this(label, true, true);
	}

	protected abstract JComponent buildContent();

	public static class TrivialConsoleView extends ConsoleView {

		private final JComponent content;

		private TrivialConsoleView(String label, JComponent content,
				boolean decorate) {

			// Passes false so buildContent is not called before content is assigned;
			// addCenterContent below runs it once the field is set.
			super(label, false, decorate);
			this.content = content;

			addCenterContent();
		}

		@Override
		protected JComponent buildContent() {
			return this.content;
		}

	}

	/**
	 * The two-argument form gives an undecorated view, with no border and no paper background.
	 */
	public static ConsoleView build(String label, JComponent content) {
		return build(label, content, false);
	}

	public static ConsoleView build(String label, JComponent content,
			boolean decorate) {

		return new TrivialConsoleView(label, content, decorate);
	}
}
