/*
 * A template for exporting stored library objects of one kind into a product's export folder. A
 * subclass supplies how references are gathered from the blueprint, plus the category, the
 * extension, the names and any RES dependencies. export loads every referenced object first. For
 * each object it builds a temporary folder holding its RES entities and XML, packs that folder
 * into one file under the category subfolder, and then deletes the temporary folder. Progress is
 * reported per object, and the stop signal is passed to the packer.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.util.GlavBall;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeTempDir;
import com.calsatro.d20.dm.console.ExportSelectedTask;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.res.server.ResExportables;
import com.calsatro.storedobject.StoredObjectRef;
import com.calsatro.util.CryptUtil;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

abstract class ExportStoredRefLogic<I extends CryptUtil.Encryptable,R extends StoredObjectRef<I>> {
	
	private static final Logger LOG;
	
	static {
		LOG = Logger.getLogger(ExportStoredRefLogic.class);
	}
	
	protected abstract List<R> rallyReferences(DM dm, ProductBlueprintModel blueprint) throws UserVisibleException;
	
	protected abstract String defineExtension();
	
	protected abstract String defineCategory();
	
	protected abstract String deriveName(R ref);
	
	protected abstract String deriveName(I encryptable);
	
	protected abstract boolean hasExportables();
	
	protected abstract void populateExportables(I encryptable, ResExportables exportables);

	/**
	 * If any reference cannot be opened, the whole load aborts with a single error and nothing is
	 * exported.
	 */
	private List<I> loadEncryptables( DM dm, ProductBlueprintModel blueprint )throws UserVisibleException{
		List<R> environmentRefs = rallyReferences( dm, blueprint );
		List<I> list = new ArrayList<I>( environmentRefs.size() );
		for( R ref : environmentRefs ){
			try{
				list.add( ref.accessObject() );
			}catch( Exception e ){
				throw new UserVisibleException("Failed to access",e);
			}
		}
		return list;
	}
	
	final void export( DM dm, ProductBlueprintModel blueprint, File indexFolder, ProgressListener listener, Stoppable stoppable )throws UserVisibleException, UserCancelledException{
		String category = defineCategory();
		
		List<I> encryptables = loadEncryptables( dm, blueprint );
		
		final int length = encryptables.size();
		
		// This returns before the category folder is created, so an empty category leaves no
		// folder behind.
		if( length == 0 ){
			LOG.debug( "Nothing to export for: "+category );
			return;
		}
		
		File destinationFolder = new File( indexFolder, category );
		// This fails if the category folder already exists, so each category can be exported only
		// once per index folder.
		if( ! destinationFolder.mkdir() ) throw new UserVisibleException("Failed to create subfolder: "+destinationFolder.getName());
		
		String extension = defineExtension();
		
		File tempDir = null;
		for( int i=0; i<length; i++ ){
			I encryptable = encryptables.get( i );
			
			// For example, the second of five maps shows "Exporting maps 2/5...".
			listener.updateMessage("Exporting "+category+' '+(i+1)+"/"+length+"...");
			
			try{
				tempDir = JudgeTempDir.createTempDir();
				
				writeEntity( dm, encryptable, tempDir );
				
				// The packed file is named <name>.<extension>, for example Goblin.d20_ctr under
				// the creature folder.
				File glavball = new File( destinationFolder, fileBaseName( encryptable )+'.'+extension );
				GlavBall.packDirToFile(tempDir, glavball, stoppable, null);
				LOG.info( "Created GlavBall for: "+glavball.getName() );
			}catch( Exception e ){
				// A stop is rethrown as it is, so it is not reported as an export failure.
				if( e instanceof Stoppable.DeathSignaledException ) throw (Stoppable.DeathSignaledException)e;
				throw new UserVisibleException("Failed to export: "+deriveName(encryptable),e);
			}finally{
				// A failed cleanup is only logged, so it cannot hide the export result.
				if( null != tempDir ){
					try {
						FileLibrary.deleteEntireTreeOrThrow( tempDir );
					} catch (IOException e) {
						LoggingManager.warn(ExportSelectedTask.class, "Failed to delete temp dir", e);
					}
				}
			}
		}
	}
	
	private void writeEntity( DM dm, I encryptable, File encodingRoot )throws UserVisibleException, IOException, UnknownEntityException, XMLException{
		int number = 0;

		if( hasExportables() ){
			ResExportables exportables = new ResExportables();
			populateExportables( encryptable, exportables );
			dm.accessRES().exportCategoryEntitiesToDirectory( exportables, encodingRoot );
		}
		
		byte[] data = XML.toXML(encryptable, true);
		
		// number is 0 here, so the prefix is always 000. That gives, for example,
		// 000Goblin.d20_ctr inside the <category> folder of the temporary folder.
		String prepend = String.format("%03d", number);
		String fileBaseName = FileLibrary.encodeIllegalCharacters(prepend+deriveName(encryptable)+"."+defineExtension());
		File categoryFolder = new File( encodingRoot, defineCategory() );
		File objectXML = new File( categoryFolder, fileBaseName );
		
		FileLibrary.ensurePathExists(objectXML);
		// An encrypted object still gets its RES entities and its category folder, but no XML
		// file; only an error is logged.
		if( encryptable.isEncrypted() ){
			LOG.error( "Encrypted object ignored: "+fileBaseName );
		}else{
			FileLibrary.writeDataToFile(data, objectXML);
		}
	}
	
	private String fileBaseName( I encryptable ){
		return FileLibrary.encodeIllegalCharacters( deriveName(encryptable) );
	}
}
