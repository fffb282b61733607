/*
 * Writes a DOM document out as HTML text and turns any transform failure into an error that can be
 * shown to the user.
 */
package com.ralvavia.plugin.api.srd;

import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Static helpers only.
 */
public final class SRDPluginUtil {
	private SRDPluginUtil() {
	}

	/**
	 * The document written out as HTML text.
	 */
	public static String extractHTML(Document document) throws UserVisibleException {
		try {
			// A transformer made without a stylesheet copies the tree unchanged; the html output
			// method changes only how that tree is written as text.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.METHOD, "html");
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(out));
			return out.toString();
		} catch (TransformerException e) {
			// The message is fixed, and the transform exception is kept as the cause so the detail
			// is not lost.
			throw new UserVisibleException("Failed to extract HTML", e);
		}
	}
}
