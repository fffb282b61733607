/*
 * Copies the RES files for a list of named objects from one subfolder of the campaign's RES folder
 * into a subfolder of the same name in the export index folder. Each name is a folder under that
 * source subfolder. Its files accepted by the filter are copied with their path relative to the
 * source subfolder kept, and the stop signal is checked before each name and before each file.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.dm.DM;
import com.calsatro.res.ValidRESExtensionFilenameFilter;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

final class ExportRESLogic {

	private static final Logger LOG;
	
	static {
		LOG = Logger.getLogger(ExportRESLogic.class);
	}
	
	private final String subfolder;
	
	private final List<String> names;
	
	ExportRESLogic( String subfolder, List<String> names ){
		this.subfolder = subfolder;
		this.names = names;
	}
	
	void export( DM dm, File indexFolder, ProgressListener listener, Stoppable stoppable )throws UserVisibleException, Stoppable.DeathSignaledException{
		// An empty list returns before the destination folder is created.
		if( names.size() == 0 ){
			LOG.debug( "Nothing to export for: "+subfolder );
			return;
		}
		
		File destinationFolder = new File( indexFolder, subfolder );
		// mkdir fails if the folder already exists or its parent is missing, so each subfolder can
		// be exported only once per index folder.
		if( ! destinationFolder.mkdir() ) throw new UserVisibleException("Failed to create subfolder: "+destinationFolder.getName());
		
		File campaignRES = dm.accessCampaignConcrete().getRES();
		File sourceFolder = new File( campaignRES, subfolder );
		
		int rootChars = sourceFolder.getAbsolutePath().length();
		
		ValidRESExtensionFilenameFilter filter = new ValidRESExtensionFilenameFilter();
		
		for( String name : names ){
			stoppable.throwIfDead();
			File sourceObjectFolder = new File( sourceFolder, name );
			List<File> children = FileLibrary.getDirectoryContent( sourceObjectFolder, true, filter );
			for( File child : children ){
				stoppable.throwIfDead();
				// This strips the source subfolder prefix. For example, .../RES/FLR/stone/a.png
				// becomes /stone/a.png, which lands under destinationFolder as stone/a.png.
				String unique = child.getAbsolutePath().substring( rootChars );
				File destinationChild = new File( destinationFolder, unique );
				copy( child, destinationChild );
			}
		}
	}
	
	/**
	 * Rules export also uses this method. A missing source is reported before any copy starts, and
	 * any copy error is wrapped with both paths.
	 */
	static void copy( File source, File destination )throws UserVisibleException{
		if( ! source.isFile() ) throw new UserVisibleException("Failed to find source file: "+source.getAbsolutePath());
		
		try {
			FileLibrary.ensurePathExists( destination );
			FileLibrary.copyFile( source, destination );
		} catch (Exception e) {
			throw new UserVisibleException("Failed to copy: "+source.getAbsolutePath()+" to: "+destination.getAbsolutePath(), e);
		}
	}
}
