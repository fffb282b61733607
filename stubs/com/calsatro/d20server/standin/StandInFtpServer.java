/*
 * The FTP server of the stand-in for the vendor's online service (see StandInServer), for the
 * product publisher and Update Marketplace, which upload and download through
 * ProductPublisherFTPUtil. It is Apache FtpServer on a loopback port, serving one folder, with the
 * stand-in's accounts as its users: each signs in with its user name and password. At start it
 * lays in the folder Data/ with the three Marketplace files that Update Marketplace downloads,
 * each in its plainest form, where they are missing.
 */
package com.calsatro.d20server.standin;

import com.calsatro.transport2.common.handshake.Credentials;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class StandInFtpServer {
	private static final String[][] MARKETPLACE_FILES = {
			{ "MarketplaceConfig.xml", "<marketplaceConfig/>" },
			{ "MarketplaceCategoryHeaders.xml", "<categoryHeaders/>" },
			{ "MarketplaceTags.xml", "<tags/>" } };

	private final Listener listener;
	private final FtpServer server;

	/**
	 * Serves the folder on the loopback port (0 for a free one).
	 */
	public StandInFtpServer(StandInService service, File folder, int port) throws IOException, FtpException {
		File data = new File(folder, "Data");
		data.mkdirs();
		for (String[] file : MARKETPLACE_FILES)
			if (!new File(data, file[0]).isFile())
				Files.write(new File(data, file[0]).toPath(), file[1].getBytes(StandardCharsets.UTF_8));

		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress(InetAddress.getLoopbackAddress().getHostAddress());
		listenerFactory.setPort(port);
		listener = listenerFactory.createListener();
		FtpServerFactory serverFactory = new FtpServerFactory();
		serverFactory.addListener("default", listener);
		serverFactory.setUserManager(new Accounts(service, folder.getAbsolutePath()));
		server = serverFactory.createServer();
		server.start();
		LoggingManager.info(StandInFtpServer.class, "Stand-in FTP server listening on port " + getPort() + ", serving " + folder.getAbsolutePath());
	}

	public int getPort() {
		return listener.getPort();
	}

	public void stop() {
		server.stop();
	}

	/**
	 * The stand-in's accounts as FTP users: the password is checked as the logon checks it, and
	 * every user has the served folder as its home, with the right to write.
	 */
	private static final class Accounts implements UserManager {
		private final StandInService service;
		private final String home;

		private Accounts(StandInService service, String home) {
			this.service = service;
			this.home = home;
		}

		public User authenticate(Authentication authentication) throws AuthenticationFailedException {
			if (authentication instanceof UsernamePasswordAuthentication) {
				UsernamePasswordAuthentication given = (UsernamePasswordAuthentication) authentication;
				if (service.holdsPassword(given.getUsername(), Credentials.encodePassword(given.getUsername(), given.getPassword()))) {
					BaseUser user = new BaseUser();
					user.setName(given.getUsername());
					user.setHomeDirectory(home);
					user.setAuthorities(Collections.singletonList(new WritePermission()));
					return user;
				}
			}
			throw new AuthenticationFailedException("Invalid username or password.");
		}

		/**
		 * Null: no user has a limit of sessions.
		 */
		public User getUserByName(String username) {
			return null;
		}

		public String[] getAllUserNames() {
			return new String[0];
		}

		public void delete(String username) throws FtpException {
			throw new FtpException("The accounts are the online service's.");
		}

		public void save(User user) throws FtpException {
			throw new FtpException("The accounts are the online service's.");
		}

		public boolean doesExist(String username) {
			return false;
		}

		public String getAdminName() {
			return null;
		}

		public boolean isAdmin(String username) {
			return false;
		}
	}
}
