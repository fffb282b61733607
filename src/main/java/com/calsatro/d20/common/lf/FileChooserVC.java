/*
 * Shows a text field for a file or directory path, with a Browse button that opens a chooser
 * dialog and a drop handler that accepts files dragged onto the field. The constructor's flag sets
 * directory mode, and that mode drives browsing, drop checks, existence checks and the error
 * wording. The dialog, the drop handler and external callers all write the path through
 * pokeFilename. Callers read it back through peekFilename, or through
 * peekFilenameOrThrowIfNotExists to require that the path names an existing entry of the right
 * kind.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

public class FileChooserVC extends D20AbstractMVC
{
	private static final Logger LOG = Logger.getLogger(FileChooserVC.class);

	private final AbstractApp<?> app;
	private final JTextField filenameField;
	private final String dialogTitle;
	/**
	 * When true, only existing directories are accepted. When false, only regular files are
	 * accepted.
	 */
	private final boolean directoryMode;
	private final JButton browseButton;

	public FileChooserVC(final AbstractApp<?> app, final String title)
	{
		this(app, title, false);
	}

	public FileChooserVC(final AbstractApp<?> app, final String title, final boolean directory)
	{
		this.app = app;
		this.dialogTitle = title;
		this.directoryMode = directory;

		this.filenameField = LAF.Text.field();

		this.browseButton = LAF.Button.common(new ChooseAction());
	}

	public void pokeFilename(final String filename)
	{
		this.filenameField.setText(filename);
		// Moves the caret to the start so a long path shows its beginning rather than its tail.
		this.filenameField.setCaretPosition(0);
	}

	public String peekFilename()
	{
		// Surrounding whitespace is trimmed, so a field holding only spaces reads as the empty
		// string.
		return this.filenameField.getText().trim();
	}

	public String peekFilenameOrThrowIfNotExists()
			throws UserVisibleException
	{
		// The check runs before the read, so an empty or invalid path never reaches the caller.
		throwIfNotExists();
		return peekFilename();
	}

	public JTextField peekTextField()
	{
		return this.filenameField;
	}

	public JButton peekButton()
	{
		return this.browseButton;
	}

	@Override
	protected JComponent buildContent_Initial()
	{
		final JComponent panel = LAF.Area.clear(new BorderLayout(2, 0));

		panel.add(this.filenameField, BorderLayout.CENTER);
		// Creating the FileDropper registers it as the field's drop target, so the instance needs
		// no reference kept.
		new FileDropper(this.filenameField)
		{
			@Override
			protected void handleDrop(final List<File> files)
					throws Exception
			{
				// Only the first dropped file is used, and any other dropped files are ignored.
				final File theFile = files.get(0);

				// The error text is built from fragments. In directory mode it reads "You dragged
				// a File; however, only Directories are allowed here."
				final boolean valid = FileChooserVC.this.directoryMode ? theFile.isDirectory() : theFile.isFile();
				if(valid)
					FileChooserVC.this.pokeFilename(theFile.getAbsolutePath());
				else
					D20LF.Dlg.showError(getView(), "You dragged a "
							+ (FileChooserVC.this.directoryMode ? "File" : "Directory")
							+ "; however, only "
							+ (FileChooserVC.this.directoryMode ? "Directorie" : "File")
							+ "s are allowed here.");
			}
		};
		panel.add(this.browseButton, BorderLayout.EAST);

		return panel;
	}

	/**
	 * Opens the directory chooser or the file-open dialog, depending on the mode. Cancelling the
	 * dialog propagates as UserCancelledException.
	 */
	protected File chooseFile()
			throws UserCancelledException
	{
		if(this.directoryMode)
			return FileChooserFactory.showBasicOpenDirectoryChooser(this.app, getView(), this.dialogTitle, null);
		else
			return D20LF.Dlg.showFileOpen(this.app, getView(), this.dialogTitle, null, "Choose");
	}

	public boolean isEmpty()
	{
		return peekFilename().trim().isEmpty();
	}

	/**
	 * Returns false for an empty field before building a File. Otherwise the path must name a
	 * directory in directory mode, or a regular file otherwise.
	 */
	public boolean exists()
	{
		if(isEmpty())
			return false;

		final String raw = peekFilename();
		final File theFile = new File(raw);
		return (this.directoryMode) ? theFile.isDirectory() : theFile.isFile();
	}

	public void throwIfNotExists()
			throws UserVisibleException
	{
		if(isEmpty() || !exists())
		{
			// Focus moves to the field before throwing, so the user lands where the correction is
			// needed.
			this.filenameField.requestFocus();
			throw new UserVisibleException("Please specify a valid " + (this.directoryMode ? "Directory" : "File"));
		}
	}

	private class ChooseAction extends AbstractAction
	{

		ChooseAction()
		{
			super("Browse");
		}

		@Override
		public void actionPerformed(final ActionEvent evt)
		{
			try
			{
				final File chosen = FileChooserVC.this.chooseFile();
				FileChooserVC.this.pokeFilename(chosen.getAbsolutePath());
			}
			catch(final UserCancelledException e)
			{
				// Do nothing.
			}
		}
	}
}
