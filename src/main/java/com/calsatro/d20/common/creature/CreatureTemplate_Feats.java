/*
 * Holds a creature's feats as a plain array that may be null, and answers lookups by scanning it
 * by type or by equality. decodeFeat builds a single feat from a pipe-separated text line by
 * loading a Feat_ class reflectively.
 */
package com.calsatro.d20.common.creature;

import com.calsatro.d20.common.game.feat.Feat_Evasion;
import com.calsatro.d20.common.game.feat.Feat_InitModifier;
import com.calsatro.d20.common.game.feat.GenericFeat;
import com.lorbenix.common.logging.LoggingManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * The CreatureTemplate_Feats represents the logical part of a CreatureTemplate that refers to the Feats it uses.
 * 
 * Resposibility: Hold Feat Collections, and provide search features within those collections.
 */
public class CreatureTemplate_Feats implements Serializable {

	private GenericFeat[] feats = null;
	
	public void setFeats( GenericFeat[] feats )
	{
		this.feats = feats;
	}

	public GenericFeat[] getFeats()
	{
		return this.feats;
	}
	
	/**
	 * Returns null when no feats are set, but an empty array when feats exist and none of them
	 * modify initiative.
	 */
	public Feat_InitModifier[] getRelatedFeats_Init(){
		if( feats == null ) return null;
		ArrayList<GenericFeat> selectedFeats = new ArrayList<GenericFeat>();
		for( int i = 0; i < feats.length; i++ )
			if( feats[i] instanceof Feat_InitModifier )
				selectedFeats.add( feats[i] );
		
		return selectedFeats.toArray( new Feat_InitModifier[0] );
	}

	public Feat_Evasion accessFeat_Evasion()
	{
		if( this.feats == null )
			return null;
		
		Feat_Evasion evasion = null;
		// Takes the first evasion feat found, then replaces it with the first improved one only
		// while the held one is not improved. For [plain, improved] the result is the improved
		// feat.
		for (int i = 0;i<this.feats.length;i++)
			if( feats[i] instanceof Feat_Evasion )
				if( evasion == null )
					evasion = (Feat_Evasion)feats[i];
				else if( !evasion.isImproved() )
					if( ((Feat_Evasion)feats[i]).isImproved() )
						evasion = (Feat_Evasion)feats[i];
		
		return evasion;
	}
	
	public boolean hasFeat(GenericFeat feat)
	{
		if( feats == null ) return false;
		for( int i = 0; i < feats.length; i++ )
			if( feat.equals(this.feats[i]) )
				return true;
		return false;
	}
	
	public boolean hasGenericFeat(String name)
	{
		// Builds a bare feat that holds only the name, so whether it matches depends on
		// GenericFeat.equals treating equal names as equal.
		GenericFeat feat = new GenericFeat();
		feat.setName(name);
		return this.hasFeat(feat);
	}
	
	public static GenericFeat decodeFeat( String line ){
    	// A line such as InitModifier|Improved Initiative|a|b loads Feat_InitModifier, names it
    	// Improved Initiative and passes {a, b} to recognizeTokens.
    	final StringTokenizer st = new StringTokenizer(line, "|");
    	String packagedFeat = null;
    	try{
			final String type = st.nextToken();
	    	
	    	final String classPrefix = "com.calsatro.d20.common.game.feat.Feat_";
	    	packagedFeat = classPrefix + type;

			final Class<?> byClass = Class.forName(packagedFeat);

			// The class needs an accessible no-argument constructor. A missing name token, a
			// failing constructor or a class that is not a GenericFeat all land in the general
			// catch and yield null.
			GenericFeat feat = (GenericFeat) byClass.newInstance();
	    	feat.setName(st.nextToken());
	    	
	    	if(st.hasMoreTokens()) {
	    		final String[] tokens = new String[st.countTokens()];
				for( int i = 0; i < tokens.length; i++ )
					tokens[i] = st.nextToken();
				feat.recognizeTokens(tokens);
	    	}
			return feat;
    	} catch (ClassNotFoundException e) {
    		LoggingManager.warn(CreatureTemplate_Feats.class, "Ignoring unknown Feat type: "+packagedFeat);
    		return null;
    	} catch (Exception e) {
			LoggingManager.warn(CreatureTemplate_Feats.class, "Malformed feat",e);
			return null;
		}
    }

	public boolean hasFeat_Diehard()
	{
		return hasGenericFeat("Diehard");
	}
}
