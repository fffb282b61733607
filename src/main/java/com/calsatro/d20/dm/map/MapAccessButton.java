/*
 * Shows one open map as a clickable strip in the many-map view, with an edit icon on the left, a
 * close button on the right and the map name in the middle. Pressing the name, or the edit icon
 * while unselected, goes through doClick, which asks the view to show this button's map and then
 * records that map as current in the view's OpenMapMemory. The close action first runs the same
 * switch and then asks the view to close the map. setSelected keeps the colours and the edit icon
 * in step with the selected flag.
 */
package com.calsatro.d20.dm.map;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.map.GenericMapViewState;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MapAccessButton extends JPanel
{
	/**
	 * The map this strip switches to; accessMap returns it to the view.
	 */
	private final DMMapModel map;
	private final DMManyMapView mapView;
	private final JLabel nameLabel;
	/**
	 * View state taken from the map, so it is shared with the model rather than held apart.
	 */
	private final GenericMapViewState viewState;
	
	/**
	 * Starts false and is set only through setSelected; it picks the colours and the edit icon.
	 */
	private boolean selected;
	/**
	 * Holder whose only child, the edit icon, is swapped by refreshEditArea.
	 */
	private final JComponent editArea;
	
	public MapAccessButton(DMMapModel mapAccessed, DMManyMapView mapView)
	{
		LoggingManager.debug(MapAccessButton.class, "Button created for map: "+mapAccessed);

		map = mapAccessed;
		this.mapView = mapView;
		
		this.viewState = mapAccessed.getViewState();
		Dimension size = map.getSize();
		// A map without a focus is given its centre, so a 40 by 30 map gets the focus point (20,
		// 15); integer division rounds odd sizes down.
		if(viewState.getFocus()==null)
			viewState.setFocus(new Point(size.width/2, size.height/2));
		
		setLayout(new BorderLayout());
		
		setBorder(BorderFactory.createLineBorder(Color.BLACK));
		
		String name = mapAccessed.getName();
		nameLabel = D20LF.L.labelCommon(name, 2, 14);
		nameLabel.setToolTipText(name);
		nameLabel.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		PanelFactory.fixWidth(nameLabel, 30);
		
		editArea = LAF.Area.clear();
		refreshEditArea();
		add(editArea, BorderLayout.WEST);

		add(LAF.Button.miniX(createCloseAction()), BorderLayout.EAST);
		
		add(nameLabel, BorderLayout.CENTER);
		
		setCursor(new Cursor(Cursor.HAND_CURSOR));
		
		// This runs last because setSelected uses nameLabel and editArea, and both must exist by
		// then.
		setSelected(false);
		
		
		// Only the name label listens for presses, so the edit and close buttons keep their own
		// actions.
		nameLabel.addMouseListener(new EliteMouseAdapter() {
			@Override
			protected void leftPressed(MouseEvent e)
			{
				doClick();
			}
		});
	}
	
	/**
	 * Replaces the edit icon with a fresh one that matches the selected flag, then validates and
	 * repaints so Swing shows the change.
	 */
	private void refreshEditArea()
	{
		editArea.removeAll();
		
		Component editIcon;
		// While selected, the edit slot carries the switch action, which does nothing for the
		// current map.
		if(selected)
			editIcon = LAF.Button.editActive(createEditAction());
		else
			editIcon = LAF.Button.editOpen(createEditAction());
		
		editArea.add(editIcon);
		// Without validate and repaint, the removed icon can stay on screen.
		editArea.validate();
		editArea.repaint();
	}
	
	/**
	 * Builds a new action on each refresh, so each icon has its own action.
	 */
	private AbstractAction createEditAction()
	{
		AbstractAction action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if(selected)
					return;
				
				doClick();
			}
		};
		action.putValue(Action.SHORT_DESCRIPTION, "Switch to this Map");
		
		return action;
	}
	
	public DMMapModel accessMap()
	{
		return map;
	}
	
	public void pokeName(String newName)
	{
		nameLabel.setText(newName);
	}
	
	public GenericMapViewState accessState()
	{
		return viewState;
	}
	
	/**
	 * Closing first makes this map current through doClick, then hands the button to the view; any
	 * exception from closing is logged, not thrown.
	 */
	private Action createCloseAction()
	{
		AbstractAction action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				doClick();
				LoggingManager.info(MapAccessButton.class, "Triggering to close map: "+map);
				try
				{
					mapView.closeMap(MapAccessButton.this);
				}
				catch(Exception ex)
				{
					LoggingManager.severe(MapAccessButton.class, "Unexpected failure", ex);
				}
			}
		};
		action.putValue(Action.SHORT_DESCRIPTION, "Close this map and...");
		
		return action;
	}
	
	/**
	 * Order matters: the view switches to this button's map, then OpenMapMemory marks it current.
	 * recognizeMapCurrent throws if the map is not in the open list, and that exception is caught
	 * and logged here.
	 */
	public void doClick()
	{
		try
		{
			mapView.updateToButtonsMap(MapAccessButton.this);
			mapView.accessOpenMapMemory().recognizeMapCurrent(map);
		}
		catch(Exception ex)
		{
			LoggingManager.severe(MapAccessButton.class, "Unexpected exception in doClick()", ex);
		}
	}
	
	/**
	 * True paints an opaque dark grey strip with white text; false makes it transparent, with
	 * light grey text on the button background.
	 */
	public void setSelected(boolean pokingSelected_else_unselected)
	{
		this.selected = pokingSelected_else_unselected;
		
		setOpaque(pokingSelected_else_unselected);
		setBackground(pokingSelected_else_unselected ? Color.DARK_GRAY : D20LF.C.buttonBG());
		
		nameLabel.setForeground(selected ? Color.WHITE : Color.LIGHT_GRAY);	 
		
		refreshEditArea();
	}

	public boolean isSelected()
	{
		return selected;
	}
}
