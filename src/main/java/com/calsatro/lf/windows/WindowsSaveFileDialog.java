/*
 * Native save dialog that, like the open dialog, derives a starting folder and file name from the
 * initial file and runs the native show either on the calling thread or on a new one. It takes a
 * list of extension filters with a one-based active index, and setFileFilter replaces the whole
 * list with a single filter. On a true result with a callback, the chosen path from _selectedFile
 * is passed on as a one-element array through D20LF.swingSafe.
 */
package com.calsatro.lf.windows;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.common.threading.SafeThread;
import com.calsatro.common.util.FileFilterForExtension;
import com.calsatro.d20.common.D20LF;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WindowsSaveFileDialog extends WindowsFileDialog implements HasChoosableFilter {
	public String _selectedFile;
	public String _extension;

	private final List _choosableFilters = new ArrayList(4);	
	
	/**
	 * Defaults to 1 (one)! Must be one-indexed!!!
	 */
	public int _activeFilter;

	public WindowsSaveFileDialog()
			throws Exception {
		this(null);
	}

	public WindowsSaveFileDialog(File preSelectionOrParentFolder)
			throws Exception {
		super(preSelectionOrParentFolder);
		_activeFilter = 1;
	}
	
	public void addChoosableFileFilter(FileFilterForExtension filter) {
		_choosableFilters.add(filter);
	}

	public void setActiveFilter(int i) {
		// Indices outside 1..size are ignored, so with no filters added the index stays 1.
		if (i <= 0 || i > _choosableFilters.size()) {
			return;
		}
		_activeFilter = i;
	}

	public native boolean show(String initialDirectory, String initialFileName, FileFilterForExtension[] filters);

	public File getSelectedFile() {
		return new File(_selectedFile);
	}

	protected boolean show(boolean blocking) {
		String initialDirectory = null;
		String initialFileName = null;
		// Unlike the open dialog, no "All Files" default is added, so an empty array reaches the
		// native call when no filter was set.
		FileFilterForExtension[] filters = (FileFilterForExtension[]) _choosableFilters.toArray(new FileFilterForExtension[0]);
		if (_initialFile != null) {
			File parent = _initialFile;
			// A path that is not an existing directory is split: C:\out\report.txt gives folder
			// C:\out and suggested name report.txt.
			if (!_initialFile.isDirectory()) {
				parent = _initialFile.getParentFile();
				initialFileName = _initialFile.getName();
			}
			if (parent != null) {
				try {
					initialDirectory = parent.getCanonicalPath();
				} catch (IOException e) {
					// If canonicalization fails, the path is used as given.
					initialDirectory = parent.getPath();
				}
			}
		}

		final class ShowNativeDialogThread extends SafeThread {
			private final String _initialDir;
			private final String _initialName;
			private final FileFilterForExtension[] _extensions;
			private boolean _result;

			ShowNativeDialogThread(String d, String n, FileFilterForExtension[] f) {
				super("ShowNativeFileChooser");
				_initialDir = d;
				_initialName = n;
				_extensions = f;
			}

			protected void safeRun() {
				_result = WindowsSaveFileDialog.this.show(_initialDir, _initialName, _extensions);
				if (_result && WindowsSaveFileDialog.this._filesSelectedAction != null) {
					D20LF.swingSafe(new SafeRunnable("FilesSelectedAction") {
						public void safeRun() {
							WindowsSaveFileDialog.this._filesSelectedAction.filesSelected(new File[]{getSelectedFile()});
						}
					}, false);
				}
			}

			public boolean accessResult() {
				return _result;
			}
		}
		
		final ShowNativeDialogThread exec = new ShowNativeDialogThread(initialDirectory, initialFileName, filters);
		if (blocking) {
			// Runs on the same thread, so accessResult is already set when run returns.
			exec.run();
			return exec.accessResult();
		}
		exec.start();
		// Non-blocking calls always return false; success is reported only through the callback.
		return false;
	}

	public void setFileFilter(FileFilterForExtension filter) {
		// Replaces every earlier filter, so afterwards the only valid index is 1.
		_choosableFilters.clear();
		_choosableFilters.add(filter);
		_activeFilter = 1;
	}

	public void showSaveDialog(Component parent, FilesSelectedAction action) {
		setParent(parent);
		_filesSelectedAction = action;
		show(false);
	}

	public boolean showSaveDialogBlocking(Component parent) {
		setParent(parent);
		_filesSelectedAction = null;
		return show(true);
	}
}
