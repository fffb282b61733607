/*
 * The catalogue address of the stand-in for the vendor's online service (see StandInServer):
 * http://<host>:8033/dlcCatalog/viewAll, which Update Marketplace's Acquire reads on the host of
 * the online service. It answers with the products the stand-in has published, in the XML form
 * that MarketplaceModel reads: <marketplace><product id="..."><category>...</category>...</product>
 * </marketplace>. It also takes the product publisher's upload of a product's content (the
 * packed GlavBall archive), the PUT to http://<host>:8033/dlcUpload/<product ID> that the upload
 * key names, and keeps it as <product ID>/content.glavball in the folder that the stand-in serves
 * by FTP, beside the description and images. It listens on loopback port 8033, the one the
 * program names, through the JDK's own HTTP server.
 */
package com.calsatro.d20server.standin;

import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.lorbenix.common.logging.LoggingManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StandInCatalog {
	public static final int PORT = 8033;

	private static final String UPLOAD_PATH = "/dlcUpload/";

	private final StandInService service;
	private final HttpServer server;

	/**
	 * @param folder where the products' content is kept, the folder that the stand-in serves by FTP
	 */
	public StandInCatalog(StandInService service, File folder) throws IOException {
		this.service = service;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/dlcCatalog/viewAll", this::viewAll);
		server.createContext(UPLOAD_PATH, this::upload);
		service.takeContentInto(folder, "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ':' + PORT + UPLOAD_PATH);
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

	/**
	 * Keeps the body of the PUT as the content of the product whose ID ends the address.
	 */
	private void upload(HttpExchange exchange) throws IOException {
		try {
			File content = service.contentFile(Integer.parseInt(exchange.getRequestURI().getPath().substring(UPLOAD_PATH.length())));
			content.getParentFile().mkdirs();
			Files.copy(exchange.getRequestBody(), content.toPath(), StandardCopyOption.REPLACE_EXISTING);
			LoggingManager.info(StandInCatalog.class, "Took the content of a product into " + content);
			exchange.sendResponseHeaders(200, -1);
		}
		finally {
			exchange.close();
		}
	}
}
