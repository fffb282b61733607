/*
 * Runs HTTPRequest GET calls against a JDK HttpServer on a free loopback port, with a fresh server
 * for each test. A ranged request must stream the requested slice into the target file, report 100
 * percent progress and expose the response headers. An error status must come back with its body,
 * and the target file must not be created.
 */
package com.calsatro.common.util.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.common.control.event.ProgressListener;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Web requests as the launcher and the marketplace make them, against a server on loopback.
 */
class HTTPRequestTest {
	private static final byte[] CONTENT = "0123456789".getBytes(StandardCharsets.US_ASCII);

	private HttpServer server;
	private String base;

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 lets the system pick a free port; base reads that port back from getAddress.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/file", exchange -> {
			// Answers "bytes=from-to" with that part of the content, as the download segments ask
			String range = exchange.getRequestHeaders().getFirst("Range");
			// For "bytes=2-5" the bounds are 2 and 5, and the end is inclusive, so 5 - 2 + 1 = 4
			// bytes, "2345", are sent.
			String[] bounds = range.substring("bytes=".length()).split("-");
			int from = Integer.parseInt(bounds[0]), to = Integer.parseInt(bounds[1]);
			// Echoes the range so the client can check that response headers are readable.
			exchange.getResponseHeaders().add("X-Range", range);
			exchange.sendResponseHeaders(206, to - from + 1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(CONTENT, from, to - from + 1);
			}
		});
		server.createContext("/missing", exchange -> {
			byte[] body = "not here".getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterEach
	void stopServer() {
		// A delay of 0 stops the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	void rangeDownloadGoesToTheFileWithProgress(@TempDir Path dir) throws Exception {
		File target = dir.resolve("segment").toFile();
		// A one-element array lets the anonymous listener keep the last progress value. It starts
		// at -1, so a missing update fails the check.
		float[] progress = { -1f };
		ProgressListener listener = new ProgressListener() {
			public void updateMessage(String message) {
			}

			public void updateProgress(float percentComplete) {
				progress[0] = percentComplete;
			}

			public void updateProgress(float percentComplete, String message) {
			}
		};

		HTTPRequest request = HTTPRequest.newGetRequest(base + "/file", target, Collections.singletonList(new HTTPHeader("Range", "bytes=2-5")));
		request.setProgressListener(listener);
		HTTPResponse response = request.invoke();

		assertTrue(response.hasSuccessfulCode());
		// The server sent "X-Range" and the test asks for "x-range", so the lookup must match
		// regardless of case.
		assertEquals("bytes=2-5", response.getResponseHeader("x-range"));
		assertArrayEquals("2345".getBytes(StandardCharsets.US_ASCII), Files.readAllBytes(target.toPath()));
		assertEquals(100f, progress[0]);
	}

	@Test
	void errorAnswerIsReturnedWithItsBodyAndLeavesTheFileAlone(@TempDir Path dir) throws Exception {
		File target = dir.resolve("download").toFile();

		HTTPResponse response = HTTPRequest.newGetRequest(base + "/missing", target).invoke();

		assertEquals(404, response.getResponseCode());
		assertFalse(response.hasSuccessfulCode());
		assertEquals("not here", response.convertDataResponseToString());
		assertFalse(target.exists());
	}
}
