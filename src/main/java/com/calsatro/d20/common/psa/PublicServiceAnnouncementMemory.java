/*
 * Holds the MD5 hashes of announcements the user dismissed and stores them as XML in
 * AnnouncementMemory.dat in the working directory. load and save do not throw: a missing or
 * unreadable file gives an empty memory, and a failed save is only logged.
 */
package com.calsatro.d20.common.psa;

import com.calsatro.d20.common.util.XML;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public final class PublicServiceAnnouncementMemory {
	private Set<String> suppressed;

	@Deprecated
	public PublicServiceAnnouncementMemory() {
		this.suppressed = new HashSet<String>();
	}

	@Deprecated
	public void setSuppressed(final Set<String> set) {
		this.suppressed = set;
	}

	@Deprecated
	public Set<String> getSuppressed() {
		return suppressed;
	}

	/**
	 * Exact string match against the hash the caller computed.
	 */
	boolean isSuppressed(String md5) {
		return this.suppressed.contains(md5);
	}

	void suppress(String md5) {
		this.suppressed.add(md5);
	}

	/**
	 * A relative path, resolved against the working directory and shared by load and save.
	 */
	private static File memoryFile() {
		return new File("AnnouncementMemory.dat");
	}

	public static PublicServiceAnnouncementMemory load() {
		File f = memoryFile();
		if (!f.exists())
			return new PublicServiceAnnouncementMemory();

		try {
			// A file holding any other type fails the cast; that exception is caught below like a
			// parse error, so the run starts with an empty memory.
			return (PublicServiceAnnouncementMemory) XML.fromXML(f);
		} catch (Exception e) {
			LoggingManager.warn(PublicServiceAnnouncementMemory.class, "Failed to load", e);
			return new PublicServiceAnnouncementMemory();
		}
	}

	/**
	 * Save the memory to the file
	 */
	public void save() {
		File f = memoryFile();

		try {
			// Writes the whole set each time, replacing the previous file contents.
			XML.toXML(this, f);
		} catch (Exception e) {
			LoggingManager.warn(PublicServiceAnnouncementMemory.class, "Failed to save", e);
		}
	}

}
