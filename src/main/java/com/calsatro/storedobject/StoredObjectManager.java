/*
 * Keeps one process-wide manager over a base directory of stored objects, guarded by a version
 * file. init must run before getInstance: it compares the persisted version with the running one,
 * or, when no version file exists, refuses to start if matching .meta or .obj files are already
 * there, then builds the instance. Each category is a StoredCategory created on first use and
 * cached in a map. The manager's methods look up that category and hand it the ref's file work.
 * Refs call back into the protected load, commit and delete methods.
 */
package com.calsatro.storedobject;

import com.calsatro.common.FileLibrary;
import com.lorbenix.common.exception.InvalidStateException;
import com.lorbenix.common.exception.XMLException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class StoredObjectManager 
{	
	private static StoredObjectManager instance;
	
	public static StoredObjectManager getInstance()
	{
		// The check and return are not synchronized; callers must have completed init first.
		if(instance == null)
			throw new InvalidStateException("The StoredObjectManager was not properly initialized.");
		
		return instance;
	}
	
	public static synchronized StoredObjectManager init(File baseDir, String versionOfRunningApp, String cryptKey) throws IOException, MismatchedVersionException
	{
		FileLibrary.validateDirectory(baseDir); // Throws IOException if unable

		String persisted = detectVersionOnFileSystem(baseDir);
		// A null result means no version file exists, while an empty or mismatched version still
		// goes through the equals check.
		if(persisted != null) //There is a version file... let's verify versions
		{
			if(!persisted.equals(versionOfRunningApp))
			{
				throw new MismatchedVersionException("The persisted version on the File System (" + persisted + ") does not match the version of the running application (" + versionOfRunningApp + ").");
			}
			
			//Verified! Leave persisted version alone
		}
		else
		{
			//There was no version file... let's make sure there isn't previous Stored Object stuff hiding at the given location
			List previouslySavedObjects = FileLibrary.getDirectoryContent(baseDir, true, new FilenameFilter()
			{
				public final boolean accept(File dir, String name)
				{
					// Names are lowercased so extensions match in any case, for example DATA.OBJ
					// is counted as a stored object file.
					String lowerCaseName = name.toLowerCase();
					return
						lowerCaseName.endsWith(StoredObjectManager.META_DATA_EXT) || // Don't care what directory they exist in
						lowerCaseName.endsWith(StoredObjectManager.OBJECT_FILE_EXT);
				}
			});
			
			if(previouslySavedObjects.size() > 0)
				throw new InvalidStateException("There is no version file on the File System, yet there are previously saved stored objects. Compatibility cannot be determined.");

			
			//No version file, and no objects... the constructor writes out the version
		}		
		
		// Passing persisted == null makes the constructor write the version file only when none
		// existed. A later init call replaces the instance and drops its cached categories.
		instance = new StoredObjectManager(baseDir, versionOfRunningApp, persisted == null, cryptKey);
		
		return instance;
	}
	
	public static synchronized String detectVersionOnFileSystem(File baseDir) throws IOException
	{
		// Load stored version
		File existingVersionFile = new File(baseDir, StoredObjectManager.VERSION_FILE_NAME);
		if(!existingVersionFile.isFile())
		{
			return null;
		}
		else
		{
			// The bytes are decoded with the platform default charset and trimmed, matching
			// writeVersion, which trims before writing.
			return new String(new String(FileLibrary.getBytesFromSmallFile(existingVersionFile)).trim());
		}
	}
	
	public static synchronized void commitUpgradedVersion(File baseDir, String version) throws IOException
	{		
		// The version can only be rewritten before init, so a running manager never has its
		// version file changed beneath it.
		if(instance != null)
			throw new InvalidStateException("Unable to commit a new version because the Stored Object Manager has already been initialized.");
		
		writeVersion(baseDir, version);
	}
	
	private static synchronized void writeVersion(File baseDir, String version) throws IOException
	{
		FileLibrary.validateDirectory(baseDir); //Throws IOException if unable
		File versionFile = new File(baseDir, StoredObjectManager.VERSION_FILE_NAME);
		FileLibrary.writeDataToFile(version.trim().getBytes(), versionFile);
	}
	
	protected static final String META_DATA_EXT = ".meta";
	protected static final String OBJECT_FILE_EXT = ".obj";
	
	private static final String VERSION_FILE_NAME = "version.dat";
	
	private final File baseDir;
	private final HashMap<String,StoredCategory> categories;
	private final String cryptKey;
	
	private StoredObjectManager(File baseDir, String currentVersion, boolean newVersion, String cryptKey) throws IOException
	{
		this.baseDir = baseDir;
		
		this.categories = new HashMap<String,StoredCategory>();
		this.cryptKey = cryptKey;
		
		if(newVersion)
			writeVersion(baseDir, currentVersion);
	}
	
	String getCryptKey() {
		return cryptKey;
	}
	
	public final synchronized void addStoredObject(String category, StoredObjectRef ref) throws IOException, XMLException
	{
		addStoredObject(category, ref, true);
	}
	
	public final synchronized void addStoredObject(String category, StoredObjectRef ref, boolean commit) throws IOException, XMLException
	{
		// The reference must never have received an id before.
		if( ref.verifyIDForAdd() != StoredObjectRef.INVALID_ID )
			throw new InvalidStateException("Unable to add a Stored Object Reference that is already defined.");
		
		Serializable object = ref.getObjectForAdd();
		// A null object is allowed when commit is false; the ref then gets an id and an index
		// entry but no object file yet.
		if(commit && object == null)
			throw new InvalidStateException("Unable to add and commit a Stored Object Reference because the referred to object is null.");
		
		// Grab the category:
		StoredCategory sc = getCategory(category);
		
		// This method will assign the ref an id for use.
		short id = sc.addRef(ref);
		
		LoggingManager.debug(StoredObjectManager.class, "Added new id: " + id);
		
		// withIndex is false because addRef has just saved the category's refs file.
		if(commit)
			commitObject(sc, ref, object, false);
	}
	
	private synchronized StoredCategory getCategory(String category) throws IOException, XMLException
	{
		StoredCategory sc = categories.get(category);
		
		// The StoredCategory constructor validates the category directory and reads its refs.meta
		// if present, so a bad category name fails here with IOException.
		if(sc == null)
		{
			sc = new StoredCategory(this, this.baseDir, category);
			categories.put(category, sc);
		}
		
		return sc;
	}
	
	public final synchronized ArrayList getKnownCategories()
	{
		// Each .meta file found names its parent directory as a category; for example
		// base/spells/refs.meta yields "spells". Categories are read from disk, not from the
		// in-memory map.
		List metas = FileLibrary.getDirectoryContent(baseDir, true, new FilenameFilter()
		{
			public final boolean accept(File dir, String name)
			{
				return name.toLowerCase().endsWith(META_DATA_EXT);
			}
		});
		
		final
		ArrayList results = new ArrayList(metas.size());
		
		File file;
		int size = metas.size();
		for(int i = 0; i < size; i++)
		{
			file = (File) metas.get(i);
			results.add(file.getParentFile().getName());
		}
		
		return results;
	}
	
	public final synchronized ArrayList getReferencesForCategory(String category) throws IOException, XMLException
	{
		StoredCategory sc = getCategory(category);
		
		return sc.getAllRefs();
	}

	public final synchronized StoredObjectRef getReference(String category, short id) throws IOException, XMLException, UnknownReferenceException
	{
		StoredCategory sc = getCategory(category);
		
		return sc.getRefByID(id);
	}

	/**
	 * Not synchronized on the manager; getCategory itself is, and the category guards its own refs
	 * map.
	 */
	protected final Serializable loadObject(String category, StoredObjectRef ref) throws IOException, XMLException
	{
		StoredCategory sc = getCategory(category);
		return sc.loadObjectByID(ref);
	}
	
	protected final void commitObject(StoredCategory category, StoredObjectRef ref, Serializable obj, boolean withIndex) throws IOException, XMLException
	{
		category.commitObjectForID(ref, obj, withIndex);
	}
	
	protected final void commitObject(String category, StoredObjectRef ref, Serializable obj) throws IOException, XMLException
	{
		// withIndex true rewrites the refs file after the object file, so edits to ref fields such
		// as encrypted are persisted.
		commitObject(getCategory(category), ref, obj, true);
	}
	
	protected final void deleteAndRemove(String category, short id) throws IOException, XMLException
	{
		StoredCategory sc = getCategory(category);
		
		sc.deleteAndRemoveByID(id);	
	}
	
	public final void batchDeleteAndRemove(String category, Collection refs) throws IOException, XMLException
	{
		// Ids are collected first; accessID throws for any unlinked ref before any file is
		// deleted.
		int length = refs.size();

		ArrayList ids = new ArrayList(length);
		Iterator i = refs.iterator();
		StoredObjectRef ref;
		while(i.hasNext())
		{
			ref = (StoredObjectRef) i.next();
			ids.add(new Short(ref.accessID()));
		}
		
		StoredCategory sc = getCategory(category);
		// If a file deletion fails, the exception leaves all refs in the index and every ref still
		// linked.
		sc.batchDeleteAndRemoveByIDs(ids);
		
		i = refs.iterator();
		// Refs are cleared and unlinked only after the category has removed their ids and saved
		// its index.
		while(i.hasNext())
		{
			ref = (StoredObjectRef) i.next();
			ref.clearObjectAndUnlink();
		}
	}
}
