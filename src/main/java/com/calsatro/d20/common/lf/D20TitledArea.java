/*
 * Wraps content in a padded background panel with a bold, centred title above it, separated by a
 * line. Optional components on either side of the title are balanced to equal widths, so the title
 * stays centred. The content's preferred width at construction time fixes the title bar's width.
 * All constructors lead to the four-argument form, and an Action becomes a mini-X button on the
 * east side.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class D20TitledArea extends JComponent
{
	private JLabel titleLabel;

	private JComponent titleBar;

	private JComponent contentPanel;

	public D20TitledArea(String title, JComponent content)
	{
		// The cast selects the JComponent overload, because a bare null would be ambiguous with
		// the Action overload.
		this(title, content, (JComponent) null);
	}

	public D20TitledArea(String title, JComponent content, JComponent customAlignNorth)
	{
		this(title, content, null, customAlignNorth);
	}

	public D20TitledArea(String title, JComponent content, JComponent customAlignWest, Action actionPoke)
	{
		this(title, content, customAlignWest, LAF.Button.miniXInWrapper(actionPoke));
	}

	public D20TitledArea(String title, JComponent content, Action actionPoke)
	{
		this(title, content, LAF.Button.miniXInWrapper(actionPoke));
	}

	public D20TitledArea(String title, JComponent content, JComponent customAlignWest, JComponent customAlignEast)
	{
		// buildContent is overridable and runs from the constructor, so an override executes
		// before a subclass's own fields are initialised.
		buildContent(title, content, customAlignWest, customAlignEast);
	}

	protected void buildContent(String title, JComponent content, JComponent customAlignWest, JComponent customAlignEast)
	{
		titleLabel = D20LF.L.labelCommon(title, SwingConstants.CENTER, 14);
		titleLabel.setForeground(getForeground());
		titleLabel.setToolTipText(title);
		D20LF.F.goBold(titleLabel);

		titleBar = buildContent_TitleBar(titleLabel, customAlignWest, customAlignEast);

		contentPanel = PanelFactory.newClearPanel();
		contentPanel.add(content, BorderLayout.CENTER);

		// Enforce width
		PanelFactory.fixWidth(titleBar, content.getPreferredSize().width);

		JComponent projectedContent = LAF.Area.Background.one();
		projectedContent.setLayout(new BorderLayout(0, 4));
		projectedContent.setBorder(D20LF.Brdr.padded(4));
		projectedContent.add(D20PanelFactory.buildContent_NorthWithLine(titleBar), BorderLayout.NORTH);
		projectedContent.add(contentPanel, BorderLayout.CENTER);

		setLayout(new BorderLayout());
		add(projectedContent, BorderLayout.CENTER);

		// Runs last, so the title colour is always black at construction, whatever foreground the
		// label picked up earlier.
		assignColors(Color.BLACK);
	}

	public void assignColors(Color color)
	{
		setForeground(color);
		titleLabel.setForeground(color);
	}

	/**
	 * Returns the label alone when there are no side components. Otherwise the narrower side is
	 * widened to match the wider one; for example, west 20 and east 30 puts west in a panel fixed
	 * at 30. A single side gets an empty panel of equal width opposite it.
	 */
	protected JComponent buildContent_TitleBar(JLabel labelTitle, JComponent customAlignWest, JComponent customAlignEast)
	{
		// Might no-op if content is straightforward
		if (null == customAlignWest && null == customAlignEast)
			return labelTitle;// Nothing else to do

		// Check for match and adjust if necessary
		if (null != customAlignWest && null != customAlignEast)
		{
			// Match widths
			int widthWest = customAlignWest.getPreferredSize().width;
			int widthEast = customAlignEast.getPreferredSize().width;

			if (widthWest < widthEast)
			{
				customAlignWest = PanelFactory.newHuggingPanelW(customAlignWest);
				PanelFactory.fixWidth(customAlignWest, widthEast);
			}
			else if (widthEast < widthWest)
			{
				customAlignEast = PanelFactory.newHuggingPanelE(customAlignEast);
				PanelFactory.fixWidth(customAlignEast, widthWest);
			}
		}
		else if (null != customAlignWest)
		{
			int widthWest = customAlignWest.getPreferredSize().width;
			customAlignEast = PanelFactory.newClearPanel();
			PanelFactory.fixWidth(customAlignEast, widthWest);
		}
		else if (null != customAlignEast)
		{
			int widthEast = customAlignEast.getPreferredSize().width;
			customAlignWest = PanelFactory.newClearPanel();
			PanelFactory.fixWidth(customAlignWest, widthEast);
		}

		JPanel projectedTitle = PanelFactory.newClearPanel();

		if (null != customAlignWest)
		{
			// Each side component is wrapped once more before being placed, including ones already
			// wrapped during width matching.
			customAlignWest = PanelFactory.newHuggingPanelW(customAlignWest);
			projectedTitle.add(customAlignWest, BorderLayout.WEST);
		}

		projectedTitle.add(labelTitle, BorderLayout.CENTER);

		if (null != customAlignEast)
		{
			customAlignEast = PanelFactory.newHuggingPanelE(customAlignEast);
			projectedTitle.add(customAlignEast, BorderLayout.EAST);
		}

		return projectedTitle;
	}

	public void assignTitle(String entBeingPruned)
	{
		// Only the label text changes; the tooltip keeps the title given at construction.
		this.titleLabel.setText(entBeingPruned);
	}
}
