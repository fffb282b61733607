/*
 * Exports the objects behind the selected table rows as packed files. Once the fields are set, the
 * constructor starts the thread. The work step resolves the rows through the subclass's table
 * model, then writes either one file, or lets the user choose between one combined file and one
 * file per object in a chosen directory. Each file is produced by filling a temporary directory
 * with exported resources and per-object XML, which may be encrypted, then packing it with
 * GlavBall and deleting the directory. Subclasses supply the table, names, file filter and
 * resource exportables.
 */
package com.calsatro.d20.dm.console;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.util.FileFilterForExtension;
import com.calsatro.common.util.GlavBall;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.FileChooserFactory;
import com.calsatro.d20.common.lf.MultipleChoiceDialog;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeTempDir;
import com.calsatro.d20.dm.portable.D20PortableExport_Items;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.MinPause;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.res.server.ResExportables;
import com.calsatro.storedobject.StoredObjectRef;
import com.calsatro.util.CryptUtil;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.lf.table.AbstractTableModelBackedByList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ExportSelectedTask<I extends CryptUtil.Encryptable,R extends StoredObjectRef<?>> extends BlockerControl {
	private final DM dm;
	private final BlockerView view;
	private final int[] selectedRows;
	private final String typeName;
	private final String fileExtension;
	private final String subfolder;
	
	/**
	 * startThread is called after every field is assigned, because work reads them all.
	 */
	public ExportSelectedTask(DM dm, BlockerView view, int[] selectedRows, String typeName, String fileExtension, String subfolder) {
		super(ExportSelectedTask.class, "Exporting...",view); 
		this.dm = dm;
		this.view = view;
		this.selectedRows = selectedRows;
		this.typeName = typeName;
		this.fileExtension = fileExtension;
		this.subfolder = subfolder;
		startThread();
	}
	
	protected abstract void populateExportables(List<I> selected, ResExportables exports);


	protected abstract String deriveName(I input);

	protected abstract AbstractTableModelBackedByList peekTableModel();
	
	/**
	 * The cast is unchecked, so each subclass must pair R with references whose stored objects
	 * really are of type I.
	 */
	@SuppressWarnings("unchecked")
	protected final I extrude(R storedObjectRef) throws IOException, XMLException {
		return (I) storedObjectRef.accessObject(true);
	}

	/**
	 * Resolves the rows in selection order. A row whose object cannot be loaded is logged and
	 * counted rather than thrown, so the rest still export; one dialog then reports the total,
	 * e.g. typeName "item" with 2 failures gives "Failed to access 2 items.".
	 */
	protected final List<I> rallySelected() {
		List<I> selectedEntities = new ArrayList<>();
		int errorCount = 0;
		AbstractTableModelBackedByList table = peekTableModel();
		for (int index = 0; index < this.selectedRows.length; index++) {
			@SuppressWarnings("unchecked")
			R ref = (R) table.accessRow(this.selectedRows[index]);
			try {
				I selected = extrude(ref);
				selectedEntities.add(selected);
			} catch (Exception error) {
				LoggingManager.warn(ExportSelectedTask.class, "Failed to access selected", error);
				errorCount++;
			}
		}
		
		if (0<errorCount)
			D20LF.Dlg.showError(this.view, "Failed to access " + errorCount + ' ' + this.typeName + "s.");
		return selectedEntities;
	}
	
	@Override
	protected final void work() {
		// A UserCancelledException from any chooser ends the task silently and skips the
		// completion message.
		try {
			List<I> selected = rallySelected();
			int selectedCount = selected.size();
			
			// This also covers the case where every selected row failed to load.
			if (0 == selectedCount)
				D20LF.Dlg.showInfo(this.view, "No " + this.typeName + "s are available to export.");
			else {
				if (1 == selectedCount) {
					File targetFile = chooseFile(this.dm, selected.get(0));
					
					this.view.updateMessage("Exporting " + this.typeName + "...");
					MinPause pause = MinPause.blink();
					exportToFile(selected, targetFile);
					pause.conclude();
				} else {
					// The two Choice objects are kept so the user's answer can be compared by
					// identity below.
					MultipleChoiceDialog.Choice singleFile = new MultipleChoiceDialog.Choice("Single file containing all " + this.typeName + "s...", "Creates one (1) file that contains all " + this.typeName );
					MultipleChoiceDialog.Choice multiFile = new MultipleChoiceDialog.Choice("Multiple files, one per " + this.typeName + "...", "Creates multiple files, one (1) per selected " + this.typeName + " based on its filename to a target directory. Will overwrite automatically");
					MultipleChoiceDialog.Choice singleFileResponse = MultipleChoiceDialog.choose(this.view, new MultipleChoiceDialog.Choice[]{singleFile, multiFile});
					
					// Any answer other than the single-file choice goes to the per-object
					// directory export.
					if ( singleFileResponse == singleFile ) {
						this.view.updateMessage("Exporting " + this.typeName + " s...");
						MinPause pause = MinPause.blink();
						// The suggested name is "Multiple" plus the type name plus 's', e.g.
						// "Multipleitems".
						File targetFile = chooseFile(this.dm, "Multiple" + this.typeName + 's');
						exportToFile(selected, targetFile);
						pause.conclude();
					}
					else
						exportToDirectory(selected);
				}
			}
			
			// Reached on every path that was not cancelled, including the no-items case.
			this.view.updateMessage("Export Complete.");
			MinPause.blink().conclude();
		} catch (UserCancelledException ignoreUserCancelled) {
			// Do NOTHING.
		}
	}
	
	/**
	 * Any failure while filling or packing shows one error dialog and is logged rather than
	 * rethrown. The finally block removes the temp directory even after a failure, and a failed
	 * delete is only logged.
	 */
	private void exportToFile(List<I> selected, File targetFile) {
		File tempDir = null;
		try {
			MinPause pause = MinPause.blink();
			tempDir = JudgeTempDir.createTempDir();

			populateDirectory(selected, tempDir);
			pause.conclude();

			GlavBall.packDirToFile(tempDir, targetFile, new Stoppable(), null);
		} catch (Throwable problem) {
			String error = "Failed to export";
			D20LF.Dlg.showError(this.view, error);
			LoggingManager.severe(ExportSelectedTask.class, error, problem);
		} finally {
			// tempDir is still null if createTempDir itself threw, so there is nothing to delete.
			if (null != tempDir)
				try {
					FileLibrary.deleteEntireTreeOrThrow(tempDir);
				} catch (IOException failedToClean) {
					LoggingManager.warn(ExportSelectedTask.class, "Failed to delete temp dir", failedToClean);
				}
		}
	}

	protected abstract boolean hasExportables();

	/**
	 * Resources go first, straight into the target directory through the RES exporter, and only
	 * when the subclass reports it has any. Each object then becomes an XML file under the
	 * subfolder, named with a three-digit order prefix. For example, the eighth object named
	 * "Goblin" becomes "007Goblin." plus the extension, which keeps the order and separates
	 * duplicate names; past 999 the prefix grows to four digits.
	 */
	private void populateDirectory(List<I> selected, File targetDir) throws UserVisibleException, IOException, UnknownEntityException, XMLException {
		// FIRST, gather resources...
		if (hasExportables()) {
			ResExportables exports = new ResExportables();
			populateExportables(selected, exports);
			this.dm.accessRES().exportCategoryEntitiesToDirectory(exports, targetDir);
		}
		
		
		// THEN, write the entities...
		String dlcKey = this.dm.getDLCKey();
		int index = 0;
		for (I entity : selected) {
			byte[] data = XML.toXML(entity, true);
			
			String indexedName = String.format("%03d", index) + deriveName(entity);
			index++;
			
			final String namePlusExtension = indexedName + '.' + this.fileExtension;
			// Illegal characters are encoded after the extension is added, so the whole file name
			// is encoded.
			String fileName = FileLibrary.encodeIllegalCharacters(namePlusExtension);
			File encounterFile = new File(new File(targetDir, this.subfolder), fileName);
			// Creates the subfolder the first time it is needed.
			FileLibrary.ensurePathExists(encounterFile);
			
			boolean isEncrypted = entity.isEncrypted();
			// An encrypted object with no DLC key stops the whole directory with a user error.
			// exportToFile catches it, and the partly filled temp directory is deleted.
			if ( isEncrypted ) {
				if (null==dlcKey) 
					throw new UserVisibleException("Unable to encrypt protected content.  Please log on to d20Pro then try again.");
				
				CryptUtil.encrypt(data, encounterFile, dlcKey);
			}
			else
				FileLibrary.writeDataToFile(data, encounterFile);
		}
	}
	
	/**
	 * Each object is packed alone into its own file, named from its derived name without an index
	 * prefix. Two objects with the same derived name therefore target the same file.
	 */
	private void exportToDirectory(List<I> selected) throws UserCancelledException {
		File exportDir = FileChooserFactory.showBasicOpenDirectoryChooser(this.dm, this.view, dialogKey(), null);
		
		final int size = selected.size();
		for (int i = 0; i < size; i++) {
			I novella = selected.get(i);
			this.view.updateMessage("Exporting " + (i + 1) + "/" + size + ' ' + this.typeName + "s...");
			File targetFile = new File(exportDir, fileBaseName(novella) + '.' + this.fileExtension);
			exportToFile(Collections.singletonList(novella), targetFile);
		}
	}
	
	private String fileBaseName(I selected) { 
		return FileLibrary.encodeIllegalCharacters(deriveName(selected));
	}
	
	private File chooseFile(DM dm, I selected) throws UserCancelledException {
		return chooseFile(dm, fileBaseName(selected));
	}
	
	protected abstract FileFilterForExtension peekFilter();
	
	private File chooseFile(DM dm, String baseName) throws UserCancelledException {

		FileFilterForExtension ffe = peekFilter();
		return D20LF.Dlg.showFileSave(dm, this.view, baseName, dialogKey(), ffe.getExtension(), "Export", ffe);
	}
	
	/**
	 * Uses the runtime subclass name, so each concrete exporter keeps its own chooser key.
	 */
	private String dialogKey() {
		return getClass().getName();
	}
	
	/**
	 * Static helper for subclasses that export creatures. It gathers every creature's items into
	 * one D20PortableExport_Items and registers it under that export's category.
	 */
	public static void populateCreatureItems(List<CreatureTemplate> selected, ResExportables exports) {
		D20PortableExport_Items export = new D20PortableExport_Items();
		for (CreatureTemplate ct : selected)
			export.addCreatureItems(ct);
		
		exports.put(export.getCategory(), export);
	}
}
