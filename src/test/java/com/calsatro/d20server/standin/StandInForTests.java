package com.calsatro.d20server.standin;

import com.calsatro.d20server.BasicAppDefinitions;
import com.calsatro.d20server.client.ServerLocatorImpl;
import com.calsatro.transport2.common.handshake.Credentials;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;

/**
 * The stand-in for the online service on a free loopback port, for a test: it starts with the
 * accounts it is given (user name and roles, in pairs; IDs from 1, e-mail address
 * name@mail.example, password "secret"), and the properties that LiveConnectionProvider reads point
 * the program's client at it until it is closed.
 */
public final class StandInForTests implements AutoCloseable {
	public final StandInService service;

	public final StandInServer server;

	public final File publicKey;

	public StandInForTests(File folder, String... namesAndRoles) throws Exception {
		KeyPair keyPair = StandInServer.generateKeyPair();
		publicKey = new File(folder, "service.pem");
		StandInServer.writePublicKey(keyPair, publicKey);
		StringBuilder accounts = new StringBuilder();
		for (int i = 0; i < namesAndRoles.length; i += 2) {
			String name = namesAndRoles[i];
			accounts.append(i / 2 + 1).append('\t').append(name).append('\t').append(Credentials.createCredentials(name, "secret").getEncodedPassword()).append('\t').append(name).append("@mail.example\t").append(namesAndRoles[i + 1]).append('\n');
		}
		File accountsFile = new File(folder, "accounts.txt");
		Files.write(accountsFile.toPath(), accounts.toString().getBytes());
		service = new StandInService(accountsFile);
		server = new StandInServer(0, keyPair, service);
		System.setProperty(ServerLocatorImpl.HOST_PROPERTY, "127.0.0.1");
		System.setProperty(ServerLocatorImpl.PORT_PROPERTY, String.valueOf(server.getPort()));
		System.setProperty(BasicAppDefinitions.PUBLIC_KEY_PROPERTY, publicKey.getPath());
	}

	public void close() {
		server.shutdown();
		System.clearProperty(ServerLocatorImpl.HOST_PROPERTY);
		System.clearProperty(ServerLocatorImpl.PORT_PROPERTY);
		System.clearProperty(BasicAppDefinitions.PUBLIC_KEY_PROPERTY);
	}
}
