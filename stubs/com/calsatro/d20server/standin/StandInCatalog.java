/*
 * The catalogue address of the stand-in for the vendor's online service (see StandInServer):
 * http://<host>:8033/dlcCatalog/viewAll, which Update Marketplace's Acquire reads on the host of
 * the online service. It answers with the products the stand-in has published, in the XML form
 * that MarketplaceModel reads: <marketplace><product id="..."><category>...</category>...</product>
 * </marketplace>. It listens on loopback port 8033, the one the program names, through the JDK's
 * own HTTP server.
 */
package com.calsatro.d20server.standin;

import com.calsatro.d20server.communications.messages.ProductMetaData;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StandInCatalog {
	public static final int PORT = 8033;

	private final StandInService service;
	private final HttpServer server;

	public StandInCatalog(StandInService service) throws IOException {
		this.service = service;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/dlcCatalog/viewAll", this::viewAll);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Answers as text/html with its charset, the one content type whose charset the caller reads.
	 */
	private void viewAll(HttpExchange exchange) throws IOException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element marketplace = doc.createElement("marketplace");
			doc.appendChild(marketplace);
			for (ProductMetaData product : service.getAllPublishedProducts().values()) {
				Element element = doc.createElement("product");
				element.setAttribute("id", Integer.toString(product.getId()));
				String[][] fields = { { "category", product.getCategory() }, { "version", product.getVersion() }, { "name", product.getName() },
						{ "price", Integer.toString(product.getPrice()) }, { "description", product.getDescriptionURL() }, { "publisher", product.getPublisher() },
						{ "thumbnail", product.getThumbnailURL() }, { "image", product.getFullImageURL() } };
				for (String[] field : fields)
					element.appendChild(doc.createElement(field[0])).setTextContent(Objects.toString(field[1], ""));
				marketplace.appendChild(element);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(body));
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.size());
			body.writeTo(exchange.getResponseBody());
		}
		catch (Exception err) {
			throw new IOException(err);
		}
		finally {
			exchange.close();
		}
	}
}
