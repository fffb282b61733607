/*
 * Runs as a transition task that downloads one of the user's licenses and saves it into the local
 * licenses folder. performTask shows a progress message and fetches the license's file name and
 * contents by ID. It then checks that the name stays inside the folder, writes the file,
 * disconnects and shows the welcome panel. defineFallback names the user home panel.
 */
package com.calsatro.d20.common.live;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20server.communications.interfaces.UserHomeServices;
import com.calsatro.d20server.communications.messages.LicenseData;
import com.calsatro.d20server.communications.messages.LicenseDetails;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

public class LiveTask_DownloadLicense
		implements LivePanel_Transition.Task {
	private final LicenseDetails licenseDetails;

	public LiveTask_DownloadLicense(LicenseDetails ld) {
		this.licenseDetails = ld;
	}

	@Override
	public LivePanel_Abstract defineFallback(LiveFrameWRP wrp) {
		return wrp.panelUserHome();
	}

	@Override
	public void performTask(LiveFrameWRP wrp)
			throws UserVisibleException, LiveConnectionException {
		wrp.accessBlockable().updateMessage("Downloading " + licenseDetails.getProduct() + "...");

		final UserHomeServices userHomeServices = wrp.accessUserHomeServices();
		try {
			LicenseData ld = userHomeServices.fetchLicense(licenseDetails.getID());

			final String name = ld.getFilename();
			final String license = ld.getContents();

			final File dstPath = new File(D20LF.Pth.licenses());
			final File dstFile = new File(dstPath, name);
			// Comparing canonical paths rejects names that climb out of the folder, such as
			// "../x.lic", and names that resolve to the folder itself, such as ".".
			if (!isWithinFolder(dstPath, dstFile))
				throw new IOException("License file name points outside the licenses folder: " + name);
			// The contents are encoded with the platform default charset.
			FileLibrary.writeDataToFile(license.getBytes(), dstFile);

			wrp.disconnect();
			wrp.assignPanel(wrp.panelWelcome());
		} catch (Exception x) {
			final String failMsg = "Unable to download license.";
			LoggingManager.warn(LiveTask_DownloadLicense.class, failMsg, x);
			throw new UserVisibleException( failMsg, x);
		}
	}

	/**
	 * Canonical forms resolve ".." segments before the prefix test. Path.startsWith compares whole
	 * name elements, so a sibling folder such as "licenses2" does not count as inside "licenses".
	 */
	private static boolean isWithinFolder(File folder, File file) throws IOException {
		final Path folderPath = folder.getCanonicalFile().toPath();
		final Path filePath = file.getCanonicalFile().toPath();
		return filePath.startsWith(folderPath) && !filePath.equals(folderPath);
	}

	@Override
	public int defineMinTime() {
		return 5000;
	}

}
