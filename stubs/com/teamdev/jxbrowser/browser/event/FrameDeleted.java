/*
 * Stand-in for JxBrowser's FrameDeleted event (JxBrowser is not to be had): the Browser stand-in
 * sends it when it closes.
 */
package com.teamdev.jxbrowser.browser.event;

public final class FrameDeleted {
}
