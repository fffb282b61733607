package com.calsatro.d20.dm.dlc;

/**
 * Which products the content table lists: all of them, only those downloaded to this machine,
 * or only those still in the marketplace archive.
 */
enum ProductMode {
	ALL("All", true, true),
	LOCAL("Downloaded", true, false),
	REMOTE("Archive", false, true);

	private final String label;
	private final boolean local;
	private final boolean remote;

	ProductMode(String label, boolean local, boolean remote) {
		this.label = label;
		this.local = local;
		this.remote = remote;
	}

	boolean acceptLocal() {
		return this.local;
	}

	boolean acceptRemote() {
		return this.remote;
	}

	@Override
	public String toString() {
		return this.label;
	}
}
