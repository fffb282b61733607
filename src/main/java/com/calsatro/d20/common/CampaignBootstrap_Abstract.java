/*
 * Derives a campaign's folder layout from one root directory. Most getters build a new File on
 * every call and create nothing on disk. getTempSubFolder is the exception: it ensures its folder
 * path exists. A subclass decides where the preference folder's parent lies.
 */
package com.calsatro.d20.common;

import com.calsatro.common.FileLibrary;

import java.io.File;
import java.io.IOException;

public abstract class CampaignBootstrap_Abstract {
	
	public static final String PREF = "pref";

	public static final String RES = "res";
	
	public static final String STORED = "stored";
	
	protected final File _root;

	protected CampaignBootstrap_Abstract(File root) {
		_root = root;
	}

	public final File getRoot() {
		return _root;
	}

	public final File getRES() {
		return new File(_root,RES);
	}

	public final File getGameFolder() {
		return new File(_root, "game");
	}

	public final File getPrefFolder() {
		return new File(getPrefFolderParent(), PREF);
	}
	
	/**
	 * Subclasses return the directory under which the "pref" folder is placed; it need not be the
	 * root.
	 */
	protected abstract File getPrefFolderParent();

	public final File getGameLog() {
		File game = getGameFolder();
		return new File(game, "gamelog.dat");
	}

	/**
	 * The game log file and its output folder share the same "game" directory.
	 */
	public final File getGameLogOutputFolder() {
		return getGameFolder();
	}

	public final File getTempRootFolder() {
		return new File(_root, "temp");
	}
	
	/**
	 * The identifier is passed through FileLibrary.encodeIllegalCharacters before it is used as a
	 * folder name. The path ensured is a child named "TOUCHME" inside the returned folder. The
	 * method may throw IOException from that call.
	 */
	public final File getTempSubFolder(String identifier) throws IOException {
		File tempD = getTempRootFolder();

		String encodedName = FileLibrary
				.encodeIllegalCharacters(identifier);

		File sTemp = new File(tempD, encodedName);
		FileLibrary.ensurePathExists(new File(sTemp, "TOUCHME"));

		return sTemp;
	}
}
