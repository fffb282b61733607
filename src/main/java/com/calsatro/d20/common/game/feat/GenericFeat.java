/*
 * Base feat with a name, compared and hashed by that name ignoring case. encode builds a
 * pipe-delimited string from three parts: the class name's text after its last underscore, the
 * feat name, and any tokens from appendTokens. Subclasses must begin those tokens with the
 * delimiter. makeTokens splits such strings, and recognizeTokens lets subclasses read their extra
 * tokens.
 */
package com.calsatro.d20.common.game.feat;

import com.calsatro.common.ObjectLibrary;

import java.io.Serializable;
import java.util.Comparator;
import java.util.StringTokenizer;

public class GenericFeat implements Serializable{

	public static final String DELIMITER = "|";

	private String name;

	public GenericFeat() {
	}

	public GenericFeat(String name) {
		super();

		this.name = name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getName() {
		return name;
	}
	
	public String toString() {
		return this.name;
	}
	
	public static String[] makeTokens(String string) {
		// StringTokenizer drops empty tokens, so "a||b" yields only two entries.
		StringTokenizer staticTokenizer = new StringTokenizer( string, DELIMITER);
		String[] excepted = new String[ staticTokenizer.countTokens()];
		for( int idx=0; idx<excepted.length; idx++) {
			excepted[idx] = staticTokenizer.nextToken();
		}
		return excepted;
	}

	public String encode() {
		String name = getClass().getName();
		int lastSeparator = name.lastIndexOf('_');
		// Feat_Evasion gives "Evasion". GenericFeat has no underscore, so lastIndexOf returns -1
		// and the whole package-qualified name is kept.
		String tokenizedName = name.substring(lastSeparator+1);
		
		StringBuffer payload = new StringBuffer( tokenizedName);
		payload.append(DELIMITER);
		payload.append(this.name);
		String appendedTokens = appendTokens();
		if( appendedTokens != null){
			payload.append(appendedTokens);
		}
		
		return payload.toString();
	}

	/** basic feats do not interpret any extra tokens */
	public void recognizeTokens(String[] excepted) {
	}

	/** basic feats do not add any extra tokens */
	protected String appendTokens() {
		return null;
	}

	public static class ByNameComparator implements Comparator<GenericFeat>{

		public int compare(GenericFeat o1, GenericFeat o2) {
			return o1.name.compareToIgnoreCase( o2.name);
		}
		
	}
	
	@Override
	public boolean equals(Object obj) {
		return obj instanceof GenericFeat && ((GenericFeat)obj).name.equalsIgnoreCase(this.name);
	}
	
	@Override
	public int hashCode() {
		return ObjectLibrary.hashIgnoreCase(this.name);
	}
	

}
