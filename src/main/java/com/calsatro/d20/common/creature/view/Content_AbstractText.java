/*
 * Shows one free-text part of a creature in a word-wrapping text area inside a scroll pane.
 * Subclasses choose which text by loading it in accessText and storing it in assignText, which
 * refresh and commit call.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JTextArea;

public abstract class Content_AbstractText
extends AbstractCreatureContent
{
	private JTextArea textArea;

	public Content_AbstractText(CreatureTemplate monster, boolean editable)
	{
		super(monster,editable);
		
		// accessText runs from this constructor, before a subclass's own fields are initialised,
		// so an override must not depend on them.
		this.textArea = new JTextArea(accessText());
		this.textArea.setFont(D20LF.F.common(14.0f));
		this.textArea.setWrapStyleWord(true);
		this.textArea.setLineWrap(true);
		this.textArea.setEditable(editable);
		
		final int G=1;
		setLayout(new BorderLayout(0,G));
		
		setBorder(D20LF.Brdr.tabContent());
		
		add(D20LF.Spcl.sPane(this.textArea), BorderLayout.CENTER);
		
		// A zero preferred size keeps the text's length from driving the size the layout gives
		// this view.
		setPreferredSize(new Dimension(0, 0));
	}

	@Override
	public void refresh() {
		this.textArea.setText(accessText());
	}

	@Override
	public void commit(CreatureTemplate monster){
		assignText(monster,this.textArea.getText());
	}
	

	protected abstract String accessText();
	
	protected abstract void assignText(CreatureTemplate creature, String text);
	
}
