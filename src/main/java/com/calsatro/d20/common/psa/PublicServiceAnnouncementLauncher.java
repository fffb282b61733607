/*
 * Fetches an announcement page on a background thread, shows it in a modal dialog and remembers
 * which announcements the user chose not to see again. launch starts a worker thread that picks
 * the source from system properties, reads the whole text and hashes it with MD5. The hash is
 * looked up in PublicServiceAnnouncementMemory, so content that was already dismissed is skipped.
 * The dialog is built on the Swing thread, and an AtomicBoolean carries the checkbox choice back
 * to the worker. If the user cleared the retain box, the hash is stored and the memory is saved to
 * disk.
 */
package com.calsatro.d20.common.psa;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.common.threading.SafeThread;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.control.exception.SilentException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;

public class PublicServiceAnnouncementLauncher {
	private static final String PROPERTY_TEST_LOCAL = "psatestlocal";
	private static final String PROPERTY_CUSTOM = "psacustom";
	private static final String PROPERTY_TEST = "psatest";
	private static final String PROPERTY_NONE = "psanone";

	private static final String URL_PSA = "http://www.psa-host.example/psa/psa.html";
	private static final String FILE_PSA_TEST = "psatest.html";
	private static final String URL_PSA_TEST = "http://www.psa-host.example/psa/psatest.html";

	/**
	 * Only the exact, case-sensitive string "true" counts, so an unset property or "TRUE" reads as
	 * false.
	 */
	private static boolean isPropertyTrue(String property) {
		return "true".equals(System.getProperty(property));
	}

	/**
	 * Picks the source in a fixed order: suppression, then a custom URL, then the local test file,
	 * then the remote test page, and otherwise the normal page. For example, with psacustom set
	 * and psatest=true, the custom URL wins.
	 */
	private static URL resolveUrl() throws MalformedURLException {
		if (isPropertyTrue(PROPERTY_NONE)) {
			// Thrown instead of returning a value, so the worker's SilentException handler ends
			// the run with an info log and nothing is fetched.
			throw new SilentException("PSA suppressed");
		}

		final String property = System.getProperty(PROPERTY_CUSTOM);
		if (null != property) {
			return new URL(property);
		}

		if (isPropertyTrue(PROPERTY_TEST_LOCAL)) {
			// The relative name resolves against the process working directory, so the test file
			// must sit where the program was started.
			return new File(FILE_PSA_TEST).toURI().toURL();
		}

		if (isPropertyTrue(PROPERTY_TEST)) {
			return new URL(URL_PSA_TEST);
		}

		return new URL(URL_PSA);
	}

	public static void launch(final JComponent anchor) {
		// Local class so it can capture anchor; its constructor starts the thread, so constructing
		// it is enough to launch.
		class Logic extends SafeThread {
			Logic() {
				super(Logic.class.getName());
				start();
			}

			@Override
			protected void safeRun() {
				// Declared outside the try so the catch handlers can log the URL; it stays null if
				// resolveUrl threw.
				URL url = null;
				try {
					url = resolveUrl();

					final String content = getURLContent(url).toString();
					// The hash covers the decoded text after line endings are normalised, so any
					// change to the text counts as a new announcement and is shown again.
					final String hash = ObjectLibrary.md5Data(content.getBytes());

					PublicServiceAnnouncementMemory memory = PublicServiceAnnouncementMemory.load();
					if (memory.isSuppressed(hash)) {
						LoggingManager.info(PublicServiceAnnouncementLauncher.class, "This announcement is suppressed");
						return;
					}

					LoggingManager.debug(PublicServiceAnnouncementLauncher.class, "Content:\n" + content);

					final AtomicBoolean retain = new AtomicBoolean();
					SwingSafe.runWait(new SafeRunnable(PublicServiceAnnouncementWRP.class.getName()) {
						@Override
						public void safeRun() {
							PublicServiceAnnouncementWRP wrp = new PublicServiceAnnouncementWRP(content);
							wrp.showDialog(anchor);

							retain.set(wrp.isRetaining());
						}
					});

					// Retaining is the default, so the hash is stored as suppressed only when the
					// user cleared the checkbox.
					if (!retain.get()) {
						memory.suppress(hash);
						memory.save();
					}
				} catch (SilentException e) {
					LoggingManager.info(PublicServiceAnnouncementLauncher.class, "PSA suppressed");
				} catch (UnknownHostException e) {
					LoggingManager.info(PublicServiceAnnouncementLauncher.class, "Network unavailable");
				} catch (FileNotFoundException e) {
					LoggingManager.info(PublicServiceAnnouncementLauncher.class, "Missing URL: " + url);
				} catch (Exception e) {
					LoggingManager.warn(PublicServiceAnnouncementLauncher.class, "Failed to getContent from: " + url, e);
				}
			}
		}

		new Logic();
	}

	/**
	 * Extracts the charset parameter from a Content-Type value, matching case-insensitively and
	 * removing quotes. For example, 'text/html; Charset="UTF-8"' splits into two parts; the second
	 * part matches and yields UTF-8. A null value or a value with no charset gives null.
	 */
	private static String charsetOf(String contentType) {
		if (contentType == null) {
			return null;
		}
		for (String param : contentType.split(";")) {
			param = param.trim();
			// 8 is the length of "charset=", so the value starts right after the equals sign.
			if (param.regionMatches(true, 0, "charset=", 0, 8)) {
				return param.substring(8).trim().replace("\"", "");
			}
		}
		return null;
	}

	/**
	 * Get a CharSequence representing all the text characters at the source of the URL.
	 */
	public static CharSequence getURLContent(URL url) throws IOException {
		URLConnection conn = url.openConnection();

		String charset = charsetOf(conn.getContentType());
		if (charset == null) {
			// Default when no charset is declared; ISO-8859-1 maps every byte to one character, so
			// decoding cannot fail.
			charset = "ISO-8859-1";
		}

		BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), charset));
		StringBuilder sb = new StringBuilder(16 * 1024);
		try {
			String line = null;
			// readLine strips \n, \r or \r\n and one '\n' is appended, so the result uses only LF
			// and ends with a newline whenever it is non-empty.
			while ((line = in.readLine()) != null) {
				sb.append(line).append('\n');
			}
		} finally {
			// Closing in finally releases the stream even when reading fails; the IOException
			// still reaches the caller.
			in.close();
		}
		return sb;
	}
}
