/*
 * Holds the live login preferences: a remembered username, empty by default, and whether update
 * notifications are shown, true by default.
 */
package com.calsatro.d20.common.live;

public final class LivePreferences {
	private String username = "";
	private boolean showUpdateNotification = true;

	/**
	 * A null username and an empty one both count as no username.
	 */
	public boolean hasUsername() {
		return (null != username) && (!username.isEmpty());
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public boolean isShowUpdateNotification() {
		return showUpdateNotification;
	}

	public void setShowUpdateNotification(boolean showUpdateNotification) {
		this.showUpdateNotification = showUpdateNotification;
	}
}
