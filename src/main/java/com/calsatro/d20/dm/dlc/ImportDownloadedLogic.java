/*
 * Imports the encrypted image resources of a downloaded package into the campaign's RES folder on
 * a blocker thread, without the progress messages, rules, library packages or container deletion
 * of the fuller import. work handles the three prefixes in a fixed order, each through importType,
 * and holds the blocker for at least 2000 ms from the start. Errors are logged and shown in a
 * dialog.
 */
package com.calsatro.d20.dm.dlc;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.util.GlavBall;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.SwingSafe;
import com.calsatro.util.CryptUtil;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

final class ImportDownloadedLogic
		extends BlockerControl {

	private final DM dm;
	private final GlavBall ball;
	private final Set<String> contentKeys;

	ImportDownloadedLogic(DM dm, GlavBall ball, Set<String> contentKeys, BlockerView view) {
		super(ImportDownloadedLogic.class.getName(), "Importing...", view, false);
		this.dm = dm;
		this.ball = ball;
		this.contentKeys = contentKeys;

		setBlockDelay(0);

		// Called last so the fields are set before work runs.
		startThread();
	}

	@Override
	protected void work() {
		long started = System.currentTimeMillis();
		try {
			importType("CTR");
			importType("ITEM");
			importType("FLR");

			SwingSafe.provideMinimumPause(started, 2000);
		} catch (OutOfMemoryError e) {
			D20LF.Dlg.showError(this.dm.accessFrame(), new D20LF.OOM(e));
		} catch (Exception e) {
			String msg = "Failed to import";
			LoggingManager.severe(ImportDownloadedLogic.class, msg, e);
			// The dialog shows only the message; the cause goes to the log.
			D20LF.Dlg.showError(this.dm.accessFrame(), msg);
		}
	}

	private List<String> filterKeys(String typePrefix) {
		ArrayList<String> keys = new ArrayList<String>();
		for (Iterator<String> iter = this.contentKeys.iterator(); iter.hasNext(); ) {
			String name = iter.next();
			if (name.startsWith(typePrefix)) {
				keys.add(name);
			}
		}
		return keys;
	}

	/**
	 * An empty list still reads the RES folder and the DLC key but writes nothing.
	 */
	private void importType(String typePrefix) throws Exception {
		List<String> nameList = filterKeys(typePrefix);

		File resRoot = this.dm.accessCampaignConcrete().getRES();

		String pw = this.dm.getDLCKey();

		for (String key : nameList) {
			byte[] buffer = this.ball.unpackToMemory(key);

			// Same canonical-path check as the other import, refusing keys that resolve outside
			// the RES root.
			File resFile = resolveInside(resRoot, key + CryptUtil.addExtension());

			FileLibrary.ensurePathExists(resFile);
			CryptUtil.encrypt(buffer, resFile, pw);
		}
	}

	private static File resolveInside(File baseDir, String name) throws IOException {
		File target = new File(baseDir, name);
		String basePath = baseDir.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!target.getCanonicalPath().startsWith(prefix))
			throw new IOException("Entry is outside of " + basePath + ": " + name);
		return target;
	}
}
