/*
 * Maps a DM campaign's root folder to the files and folders under it, such as stored items,
 * uploads, game state and preference files. It builds a user-and-campaign identifier in readable
 * and hex form. The root folder name is kept encoded and decoded for display. It also defines the
 * fixed rules resource file names and the numeric category for each.
 */
package com.calsatro.d20.dm;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.CampaignBootstrap_Abstract;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class CampaignBootstrap_DM extends CampaignBootstrap_Abstract{
	public CampaignBootstrap_DM(File root){
		super(root);
	}
	
	public String accessCampaignName(){
		return FileLibrary.decodeIllegalCharacters(peekRootName());
	}
	
	/**
	 * Return the encoded form of the name.
	 */
	public String peekRootName(){
		return _root.getName();
	}

	public File getStored() {
		return new File(_root, "stored");
	}

	public File getUserUpload() {
		return new File(_root, "userUpload");
	}

	public File getGameState() {
		return new File(getGameFolder(), "gamestate.dat");
	}

	public File getGameStateBackupFolder() {
		return new File(getGameFolder(), "bak");
	}

	public File getGameTime() {
		return new File(getGameFolder(), "gametime.dat");
	}

	public File getItemCatalogFile() {
		return new File(getStored(), "items.dat");
	}

	public File getHandoutMemoryFile() {
		return new File(getPrefFolder(), "handout.dat");
	}

	public File getProductDefinitionsFile() {
		return new File(getPrefFolder(), "products.dat");
	}

	public File getAddOnsFile() {
		return new File(getPrefFolder(), "addons.xml");
	}
	
	@Override
	protected File getPrefFolderParent() {
		return _root;
	}
	
	public String defineIdentifier(DM dm){
		StringBuilder sb=new StringBuilder();
		// Produces username, an underscore, then the decoded campaign name, e.g. user "bob" and
		// campaign "Keep" give "bob_Keep".
		sb.append(dm.accessUsername());
		sb.append('_').append(accessCampaignName());
		return sb.toString();
	}
	
	public String encodeIdentifier(DM dm){
		// getBytes here and new String in decodeIdentifier both use the platform default charset,
		// so the round trip reproduces the identifier only when both sides share that charset.
		return ObjectLibrary.hexEncodeBytes(defineIdentifier(dm).getBytes());
	}
	
	public static String decodeIdentifier(final String encodedHex){
		return new String(ObjectLibrary.hexDecodeString(encodedHex));
	}
	
	@Override
	public String toString(){
		return accessCampaignName();
	}
	
	public static final String 
			JUDGE = "judge",
			SKILLS = "skills.txt",
			SPELLS = "spells.txt",
			FEATS = "feats.txt",
			CLASSES = "classes.txt",
			STATS = "stats.zip",
			STATUS = "status.zip",
			MARKERS = "markers.zip";
	
	public static Set<String> defineResRulesOptional(){
		// A new mutable set on each call, holding only STATS.
		return new HashSet<String>( Collections.singletonList(STATS) );
	}
	
	public static HashMap<String, Short> defineResRulesCategory(){
		// Codes run in steps of 100 from SKILLS at 100 to MARKERS at 800, with no entry at 500.
		// Each call returns a new map.
		HashMap<String, Short> out=new HashMap<String, Short>();
		out.put(SKILLS, new Short((short)100));
		out.put(FEATS, new Short((short)200));
		out.put(SPELLS, new Short((short)300));
		out.put(CLASSES, new Short((short)400));
		
		out.put(STATS, new Short((short)600));
		out.put(STATUS, new Short((short)700));
		out.put(MARKERS, new Short((short)800));
		
		return out;
	}
	

	@Override
	public boolean equals(Object obj) {
		// Two bootstraps are equal exactly when their root File objects are equal.
		if(obj instanceof CampaignBootstrap_DM){
			return _root.equals(((CampaignBootstrap_DM)obj)._root);
		} else
			return false;
	}
}
