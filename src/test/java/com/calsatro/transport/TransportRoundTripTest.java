package com.calsatro.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.transport.client.TransportClient;
import com.calsatro.transport.exceptions.AuthenticationException;
import com.calsatro.transport.server.ClientAuthenticator;
import com.calsatro.transport.server.ConnectionToClient;
import com.calsatro.transport.server.TransportServer;
import com.calsatro.transport.test.clienttoserver.ClientToServerBridge;
import com.calsatro.transport.test.clienttoserver.TestClientToServerStub;
import com.calsatro.transport.test.servertoclient.ServerBridge;
import com.calsatro.transport.test.servertoclient.TestServerToClientStub;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A game server and a player joined over loopback as the GM and player apps join them: the
 * server's authenticator checks the session password the client identifies itself with, then
 * each side calls the other through its stub and the other's bridge.
 */
class TransportRoundTripTest {
	private static final String SESSION_PASSWORD = "open sesame";

	private TransportServer server;
	private TransportClient client;
	private int port;

	@BeforeEach
	void startServer() throws Exception {
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		ClientAuthenticator authenticator = (host, clientPort, clientID) -> {
			if (!SESSION_PASSWORD.equals(clientID))
				throw new AuthenticationException("Invalid session password.");
		};
		server = new TransportServer(authenticator, new ClientToServerBridge(), TestServerToClientStub.class);
		server.startup(port);
		client = new TransportClient("test", new ServerBridge(), TestClientToServerStub.class);
	}

	@AfterEach
	void stop() {
		client.shutdown();
		server.shutdown();
	}

	@Test
	void callsGoBothWaysAndCarryExceptions() throws Exception {
		client.initiateServerConnection(SESSION_PASSWORD, "127.0.0.1", port, 10000L);
		assertTrue(client.isConnected());

		com.calsatro.transport.test.clienttoserver.TestInterface toServer = (com.calsatro.transport.test.clienttoserver.TestInterface) client.accessStub();
		assertEquals("Server Response to input: hello", toServer.responseMethod("hello"));
		Exception thrown = assertThrows(Exception.class, () -> toServer.exceptionMethod("boom"));
		assertEquals("Server Exception test method on input: boom", thrown.getMessage());

		ConnectionToClient.ClientKey key = (ConnectionToClient.ClientKey) server.getClientKeys().get(0);
		assertEquals(SESSION_PASSWORD, key.getClientID());
		com.calsatro.transport.test.servertoclient.TestInterface toClient = (com.calsatro.transport.test.servertoclient.TestInterface) server.accessStubForClient(key);
		assertEquals("Client Response to input: back", toClient.responseMethod("back"));
	}

	/**
	 * A caller that waits for its answer returns as soon as the answer is in, even one that came
	 * before it began to wait, and a shutdown that signals every bridge ends the wait of a call
	 * still pending.
	 */
	@Test
	void waitingCallerReturnsOnItsAnswerOrOnShutdown() {
		BridgeTable table = new BridgeTable();
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			RemoteInvocationBridge answered = table.getAvailableBridge();
			Response response = new Response(answered.getReqNum());
			answered.responseReceived(response);
			assertSame(response, answered.waitForResponse(60000));

			RemoteInvocationBridge pending = table.getAvailableBridge();
			table.signalAll();
			assertNull(pending.waitForResponse(60000));
		});
	}
}
