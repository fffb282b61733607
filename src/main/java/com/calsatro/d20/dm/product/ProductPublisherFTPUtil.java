/*
 * Wraps Apache Commons Net FTPClient calls to check credentials, download named files into temp
 * files and upload local files, with each call opening its own connection. Every operation runs
 * connectAndLogin first, switches to binary mode before transferring, and ends in disconnect from
 * a finally block, so no client outlives a call. Errors are turned into UserVisibleException.
 * Download and upload rethrow BadFTPCredsException and UserCancelledException unchanged so callers
 * can tell a bad login or a stop request apart. The Stoppable is polled between files, and during
 * uploads between buffers, to allow cancellation.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.D20;
import com.calsatro.lf.MinPause;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

public final class ProductPublisherFTPUtil {

	private static final Logger LOG = Logger.getLogger(ProductPublisherFTPUtil.class);

	private static final String FTP_HOST = "ftp.publisher.example";

	/**
	 * Connects to the host in the system property d20FtpHostOverride and the port in
	 * d20FtpPortOverride; without them, to the publisher's FTP host on port 21.
	 */
	private static void connect(FTPClient client) throws IOException {
		client.connect(System.getProperty("d20FtpHostOverride", FTP_HOST), Integer.getInteger("d20FtpPortOverride", 21));
	}

	static final String FTP_CREDS_REQUIRED_MSG = "You must specify valid FTP credentials to continue. Please contact Support if necessary.";

	/**
	 * Checks that the credentials can log in, then shows "Success!" for at least a short pause
	 * before disconnecting. A rejected login surfaces as a UserVisibleException carrying
	 * BadFTPCredsException's message, so this method never throws BadFTPCredsException itself.
	 */
	static void test(String ftpUser, String ftpPass, ProgressListener progress) throws UserVisibleException {

		FTPClient ftpClient = new FTPClient();
		try{
			connectAndLogin(ftpUser, ftpPass, progress, ftpClient);

			MinPause pause = MinPause.shortSentence();
			progress.updateMessage("Success!");
			pause.conclude();
		}catch(UserVisibleException uve){
			// Rethrown unchanged; without this clause the catch-all below would rewrap it under a
			// generic message.
			throw uve;
		}catch(BadFTPCredsException bfce){
			throw new UserVisibleException(bfce.getMessage());
		}catch(Exception e){
			throw new UserVisibleException("Unexpected exception testing FTP", e);
		}finally{
			disconnect(ftpClient);
		}

	}

	/**
	 * Posts a progress message before each step and wraps each network call in a MinPause so the
	 * message stays up for a minimum time even on a fast server. The connect reply must be a 2xx
	 * positive completion; otherwise the code is reported, e.g. 421 gives "Failed to connect.
	 * Server reply code: 421". A false login logs the server's reply lines and throws
	 * BadFTPCredsException. The caller still owns the client and must disconnect it.
	 */
	private static void connectAndLogin(String ftpUser, String ftpPass, ProgressListener progress, FTPClient client) throws SocketException, IOException, UserVisibleException, BadFTPCredsException {
		progress.updateMessage("Connecting...");
		MinPause pause = MinPause.blink();
		connect(client);
		pause.conclude();
		int replyCode = client.getReplyCode();
		if(!FTPReply.isPositiveCompletion(replyCode)){
			throw new UserVisibleException("Failed to connect. Server reply code: " + replyCode);
		}
		progress.updateMessage("Logging in...");
		MinPause pause2 = MinPause.blink();
		boolean loggedIn = client.login(ftpUser, ftpPass);
		pause2.conclude();
		if(!loggedIn){
			logServerReplies(client);
			throw new BadFTPCredsException();
		}
	}

	/**
	 * A null or unconnected client is a no-op. disconnect sits in an inner finally so the socket
	 * closes even when logout throws. Any exception is only logged, so it cannot replace the
	 * exception already leaving the caller's try block.
	 */
	private static void disconnect(FTPClient ftpClient) {
		try {
			if(null != ftpClient && ftpClient.isConnected()){
				try {
					ftpClient.logout();
				} finally {
					ftpClient.disconnect();
				}
				LOG.info("Disconnected.");
			}
		} catch (Exception e) {
			LOG.error("Failed to disconnect", e);
		}
	}

	/**
	 * Returns a map from each requested name to a temp file with its contents, in list order. A
	 * name whose retrieval returns false maps to null instead of failing the batch, so callers
	 * must check values. A null ftpDir stays in the login directory, but a given one that cannot
	 * be entered aborts. A name repeated in the list keeps one entry, which holds the later file.
	 */
	public static Map<String,File> download(String ftpUser, String ftpPass, String ftpDir, List<String> files, ProgressListener progress, Stoppable stps) throws UserVisibleException, UserCancelledException, BadFTPCredsException {

		LOG.debug("Downloading from dir: " + ftpDir);

		FTPClient ftpClient = new FTPClient();
		try{
			connectAndLogin(ftpUser, ftpPass, progress, ftpClient);
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			if(null != ftpDir && !ftpClient.changeWorkingDirectory(ftpDir)){
				throw new UserVisibleException("Failed to access product directory.");
			}
			
			Map<String,File> download = new LinkedHashMap<>();
			
			for (String name : files) {
				
				// Checked before each file, not during a transfer, so a stop takes effect after
				// the current file; files fetched so far are not returned.
				if(!stps.stillAlive())
					throw new UserCancelledException("FTP download canceled");
				
				File targetFile = createTempFile(name);
				FileOutputStream targetStream = null;
				try{
					targetStream = new FileOutputStream(targetFile);
					
					LOG.debug("Downloading to: " + targetFile.getAbsolutePath());
					boolean downloadedOkay = ftpClient.retrieveFile(name, targetStream);
					if(!downloadedOkay){
						LOG.warn("Failed to download " + name);
					}
					download.put(name, downloadedOkay ? targetFile : null);
				}finally{
					// Closed whatever the retrieve result so the temp file handle is released; the
					// map entry was already recorded, so a close failure is only logged.
					if(null != targetStream)
						try {
							targetStream.close();
						} catch (Exception e) {
							LOG.error("Failed to close", e);
						}
				}
			}
			
			return download;			
		}catch(UserVisibleException uve){
			throw uve;
		}catch(BadFTPCredsException bfce){
			throw bfce;
		}catch(UserCancelledException uce){
			throw uce;
		}catch(Exception e){
			throw new UserVisibleException("Unexpected exception downloading from FTP", e);
		}finally{
			disconnect(ftpClient);
		}

	}

	/**
	 * Puts the single target/source pair into a map and delegates, so every rule of the map
	 * overload applies.
	 */
	public static void upload(String ftpUser, String ftpPass, String ftpDir, String targetFile, File sourceFile, ProgressListener progress, Stoppable stps) throws UserVisibleException, UserCancelledException, BadFTPCredsException {
		Map<String,File> map = new HashMap<>();
		map.put(targetFile, sourceFile);
		upload(ftpUser, ftpPass, ftpDir, map, progress, stps);
	}

	/**
	 * Validates names before connecting: ftpDir and each remote name must come back unchanged from
	 * FileLibrary.encodeIllegalCharacters, so any name that needs encoding is rejected without a
	 * connection. Files go out in the map's iteration order, which the HashMap built by the
	 * single-file overload does not define. A failed file aborts the rest, and earlier files stay
	 * on the server.
	 */
	public static void upload(String ftpUser, String ftpPass, String ftpDir, Map<String,File> targetToSource, ProgressListener progress, Stoppable stps) throws UserVisibleException, UserCancelledException, BadFTPCredsException {

		if(null != ftpDir){
			String ftpDirEncoded = FileLibrary.encodeIllegalCharacters(ftpDir);
			if(!ftpDirEncoded.equals(ftpDir))
				throw new UserVisibleException("Directory has illegal characters: " + ftpDir);
		}

		for (String targetFile : targetToSource.keySet()) {
			String encodedRemote = FileLibrary.encodeIllegalCharacters(targetFile);
			if(!encodedRemote.equals(targetFile))
				throw new UserVisibleException("Remote file has illegal characters: " + targetFile);
		}

		FTPClient ftpClient = new FTPClient();
		try{
			connectAndLogin(ftpUser, ftpPass, progress, ftpClient);
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

			if(null != ftpDir){
				// The result is ignored so that an existing directory is not an error; only
				// changeWorkingDirectory decides success.
				ftpClient.makeDirectory(ftpDir);
				if(!ftpClient.changeWorkingDirectory(ftpDir)){
					throw new UserVisibleException("Failed to access product directory.");
				}
			}

			int uploadIndex = 0;
			int fileCount = targetToSource.size();
			for (Map.Entry<String,File> entrySource : targetToSource.entrySet()) {
				
				if(!stps.stillAlive())
					throw new UserCancelledException("FTP upload canceled");
				
				uploadFile(entrySource.getKey(),entrySource.getValue(),uploadIndex++,fileCount,ftpClient,progress,stps);
			}

			MinPause pause2 = MinPause.quicker();
			progress.updateMessage("All files uploaded.");
			pause2.conclude();
		}catch(UserVisibleException uve){
			throw uve;
		}catch(BadFTPCredsException bfce){
			throw bfce;
		}catch(UserCancelledException uce){
			throw uce;
		}catch(Exception e){
			throw new UserVisibleException("Unexpected exception uploading to FTP", e);
		}finally{
			disconnect(ftpClient);
		}
	}

	/**
	 * Streams the source through storeFileStream in 4096-byte blocks, posting a message such as
	 * "Uploading a.zip (2 of 5 37%)". uploadIndex is zero-based and shown as one-based.
	 * completePendingCommand runs after the finally block because the data stream must be closed
	 * before the server's final reply can be read; that reply decides success.
	 */
	private static void uploadFile(String targetFile, File sourceFile, int uploadIndex, int fileCount, FTPClient ftpClient, ProgressListener progress, Stoppable stps) throws UserVisibleException, UserCancelledException, IOException {
		String msg = "Uploading " + targetFile + " (" + (uploadIndex+1) + " of " + fileCount + ' ';
		FileInputStream sourceStream = null;
		OutputStream targetStream = null;
		try{

			double fileSize = sourceFile.length();
			long progressCumulative = 0;
			sourceStream = new FileInputStream(sourceFile);
			
			targetStream = ftpClient.storeFileStream(targetFile);
			// Null means the server refused the transfer; its replies are logged before failing.
			if(null == targetStream){
				logServerReplies(ftpClient);
				throw new UserVisibleException("Failed to upload " + targetFile);
			}
			byte[] buffer = new byte[4096];
			int bytesReadThisLoop = 0;

			LOG.info("Starting upload for " + sourceFile.getAbsolutePath());

			MinPause pause = MinPause.quicker();
			while((bytesReadThisLoop=sourceStream.read(buffer))!=-1){
				
				// A cancel here skips completePendingCommand, but the finally block still closes
				// both streams.
				if(!stps.stillAlive())
					throw new UserCancelledException("FTP upload canceled");
				
				// The percent is computed before the block is written, so the first update reads
				// 0%. For a 10000-byte file, the third block sees progressCumulative 8192 and
				// shows 81%. An empty file never enters the loop and only shows 100%.
				int percent = (int) ((progressCumulative/fileSize)*100D);
				progress.updateMessage(msg + percent + "%)");
				targetStream.write(buffer, 0, bytesReadThisLoop);
				progressCumulative += buffer.length;
			}
			progress.updateMessage(msg + "100%)");				
			pause.conclude();

			LOG.info("Completed upload for " + sourceFile.getAbsolutePath());
		}finally{
			if(null != sourceStream)
				try {
					sourceStream.close();
				} catch (Exception e) {
					LOG.warn("Failed to close inputstream for upload", e);
				}
			if(null != targetStream)
				try {
					targetStream.close();
				} catch (Exception e) {
					LOG.warn("Failed to close outputstream for upload", e);
				}
		}

		boolean uploadedOkay = ftpClient.completePendingCommand();
		if(!uploadedOkay){
			throw new UserVisibleException("Failed to upload " + targetFile);
		}
	}

	/**
	 * Logs each reply line as a warning; a null or empty reply array logs nothing.
	 */
	private static void logServerReplies(FTPClient ftpClient) {
		String[] replies = ftpClient.getReplyStrings();
		if (replies != null && replies.length > 0) {
			for (String aReply : replies) {
				LOG.warn("SERVER: " + aReply);
			}
		}
	}

	/**
	 * Connects and logs in with the fixed test account, printing replies to standard output.
	 * Unlike connectAndLogin, it enters local passive mode. It returns a binary-mode client that
	 * the caller must disconnect.
	 */
	private static FTPClient openTestConnection() throws Exception {
		FTPClient ftpClient = new FTPClient();
		connect(ftpClient);
		printServerReplies(ftpClient);
		int replyCode = ftpClient.getReplyCode();
		if (!FTPReply.isPositiveCompletion(replyCode)) {
			throw new Exception("Operation failed. Server reply code: " + replyCode);
		}

		boolean success = ftpClient.login("<ftp-test-user>", "<ftp-test-password>");
		printServerReplies(ftpClient);
		if (!success) {
			throw new Exception("Could not login to the server");
		} else {
			LOG.info("Logged in.");
		}

		ftpClient.enterLocalPassiveMode();

		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
		return ftpClient;
	}

	/**
	 * Issues MKD for dir, then sends Video.MOV from the working directory using the same
	 * store-stream, close, completePendingCommand order as uploadFile. Failures are only logged.
	 */
	private static void uploadTestFile() {

		FTPClient ftpClient = null;
		try{
			ftpClient = openTestConnection();

			boolean success = false;
			File firstLocalFile = new File("Video.MOV");
			String firstRemoteFile = "dir/V.MOV";
			FileInputStream inputStream = new FileInputStream(firstLocalFile);

			ftpClient.mkd("dir");
			System.out.println("Start uploading second file");
			OutputStream outputStream = ftpClient.storeFileStream(firstRemoteFile);
			byte[] bytesIn = new byte[4096];
			int read = 0;

			LOG.info("writing block");
			while((read=inputStream.read(bytesIn))!=-1){
				LOG.info(".");
				outputStream.write(bytesIn, 0, read);
			}
			LOG.info("DONE");

			inputStream.close();
			outputStream.close();

			success = ftpClient.completePendingCommand();
			if (success) {
				LOG.info("The second file is uploaded successfully.");
			}
		}catch(Exception e){
			LOG.error("Failed test upload", e);
		}finally{
			disconnect(ftpClient);
		}
	}

	/**
	 * Logs the server's file listing, then retrieves one file into a temp file and logs the
	 * boolean result; errors are logged, not thrown.
	 */
	private static void downloadTestFile() {
		FTPClient ftpClient = null;
		try{
			ftpClient = openTestConnection();

			boolean success = false;
			OutputStream outputStream = null;
			File targetFile = createTempFile("testDownload");
			try{
				outputStream = new FileOutputStream(targetFile);
				LOG.info("Downloading to: " + targetFile.getAbsolutePath());
				LOG.info("Names: " + ObjectLibrary.formatArray(ftpClient.listNames(), ", "));
				success = ftpClient.retrieveFile("MarketplaceConfig.xml", outputStream);
				LOG.info("Download result: " + success);
			}finally{
				if(null != outputStream)
					try {
						outputStream.close();
					} catch (Exception e) {
						LOG.error("Failed to close", e);
					}
			}
		}catch(Exception e){
			LOG.error("Failed test download", e);
		}finally{
			disconnect(ftpClient);
		}
	}

	/**
	 * Sets up log4j through D20 so LOG output appears, then runs only the download test.
	 */
	public static void main(String[] args) {
		D20.initLog4J();
		
		downloadTestFile();
	}

	/**
	 * Same walk as logServerReplies, but prints to standard output.
	 */
	private static void printServerReplies(FTPClient ftpClient) {
		String[] replies = ftpClient.getReplyStrings();
		if (replies != null && replies.length > 0) {
			for (String aReply : replies) {
				System.out.println("SERVER: " + aReply);
			}
		}
	}

	/**
	 * Uses target as the temp file prefix. File.createTempFile rejects prefixes shorter than three
	 * characters, so downloading a file named "ab" fails here, wrapped like any I/O error. The
	 * file is removed when the JVM exits.
	 */
	public static File createTempFile(String target) throws UserVisibleException {
		try{
			File file = File.createTempFile(target, ".tmp");
			file.deleteOnExit();
			return file;
		}catch(Exception e){
			throw new UserVisibleException("Failed to create temp file for: " + target, e);
		}
	}

	/**
	 * The private constructor means only this class creates it, always with the same user-facing
	 * message, which test shows directly.
	 */
	public static final class BadFTPCredsException extends Exception {

		private BadFTPCredsException() {
			super("Your FTP username/password combination were not recognized. Please configure again or contact Support if this problem persists.");
		}

	}

}
