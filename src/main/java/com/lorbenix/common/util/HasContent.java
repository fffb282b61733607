package com.lorbenix.common.util;

/**
 * Holds one object for others to read, such as the work a thread is on.
 */
public interface HasContent {

	void setContent(Object content);

	Object getContent();
}
