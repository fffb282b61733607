/*
 * Native open-file dialog with a list of extension filters and optional multi-selection.
 * show(boolean) derives a starting directory and file name from the initial file and falls back to
 * a single "*" filter when none were added. It runs the native show on the caller's thread when
 * blocking, or on a new thread otherwise. On a true result with a callback present, the selected
 * files, read back from _selectedFiles, are passed to that callback through D20LF.swingSafe.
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

public class WindowsOpenFileDialog extends WindowsFileDialog implements HasChoosableFilter {
	/**
	 * The selected files (if selected). This path includes the file name.
	 * 
	 */
	public String[] _selectedFiles;

	/**
	 * Raw list of FileFilterForExtension; its insertion order defines the one-based indices
	 * checked by setActiveFilter.
	 */
	private final List _choosableFilters = new ArrayList(4);	
	
	/**
	 * Defaults to 1 (one)! Must be one-indexed!!!
	 */
	public int _activeFilter;
	
	public boolean _allowMultiselect;

	public WindowsOpenFileDialog()
			throws Exception {
		this(null);
	}

	public WindowsOpenFileDialog(File preSelectionOrFolder)
			throws Exception {
		super(preSelectionOrFolder);
		// Starting empty lets both getters return null before any selection instead of failing on
		// a null array.
		_selectedFiles = new String[0];
		_activeFilter = 1;
	}
	
	public void addChoosableFileFilter(FileFilterForExtension filter) {
		_choosableFilters.add(filter);
	}

	public native boolean show(String initialDirectory, String initialFileName, FileFilterForExtension[] filters);

	public void setMultiSelectionEnabled(boolean enabled) {
		_allowMultiselect = enabled;
	}

	public void setActiveFilter(int i) {
		// Out-of-range values are ignored: with two filters, 3 or 0 leaves the current index; with
		// no filters every value is ignored and the index stays 1.
		if (i <= 0 || i > _choosableFilters.size()) {
			return;
		}
		_activeFilter = i;
	}

	public File[] getSelectedFiles() {
		File[] result = null;
		// Returns null, not an empty array, when nothing is selected.
		if (_selectedFiles.length > 0) {
			result = new File[_selectedFiles.length];
			for (int i = 0; i < _selectedFiles.length; i++) {
				result[i] = new File(_selectedFiles[i]);
			}
		}
		return result;
	}

	public File getSelectedFile() {
		File result = null;
		if (_selectedFiles.length > 0) {
			// When several paths are selected, only the first is returned.
			result = new File(_selectedFiles[0]);
		}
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
		String initialFileName = null;
		FileFilterForExtension[] filters;
		if (_choosableFilters.size() > 0) {
			filters = (FileFilterForExtension[]) _choosableFilters.toArray(new FileFilterForExtension[0]);
		} else {
			// The fallback is built on each call and is not stored in _choosableFilters.
			filters = new FileFilterForExtension[]{new FileFilterForExtension("*", "All Files")};
		}
		if (_initialFile != null) {
			File parent = _initialFile;
			// Anything that is not an existing directory, including a path that does not exist, is
			// split into folder and name: C:\docs\a.txt gives folder C:\docs and name a.txt.
			if (!_initialFile.isDirectory()) {
				parent = _initialFile.getParentFile();
				initialFileName = _initialFile.getName();
			}
			// A bare name such as a.txt has no parent, so the directory stays null while the name
			// is still passed.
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
				_result = WindowsOpenFileDialog.this.show(_initialDir, _initialName, _extensions);
				// The callback runs only on a true result and only when an action was supplied;
				// blocking calls clear the action, so they never reach it.
				if (_result && WindowsOpenFileDialog.this._filesSelectedAction != null) {
					D20LF.swingSafe(new SafeRunnable("FilesSelectedAction") {
						public void safeRun() {
							WindowsOpenFileDialog.this._filesSelectedAction.filesSelected(getSelectedFiles());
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
			// Calling run() instead of start() keeps the work on the current thread, so the result
			// is ready to read on the next line.
			exec.run();
			return exec.accessResult();
		}
		exec.start();
		// A non-blocking call always returns false; the outcome reaches the caller only through
		// the callback.
		return false;
	}
}
