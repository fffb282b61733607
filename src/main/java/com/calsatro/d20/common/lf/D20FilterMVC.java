/*
 * An editable combo box used as a text filter. The typed text is mirrored into a filter field, and
 * change listeners are notified on every edit. Enter fires an action event, and Escape clears the
 * text. Categories fill the drop-down list. Most methods need the view built first, since they
 * reach the combo and its editor.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

public class D20FilterMVC extends D20AbstractMVC {

	private transient JComboBox combo;
	private transient DefaultComboBoxModel model;
	
	/**
	 * Holds the current editor text and is updated by InputMonitor on each document change.
	 */
	private String filter;
	/**
	 * While false, Escape always clears the filter and consumes the key event.
	 */
	private boolean escapeAllowed;

	public D20FilterMVC() {
		this("");
	}
	
	public D20FilterMVC(String initFilter) {
		this.filter = initFilter;
		this.escapeAllowed = false;
	}
	
	public void allowEscape() {
		this.escapeAllowed = true;
	}
	
	/**
	 * Only valid after buildContent_Initial has created the combo.
	 */
	public JTextComponent accessTextfield(){
		return (JTextComponent) this.combo.getEditor().getEditorComponent();
	}

	@Override
	protected JComponent buildContent_Initial() {
		this.model = new DefaultComboBoxModel();
		
		this.combo = D20LF.Spcl.combo();
		this.combo.setModel(this.model);
		this.combo.setEditable(true);
		
		this.combo.setSelectedItem(this.filter);
		
		JTextComponent textfield = accessTextfield();
		textfield.getDocument().addDocumentListener(new InputMonitor());
		textfield.addKeyListener(new Typer());
		
		FilterView filterView = new FilterView();
		{
			filterView.setLayout(new BorderLayout());
			// The 23-pixel left inset leaves room for the search icon that FilterView paints at
			// x=4.
			filterView.setBorder(BorderFactory.createEmptyBorder(4, 23, 4, 4));
			
			filterView.add(this.combo);
		}
		
		return filterView;
	}
	
	public void assignCategories(String[] categories) {
		verifyView();
		
		// Clearing and refilling the model can change the combo's selection and editor text, which
		// InputMonitor would copy into the filter, so the filter is saved here and put back
		// afterwards.
		String filterBeforeModelMorph = this.filter;
		
		this.model.removeAllElements();
		for (int i = 0; i < categories.length; i++)
			this.model.addElement(categories[i]);

		this.filter = filterBeforeModelMorph;
		this.combo.setSelectedItem(this.filter);
	}
	
	public void assignCategories(Set<String> categorySet) {
		String[] catAry = categorySet.toArray(new String[categorySet.size()]);
		// Sorting ignores case, so "bat", "Cat" and "dog" list in that order.
		Arrays.sort(catAry, String.CASE_INSENSITIVE_ORDER);
		assignCategories(catAry);
	}
	
	public JComponent declareInitialFocus() {
		verifyView();
		return this.combo;
	}
	
	public boolean hasFilter(){
		return(null!=this.filter && this.filter.length()>0);
	}
	
	public String getFilter(){
		return this.filter;
	}
	
	public void setFilter(String filter){
		verifyView();
		SwingSafe.throwIfNotEventThread();
		
		// Does nothing if the text is unchanged. Otherwise the new value reaches the filter field
		// through the editor's document listener rather than by direct assignment.
		if(!this.filter.equals(filter)){
			JTextComponent textfield = accessTextfield();
			if(textfield.isVisible())
				textfield.setText(filter);
			else
				this.combo.setSelectedItem(filter);
		}
	}
	
	public void clearFilter(){
		setFilter("");
	}
	
	private class InputMonitor extends ContentChangedAdapter{

		@Override
		protected void recognizeChange() {
			String filter = accessTextfield().getText();
			D20FilterMVC.this.filter = filter;
			notifyChangeListeners();
		}
		
	}
	
	private class Typer extends KeyAdapter{

		@Override
		public void keyPressed(KeyEvent ke) {
			int code = ke.getKeyCode();
			switch (code) {
			case KeyEvent.VK_ENTER:
				pressedEnter();
				break;
				
			case KeyEvent.VK_ESCAPE:
				pressedEscape(ke);
				break;
			}
		}
		
		public void pressedEscape(KeyEvent ke) {
			// With escape allowed and an empty filter, the key is not consumed, so other listeners
			// can still act on it.
			if(!D20FilterMVC.this.escapeAllowed || hasFilter()){
				clearFilter();
				ke.consume();
			}
		}
		
		public void pressedEnter() {
			// Sends an event with id 0 and command "enter", with this MVC as the source.
			notifyActionListeners(new ActionEvent(D20FilterMVC.this, 0, "enter"));
		}
	}
	
	private class FilterView extends JComponent{

		private final ImageIcon searchIcon = LAF.Icons.SEARCH;

		@Override
		protected void paintChildren(Graphics g) {
			super.paintChildren(g);
			// Drawn after the children so the icon sits on top of the combo's left margin.
			g.drawImage(this.searchIcon.getImage(), 4, 8, this.searchIcon.getIconWidth(), this.searchIcon.getIconHeight(), this);
		}
	}
}
