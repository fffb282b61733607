package com.calsatro.d20.common.plugin;

import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.storedobject.StoredObjectRef;
import com.lorbenix.common.exception.XMLException;

import java.io.IOException;

/**
 * An installed plug-in as the stored object manager keeps it: the bytes of its jar. Its byte key,
 * by which the plug-in lifecycle knows it, is its stored id.
 */
public final class StoredPluginReference extends StoredObjectRef<byte[]> {

	public StoredPluginReference(byte[] rawBytes, boolean encrypted) {
		assignObject(rawBytes);
		setEncrypted(encrypted);
	}

	@Deprecated
	public StoredPluginReference() {
	}

	public String peekByteKey() {
		return Short.toString(accessID());
	}

	/**
	 * @param progress told that the jar is loading, when not null.
	 */
	public byte[] peekRawBytes(ProgressListener progress) throws IOException, XMLException {
		if (null != progress)
			progress.updateMessage("Loading plugin " + peekByteKey());
		return accessObject();
	}

	@Override
	public String toString() {
		return "Plugin (ID: " + getID() + ")";
	}
}
