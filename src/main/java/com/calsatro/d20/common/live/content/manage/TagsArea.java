/*
 * Lets an administrator view and edit the tags of one marketplace product. A product picker drives
 * the area. Each change of selection rebuilds a row of removable tag chips for that product and
 * refills an editable combo with all of the model's known tags, sorted. Pressing Enter in the
 * combo, or the Add button, validates the typed tag. It asks for confirmation only when the tag is
 * not already among the known tags, then writes the tag straight to the shared MarketplaceModel
 * and redraws the row from the model.
 */
package com.calsatro.d20.common.live.content.manage;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.lf.panel.SlidingPanel;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.KeyPressedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class TagsArea extends JComponent
{
	private final MarketplaceModel model;
	private final SelectedProductArea productArea;
	private final JComponent tagsPanel;
	/**
	 * Editable, so a tag that is not in the list yet can be typed; its model is replaced on every
	 * refresh.
	 */
	private final JComboBox tagCombo;
	
	TagsArea(MarketplaceModel model)
	{
		this.model = model;
		
		setBorder(D20LF.Brdr.titled("Tags"));
		
		this.productArea = new SelectedProductArea(null, null, model);
		
		this.tagsPanel = LAF.Area.clear();
		this.tagsPanel.setLayout(new BoxLayout(tagsPanel, BoxLayout.X_AXIS));
		
		JComboBox combo = D20LF.Spcl.combo();
		combo.setEditable(true);
		PanelFactory.fixWidth(combo, 160);
		this.tagCombo = combo;
		
		this.tagCombo.getEditor().getEditorComponent().addKeyListener(new KeyPressedAdapter()
		{
			@Override
			public void pressedEnter()
			{
				// Deferred so the combo's own Enter handling can commit the typed text as the
				// selected item before submitNewTag reads it.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						submitNewTag();
					}
				});
			}
		});
		
		JComponent comboPanelB = LAF.Area.clear(1,0);
		comboPanelB.add(this.tagCombo, BorderLayout.WEST);
		comboPanelB.add(LAF.Button.common(new AddAction()), BorderLayout.EAST);
		
		JComponent comboPanelA = LAF.Area.clear(2,0);
		SlidingPanel comboPanelSA = D20LF.Pnl.adjustable(LAF.Area.Hugging.left(this.tagsPanel));
		comboPanelSA.setDeltaX(100);
		PanelFactory.fixWidth(comboPanelSA, 10);
		comboPanelA.add(comboPanelSA, BorderLayout.CENTER);
		comboPanelA.add(comboPanelB, BorderLayout.EAST);
		
		setLayout(new BorderLayout(4,0));
		add(D20LF.Pnl.labeled(
				new String[] {"Product", "Tags"},
				new JComponent[] {this.productArea.buildView(), comboPanelA}));
		
		// Each product selection change redraws the tag row and the combo for the newly selected
		// product.
		this.productArea.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				refreshTags(selectedProductId());
			}
		});
	}
	
	/**
	 * Does nothing without a selected product or with blank input; surrounding spaces are trimmed,
	 * so "  dark " is handled as "dark".
	 */
	private void submitNewTag()
	{
		if(null == selectedProductId())
			return;
		
		Object item = this.tagCombo.getSelectedItem();
		if(null == item)
			return;
		String tag = item.toString().trim();
		if(tag.isEmpty())
			return;
		try
		{
			// Known tags are compared in lower case, matching how addTag stores them, so "Dark"
			// counts as existing when "dark" is known.
			boolean isNew = !this.model.peekTags().contains(tag.toLowerCase());
			if(!isNew || D20LF.Dlg.showConfirmation(this, "Are you sure you wish to add the new Tag: "+tag))
			{
				addTag(tag);
				
				// Only a newly created tag clears the input; adding a known tag leaves the text in
				// place.
				if(isNew)
					this.tagCombo.setSelectedItem("");
			}
		}
		catch(UserVisibleException e)
		{
			// Validation failures show the message and return focus to the combo so the text can
			// be corrected.
			D20LF.Dlg.showError(this, e);
			this.tagCombo.requestFocus();
		}
	}

	/**
	 * Rejects inner spaces, as in "Sci Fi", and any tag LAF.isAlpha refuses, then stores the tag
	 * in lower case; pokeTags returning false means the product already has it.
	 */
	private void addTag(String tag) throws UserVisibleException
	{
		if(-1 != tag.indexOf(' '))
			throw new UserVisibleException("A tag may not contain a space");
		
		if(!LAF.isAlpha(tag))
			throw new UserVisibleException("Only letters are allowed");
		
		tag = tag.toLowerCase();
		
		String id = selectedProductId();
		if(!this.model.pokeTags(id, Collections.singletonList(tag)))
			throw new UserVisibleException("This Product already has this tag");
		
		refreshTags(id);
	}

	private String selectedProductId()
	{
		MarketplaceProductModel m = this.productArea.peekProduct();
		return null != m ? m.getId() : null;
	}

	private void refreshTags(String id)
	{
		// Rebuilds the chip row from scratch, with a 2-pixel strut between neighbours but none
		// before the first chip.
		List<String> tags = this.model.peekTags(id);
		
		this.tagsPanel.removeAll();
		boolean first = true;
		for(String tag:tags)
		{
			if(!first)
				this.tagsPanel.add(Box.createHorizontalStrut(2));
			
			this.tagsPanel.add(new TagArea(tag));
			
			first = false;
		}
		// Needed because components were removed and added after the last layout.
		validate();
		repaint();
		
		Vector<String> tagVector = new Vector<String>(this.model.peekTags());
		Collections.sort(tagVector);
		// Saved because swapping in a new model would otherwise lose the typed or chosen text.
		Object selected = this.tagCombo.getSelectedItem();
		
		this.tagCombo.setModel(new DefaultComboBoxModel<String>(tagVector));
		this.tagCombo.setSelectedItem(selected);
		
		this.tagCombo.requestFocus();
	}
	
	/**
	 * One chip: the tag label plus a small button that removes this tag from whichever product is
	 * selected at click time, then redraws.
	 */
	private class TagArea extends JComponent
	{
		TagArea(final String tag)
		{
			setLayout(new BorderLayout(1,0));
			
			JLabel label = LAF.Label.common(tag);
			label.setBorder(D20LF.Brdr.padded(0,2,0,0));
			add(label, BorderLayout.WEST);
			add(LAF.Button.miniX(new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)
				{
					String id = selectedProductId();
					TagsArea.this.model.removeTag(id, tag);
					refreshTags(id);
				}
			}), BorderLayout.EAST);
			
			setBorder(D20LF.Brdr.outlineAlpha());
		}
	}
	
	class AddAction extends AbstractAction
	{
		AddAction()
		{
			super("Add");
		}
		
		public void actionPerformed(ActionEvent e)
		{
			submitNewTag();
		}
	}
}
