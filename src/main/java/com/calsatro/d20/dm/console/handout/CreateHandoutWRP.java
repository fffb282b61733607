/*
 * Gives the user a tabbed dialog for making handouts from one file, several files or a URL. Each
 * tab is a Mode that owns a Name and a Location field. When OK is pressed, a background
 * BlockerControl takes the selected Mode and calls commit to check the fields, then produce to
 * build HandoutTemplates. It then closes the window and passes the templates to a
 * CreateHandoutsTask. All Modes use the outer blocker as the parent for error dialogs and focus
 * requests, so it must exist before OK can run.
 */
package com.calsatro.d20.dm.console.handout;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.handout.CreateHandoutsTask;
import com.calsatro.d20.dm.handout.HandoutTemplate;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

final class CreateHandoutWRP extends D20OKCancelReadyPanel {

	private static final String CLASS_NAME = CreateHandoutWRP.class.getName();
	
	private final DM dm;
	private final BlockerView view;
	
	/**
	 * Wraps the tab pane, and is what this panel shows. Modes use it as the parent for file
	 * dialogs and errors, and to say which field should get focus.
	 */
	private BlockerView blocker;

	private JTabbedPane tabs;
	
	
	CreateHandoutWRP(DM host, BlockerView view) {
		this.dm = host;
		this.view = view;
		
		setLayout(new BorderLayout());
		add(buildContent());
	}

	private JComponent buildContent() {
		// The array order sets the tab order. engines[0] is SingleFile, whose name field gets the
		// initial focus.
		Mode[] engines = {
				new SingleFile(),
				new MultipleFile(),
				new SingleURL() 
				};
		
		tabs = D20LF.Spcl.tabs();
		for( Mode engine : engines )
			tabs.addTab(engine.peekName(), engine);
		
		JTextField field = engines[0]._textName;
		setInitialFocusComponent(field);
		
		blocker = D20LF.Spcl.blocker(tabs);
		return blocker;
	}

	@Override
	protected void recognizePressedOK() throws Exception {
		// OK stays off while the worker runs. The finally block turns it back on after both
		// success and failure.
		setEnabled_OK(false);
		
		class OKLogic extends BlockerControl {

			OKLogic() {
				super( OKLogic.class.getName(), "Creating Handout...", blocker, false );
				// Starting the thread from the constructor means that building an OKLogic is
				// enough to launch the work.
				startThread();
			}

			@Override
			protected void work() {
				try {
					// Only Mode instances are ever added as tabs, so this cast holds for whichever
					// tab is selected.
					Mode engine = (Mode) tabs.getSelectedComponent();
					// commit runs before produce so that a blank field is reported, with focus
					// sent to it, before any file is read.
					engine.commit();
					List<HandoutTemplate> templates = engine.produce();
					
					// The window closes only after produce succeeds. Any exception before this
					// point leaves the dialog open so the user can correct the input.
					disposeWindow();
					
					@SuppressWarnings("unused")
					CreateHandoutsTask uselessReference = new CreateHandoutsTask(dm, templates, view);
				} catch (UserVisibleException uve) {
					// A UserVisibleException message is shown as it is. Any other Throwable gets a
					// generic title along with the cause.
					D20LF.Dlg.showError(blocker,uve);
				} catch (Throwable t) {
					D20LF.Dlg.showError(blocker, "Unexpected exception creating Handout", t);
				} finally {
					setEnabled_OK(true);
				}
			}
			
		};
		@SuppressWarnings("unused")
		OKLogic uselessReference = new OKLogic();
		
		haltOKRecognition();
	}

	@Override
	public String getTitle() {
		return "Create Handout";
	}
	
	/**
	 * The constructor creates both fields before buildPanel reads them. Subclass constructors run
	 * afterwards, so they can overwrite the field text that has already been laid out.
	 */
	private abstract class Mode extends JComponent {
		
		Mode() {
			final int SIZE = 14;
			_textName = D20LF.T.field("",SIZE);
			_textLocation = D20LF.T.field("",SIZE,40);
			
			setLayout(new BorderLayout());

			add(buildPanel(),BorderLayout.CENTER);
		}
		
		abstract String peekName();
		
		/**
		 * buildView_Location is overridable and is called from the Mode constructor. An override
		 * therefore runs before the subclass's own fields are initialised.
		 */
		private JComponent buildPanel() {
			JComponent panel = PanelFactory.newClearPanel(new BorderLayout(0,2));
			JComponent subPanel = D20LF.Pnl.labeled(new String[]{"Name","Location"},
					new JComponent[]{buildView_Name(),buildView_Location()});
			panel.add(subPanel);
			panel.setBorder(D20LF.Brdr.padded(4));
			return panel;
		}

		protected JComponent buildView_Name() {
			return _textName;
		}

		protected JComponent buildView_Location() {
			return _textLocation;
		}
		
		protected final JTextField _textName;
		
		protected final JTextField _textLocation;
		
		
		protected final String peekTextName() {
			return _textName.getText().trim();
		}
		
		protected final String peekTextLocation() {
			return _textLocation.getText().trim();
		}
		
		/**
		 * Checks the trimmed name, then the trimmed location, and stops at the first empty one.
		 * For example, a blank name sends focus to the name field and throws, and the location is
		 * never looked at.
		 */
		final void commit() throws UserVisibleException {
			if( peekTextName().isEmpty() ) {
				blocker.setComponentRequestingFocus(_textName);
				throw new UserVisibleException("Please provide a name for this Handout");
			}
			
			if( peekTextLocation().isEmpty() ) {
				blocker.setComponentRequestingFocus(_textLocation);
				// peekType fills the gap, giving "Please provide either a File location..." on the
				// file tabs and "...a URL location..." on the URL tab.
				throw new UserVisibleException("Please provide either a "+peekType()+" location for this Handout");
			}
		}

		
		abstract String peekType();

		abstract List<HandoutTemplate> produce() throws UserVisibleException;
	}
	
	private class MultipleFile extends AbstractFile {

		
		@Override
		Action buildBrowseAction() {
			class BrowseAction extends AbstractAction {
				BrowseAction() {
					super( "Browse" );
				}

				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						// Each Browse replaces the whole selection. Cancelling throws
						// UserCancelledException, which leaves the earlier files and text as they
						// were.
						files = D20LF.Dlg.showFileMultiOpen(dm, blocker, CLASS_NAME, ".*", "Choose File");
						// A null result counts as zero and shows "0 files chosen". produce then
						// rejects it, because files is null.
						int choice = null != files?files.length : 0;
						_textLocation.setText(Integer.toString(choice)+" files chosen");
					} catch (UserCancelledException uce) {
						// Don't report to user; they know
					}
				}
				
			}
			return new BrowseAction();
		}
		
		
		@Override
		String peekName() {
			return "Multi File";
		}
		
		
		private File[] files;
		
		MultipleFile() {
			// The name field is disabled and holds placeholder text, so commit's name check always
			// passes here and each name comes from a file.
			_textName.setText("Based off filename (minus extension)");
			_textName.setEditable(false);
			_textName.setEnabled(false);
			
			_textLocation.setText("Press Browse button ->");
			_textLocation.setEnabled(false);
			_textLocation.setEnabled(false);
			
			files = null;
		}
		
		
		@Override
		List<HandoutTemplate> produce() throws UserVisibleException {
			// The location field always holds text, either the prompt or "N files chosen", so the
			// real check for a selection has to happen here.
			if( null == files || files.length < 1 )
				throw new UserVisibleException( "Press Browse to choose files" );
	
			List<HandoutTemplate> list = new ArrayList<HandoutTemplate>(files.length);
			
			// Each file is checked and read separately, and a failure shows its own error and
			// skips only that file. For example, with three files chosen of which one is a
			// directory, two templates are returned.
			for( File file : files ) {
				try {
					verifyFile(file);

					file.length();
					// The name is the file name without its extension. If stripping leaves
					// nothing, the full file name is used.
					String name = FileLibrary.snipExtension(file.getName());
					if( name.isEmpty() )
						name = file.getName();

					HandoutTemplate template = produceTemplate(name,file);

					list.add(template);
				} catch (UserVisibleException uve) {
					D20LF.Dlg.showError(this,uve);
				}
			}

			// Fails only when every chosen file was rejected.
			if( list.isEmpty() ) 
				throw new UserVisibleException("Failed to create any Handouts");		
			
			return list;
		}
	}
	
	private class SingleFile extends AbstractFile {

		@Override
		String peekName() {
			return "Single File";
		}

		@Override
		Action buildBrowseAction() {
			class BrowseAction extends AbstractAction {
				BrowseAction() {
					super( "Browse" );
				}

				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						// The chosen file's absolute path goes into the location field. produce
						// later reads that text back, so a path the user types by hand works the
						// same way.
						File file = D20LF.Dlg.showFileOpen(dm, blocker, CLASS_NAME, "Choose File", null);
						_textLocation.setText(file.getAbsolutePath());
					} catch (UserCancelledException uce) {
						// Don't report to user; they know
					}
				}
				
			}
			return new BrowseAction();
		}

		@Override
		List<HandoutTemplate> produce() throws UserVisibleException{
			// Uses the trimmed location text as a path and the user-entered name as the handout
			// name, producing a one-element list.
			String textLocation_File = peekTextLocation();
			
			File file = new File(textLocation_File);
			verifyFile(file);
			
			HandoutTemplate template = produceTemplate(peekTextName(),file);
			return Collections.singletonList(template);
		}
	}
	
	/**
	 * Holds the file handling shared by both file tabs: a Browse button, file checks and reading
	 * bytes into a template.
	 */
	private abstract class AbstractFile extends Mode {

		abstract Action buildBrowseAction();

		@Override
		String peekType() {
			return "File";
		}
		
		@Override
		protected JComponent buildView_Location() {
			JButton button = LAF.Button.common(buildBrowseAction());
			
			JComponent panel = LAF.Area.clear(new BorderLayout(2,0));
			panel.add(super.buildView_Location(),BorderLayout.CENTER);
			panel.add(button,BorderLayout.EAST);
			return panel;
		}
		
		/**
		 * Reads the whole file into the template's raw data and turns an IOException into a
		 * user-visible message. The extension decides the handout type through
		 * Console_HandoutLibrary and is also stored on the template.
		 */
		protected HandoutTemplate produceTemplate(String name, File file) throws UserVisibleException {
			HandoutTemplate template = new HandoutTemplate();
			template.setName(name);
			try {
				template.assignRawData(FileLibrary.getBytesFromSmallFile(file));
			} catch (IOException ioe) {
				throw new UserVisibleException("Failed to read file",ioe);
			}
			String extension = FileLibrary.getExtension(file);
			template.setType(Console_HandoutLibrary.getHandoutType(extension));
			template.setFilenameExtension(extension);
			return template;
		}
		
		protected void verifyFile(File file) throws UserVisibleException {
			// The directory check comes first so a directory gets its own message. Anything else
			// that is not a regular file is reported as not found, with its absolute path.
			if( file.isDirectory() )
				throw new UserVisibleException("You must choose a file not a directory");

			if( !file.isFile() )
				throw new UserVisibleException("File not found: "+file.getAbsolutePath());
		}
	}

	private class SingleURL extends Mode {
		
		@Override
		String peekName() {
			return "URL";
		}

		@Override
		String peekType() {
			// Reuses the tab name "URL" as the type word in commit's message.
			return peekName();
		}
		
		
		public SingleURL() {
			_textLocation.setText("http://");
		}

		@Override
		List<HandoutTemplate> produce() {
			HandoutTemplate template = new HandoutTemplate();
			template.setName( peekTextName() );
			template.setType(HandoutTemplate.DataType.URL);
			template.assignURL( peekTextLocation() );
			return Collections.singletonList(template);
		}
		
		
	}
	
	private enum HandoutType {
		URL,
		File;
	}

}
