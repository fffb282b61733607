/*
 * Builds a modal, resizable confirmation panel shown before a map is closed, offering Save
 * (overwrite the Library copy), Save Copy, Discard and Cancel. Each button's action is an
 * AnyAction subclass that writes its Result into the shared result field and disposes the
 * enclosing window, so a caller reads getResult once the dialog has closed. result starts as
 * Cancel, so a window closed without any button reports Cancel. When the map holds creatures, a
 * second section lists them with a message that depends on their count.
 */
package com.calsatro.d20.dm.map;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20SmartColorLabel;
import com.calsatro.d20.common.target.CreatureDestinationView;
import com.calsatro.lf.win.MGWindowReadyPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

final class CloseMapWRP extends MGWindowReadyPanel
	{
	private final MapAccessButton mapButton;
	private final DMManyMapView mapView;
	private Result result;

	CloseMapWRP(final MapAccessButton mapButton, DMManyMapView mapView)
		{
		this.mapButton= mapButton;
		this.mapView= mapView;
		
		setLayout(new BorderLayout());
		add(buildContent());
		
		setModal(true);
		setResizable(true);
		setHovering(true);
		
		this.result= Result.Cancel;
		
		// The bare D key triggers Discard anywhere in the focused window, matching the Discard
		// button's mnemonic.
		registerKeyboardAction(new DiscardAction(), KeyStroke.getKeyStroke(KeyEvent.VK_D, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		}

	/**
	 * @return the result
	 */
	public Result getResult()
		{
		// Falls back to Cancel if result was ever null, so callers never receive null.
		if(null == this.result)
			{return Result.Cancel;}
		return this.result;
		}

	@Override
	protected Component buildEnhancedWindowContent()
		{
		Component comp= super.buildEnhancedWindowContent();
		comp.setName("PopupDialog");
		return comp;
		}

	private JComponent buildButtons()
		{
		JButton button_OK= LAF.Button.ok(new SaveAction());
		JButton button_Close= LAF.Button.cancel(new CancelAction());
		// Only OK and Cancel are registered as the panel's default and cancel buttons, not Discard
		// or Save Copy.
		setButton_Default(button_OK);
		setButton_Cancel(button_Close);

		JComponent detailsPane= LAF.Area.clear(new FlowLayout(FlowLayout.CENTER, 4, 4));
		detailsPane.add(button_OK);
		detailsPane.add(button_Close);
		
		// The 8-pixel strut visually separates the OK/Cancel pair from the two alternative
		// choices.
		detailsPane.add(Box.createHorizontalStrut(8));
		detailsPane.add(LAF.Button.common(new DiscardAction()));
		detailsPane.add(LAF.Button.common(new SaveAsAction()));
		
		return detailsPane;
		}

	private JComponent buildContent()
		{
		JComponent layeringMultilineWithTextAreas= LAF.Area.clear();
		
		final String mapName= this.mapButton.accessMap().getName();
		String msg= "You are about to close the Map:\n    " + mapName;
		msg+= "\n\nThis Map will be automatically saved to the Library, overwriting any previous copy of this Map.";
		D20SmartColorLabel textArea= new D20SmartColorLabel(msg, new Dimension(400, 90));
		layeringMultilineWithTextAreas.add(textArea, BorderLayout.NORTH);
		
		JComponent south= buildButtons();
		layeringMultilineWithTextAreas.add(south, BorderLayout.SOUTH);
		
		JComponent creaturePane= buildCreatureArea();
		// buildCreatureArea returns null when the map has no creatures, and the center region is
		// then left empty.
		if(null != creaturePane)
			{layeringMultilineWithTextAreas.add(creaturePane, BorderLayout.CENTER);}
		
		return layeringMultilineWithTextAreas;
		}
	
	private JComponent buildCreatureArea()
		{
		// A null or empty creature list means no creature section is built at all.
		final ArrayList creatures= this.mapButton.accessMap().getCreatures();
		if(null == creatures || creatures.isEmpty())
			{return null;}
		
		CreatureDestinationView dest= new CreatureDestinationView(this.mapView.getDM());
		dest.addDestination("_Creatures", creatures);
		dest.setPreferredSize(new Dimension(10, 200)); // make list sized relative to space allocated
		dest.buildContent();
		
		JComponent layeringMultilineWithTextAreas= LAF.Area.clear();
		layeringMultilineWithTextAreas.setBorder(D20LF.Brdr.padded(4, 20, 8, 20));
		
		StringBuilder bff= new StringBuilder("Along with this Map, ");
		final int SIZE= creatures.size();
		// With one creature the label reads "Along with this Map, this Creature will also leave
		// play:"; with three it reads "these 3 Creatures" instead.
		if(SIZE == 1)
			{bff.append("this Creature ");}
		else
			{bff.append("these ").append(SIZE).append(" Creatures ");}
		bff.append("will also leave play:");
		
		D20SmartColorLabel textLabel= new D20SmartColorLabel(bff.toString(), new Dimension(400, 40));
		layeringMultilineWithTextAreas.add(textLabel, BorderLayout.NORTH);
		
		layeringMultilineWithTextAreas.add(dest, BorderLayout.CENTER);
		
		return layeringMultilineWithTextAreas;
		}

	@Override
	public String getTitle()
		{return "Save Map";}

	private class CancelAction extends AnyAction
		{
		@Override
		protected Result getResult()
			{return Result.Cancel;}
		}

	private class SaveAsAction extends AnyAction
		{
		private SaveAsAction()
			{
			putValue(AbstractAction.NAME, "Save Copy...");
			putValue(AbstractAction.SHORT_DESCRIPTION, "Save the working copy of this Map as a new Map in the Library instead of overwriting.");
			}
		
		@Override
		protected Result getResult()
			{return Result.SaveAs;}
		}

	private class DiscardAction extends AnyAction
		{
		private DiscardAction()
			{
			putValue(AbstractAction.NAME, "Discard");
			putValue(AbstractAction.SHORT_DESCRIPTION, "Discards the working copy of this Map. The Library copy of this Map (if applicable) will not be affected.");
			putValue(AbstractAction.MNEMONIC_KEY, new Integer(KeyEvent.VK_D));
			}
		
		@Override
		protected Result getResult()
			{return Result.Discard;}
		}

	private class SaveAction extends AnyAction
		{
		private SaveAction()
			{
			putValue(AbstractAction.SHORT_DESCRIPTION, "Save the working copy of this Map to the Library, overwriting any previous version of this Map.");
			}
		
		@Override
		protected Result getResult()
			{return Result.Save;}
		}

	/**
	 * Base for all four buttons: a subclass only supplies its Result, and actionPerformed is final
	 * so every button records the result before closing the window.
	 */
	private abstract class AnyAction extends AbstractAction
		{
		@Override
		public final void actionPerformed(ActionEvent a)
			{
			result= getResult();
	    	// Finds the window that hosts this panel, and disposing it ends the modal dialog.
	    	Window w = SwingUtilities.getWindowAncestor(CloseMapWRP.this);
	    	w.dispose();
			}

		protected abstract Result getResult();
		}
	
	/**
	 * The choice the user made, read through getResult after the dialog closes.
	 */
	enum Result
		{
		Save,
		SaveAs,
		Discard,
		Cancel;
		
		private static final Result[] ALL= { Save, SaveAs, Discard, Cancel };
		}
	}
