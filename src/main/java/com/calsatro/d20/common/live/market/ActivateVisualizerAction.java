/*
 * Swing action that, when fired, hands its fixed visualizer to the market master view, which then
 * rebuilds its product display around it.
 */
package com.calsatro.d20.common.live.market;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ActivateVisualizerAction extends AbstractAction
{
	private final MasterViewVisualizer visualizer;
	private final MarketMasterView view;
	
	public ActivateVisualizerAction(MasterViewVisualizer visualizer, MarketMasterView view)
	{
		this.visualizer = visualizer;
		this.view = view;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		view.assignVisualizer(visualizer);
	}
}
