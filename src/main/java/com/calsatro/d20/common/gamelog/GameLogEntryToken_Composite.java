/*
 * Groups child tokens into one token: rendering, style building and style clearing go to each
 * child in order, and the text forms join the children's text, with text children wrapped in bold
 * tags in the logfile form.
 */
package com.calsatro.d20.common.gamelog;

import java.awt.Dimension;
import java.util.List;

import javax.swing.text.Style;

public class GameLogEntryToken_Composite extends GameLogEntryToken_Abstract{

	private final GameLogEntryToken[] tokens;
	
	private Dimension[] sizes;
	private Dimension size;
	
	public GameLogEntryToken_Composite(GameLogEntryToken[] children){
		this.tokens=children;
	}
	
	/**
	 * Takes a raw list; an element that is not a token makes toArray throw ArrayStoreException.
	 */
	GameLogEntryToken_Composite(List children){
		this.tokens=(GameLogEntryToken[])children.toArray(new GameLogEntryToken[0]);
	}
	
	public GameLogEntryToken[] getTokens(){
		return tokens;
	}
	
	@Override
	public Dimension declareSize() {
		return size;
	}

	@Override
	public String toLogfileString() {
		StringBuffer buff = new StringBuffer();
		for(int i = 0; i < tokens.length; i++){
			GameLogEntryToken token = tokens[i];
			String gleTokenVerbose = token.toLogfileString();
			// Only direct text children are bolded; nested composites add their own tags.
			if(token instanceof GameLogEntryToken_Text){
				buff.append("<b>").append(gleTokenVerbose).append("</b>");
			} else{
				buff.append(gleTokenVerbose);
			}
		}
		return new String(buff);
	}
	public String toString(){
		StringBuffer buff = new StringBuffer();
		for(int i = 0; i < tokens.length; i++){
			buff.append(tokens[i].toString());
		}
		
		return new String(buff);
	}
	public void render(EnhancedGameLogPane pane) {
		for (int i = 0; i < tokens.length; i++) {
			tokens[i].render(pane);
		}
	}
	/**
	 * Returns null; the children build their styles on the pane and their returned styles are
	 * dropped.
	 */
	@Override
	public Style buildStyle(EnhancedGameLogPane pane) {
		for (int ii = 0; ii < tokens.length; ii++) {
			tokens[ii].buildStyle(pane);
		}
		
		return null;
	}

	@Override
	public void clearStyles(EnhancedGameLogPane pane) {
		for (int ii = 0; ii < tokens.length; ii++) {
			tokens[ii].clearStyles(pane);
		}
	}

}
