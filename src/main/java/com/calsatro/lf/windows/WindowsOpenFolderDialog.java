/*
 * Native folder picker built on the shared dialog base. show(boolean) reduces the initial file to
 * a folder path and calls the native show with it, on the current thread when blocking or on a new
 * thread otherwise. getSelectedFile wraps the path held in _selectedFile. A successful
 * non-blocking pick delivers that path to the callback as a one-element array through
 * D20LF.swingSafe.
 */
package com.calsatro.lf.windows;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.common.threading.SafeThread;
import com.calsatro.d20.common.D20LF;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

public class WindowsOpenFolderDialog extends WindowsFileDialog {

	public WindowsOpenFolderDialog(File startingFile) throws Exception {
		super(startingFile);
	}

	public native boolean show(String initialDirectory);

	public String _selectedFile;

	public File getSelectedFile() {
		File result = null;
		result = new File(_selectedFile);
		return result;
	}

	public void showOpenDialog(Component parent, FilesSelectedAction action) {
		setParent(parent);
		_filesSelectedAction = action;
		show(false);
	}

	public boolean showOpenDialogBlocking(Component parent) {
		setParent(parent);
		_filesSelectedAction = null;
		return show(true);
	}

	@Override
	protected boolean show(boolean blocking) {
		String initialDirectory = null;
		if (_initialFile != null) {
			File parent = _initialFile;
			// A file's name is dropped because the native call accepts only a directory.
			if (!_initialFile.isDirectory()) {
				parent = _initialFile.getParentFile();
			}
			if (parent != null) {
				try {
					initialDirectory = parent.getCanonicalPath();
				} catch (IOException e) {
					initialDirectory = parent.getPath();
				}
			}
		}

		final class ShowNativeDialogThread extends SafeThread {
			private final String _initialDir;
			private boolean _result;

			ShowNativeDialogThread(String d) {
				super("ShowNativeFileChooser");
				_initialDir = d;
			}

			protected void safeRun() {
				_result = WindowsOpenFolderDialog.this.show(_initialDir);
				if (_result && WindowsOpenFolderDialog.this._filesSelectedAction != null) {
					D20LF.swingSafe(new SafeRunnable("FilesSelectedAction") {
						public void safeRun() {
							// Wrapped in a one-element array to fit the files-selected callback.
							WindowsOpenFolderDialog.this._filesSelectedAction.filesSelected(new File[]{getSelectedFile()});
						}
					}, false);
				}
			}

			public boolean accessResult() {
				return _result;
			}
		}
		
		final ShowNativeDialogThread exec = new ShowNativeDialogThread(initialDirectory);
		if (blocking) {
			// Runs on the caller's thread so the result can be returned; the non-blocking path
			// below always returns false.
			exec.run();
			return exec.accessResult();
		}
		exec.start();
		return false;
	}
}
