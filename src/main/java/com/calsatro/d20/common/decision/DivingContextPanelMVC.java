/*
 * The view nests a swappable content holder above an optional console row. diveIntoContext puts a
 * DiveInContext's content in the holder and disables every console component. exitContext puts the
 * cached default content back, re-enables the console, and then asks the subclass to refresh that
 * content.
 */
package com.calsatro.d20.common.decision;

import com.lorbenix.jadvanced.mvc.AbstractMVC;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * Two-state View that can swap between the default content and a contextual
 * &lt;sub-content&gt;. All buttons are locked while sub-content is in
 * control (hence 'context').
 */
public abstract class DivingContextPanelMVC extends AbstractMVC {

	// FIELDS
	private JComponent contentHolder;
	private JComponent consolePanel;
	private JComponent defaultContent;

	/**
	 * Must be switched off with hideConsole before the initial content is built. When it is off,
	 * consolePanel stays null.
	 */
	private boolean consoleVisible = true;

	public final void hideConsole() {
		this.consoleVisible = false;
	}

	@Override
	protected JComponent buildContent_Initial() {
		// Built once and reused on every exit, so its state persists across dives.
		this.defaultContent = buildDefaultContent();
		if (null == this.defaultContent)
			throw new IllegalStateException("buildDefaultContent() unexpectedly returned null");

		this.contentHolder = PanelFactory.newClearPanel();
		this.contentHolder.add(defaultContent, BorderLayout.CENTER);

		JComponent content = PanelFactory.newClearPanel();
		content.add(this.contentHolder, BorderLayout.CENTER);

		if (this.consoleVisible) {
			JComponent consolePanel = buildConsolePanel();
			content.add(consolePanel, BorderLayout.SOUTH);
		}

		return content;
	}

	private JComponent buildConsolePanel() {
		this.consolePanel = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		this.consolePanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));

		JComponent[] consoleComponents = buildConsoleComponents();
		for (int i = 0; i < consoleComponents.length; i++) {
			this.consolePanel.add(consoleComponents[i]);
		}

		return this.consolePanel;
	}

	protected abstract JComponent buildDefaultContent();

	protected abstract JComponent[] buildConsoleComponents();

	// THE MECHANICS

	protected abstract void updateDefaultContent();

	/**
	 * attachParent comes before buildContent so the context can reach its parent while building.
	 * Focus is requested last, once the content is in the holder.
	 */
	public final void diveIntoContext(DiveInContext subContent) {
		subContent.attachParent(this);

		setContent(subContent.buildContent());
		setConsoleEnabled(false);

		subContent.triggerFocusMonger();
	}

	public final void exitContext() {
		setContent(this.defaultContent);
		setConsoleEnabled(true);

		updateDefaultContent();
	}

	/**
	 * validate is needed because children change after the holder is displayed; without it the
	 * holder keeps its old layout.
	 */
	private void setContent(JComponent content) {
		this.contentHolder.removeAll();
		this.contentHolder.add(content, BorderLayout.CENTER);

		this.contentHolder.validate();
		this.contentHolder.repaint();
	}

	private void setConsoleEnabled(boolean enabled) {
		// With the console hidden nothing was built, so there is nothing to toggle.
		if (null == this.consolePanel)
			return;
		Component[] consoleButtons = this.consolePanel.getComponents();
		for (int i = 0; i < consoleButtons.length; i++)
			consoleButtons[i].setEnabled(enabled);
	}

}
