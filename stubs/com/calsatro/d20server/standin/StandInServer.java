/*
 * Stand-in for the vendor's online service (sign-in, licences, billing and the marketplace), which
 * is not to be had. It is a program of its own: it listens on a port of this machine (loopback
 * only) and serves the com.calsatro.d20server and com.calsatro.userdb interfaces to the launcher
 * through the program's own transport classes (the com.calsatro.transport framing, requests and
 * responses, transport2's dispatcher, the handshake and the master-secret seal). StandInService
 * answers the calls: it keeps accounts, refuses every licence call and answers billing unpaid.
 * At each start it makes a fresh RSA key pair and writes the public key as PEM to the given file,
 * for the launcher's -Dd20ServerPublicKey. Given a folder and a port, it also serves the folder by
 * FTP (StandInFtpServer) and its catalogue on port 8033 (StandInCatalog), which takes the products'
 * content into the folder.
 *
 * Start: StandInServer <port> <public key PEM file to write> [accounts file [FTP folder FTP port]]
 */
package com.calsatro.d20server.standin;

import com.calsatro.d20server.communications.interfaces.CatalogServices;
import com.calsatro.d20server.communications.interfaces.DLCAdminServices;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;
import com.calsatro.d20server.communications.interfaces.GoldServices;
import com.calsatro.d20server.communications.interfaces.UserHomeServices;
import com.calsatro.d20server.communications.transport.AdminTransport;
import com.calsatro.transport.AbstractTransmitter;
import com.calsatro.transport.BridgeTable;
import com.calsatro.transport.ClientIdentification;
import com.calsatro.transport.CommonProperties;
import com.calsatro.transport.Connection;
import com.calsatro.transport.DispatchObject;
import com.calsatro.transport.Response;
import com.calsatro.transport.activity.ActivityNotifier;
import com.calsatro.transport.exceptions.AuthenticationException;
import com.calsatro.transport2.common.AbstractDispatcher;
import com.calsatro.transport2.common.BridgeConfig;
import com.calsatro.transport2.common.exceptions.AuthorizationException;
import com.calsatro.transport2.common.handshake.Handshake;
import com.calsatro.userdb.communications.interfaces.UserRoles;
import com.calsatro.userdb.communications.interfaces.anon.LogonServices;
import com.calsatro.userdb.communications.interfaces.anon.RegistrationServices;
import com.calsatro.userdb.communications.transport.AnonymousTransport;
import com.lorbenix.common.logging.LogLevels;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.common.threading.StoppableRunnable;
import com.lorbenix.common.util.HasContent;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import javolution.util.FastSet;

public class StandInServer {
	public static final String ROLE_ANONYMOUS = "ROLE_ANONYMOUS";
	public static final String ROLE_USER = "ROLE_USER";
	public static final String ROLE_CREATOR = "ROLE_CREATOR";
	public static final String ROLE_ADMIN = "ROLE_ADMIN";

	private static final long IDLE_POLL_MS = 20L;

	private final PrivateKey privateKey;
	private final BridgeTable bridgeTable = new BridgeTable();
	private final AbstractTransmitter transmitter;
	private final Dispatcher dispatcher;
	private final ServerSocket serverSocket;
	private final Acceptor acceptor;
	private final Set<Session> sessions = ConcurrentHashMap.newKeySet();

	/**
	 * Listens on the loopback port (0 for a free one) and serves the service's interfaces on
	 * the given service.
	 */
	public StandInServer(int port, KeyPair keyPair, StandInService service) throws IOException {
		this.privateKey = keyPair.getPrivate();

		Set<BridgeConfig> bridges = new LinkedHashSet<BridgeConfig>();
		bridges.add(new BridgeConfig(ROLE_ANONYMOUS, service, LogonServices.class));
		bridges.add(new BridgeConfig(ROLE_ANONYMOUS, service, AnonymousTransport.class));
		bridges.add(new BridgeConfig(ROLE_ANONYMOUS, service, RegistrationServices.class));
		bridges.add(new BridgeConfig(ROLE_USER, service, UserHomeServices.class));
		bridges.add(new BridgeConfig(ROLE_USER, service, CatalogServices.class));
		bridges.add(new BridgeConfig(ROLE_USER, service, GoldServices.class));
		bridges.add(new BridgeConfig(ROLE_CREATOR, service, DLCCreatorServices.class));
		bridges.add(new BridgeConfig(ROLE_ADMIN, service, DLCAdminServices.class));
		bridges.add(new BridgeConfig(ROLE_ADMIN, service, AdminTransport.class));

		transmitter = new AbstractTransmitter("StandIn.Transmitter", 4, 1) {
		};
		dispatcher = new Dispatcher(bridges);
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		acceptor = new Acceptor();
		acceptor.startThread();
		LoggingManager.info(StandInServer.class, "Stand-in online service listening on " + serverSocket.getLocalSocketAddress());
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void shutdown() {
		acceptor.signalDeath();
		try {
			serverSocket.close();
		}
		catch (IOException ignore) {
		}
		for (Session session : sessions)
			session.close();
		dispatcher.shutdown();
		transmitter.shutdown();
		bridgeTable.signalAll();
	}

	/**
	 * Makes the key pair whose public half the launcher is given.
	 */
	public static KeyPair generateKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/**
	 * Writes the public key as PEM (X.509), as BasicAppDefinitions.buildServerPublicKey reads it.
	 */
	public static void writePublicKey(KeyPair keyPair, File file) throws IOException {
		String base64 = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(keyPair.getPublic().getEncoded());
		String pem = "-----BEGIN PUBLIC KEY-----\n" + base64 + "\n-----END PUBLIC KEY-----\n";
		Files.write(file.toPath(), pem.getBytes(StandardCharsets.US_ASCII));
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: StandInServer <port> <public key PEM file to write> [accounts file [FTP folder FTP port]]");
			System.exit(2);
		}
		LoggingManager.initSysOutImpl(LogLevels.INFO);

		KeyPair keyPair = generateKeyPair();
		File pemFile = new File(args[1]);
		writePublicKey(keyPair, pemFile);
		LoggingManager.info(StandInServer.class, "Public key written to " + pemFile.getAbsolutePath());

		StandInService service = new StandInService(args.length > 2 ? new File(args[2]) : null);
		new StandInServer(Integer.parseInt(args[0].trim()), keyPair, service);
		if (args.length > 4) {
			new StandInFtpServer(service, new File(args[3]), Integer.parseInt(args[4].trim()));
			new StandInCatalog(service, new File(args[3]));
		}
	}

	/**
	 * One client's connection and its session: the master secret that its handshake handed over
	 * and the account that is logged on, if any.
	 */
	public static final class Session extends Connection {
		private volatile int[] masterSecret;

		private volatile StandInService.Account account;

		private volatile long lastIncoming = System.currentTimeMillis();

		private Session(Socket socket, ActivityNotifier notifier) throws IOException {
			super(socket, notifier);
		}

		/**
		 * @return the session whose request the current thread runs (the dispatcher's threads
		 *         carry it as their content)
		 */
		public static Session current() {
			return (Session) ((HasContent) Thread.currentThread()).getContent();
		}

		public StandInService.Account getAccount() {
			return account;
		}

		public void setAccount(StandInService.Account account) {
			this.account = account;
		}

		public Object getSource() {
			return String.valueOf(_socket.getRemoteSocketAddress());
		}

		protected void init() throws IOException {
			_socket.setTcpNoDelay(true);
		}

		/**
		 * @return the message, or null for a ping
		 * @throws EOFException when the client logs off
		 */
		protected Object doReadObject() throws IOException, ClassNotFoundException {
			// 1 is the data header, 90 a ping and 101 the logoff
			byte header = _in.readByte();
			lastIncoming = System.currentTimeMillis();
			if (header == 90)
				return null;
			if (header == 101)
				throw new EOFException("Client logged off");
			_numberOfReads++;
			return _in.readObject();
		}

		protected void doWriteObject(Serializable object) throws IOException {
			_out.writeByte(1);
			_out.writeObject(object);
			_out.flush();
			_numberOfWrites++;
		}

		private boolean isRoleHeld(String role) {
			StandInService.Account held = account;
			if (held == null)
				return false;
			if (ROLE_USER.equals(role))
				return held.isAuthorizedForRole(UserRoles.ROLE_USER);
			if (ROLE_CREATOR.equals(role))
				return held.isAuthorizedForRole(UserRoles.ROLE_CREATOR);
			if (ROLE_ADMIN.equals(role))
				return held.isAuthorizedForRole(UserRoles.ROLE_ADMIN);
			return false;
		}
	}

	private final class Acceptor extends StoppableRunnable {
		private Acceptor() {
			super("StandIn.Acceptor");
		}

		public void run() {
			while (stillAlive()) {
				try {
					Session session = new Session(serverSocket.accept(), new ActivityNotifier());
					new Reader(session).startThread();
				}
				catch (IOException err) {
					if (stillAlive())
						LoggingManager.warn(StandInServer.class, "Unable to accept a client", err);
				}
			}
		}
	}

	/**
	 * Reads what one client sends and hands it to the dispatcher; drops the client when it has
	 * been silent for longer than the heartbeat time-out.
	 */
	private final class Reader extends StoppableRunnable {
		private final Session session;

		private Reader(Session session) {
			super("StandIn.Reader " + session.getSource());
			this.session = session;
			getThread().setDaemon(true);
		}

		public void run() {
			LoggingManager.info(StandInServer.class, "Client connected: " + session.getSource());
			sessions.add(session);
			try {
				while (stillAlive() && !session.isClosed()) {
					if (session.available() > 0) {
						Object message = session.readObject();
						if (message != null)
							dispatcher.addForDispatching(new DispatchObject(session, message));
					}
					else if (System.currentTimeMillis() - session.lastIncoming > CommonProperties.getHeartbeatTimeoutInterval()) {
						throw new EOFException("Client no longer active");
					}
					else {
						fluidSleep(IDLE_POLL_MS);
					}
				}
			}
			catch (Exception err) {
				LoggingManager.debug(StandInServer.class, "Connection ended: " + session.getSource(), err);
			}
			session.close();
			sessions.remove(session);
			LoggingManager.info(StandInServer.class, "Client disconnected: " + session.getSource());
		}
	}

	/**
	 * Runs the clients' requests on the service with the roles of the session's account, and
	 * takes their handshakes.
	 */
	private final class Dispatcher extends AbstractDispatcher {
		private Dispatcher(Set<BridgeConfig> bridges) {
			super("StandIn.Dispatcher", 8, 1, bridges, transmitter, bridgeTable, null);
		}

		protected void dispatch(Object obj) {
			((HasContent) Thread.currentThread()).setContent(((DispatchObject) obj).getConnection());
			super.dispatch(obj);
		}

		protected void checkRoleAccess(String role) throws AuthorizationException {
			if (!Session.current().isRoleHeld(role))
				throw new AuthorizationException(Session.current().account == null ? "Please log on first." : "Your account does not have the role for this.");
		}

		protected void checkRoleAccess(FastSet roles) throws AuthorizationException {
			for (Object role : roles)
				if (Session.current().isRoleHeld((String) role))
					return;
			throw new AuthorizationException("Your account does not have the role for this.");
		}

		protected int[] lookupMasterSecret() {
			return Session.current().masterSecret;
		}

		protected void handleOther(Connection con, int type, Object obj) {
			if (type == DispatchObject.CLIENT_ID)
				handshake((Session) con, (ClientIdentification) obj);
			else
				handleUnknown(obj);
		}

		/**
		 * Takes the master secret out of the client's handshake and answers it; a handshake that
		 * can't be read is refused and the connection closed.
		 */
		private void handshake(Session session, ClientIdentification clientID) {
			try {
				Handshake handshake = (Handshake) clientID.getClientID();
				byte[] encrypted = handshake.getEncryptedMasterSecret();
				if (encrypted != null) {
					Cipher cipher = Cipher.getInstance(Handshake.SECRET_CIPHER);
					cipher.init(Cipher.DECRYPT_MODE, privateKey);
					ByteBuffer secret = ByteBuffer.wrap(cipher.doFinal(encrypted));
					int[] masterSecret = new int[secret.remaining() / 4];
					for (int i = 0; i < masterSecret.length; i++)
						masterSecret[i] = secret.getInt();
					session.masterSecret = masterSecret;
				}
				transmit(new DispatchObject(session, new Response(clientID.getRequestNumber())), false);
				LoggingManager.info(StandInServer.class, "Handshake of " + session.getSource() + ": " + handshake);
			}
			catch (Exception err) {
				LoggingManager.warn(StandInServer.class, "Refused the handshake of " + session.getSource(), err);
				AuthenticationException refusal = new AuthenticationException("The service could not read the handshake; is the program given this service's public key?");
				transmit(new DispatchObject(session, new Response.ExceptionResponse(clientID.getRequestNumber(), refusal)), true);
				session.close();
			}
		}
	}
}
