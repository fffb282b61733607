/*
 * Copies the manually specified rule files chosen for a product into a ManuallySpecified folder of
 * the export index. It reads them from the folder of the same name under the campaign RES folder.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

final class ExportRulesLogic {

	private static final Logger LOG;
	
	static {
		LOG = Logger.getLogger(ExportRulesLogic.class);
	}
	
	private final Set<String> rules;
	
	ExportRulesLogic( Set<String> rules ){
		this.rules = rules;
	}
	
	void export( DM dm, File indexFolder, ProgressListener listener, Stoppable stoppable )throws UserVisibleException, Stoppable.DeathSignaledException{
		if( rules.isEmpty() ){
			LOG.debug( "No rules to export" );
			return;
		}
		
		String rulesFolderName = "ManuallySpecified";
		
		File destinationFolder = new File( indexFolder, rulesFolderName );
		if( ! destinationFolder.mkdir() ) throw new UserVisibleException("Failed to create subfolder: "+destinationFolder.getName());
		
		Map<String, String> rulesMapping = ProductBlueprintModel.generateRulesMapping();
		
		File campaignRES = dm.accessCampaignConcrete().getRES();
		File sourceFolder = new File( campaignRES, rulesFolderName );
		
		// Walking KEYS rather than the set keeps the copy order fixed and ignores any selected key
		// that is not listed in KEYS.
		for( String key : ProductBlueprintModel.KEYS ){
			stoppable.throwIfDead();
			
			if( rules.contains(key) ){
				// The mapping turns a rule key into a file name, which is used for both the source
				// and the destination.
				String file = rulesMapping.get( key );
				LOG.debug( "Including: "+file );
				File source = new File( sourceFolder, file );
				File destination = new File( destinationFolder, file );
				ExportRESLogic.copy( source, destination );
			}
		}
	}
}
