/*
 * Parses an XML file into a DOM document, making a fresh factory on each call and switching off
 * external entities and the loading of an external DTD before parsing.
 */
package com.ralvavia.plugin.api;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Static helpers only.
 */
public final class XMLToDocumentHelper {
	private XMLToDocumentHelper() {
	}

	public static Document loadDocument(File file) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Each setFeature call throws ParserConfigurationException if the parser in use does not
		// support that feature, so the load then fails instead of parsing.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory.newDocumentBuilder().parse(file);
	}
}
