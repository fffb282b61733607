/*
 * Stand-in for JxBrowser's Subscription (JxBrowser is not to be had): ends an observer's
 * subscription to a browser's events.
 */
package com.teamdev.jxbrowser.event;

public interface Subscription {
	void unsubscribe();
}
