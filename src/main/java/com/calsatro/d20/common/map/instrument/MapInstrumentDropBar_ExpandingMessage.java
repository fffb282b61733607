/*
 * Expanding bar whose full body is an HTML editor pane and whose collapsed body is a label styled
 * like the plain message bar. Both components are created once and reused, so text set by
 * assignMessage survives toggling between the two views.
 */
package com.calsatro.d20.common.map.instrument;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;

public class MapInstrumentDropBar_ExpandingMessage extends MapInstrumentDropBar_Expander {
	private JEditorPane htmlBody;
	private JLabel messageLabel;
	
	public MapInstrumentDropBar_ExpandingMessage(AbstractApp app, MapInstrument_Default instrument, boolean closable) {
		super(app, instrument, closable);
	}
	
	/**
	 * Created on demand because the body hooks run inside the super constructor, before this
	 * constructor's body runs. The fields have no initializer, so the value set then is kept.
	 */
	private JEditorPane getHtmlBody(){
		if(null == this.htmlBody){
			this.htmlBody = LAF.Text.htmlDropBar(null);
		}
		return this.htmlBody;
	}
	
	private JLabel getMessageLabel(){
		if(null == this.messageLabel){
			this.messageLabel = MapInstrumentDropBar_Message.buildLabel();
		}
		return this.messageLabel;
	}

	@Override
	protected JComponent accessContent_BodyShown() {
		return getHtmlBody();
	}

	@Override
	protected JComponent accessContent_BodyHidden() {
		return getMessageLabel();
	}

	public void assignMessage(String shownText, String hiddenText) {
		getHtmlBody().setText(shownText);
		getMessageLabel().setText(hiddenText);
	}
}
