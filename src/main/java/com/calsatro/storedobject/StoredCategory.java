package com.calsatro.storedobject;

import com.calsatro.d20.common.util.XML;
import com.calsatro.res.server.IDManager;
import com.calsatro.util.CryptUtil;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.exception.XMLException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class StoredCategory
{
	private static final String REFS_META_NAME = "refs.meta";
	
	private final String category;
	private final File categoryDir;
	
	private File refsFile;
	private HashMap refs;
	
	private IDManager idManager;
	
	StoredObjectManager _manager;
	
	StoredCategory(StoredObjectManager manager, File parentDir, String category) throws IOException, XMLException
	{
		this._manager = manager;
		
		this.category = category;
		this.categoryDir = new File(parentDir, category);
		FileLibrary.validateDirectory(this.categoryDir);
		
		loadRefs();
	}
	
	private void loadRefs() throws IOException, XMLException
	{
		idManager = new IDManager((short) 0, Short.MIN_VALUE, (short)(Short.MAX_VALUE - 1));
		
		refsFile = new File(categoryDir, REFS_META_NAME);
		if(refsFile.isFile())
		{
			// refs.meta is only ever written by saveRefs() from this map, so the cast holds for
			// files this class wrote. The keys are Short IDs and the values are StoredObjectRefs.
			this.refs = (HashMap) XML.fromXML(refsFile); // Yes, this will be a HashMap (@see the saveRefs() method)
			
			Map.Entry me;
			for(Iterator i = refs.entrySet().iterator(); i.hasNext();)
			{
				me = (Map.Entry) i.next();
				Short id = (Short) me.getKey();
				StoredObjectRef ref = (StoredObjectRef) me.getValue();
				
				// Every persisted ID is given to the IDManager before any new ID is requested, so
				// getNextIDToAssign() is not handed an ID already in the map.
				idManager.assignID(id);
				
				// The manager field of a ref is transient, so it is null after deserialization.
				// Category and id were persisted. Without relinking, isLinked() is false and
				// accessID() throws.
				ref.linkToManager(_manager); // Recreate the link to the manager
			}
		}
		else
		{
			// A category with no refs.meta yet starts empty. The file first appears on the first
			// addRef(), and getKnownCategories() cannot see the category until then.
			refs = new HashMap();
		}
	}
	
	private void saveRefs() throws IOException, XMLException
	{
		XML.toXML(refs, refsFile, true); // The HashMap is serialized so the IDs persist
	}
	
	/**
	 * Adds the given StoredObjectRef to the persisted list. Links it to the manager and assigns it an ID.
	 * 
	 * @param ref The reference to store.
	 * @return The ID assigned to the reference.
	 */
	protected final short addRef(StoredObjectRef ref) throws IOException, XMLException
	{
		// Generate an ID for this StoredObject
		Short id = idManager.getNextIDToAssign();
		short shortId = id.shortValue();
		
		// Link it so it knows what it is for
		ref.linkToManager(_manager, this.category, shortId);
		
		// Add to list
		synchronized(refs)
		{
			this.refs.put(id, ref);
			
			saveRefs();
		}
		
		return shortId;
	}
	
	protected final ArrayList getAllRefs()
	{
		ArrayList results;
		
		synchronized(refs)
		{
			results = new ArrayList(this.refs.size());
			results.addAll(this.refs.values());
			
			// This uses StoredObjectRef.compareTo: newest bornOnDate first. It throws
			// InvalidStateException if any ref in the map is unlinked.
			Collections.sort(results);
		}
		
		return results;
	}
	
	protected final StoredObjectRef getRefByID(short id) throws UnknownReferenceException
	{
		StoredObjectRef ref = null;

		synchronized(refs)
		{
			// The lookup key must be a Short to match the map's keys. An Integer with the same
			// value would not be found.
			ref = (StoredObjectRef) this.refs.get(new Short(id));
		}
		
		if(ref == null)
			throw new UnknownReferenceException("Unknown ID(" + id + ") for category: " + category);
		
		return ref;
	}
	
	private File objectFile(short id)
	{
		// The file name is the ID plus OBJECT_FILE_EXT, e.g. id 7 gives "7.obj" and id -3 gives
		// "-3.obj".
		return new File(categoryDir, String.valueOf(id) + StoredObjectManager.OBJECT_FILE_EXT);
	}
	
	protected final Serializable loadObjectByID(StoredObjectRef ref) throws IOException, XMLException
	{
		short id = ref.accessID();
		
		File objectFile = objectFile(id);
		if(!objectFile.isFile())
			throw new FileNotFoundException("File not found. Unable to load Stored Object File " + objectFile.getAbsolutePath() + " for category: " + category);

		Serializable serial;

		if(ref.isEncrypted())
		{
			byte[] raw = CryptUtil.decrypt(objectFile, _manager.getCryptKey());
			try
			{
				serial = (Serializable) XML.fromXML(raw);
			}
			catch(IOException e)
			{
				// Bytes decrypted with a different key do not parse as XML. Any parse IOException
				// is reported as an authorization failure, and the original cause is not kept.
				throw new IOException("Unable to decrypt. Please verify you are authorized for this object.");
			}
		}
		else
		{
			serial = (Serializable) XML.fromXML(objectFile);
		}
				
		return serial;
	}
	
	protected final void commitObjectForID(StoredObjectRef ref, Serializable serializable, boolean withIndex) throws IOException, XMLException
	{
		short id = ref.accessID();
		
		File objectFile = objectFile(id);
		
		// Save XML outside the synchronized block.
		if(ref.isEncrypted())
			CryptUtil.encrypt(XML.toXML(serializable, true), objectFile, _manager.getCryptKey());
		else
			XML.toXML(serializable, objectFile, true);
		
		// The add path passes false because addRef() has already saved the index.
		if(withIndex)
		{
			synchronized(refs)
			{
				saveRefs();
			}
		}
	}
	
	protected final void deleteAndRemoveByID(short id) throws IOException, XMLException
	{
		File objectFile = objectFile(id);
		// The file is deleted before the map entry. If deletion throws, the ref and its ID stay in
		// the map and in refs.meta.
		FileLibrary.deleteOrThrow(objectFile);
		
		Short shortId = new Short(id);
		synchronized(refs)
		{
			this.refs.remove(shortId);
			
			// The ID becomes available to getNextIDToAssign() again.
			idManager.unassignID(shortId);
			
			saveRefs();
		}
	}
	
	/**
	 * Deletes a set of files first, then removes them from the list in a single synchronization
	 * and saves the list once.
	 * 
	 * An I/O error while deleting one of the files leaves all of the refs in the list.
	 * 
	 * @param ids A list of Short's representing the ID's to delete.
	 */
	protected final void batchDeleteAndRemoveByIDs(ArrayList ids) throws IOException, XMLException
	{
		int length = ids.size();
		
		for(int i = 0; i < length; i++)
		{
			Short id = (Short) ids.get(i);
			File objectFile = objectFile(id.shortValue());
			// If deletion fails partway, files deleted before the failing one stay deleted, while
			// every ref stays in the map.
			FileLibrary.deleteOrThrow(objectFile);
		}
		
		synchronized(refs)
		{
			for(int i = 0; i < length; i++)
			{
				Short id = (Short) ids.get(i);
				this.refs.remove(id);
				
				idManager.unassignID(id);
			}
			
			saveRefs();
		}
	}
}
