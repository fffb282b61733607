/*
 * A one-button view that shows and cycles the merge decision for one item. A subclass supplies the
 * Operator that owns the active MergeOp, and also chooses which op the icon shows. A click calls
 * bumpActiveOp, and Bundle redraws two related buttons at once. buildContent_Initial creates the
 * button, so it must run before refreshIcon or updateIcons.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;

abstract class DecisionButtonVC extends D20AbstractMVC {

	/**
	 * allowMerge feeds determineOpToShow, and activeOp feeds the tooltip.
	 */
	interface Operator {
		MergeOp activeOp();
		boolean allowMerge();
		void bumpActiveOp();
	}
	
	static class Bundle {
		private final DecisionButtonVC _first;
		private final DecisionButtonVC _second;
		Bundle(DecisionButtonVC first, DecisionButtonVC second) {
			super();
			this._first = first;
			this._second = second;
		}
		void updateIcons() {
			_first.refreshIcon();
			_second.refreshIcon();
		}
	}
	
	private JButton _button;
	
	protected abstract Operator peekOperator();

	@Override
	protected JComponent buildContent_Initial() {
		
		// Starts with a blank 18x18 image; the refreshIcon call right after replaces it.
		_button = LAF.Button.icon(blankIcon(), new BumpDecisionAction());
		
		refreshIcon();
		
		return _button;
	}

	/**
	 * A null result keeps the blank icon.
	 */
	protected abstract MergeOp determineOpToShow(boolean allowMerge);
	
	protected boolean isButtonEnabled() {return true;}
	
	/**
	 * Overwrite and Equals both fall to the default replace text.
	 */
	private String tooltipText() {
		String tooltip;
		
		if(isButtonEnabled()) {
			MergeOp final_op = peekOperator().activeOp();
			switch(final_op) {
			case Merge:
				MergeOp.Merge.toString();
				tooltip = "Merge the incoming value with the existing value.";
				break;
			case Ignore:
				tooltip = "Preserve existing value, ignoring the incoming one completely.";
				break;
			default:
				tooltip = "Replace existing value with the incoming value.";
				break;
			}
		}else{
			tooltip = "This is derived data that can't be managed directly";
		}
		
		return tooltip;
	}
	
	private void refreshIcon() {
		MergeOp op = determineOpToShow(peekOperator().allowMerge());
		
		Icon icon = null != op ? op.peekIcon() : blankIcon();
		_button.setIcon(icon);
		// The pressed icon is the same image shifted one pixel right and down.
		_button.setPressedIcon(LAF.Icons.offset(icon, 1, 1, _button));
		_button.setToolTipText(tooltipText());
	}
	
	private static ImageIcon blankIcon() {
		return new ImageIcon(JAdvImageFactory.newImageARGB(18, 18));
	}

	private class BumpDecisionAction extends AbstractAction {
		private BumpDecisionAction() {
			// The enabled state is read once, when the action is built. The tooltip is
			// refreshed together with the icon.
			putValue(Action.SHORT_DESCRIPTION, tooltipText());
			setEnabled(isButtonEnabled());
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Only changes the decision; the icon is redrawn when updateIcons or refreshIcon runs.
			peekOperator().bumpActiveOp();
		}
	}
}
