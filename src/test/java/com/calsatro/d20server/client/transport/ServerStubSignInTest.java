package com.calsatro.d20server.client.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20server.BasicAppDefinitions;
import com.calsatro.d20server.client.ServerLocatorImpl;
import com.calsatro.d20server.communications.interfaces.CatalogServices;
import com.calsatro.d20server.communications.interfaces.UpdateHandler;
import com.calsatro.d20server.communications.interfaces.UserHomeServices;
import com.calsatro.d20server.standin.StandInForTests;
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
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher's account jobs against the stand-in for the online service on a loopback port:
 * the client is made as LiveConnectionProvider makes it (the service's public key read from the
 * PEM file that -Dd20ServerPublicKey names, the service located by the override properties, all
 * calls sealed with the handshake's master secret), registers as LivePanel_Register does and
 * signs in as LiveConnectionProvider.logon does, and fetches the account's content key as the
 * marketplace does before it opens (ContentMarketplaceWRP.ensureDlcKeyFile).
 */
class ServerStubSignInTest {
	@TempDir
	File folder;

	private StandInForTests standIn;
	private TransportClient client;

	@BeforeEach
	void start() throws Exception {
		standIn = new StandInForTests(folder);
		ClientConfig config = new ClientConfig("1.0.0");
		config.setServerCallbackInterface(UpdateHandler.class);
		config.setServerStub(new ServerStub());
		config.setServerCallbackBridge(null);
		config.setServerPublicKey(BasicAppDefinitions.buildServerPublicKey());
		config.setServerLocator(new ServerLocatorImpl());
		config.setDefaultMethodSecurity(true);
		client = new TransportClient(config);
		// Connects before any test makes a call.
		client.initiateServerConnection();
	}

	@AfterEach
	void stop() {
		client.loggoffAndShutdown();
		standIn.close();
	}

	/**
	 * Registers an account from a user name, password and e-mail address; a refusal surfaces as
	 * RegistrationException.
	 */
	private void register(String username, String password, String email) throws RegistrationException {
		((RegistrationServices) client.accessServerStub()).registerUser(Credentials.createCredentials(username, password), new CalsatroUserDetails(email));
	}

	@Test
	void registeredUserSignsInWithTheRightPassword() throws Exception {
		register("Alice", "secret", "alice@example.org");
		UserHomeServices home = (UserHomeServices) client.accessServerStub();
		// Before logon, user-home calls are refused with AuthorizationException.
		assertThrows(AuthorizationException.class, home::getUserDetails);

		((LogonServices) client.accessServerStub()).logon(Credentials.createCredentials("alice", "secret"), false);
		// The account was registered as "Alice" but signs in as "alice", so the service matches
		// user names regardless of case.
		assertEquals("alice@example.org", home.getUserDetails().getEmail());
		// A newly registered account has no licences.
		assertTrue(home.refresh().getLicenses().isEmpty());

		((LogonServices) client.accessServerStub()).logoff();
		// After logoff, the same call is refused again.
		assertThrows(AuthorizationException.class, home::getUserDetails);
	}

	@Test
	void wrongPasswordAndUnknownUserAreRefused() throws Exception {
		register("Bob", "secret", "bob@example.org");
		LogonServices logon = (LogonServices) client.accessServerStub();

		// A wrong password is refused with a fixed message; the unknown user below is only checked
		// for the exception type.
		AuthenticationException refused = assertThrows(AuthenticationException.class, () -> logon.logon(Credentials.createCredentials("Bob", "guess"), false));
		assertEquals("Invalid username or password.", refused.getMessage());
		assertThrows(AuthenticationException.class, () -> logon.logon(Credentials.createCredentials("Carol", "secret"), false));
		// Both failed attempts leave the client signed out.
		assertThrows(AuthorizationException.class, ((UserHomeServices) client.accessServerStub())::getUserDetails);
	}

	@Test
	void signedInUserGetsTheContentKeyOfTheAccount() throws Exception {
		register("Alice", "secret", "alice@example.org");
		register("Bob", "secret", "bob@example.org");
		LogonServices logon = (LogonServices) client.accessServerStub();
		CatalogServices catalog = (CatalogServices) client.accessServerStub();

		logon.logon(Credentials.createCredentials("Alice", "secret"), false);
		String key = catalog.getUsersDLCKey();
		// Logging off and signing in again as the same account must return the same key.
		logon.logoff();
		logon.logon(Credentials.createCredentials("Alice", "secret"), false);
		assertEquals(key, catalog.getUsersDLCKey());

		// Signing in as another account without logging off switches accounts, and that account's
		// key differs.
		logon.logon(Credentials.createCredentials("Bob", "secret"), false);
		assertNotEquals(key, catalog.getUsersDLCKey());
	}

	@Test
	void userSignsInUnderATurkishLocale() throws Exception {
		register("Ivan", "secret", "ivan@example.org");
		// Under the Turkish locale, a capital "I" lower-cases to a dotless "ı", so sign-in must
		// still match an account registered under the default locale. The old default is restored
		// in finally so other tests are not affected.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.forLanguageTag("tr-TR"));
		try {
			((LogonServices) client.accessServerStub()).logon(Credentials.createCredentials("Ivan", "secret"), false);
		}
		finally {
			Locale.setDefault(locale);
		}
		// Checked after the locale is restored: the sign-in made under the Turkish locale is in
		// effect.
		assertEquals("ivan@example.org", ((UserHomeServices) client.accessServerStub()).getUserDetails().getEmail());
	}
}
