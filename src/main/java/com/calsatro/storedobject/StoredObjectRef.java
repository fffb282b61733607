package com.calsatro.storedobject;

import com.lorbenix.common.exception.InvalidStateException;
import com.lorbenix.common.exception.XMLException;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.SoftReference;

/**
 * Use of this class requires that the
 * StoredObjectManager class is properly initialized. 
 * 
 * This class acts as a reference to an object that was serialized by the 
 * StoredObjectManager. "Stored" objects must be registered as such with the
 * StoredObjectManager before any of the methods in this class will execute.
 * 
 * The method accessObject() retrieves the object from memory if it is there, or
 * otherwise loads it from the file system. Subclasses need not worry about loading, 
 * saving, or maintaining this object as the StoredObjectRef utilizes the 
 * StoredObjectManager and a Soft Reference to determine if and when to load the object.
 * 
 * @see StoredObjectManager
 * @see SoftReference
 */
public class StoredObjectRef<R extends Serializable> implements Serializable, Comparable
{
	/**
	 * Marks a ref that has no ID. New refs start with it, and unlink() restores it.
	 */
	static final short INVALID_ID = -1;
	
	/**
	 * Transient, so it is not written into refs.meta. Being soft, the object may be collected
	 * under memory pressure, and accessObject() then reloads it from disk.
	 */
	private transient SoftReference<R> objectRef;
	
	private short id;
	private String category;
	private long bornOnDate;
	private boolean encrypted;
	
	/**
	 * Transient, so it is null after deserialization until linkToManager(manager) is called.
	 */
	private transient StoredObjectManager manager;
	
	public StoredObjectRef()
	{
		this.id = INVALID_ID;
		this.category = null;
		this.bornOnDate = System.currentTimeMillis();
		this.encrypted = false;
	}
	
	/**
	 * Orders by category ascending, then by bornOnDate descending. A bornOnDate of 0 falls back to
	 * the id. For example, dates 2000 and 1000 sort 2000 first. Both refs must be linked.
	 */
	public int compareTo(Object obj)
	{
		StoredObjectRef ref = (StoredObjectRef) obj;
		
		if(this.isLinked() && ref.isLinked())
		{
			int compCat = this.category.compareTo(ref.category);
			
			if(compCat != 0)
			{
				return compCat;
			}
			else
			{
				// Use the id if there is no bornOnDate...
				long thisDate = (this.bornOnDate == 0 ? this.id : this.bornOnDate);
				long thatDate = (ref.bornOnDate == 0 ? ref.id : ref.bornOnDate);
				
				if(thisDate > thatDate)
					return -1; // More recent dates are 'lower'
				else if (thisDate < thatDate)
					return 1;
				else
					return 0;
			}
		}
		else
			throw new InvalidStateException("Cannot compare StoredObjectRefs that are not linked to the Stored Object Manager.");
	}
	
	/**
	 * Used after loading from refs.meta, where category and id were persisted and only the manager
	 * is missing.
	 */
	protected final void linkToManager(StoredObjectManager manager)
	{
		this.manager = manager;
	}
	
	protected final void linkToManager(StoredObjectManager manager, String category, short id)
	{
		this.manager = manager;
		this.category = category;
		this.id = id;
	}
	
	private boolean isLinked()
	{
		return (this.manager != null && this.category != null && this.id != INVALID_ID);
	}
	
	private void unlink()
	{
		this.manager = null;
		this.category = null;
		this.id = INVALID_ID;
	}
	
	private void requireLinked()
	{
		if(!isLinked())
			throw new InvalidStateException("This StoredObjectRef has not been linked into the Stored Object Manager.");
	}
	
	@Deprecated
	public final void setID(short id)
	{
		this.id = id;
	}
	
	@Deprecated
	public final short getID()
	{
		return this.id;
	}
	
	@Deprecated
	public final void setCategory(String category)
	{
		this.category = category;
	}
	
	@Deprecated
	public final String getCategory()
	{
		return this.category;
	}
	
	@Deprecated
	public final void setBornOnDate(long date) 
	{
		this.bornOnDate = date;
	}
	
	@Deprecated
	public final long getBornOnDate() 
	{
		return bornOnDate;
	}

	public final boolean isEncrypted() {
		return encrypted;
	}
	/**
	 * Decides whether the file is encrypted on commit and decrypted on load. Changing it without
	 * recommitting makes the next load read the file in the wrong mode.
	 */
	public final void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}
	
	/**
	 * Unlike accessID(), this does no link check, so the add path can see INVALID_ID.
	 */
	protected final short verifyIDForAdd()
	{
		return this.id;
	}
	
	/**
	 * Accesses the ID for this Reference, and ensure it is properly linked to the Stored Object Manager.
	 */
	public final short accessID()
	{
		requireLinked();
		return this.id;
	}
	
	/**
	 * Accesses the ID for this Reference as a Short, and ensure it is properly linked to the Stored Object Manager.
	 */
	public final Short accessIDAsShort()
	{
		return new Short(accessID());
	}
	
	public final String accessCategory()
	{
		requireLinked();
		return this.category;
	}
	
	public final synchronized R accessObject() throws IOException, XMLException
	{
		Serializable serial = currentObject();
		
		if(serial == null)
		{
			serial = loadObject();
		}
		
		return (R)serial;
	}
	
	protected final Serializable getObjectForAdd()
	{
		return currentObject();
	}
	
	/**
	 * Retrieves the current object from memory if <code>loadFromFileSystem</code> is <code>false</code>, or loads 
	 * a new instance of the object from File System
	 * when <code>loadFromFileSystem</code> is <code>true</code>.
	 * 
	 * Note that this method will change the State of this Reference to point to the newly instantiated copy of 
	 * the object.
	 * 
	 * This mechanic is particularly useful for objects that have an object reference changed within them, but whos content may 
	 * have been altered by batch operations on the category. Thus, the reference is maintained but the data is reloaded.
	 */
	public final synchronized R accessObject(boolean loadFromFileSystem) throws IOException, XMLException 
	{
		// true always reads the file and replaces the cached object, even if one is still in
		// memory.
		if(loadFromFileSystem)
			return loadObject();
		else
			return accessObject();
	}
	
	private R loadObject() throws IOException, XMLException
	{
		requireLinked();

		Serializable obj = manager.loadObject(category, this); // Throws IOException and XMLException
		assignObject((R)obj);
		return (R)obj;
	}
	
	private synchronized R currentObject()
	{
		if(objectRef != null)
			return objectRef.get();
		
		return null;
	}
	
	public final synchronized void clearObject()
	{
		objectRef = null;
	}
	
	public final synchronized void assignObject(R obj)
	{
		objectRef = new SoftReference<R>(obj);
	}
	
	public final synchronized void assignObject(R obj, boolean toFile, boolean andClear) throws IOException, XMLException
	{
		assignObject(obj);
		
		if(toFile)
		{
			commitObject(obj, andClear);
		}
	}
	
	public final synchronized void commit(boolean andClear) throws IOException, XMLException
	{
		// If the soft reference was already collected, obj is null and this throws. Keep a strong
		// reference, or use assignObject(obj, true, andClear).
		Serializable obj = currentObject();
		commitObject(obj, andClear);
	}
	
	private void commitObject(Serializable obj, boolean andClear) throws IOException, XMLException
	{
		if(obj == null)
			throw new InvalidStateException("Unable to commit. No object referenced.");
		
		requireLinked();
		
		// This path also rewrites refs.meta, because the String overload passes withIndex true.
		manager.commitObject(category, this, obj);
		
		if(andClear)
		{
			// The next accessObject() reloads from disk.
			clearObject(); // Allow GC
		}
	}
	
	/**
	 * Releases this Object from the Stored Object Manager. Once this is done, the SoftReference is cleared and this StoredObjectRef is 
	 * no longer useful.
	 */
	public final synchronized void delete() throws IOException, XMLException
	{
		requireLinked();
		
		// The file and the index entry are removed before unlinking. If this throws, the ref stays
		// linked and keeps its cached object.
		manager.deleteAndRemove(category, id);
		clearObject();
		unlink();
	}
	
	protected final synchronized void clearObjectAndUnlink()
	{
		clearObject();
		unlink();
	}
	
	/**
	 * Identity is only id and category. Both change on link and unlink, so a ref placed in a hash
	 * collection before adding or deleting is not found there afterwards.
	 */
	public final int hashCode()
	{
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + id;
		result = PRIME * result + ((category == null) ? 0 : category.hashCode());
		return result;
	}
	/**
	 * Two unlinked refs (INVALID_ID, null category) compare equal.
	 */
	public final boolean equals(Object obj)
	{
		if(obj instanceof StoredObjectRef)
		{
			StoredObjectRef ref = (StoredObjectRef) obj;
			
			return
				(id == ref.id) &&
				(category == null ? ref.category == null : category.equals(ref.category));
		}
		else
			return false;
	}
}
