/*
 * Base for merge items shown as a vertical list of rows, one per entry drawn from the data.
 * buildContent creates the row container once, inside a tinted background, and adds an optional
 * header from buildPreRowContent when there is a target. updateContent then clears and rebuilds
 * every row through buildRows and buildRow, so buildContent must run first.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.jadvanced.panel.PanelFactory;
import com.lorbenix.jadvanced.window.WinUtil;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;

abstract class MergeableBox<D, T> extends MergeableData<D> {
	/**
	 * Created in buildContent and refilled by each updateContent; isRevelant reads its child
	 * count.
	 */
	private JComponent _rows;
	
	@Override
	final JComponent buildContent() {
		_rows = Box.createVerticalBox();
		LAF.Area.Tinted tintedBackground = new LAF.Area.Tinted(LAF.Area.Hugging.top(_rows), TINT, 16);
		
		JComponent controller ;
		if(hasTarget()) {
			JComponent rolespaceBar = LAF.Area.clear();
			
			JComponent preRowContent = buildPreRowContent();
			if(null != preRowContent)
				rolespaceBar.add(preRowContent, BorderLayout.NORTH);
			
			rolespaceBar.add(tintedBackground, BorderLayout.SOUTH);
			controller = rolespaceBar;
		}else{
			controller = tintedBackground;
		}
		
		return controller;
	}
	
	protected abstract List<T> buildRows(D data);
	
	protected abstract JComponent buildRow(T entry);
	
	protected String formatValueTooltip(T value) {
		return value.toString();
	}
	
	/**
	 * Also used by MergeableAbility, so ability names share this label style.
	 */
	static JLabel buildLeftLabel(String text) {
		JLabel valueLabel = LAF.Label.left(text);
		final int inset = 10;
		PanelFactory.fixWidth(valueLabel, inset);
		return valueLabel;
	}
	
	protected JLabel buildValueRow(String label, T value) {
		JLabel row = buildLeftLabel(label);
		row.setToolTipText(formatValueTooltip(value));
		return row;
	}
	
	/**
	 * Label on the left, bold value on the right; the tooltip comes from indexedValue, not the
	 * shown text.
	 */
	protected JComponent buildLabeledValueRow(String label, String value, T indexedValue) {
		JComponent row = LAF.Area.clear();
		row.add(LAF.Label.left(label), BorderLayout.CENTER);
		
		JLabel goldLabel = D20LF.F.goBold(LAF.Label.right(value));
		goldLabel.setToolTipText(formatValueTooltip(indexedValue));
		row.add(goldLabel, BorderLayout.EAST);
		
		return row;
	}
	
	@Override
	public final boolean isRevelant() {
		// Counts built rows, so entries skipped by buildRow don't make the box relevant; false
		// until an update adds a row.
		return _rows.getComponentCount() > 0;
	}
	
	@Override
	final void updateContent(D data) {
		_rows.removeAll();
		
		for(T entity : buildRows(data)) {
			JComponent row = buildRow(entity);
			// buildRow may return null to skip an entry.
			if(null != row)
				_rows.add(row);
		}
		
		// Revalidates only once the rows sit in a container; before that there is no layout to
		// refresh.
		if(null != _rows.getParent()) {
			WinUtil.forceValidate(_rows);
			_rows.repaint();
		}
	}
	
	/**
	 * Optionally override this method to add content to the top of this area.
	 * It is only used when there is a target.
	 * @return pre-row component to add
	 */
	protected JComponent buildPreRowContent() {
		return null;
	}
}
