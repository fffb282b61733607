/*
 * Hooks a WebView's load worker so that each time a page finishes loading, matching elements are
 * removed from the DOM and anchor clicks are routed through a URL transform. The same work repeats
 * in every iframe document that can be read. The removal uses blast, which deletes elements of a
 * tag when any attribute value equals a given string. readFromURL separately fetches a URL's body
 * as text.
 */
package com.evrenix.jfx.node.web;

import com.ralvavia.plugin.api.srd.SRDPluginUtil;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.apache.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLAnchorElement;
import org.w3c.dom.html.HTMLIFrameElement;

public class JFXWebCommon
{
	private final static Logger lg = Logger.getLogger(JFXWebCommon.class);
	
	public static WebView redirectHyperlinksToOS(final WebView wv)
	{
		return redirectHyperlinksToOS(wv, new WebEngineOverride(HyperlinkRedirect.REDIRECT_TO_OS_BROWSER));
	}
	
	/**
	 * Applies the override to each document the view finishes loading.
	 */
	public static WebView redirectHyperlinksToOS(final WebView wv, final WebEngineOverride override)
	{
		final ChangeListener<Worker.State> attach = (ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState) -> {
			// Only SUCCEEDED triggers work, so the DOM is complete. The listener stays for the
			// view's life and reruns on every later load, including loads started by engine.load
			// in a click handler.
			if (newState == Worker.State.SUCCEEDED) {
				lg.debug("Applying redirects");
				final WebEngine engine = wv.getEngine();
				final org.w3c.dom.Document document = engine.getDocument();
				attackIFrame(engine, document, override);
			}
		};
		
		wv.getEngine().getLoadWorker().stateProperty().addListener(attach);
		return wv;
	}
	
	private static void attackA(final WebEngine engine, final org.w3c.dom.Document document, final HyperlinkRedirect urlTransform)
	{
		final NodeList nodeList = document.getElementsByTagName("a");
		for (int i = 0; i < nodeList.getLength(); ++i) {
			final org.w3c.dom.Node node = nodeList.item(i);
			((EventTarget)node).addEventListener("click", new EventListener() {
				public void handleEvent(org.w3c.dom.events.Event evt) {
					final EventTarget target = evt.getCurrentTarget();
					final HTMLAnchorElement anchorElement = (HTMLAnchorElement)target;
					final String href = anchorElement.getHref();
					// Hrefs ending in # are skipped, and the browser handles the click as usual.
					if (href.endsWith("#")) { // anchor
						lg.debug("Ignoring #");
						return;
					}
					
					lg.debug("URL before transform:" + href);
					// An empty outer Optional means not handled, so default navigation proceeds. A
					// present one means the default is prevented and the inner URL, if any, is
					// then loaded in this engine. For example, Optional.of(Optional.empty()) just
					// blocks the click.
					final Optional<Optional<String>> result = urlTransform.apply(href);
					if (result.isPresent()) {
						lg.debug("Consumed URL.");
						evt.preventDefault();
						result.get().ifPresent(url -> {
							lg.debug("Loading URL in engine: " + url);
							engine.load(url);
						});
					}
					else {
						lg.debug("URL not consumed.");
					}
				}}, false);
		}
	}
	
	private static void attackIFrame(final WebEngine engine, final org.w3c.dom.Document document, final WebEngineOverride override)
	{
		// Removal runs before anchor listeners are attached, so removed anchors get no listener.
		for (final TagToBlast ttb : override.getTagsToBlast()) {
			blast(document, ttb.getTag(), ttb.getClazz());
		}
		
		final NodeList nodeList = document.getElementsByTagName("iframe");
		// Anchor handling is per document. Iframe anchors get it through the recursion below,
		// which reuses the top-level engine for loads.
		override.getRedirect().ifPresent(urlTransform -> attackA(engine, document, urlTransform));
		
		lg.trace("Found " + nodeList.getLength() + " IFRAMEs");
		for (int i = 0; i < nodeList.getLength(); ++i) {
			final HTMLIFrameElement node = (HTMLIFrameElement)nodeList.item(i);
			final org.w3c.dom.Document document2 = node.getContentDocument();
			if (null == document2) continue; // e.g. cross-origin content is not accessible
			// HTML is extracted only when trace logging is on. A failure is logged, and the iframe
			// is still processed.
			if (lg.isTraceEnabled()) try {
				final String html = SRDPluginUtil.extractHTML(document2);
				lg.trace("Examining node: " + html);
			} catch (final UserVisibleException e) {
				lg.error("Failed to extract HTML", e);
			}
			attackIFrame(engine, document2, override);
		}
	}
	
	/**
	 * Removes every element with the given tag that has an attribute whose
	 * value equals the given class.
	 * Example DOM:
	 *    <button class="example">Label</button>
	 * 
	 * @param doc
	 * @param tag Example: "button"
	 * @param clazz Example: "example"
	 */
	public static void blast(final org.w3c.dom.Document doc, final String tag, final String clazz)
	{
		final NodeList nodeList = doc.getElementsByTagName(tag);
		// Backwards, since the list is live and shrinks on removal
		for (int i = nodeList.getLength() - 1; i >= 0; --i) {
			final org.w3c.dom.Node node = nodeList.item(i);
			final NamedNodeMap attr = node.getAttributes();
			// Counts j down through every attribute, and break stops after the first match so the
			// node is not removed twice.
			int j = attr.getLength();
			while (j-- > 0)
				if (attr.item(j).getNodeValue().equals(clazz)) {
					node.getParentNode().removeChild(node);
					break;
				}
		}
	}
	
	public static String readFromURL(final URL url) throws IOException
	{
		// The stream is decoded with the platform default charset.
		final BufferedReader in = new BufferedReader(
				new InputStreamReader(url.openStream()));
		
		final StringBuilder result = new StringBuilder();
		String inputLine;
		try {
			// readLine strips line terminators, so lines are joined with no separator: "a\nb"
			// becomes "ab".
			while ((inputLine = in.readLine()) != null)
				result.append(inputLine);
		} finally {
			// Closed in finally so a read failure does not leave the stream open, while the
			// IOException still propagates.
			in.close();
		}
		return result.toString();
	}
}
