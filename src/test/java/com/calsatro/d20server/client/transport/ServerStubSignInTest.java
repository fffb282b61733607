package com.calsatro.d20server.client.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20server.BasicAppDefinitions;
import com.calsatro.d20server.client.ServerLocatorImpl;
import com.calsatro.d20server.communications.interfaces.UpdateHandler;
import com.calsatro.d20server.communications.interfaces.UserHomeServices;
import com.calsatro.d20server.standin.StandInServer;
import com.calsatro.d20server.standin.StandInService;
import com.calsatro.transport.exceptions.AuthenticationException;
import com.calsatro.transport2.client.ClientConfig;
import com.calsatro.transport2.client.TransportClient;
import com.calsatro.transport2.common.exceptions.AuthorizationException;
import com.calsatro.transport2.common.handshake.Credentials;
import com.calsatro.userdb.communications.exceptions.RegistrationException;
import com.calsatro.userdb.communications.interfaces.anon.LogonServices;
import com.calsatro.userdb.communications.interfaces.anon.RegistrationServices;
import com.calsatro.userdb.communications.messages.CalsatroUserDetails;

import java.io.File;
import java.security.KeyPair;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher's account jobs against the stand-in for the online service on a loopback port:
 * the client is made as LiveConnectionProvider makes it (the service's public key read from the
 * PEM file that -Dd20ServerPublicKey names, the service located by the override properties, all
 * calls sealed with the handshake's master secret), registers as LivePanel_Register does and
 * signs in as LiveConnectionProvider.logon does.
 */
class ServerStubSignInTest {
	@TempDir
	File folder;

	private StandInServer server;
	private TransportClient client;

	@BeforeEach
	void start() throws Exception {
		KeyPair keyPair = StandInServer.generateKeyPair();
		File pem = new File(folder, "service.pem");
		StandInServer.writePublicKey(keyPair, pem);
		server = new StandInServer(0, keyPair, new StandInService(null));

		System.setProperty(ServerLocatorImpl.HOST_PROPERTY, "127.0.0.1");
		System.setProperty(ServerLocatorImpl.PORT_PROPERTY, String.valueOf(server.getPort()));
		System.setProperty(BasicAppDefinitions.PUBLIC_KEY_PROPERTY, pem.getPath());

		ClientConfig config = new ClientConfig("1.0.0");
		config.setServerCallbackInterface(UpdateHandler.class);
		config.setServerStub(new ServerStub());
		config.setServerCallbackBridge(null);
		config.setServerPublicKey(BasicAppDefinitions.buildServerPublicKey());
		config.setServerLocator(new ServerLocatorImpl());
		config.setDefaultMethodSecurity(true);
		client = new TransportClient(config);
		client.initiateServerConnection();
	}

	@AfterEach
	void stop() {
		client.loggoffAndShutdown();
		server.shutdown();
		System.clearProperty(ServerLocatorImpl.HOST_PROPERTY);
		System.clearProperty(ServerLocatorImpl.PORT_PROPERTY);
		System.clearProperty(BasicAppDefinitions.PUBLIC_KEY_PROPERTY);
	}

	private void register(String username, String password, String email) throws RegistrationException {
		((RegistrationServices) client.accessServerStub()).registerUser(Credentials.createCredentials(username, password), new CalsatroUserDetails(email));
	}

	@Test
	void registeredUserSignsInWithTheRightPassword() throws Exception {
		register("Alice", "secret", "alice@example.org");
		UserHomeServices home = (UserHomeServices) client.accessServerStub();
		assertThrows(AuthorizationException.class, home::getUserDetails);

		((LogonServices) client.accessServerStub()).logon(Credentials.createCredentials("alice", "secret"), false);
		assertEquals("alice@example.org", home.getUserDetails().getEmail());
		assertTrue(home.refresh().getLicenses().isEmpty());

		((LogonServices) client.accessServerStub()).logoff();
		assertThrows(AuthorizationException.class, home::getUserDetails);
	}

	@Test
	void wrongPasswordAndUnknownUserAreRefused() throws Exception {
		register("Bob", "secret", "bob@example.org");
		LogonServices logon = (LogonServices) client.accessServerStub();

		AuthenticationException refused = assertThrows(AuthenticationException.class, () -> logon.logon(Credentials.createCredentials("Bob", "guess"), false));
		assertEquals("Invalid username or password.", refused.getMessage());
		assertThrows(AuthenticationException.class, () -> logon.logon(Credentials.createCredentials("Carol", "secret"), false));
		assertThrows(AuthorizationException.class, ((UserHomeServices) client.accessServerStub())::getUserDetails);
	}
}
