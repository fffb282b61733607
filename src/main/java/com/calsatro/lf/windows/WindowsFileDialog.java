/*
 * Base for native Windows file dialogs. The constructor loads and initializes the native library
 * once, using a static flag shared by all subclasses, and stores the starting file. showDialog and
 * showDialogBlocking record the owner window, accept label and callback, then hand off to the
 * subclass's show(boolean). The non-blocking form drops show's result and relies on the callback;
 * the blocking form clears the callback and returns show's result.
 */
package com.calsatro.lf.windows;

import com.calsatro.common.systemextensions.JNIBinaryLoader;

import java.awt.Component;
import java.io.File;

import javax.swing.JDialog;

public abstract class WindowsFileDialog {

	/**
	 * Set only after both the library load and nativeInit succeed, so a failed attempt is retried
	 * by the next constructor call.
	 */
	static private boolean _nativeLoaded = false;

	protected FilesSelectedAction _filesSelectedAction;
	/**
	 * Optional.
	 */
	public String _title;
	/**
	 * Optional.
	 */
	public String _acceptLabel;
	public Component _parent;
	private String _errorMessage;
	protected File _initialFile;

	public WindowsFileDialog(File file)
			throws Exception {
		if (!_nativeLoaded) {
			try {
				// Relative path, resolved against the process working directory.
				File f = new File("res/JNIBinaries.prp");
				if (!f.isFile()) {
					throw new Exception(
							"Failed to initialize native Windows File Dialog. Missing properties file: "
									+ f.getAbsolutePath());
				}
				JNIBinaryLoader.loadJNIBinary(f, "WinFileDialog");
				// A false return from nativeInit is treated as success.
				_nativeLoaded = !nativeInit();
				if (!_nativeLoaded) {
					throw new Exception("Failed to initialize native Windows File Dialog");
				}
			} catch (Throwable e) {
				// Every failure inside the try, including the two exceptions thrown above,
				// surfaces as this one Exception with the original as its cause.
				throw new Exception("Could not load or initialize native components for WindowsFileDialog", e);
			}
		}
		_initialFile = file;
	}

	public static native boolean nativeInit();

	protected abstract boolean show(boolean blocking);

	public void showDialog(Component parent, String acceptLabel, FilesSelectedAction action) {
		setParent(parent);
		_acceptLabel = acceptLabel;
		_filesSelectedAction = action;
		show(false);
	}

	public boolean showDialogBlocking(Component parent, String acceptLabel) {
		setParent(parent);
		_acceptLabel = acceptLabel;
		// Cleared so that a callback left over from an earlier non-blocking call does not also
		// fire.
		_filesSelectedAction = null;
		return show(true);
	}

	public abstract File getSelectedFile();

	public void setAcceptLabel(String acceptLabel) {
		_acceptLabel = acceptLabel;
	}

	public String errorMessage() {
		return _errorMessage;
	}

	protected void setParent(Component parent) {
		if (parent != null) {
			_parent = getFrame(parent);
		} else {
			_parent = null;
		}
	}

	/**
	 * Climbs to the top-level component, stopping early at the first JDialog.
	 */
	protected Component getFrame(Component c) {
		Component last = c;
		Component parent = c.getParent();
		// Example: for a button in a panel inside a JDialog owned by a JFrame, the walk stops at
		// the JDialog; without any JDialog it returns the root that has no parent.
		while (parent != null && !(last instanceof JDialog)) {
			last = parent;
			parent = last.getParent();
		}
		return last;
	}

	public void setDialogTitle(String title) {
		_title = title;
	}

	public void setApproveButtonText(String acceptLabel) {
		_acceptLabel = acceptLabel;
	}
}
