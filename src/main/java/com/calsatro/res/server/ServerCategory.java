/*
 * Keeps the server-side record of one resource category: a directory whose files each get a short
 * ID, a slash-separated filename key relative to the directory, and an MD5. Construction reads the
 * meta data file into the entity map, the two-way ID/key CrossReference and the IDManager, then
 * loads the gzipped ownership mapping for encrypted files. scanForChanges, updateListing,
 * importFromGlavBall and initializeManuallySpecifiedCategory change that state and call
 * savePersistence, which rewrites the manifest, meta data and ownership files and refreshes the
 * MD5s that fetchManifest compares with a client's values to decide what to resend. Lookups,
 * scanning, listing updates and imports synchronize on the instance; the export methods and
 * initializeManuallySpecifiedCategory do not.
 */
package com.calsatro.res.server;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.util.GlavBall;
import com.calsatro.res.EncryptedEntityKeyCredentials;
import com.calsatro.res.ManifestData;
import com.calsatro.res.RESCommon;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.util.CryptPacket;
import com.calsatro.util.CryptUtil;
import com.lorbenix.common.logging.LoggingManager;
import com.evrenix.common.util.Zipper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class ServerCategory {

	protected static final String META_DATA_FILENAME = "categoryMetaData.dat";
	protected static final String OWNERSHIP_MAPPING_FILENAME = "cryptOwners.dat";
	/**
	 * Older name for the ownership file; the constructor deletes a file of this name when it finds
	 * one.
	 */
	protected static final String OLD_OWNERSHIP_MAPPING_FILENAME = "mappings.dat";

	private static final char SLASH = '/';

	private static final String RES_PREFIX = "RES/";
	private static final String MANIFEST_DIR = RES_PREFIX+"manifests/";
	private static final String MANIFEST_EXTENSION = ".manifest";

	private final String categoryName;
	private final File categoryDir;
	/**
	 * Absolute path of categoryDir, always ending in the platform separator, so relativeKey can
	 * strip it as a plain string prefix.
	 */
	private String categoryPath;
	private final File manifestFile, metaDataFile;
	private final short idReserveStart;
	
	/**
	 * manifestMd5 hashes the manifest file bytes, ownershipMd5 hashes the Java-serialized owners
	 * map; fetchManifest compares both with the client's values.
	 */
	private String manifestMd5, ownershipMd5;
	
	/**
	 * Must hold the same IDs as entities; every method that rebuilds one rebuilds the other.
	 */
	private CrossReference crossReference;
	private HashMap<Short, RESEntity> entities;
	private IDManager idManager;

	private FilenameFilter persistenceFilter;
	
	private final boolean manuallySpecified;

	private final File ownershipFile;
	/**
	 * Entity ID to owner string, kept only for IDs whose filename key is encoded; pruned on load,
	 * on save and on each lookupOwner call.
	 */
	private HashMap<Short, String> owners;
	
	private final EncryptedEntityKeyCredentials credentials;
	/**
	 * Shared reference read at fetch time, so a value set elsewhere after construction is what
	 * gets compared.
	 */
	private final AtomicReference<String> credentialsMd5;

	/**
	 * Order matters: the filter and paths are set before load(), which reads the files;
	 * credentials are assigned afterwards, so load and loadOwnership never read them.
	 */
	public ServerCategory(String name, File dir, short reserveStart, FilenameFilter filter, boolean manuallySpecified, EncryptedEntityKeyCredentials credentials, AtomicReference<String> credentialsMd5) throws IOException {
		this.categoryName = name;
		this.categoryDir = dir;
		this.manuallySpecified = manuallySpecified;
		/* The Manually Specified category always uses an ID reserve start of 0. */
		this.idReserveStart = manuallySpecified ? (short) 0 : reserveStart;
		this.categoryPath = dir.getAbsolutePath();
		// For example "/data/images" becomes "/data/images/", while a path already ending in the
		// separator is left unchanged.
		if (!this.categoryPath.endsWith(File.separator))
			this.categoryPath += File.separator;
		this.manifestFile = new File(dir,"manifest.dat");
		this.metaDataFile = new File(dir, META_DATA_FILENAME);

		this.ownershipFile = new File(dir,OWNERSHIP_MAPPING_FILENAME);
		File oldOwnershipFile = new File(dir,OLD_OWNERSHIP_MAPPING_FILENAME);
		if ( oldOwnershipFile.isFile() ) {
			// A failed delete is swallowed and construction continues with the current ownership
			// file.
			try { FileLibrary.deleteOrThrow(oldOwnershipFile); } catch (Exception x) { /* just means we didn't delete so be it */ }
		}

		// The manually specified category passes null, so its filter accepts every file except the
		// three bookkeeping files.
		initFilter(manuallySpecified ? null : filter);

		load();

		this.credentials = credentials;
		this.credentialsMd5 = credentialsMd5;
	}

	/**
	 * The filter is built only once; a later call keeps the first filter and ignores the new
	 * argument.
	 */
	private synchronized void initFilter(final FilenameFilter userFilter) {
		if ( this.persistenceFilter == null ) {
			this.persistenceFilter = new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					// reject the meta data file
					boolean b1 = filename.equals(ServerCategory.META_DATA_FILENAME);
					// reject the ownership file
					boolean b2 = filename.equals(ServerCategory.OWNERSHIP_MAPPING_FILENAME);
					// reject the manifest file
					boolean b3 = filename.equals("manifest.dat");
					// The category's own bookkeeping files are never treated as entities, whatever
					// the supplied filter says.
					if ( b1 || b2 || b3 ) {
						return false;
					} else {
						if ( userFilter == null ) {
							return true;
						} else {
							return userFilter.accept(dir, filename);
						}
					}
				}
			};
		}
	}
	
	boolean hasPreviousState(){
		return this.metaDataFile.isFile();
	}

	/**
	 * Meta data format: a first line "start:count", then one "id:filenameKey:md5" line per entity.
	 * Without a meta data file, empty structures start at the reserve start. The manifest MD5 is
	 * then computed and ownership is loaded last.
	 */
	private void load() throws IOException {
		short startID = this.idReserveStart;
		if ( hasPreviousState() ) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(this.metaDataFile));
				// first line has the ID range's start and count
				String line = reader.readLine();
				// The first line must contain a colon; "0:3" gives startID 0 and count 3.
				int colon = line.indexOf(':');
				String temp;

				temp = line.substring(0,colon);
				startID = Short.parseShort(temp);
				temp = line.substring(colon+1);
				int count = Integer.parseInt(temp);

				// Capacity count*3/2+1 keeps count entries under the default 0.75 load factor: 100
				// entries give 151 buckets, which hold 113 before resizing.
				this.entities = new HashMap( (count*3/2) + 1);
				this.crossReference = new CrossReference(count);
				// Same range arguments as the no-state branch: the start read from the file,
				// Short.MIN_VALUE, and Short.MAX_VALUE - 1 (32766).
				this.idManager = new IDManager(startID, Short.MIN_VALUE, (short) (Short.MAX_VALUE - 1));

				RESEntity entity;
				while((line = reader.readLine()) != null) {
					// The key is the text between the first two colons and the MD5 everything
					// after the second, so "5:a/b.png:9f0c" yields ID 5, key "a/b.png", MD5
					// "9f0c"; a key containing a colon would be split wrongly.
					colon = line.indexOf(':');
					int colon2 = line.indexOf(':',colon+1);
					String idString = line.substring(0,colon);
					String filename = new String(line.substring(colon+1,colon2));
					String md5 = new String(line.substring(colon2+1));
					Short id = new Short(idString);
					entity = new RESEntity(this.categoryName,filename,id,md5);
					this.entities.put(id,entity);
					this.crossReference.put(id,filename);
					// Each loaded ID is registered with idManager, from which scanForChanges and
					// importEntity later draw new IDs.
					this.idManager.assignID(id);
				}
			} finally {
				if ( reader != null )
					try { reader.close(); } catch (Exception x) { /* just closing */ }
			}
		} else {
			this.entities = new HashMap();
			this.crossReference = new CrossReference();
			this.idManager = new IDManager(startID, Short.MIN_VALUE, (short) (Short.MAX_VALUE - 1));
		}
		try {
			// A missing manifest leaves manifestMd5 null; fetchManifest checks that the file
			// exists before using it.
			if ( this.manifestFile.isFile() ) {
				this.manifestMd5 = FileLibrary.md5File(this.manifestFile);
			} else {
				this.manifestMd5 = null;
			}
		} catch (Exception x) {
			IOException io = new IOException("Error calculationg manifest's MD5: "+this.manifestFile.getAbsolutePath());
			io.initCause(x);
			throw io;
		}
		// Checked only after the whole file is read: a stored start differing from the configured
		// one (0 for the manually specified category) aborts construction.
		if ( startID != this.idReserveStart )
			throw new IOException("The ID reserve Range cannot change yet! Will be supported in the future");

		loadOwnership();
	}

	/* Not all entities have an owner.
	 * This merely provides a mapping for entity ID to owner nick. */
	private void loadOwnership() {
		// A fresh map is made on each load, so an unreadable file leaves it empty and only logs
		// the error instead of failing construction.
		this.owners = new HashMap<Short, String>();
		if ( this.ownershipFile.isFile() ) {
			try {
				byte[] oBall = FileLibrary.getBytesFromSmallFile(this.ownershipFile);
				// The file is gzip-compressed UTF-8 text in the format handled by parseOwnership
				// and formatOwnership.
				parseOwnership( new String(ObjectLibrary.gunzipData(oBall),"UTF-8"), this.owners );
				// auto-drop any entities in the cryptOwners.dat file that are no longer encrypted
				dropUnencryptedOwners();
			} catch (Exception x) {
				LoggingManager.severe(ServerCategory.class,"Failed to read EncryptedEntityOwnership",x);
			}
		}

		// Hashed from the in-memory map, not from the file, so it is set even when no ownership
		// file exists.
		this.ownershipMd5 = ObjectLibrary.md5Data(
				ObjectLibrary.convertToByteArrayUsingSerialization(this.owners)
		);
	}
	
	/**
	 * Each line is "N]id1,...,idN,owner". For "2]4,7,server": size 2, the IDs start at index 2,
	 * the comma at 3 gives "4", the comma at 5 gives "7", and owner is substring(6) = "server".
	 * Because only N commas are consumed, the owner may itself contain commas.
	 */
	private static void parseOwnership(String content,final Map<Short,String> map) throws Exception  {
		// Clearing first makes the result replace, not merge with, the map's earlier content.
		map.clear();
		BufferedReader reader = new BufferedReader(new StringReader(content));
		String line;
		int braceIdx;
		int size;
		String id;
		List<Short> list;
		String owner;
		while ( (line = reader.readLine()) != null ) {
			braceIdx = line.indexOf(']');
			size = Integer.parseInt(line.substring(0,braceIdx));
			braceIdx += 1;
			// get the IDs
			list = new ArrayList<Short>(size);
			for(int i=0; i < size; i++) {
				int comma = line.indexOf(',',braceIdx);
				id = line.substring(braceIdx,comma);
				list.add( new Short(id) );
				braceIdx = comma + 1;
			}
			// get the owner
			owner = new String( line.substring(braceIdx) );
			// map the IDs to the owner
			for (short shortId : list) {
				map.put(shortId, owner);
			}
		}
	}
	
	/**
	 * Inverts the map to owner to IDs so each owner is written once with its IDs sorted ascending;
	 * the order of owner lines follows HashMap iteration and is not fixed.
	 */
	private static String formatOwnership(final Map<Short, String> map) {
		HashMap<String, List<Short>> reverseMap = new HashMap<String, List<Short>>();
		for(Map.Entry<Short, String> entry : map.entrySet()) {
			String owner = entry.getValue();
			List<Short> ids = reverseMap.get(owner);
			if ( ids == null ) {
				ids = new ArrayList<Short>();
				reverseMap.put(owner, ids);
			}
			ids.add( entry.getKey() );
		}
		StringBuilder b = new StringBuilder(128);
		for(Map.Entry<String, List<Short>> entry : reverseMap.entrySet()) {
			List<Short> list = entry.getValue();
			Collections.sort(list);
			b.append(list.size()).append(']');
			for (short shortId : list) {
				b.append(shortId).append(',');
			}
			b.append(entry.getKey()).append(ObjectLibrary.NEW_LINE);
		}
		return b.toString();
	}

	private synchronized void dropUnencryptedOwners() {
		// Removal goes through the iterator so entries can be dropped while walking the key set.
		for(Iterator<Short> iter = this.owners.keySet().iterator(); iter.hasNext();) {
			short id = iter.next();
			try {
				// An ID that no longer resolves to a filename key throws UnknownEntityException
				// and is dropped by the catch below, the same as a file that is no longer encoded.
				File file = getEntityFile(id);
				String filename = file.getName();
				if ( !CryptUtil.isEncoded(filename) ) {
					iter.remove();
					LoggingManager.info(ServerCategory.class,"Dropping entity (ID: "+id+", filename: "+filename+") from "+OWNERSHIP_MAPPING_FILENAME+".  No longer encrypted.");
				}
			} catch (Exception x) {
				iter.remove();
				LoggingManager.warn(ServerCategory.class,"Dropping entity (ID: "+id+") from "+OWNERSHIP_MAPPING_FILENAME,x);
			}
		}
	}
	/**
	 * Single-ID form of dropUnencryptedOwners with the same rules: drop when the key is not
	 * encoded or cannot be resolved.
	 */
	private synchronized void dropIfUnencrypted(final short id) {
		try {
			File file = getEntityFile(id);
			String filename = file.getName();
			if ( !CryptUtil.isEncoded(filename) ) {
				this.owners.remove( Short.valueOf(id) );
				LoggingManager.info(ServerCategory.class,"Dropping entity (ID: "+id+", filename: "+filename+") from "+OWNERSHIP_MAPPING_FILENAME+".  No longer encrypted.");
			}
		} catch (Exception x) {
			this.owners.remove( Short.valueOf(id) );
			LoggingManager.warn(ServerCategory.class,"Dropping entity (ID: "+id+") from "+OWNERSHIP_MAPPING_FILENAME,x);
		}
	}
	/**
	 * Order: prune, write, then rehash, so the saved file and ownershipMd5 describe the same
	 * pruned map.
	 */
	private void saveOwnership() throws Exception {
		// bonus: prune unencrypted owners when saving such that we're always loading and saving those who are still encrypted.
		dropUnencryptedOwners();

		String content = formatOwnership(this.owners);
		byte[] oBall = ObjectLibrary.gzipData(content.getBytes("UTF-8"));
		FileLibrary.writeDataToFile(oBall, this.ownershipFile);

		this.ownershipMd5 = ObjectLibrary.md5Data(
				ObjectLibrary.convertToByteArrayUsingSerialization(this.owners)
		);
	}
	/**
	 * May remove the entry before reading it, so an ID whose file is no longer encoded returns
	 * null; ownershipMd5 is recomputed only by the next load or save.
	 */
	public synchronized String lookupOwner(final short id) {
		// bonus: prune unencrypted owners WHEN they're requested so we're always serving only those who are still encrypted.
		dropIfUnencrypted(id);
		return this.owners.get(id);
	}

	/**
	 * Replaces manifest.dat.bak and the meta data .bak with copies of the current files;
	 * updateListing calls it just before savePersistence so the prior state survives the rewrite.
	 * Copy failures are only logged.
	 */
	private void backupPersistence() {
		try {
			File manifestBak = new File(this.manifestFile.getParent(),this.manifestFile.getName()+".bak");
			if ( manifestBak.exists() ) {
				manifestBak.delete(); // ignore on failure
			}
			File metaDataBak = new File(this.metaDataFile.getParent(),this.metaDataFile.getName()+".bak");
			if ( metaDataBak.exists() ) {
				metaDataBak.delete(); // ignore on failure
			}
			if ( this.manifestFile.exists() ) {
				FileLibrary.copyFile(this.manifestFile, manifestBak);
			}
			if ( this.metaDataFile.exists() ) {
				FileLibrary.copyFile(this.metaDataFile,metaDataBak);
			}
		} catch (IOException iox) {
			LoggingManager.severe(ServerCategory.class,"Failed to dupe persistence",iox);
			// we don't propagate copy failure
		}
	}
	
	/**
	 * Truncates and rewrites both files from the current entities, in HashMap iteration order,
	 * with the header "reserveStart:count". Any failure, including an IOException, is logged and
	 * not thrown to the caller, and a failure before saveOwnership leaves the ownership file
	 * unwritten.
	 */
	private synchronized void savePersistence() throws IOException {
		BufferedWriter manifestWriter = null;
		BufferedWriter metaDataWriter = null;
		try {
			manifestWriter = new BufferedWriter(new FileWriter(this.manifestFile,false));
			metaDataWriter = new BufferedWriter(new FileWriter(this.metaDataFile,false));
			metaDataWriter.write(String.valueOf(this.idReserveStart));
			metaDataWriter.write(':');
			metaDataWriter.write(String.valueOf(this.entities.size()));
			metaDataWriter.write(RESCommon.NL);
			for (RESEntity entity : this.entities.values()) {
				entity.writeManifest(manifestWriter);
				entity.writeMetaData(metaDataWriter);
			}

			// Writers are closed before hashing so the MD5 covers all flushed bytes; setting them
			// to null keeps the finally block from closing them again.
			manifestWriter.close();
			manifestWriter = null;
			metaDataWriter.close();
			metaDataWriter = null;

			this.manifestMd5 = FileLibrary.md5File(this.manifestFile);

			saveOwnership();

		} catch (Exception x) {
			LoggingManager.severe(ServerCategory.class,"Failed to write EncryptedEntityOwnership",x);
			// failures are logged, not propagated
		} finally {
			if ( manifestWriter != null ) {
				try { manifestWriter.close(); } catch (Exception x) {}
			}
			if ( metaDataWriter != null ) {
				try { metaDataWriter.close(); } catch (Exception x) {}
			}
		}
	}

	/** This method deletes empty folder nodes within this category. */
	private synchronized void removeEmptyDirs() {
		removeEmptyDirs(this.categoryDir);
	}
	/**
	 * Deletes a directory only when both FileLibrary listings are empty, otherwise recurses into
	 * subdirectories. The emptiness test runs before recursion, so a parent emptied by deleting
	 * its children stays until a later call; categoryDir itself is deleted if it is empty.
	 */
	private void removeEmptyDirs(final File dir) {
		LoggingManager.debug(ServerCategory.class,"Scanning for empty folders: "+dir.getAbsolutePath());
		List<File> content = FileLibrary.getDirectoryContent(dir,false,null);
		List<File> subdirs = FileLibrary.getDirectorySubdirectories(dir);
		if ( content.isEmpty() && subdirs.isEmpty() ) {
			if ( !dir.delete() )
				LoggingManager.warn(ServerCategory.class,"Failed to delete empty dir: "+dir.getAbsolutePath());
		} else {
			for (File subdir : subdirs) {
				if ( subdir.isDirectory() )
					removeEmptyDirs(subdir);
			}
		}
	}
	
	/**
	 * Uses absolute, not canonical, paths: with categoryPath "C:\res\img\" the file
	 * "C:\res\img\a\b.png" gives "a/b.png". A file outside the category throws IOException.
	 */
	private String relativeKey(File file) throws IOException {
		String fullPath = file.getAbsolutePath();
		if ( fullPath.startsWith(this.categoryPath) ) {
			String filename = new String(fullPath.substring(this.categoryPath.length()));
			if ( File.separatorChar != SLASH )
				filename = filename.replace(File.separatorChar,SLASH);
			return filename;
		} else {
			throw new IOException("Entity's file does not reside in this category("+this.categoryName+")! file: "+fullPath);
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, so a key such as "../other/x" fails here.
	 * Appending the separator keeps "/data/cat2/x" from passing as inside "/data/cat".
	 */
	private void ensureInsideCategory(final File file) throws IOException {
		String basePath = this.categoryDir.getCanonicalPath();
		if ( !basePath.endsWith(File.separator) )
			basePath += File.separator;
		String targetPath = file.getCanonicalPath();
		if ( !targetPath.startsWith(basePath) ) {
			throw new IOException("Entity's file does not reside in this category("+this.categoryName+")! file: "+file.getAbsolutePath());
		}
	}

	/**
	 * Takes a map from filename key to ID, wipes all entities, cross references and ID
	 * assignments, rebuilds them with freshly computed MD5s, then saves. Throws
	 * IllegalStateException for a regular category.
	 */
	protected void initializeManuallySpecifiedCategory(Map entities_) throws IOException, UnknownEntityException {
		if ( !this.manuallySpecified ) {
			/* Precondition violation is due to incorrect use of this api.  Fail. */
			throw new IllegalStateException("Cannot treat a regular RES category as the Manually Specified category!");
		}
		this.entities.clear();
		this.crossReference.clear();
		this.idManager.unassignAll();
		for(Map.Entry<String, Short> mapping : ((Map<String, Short>) entities_).entrySet()) {
			
			String filenameKey = mapping.getKey();
			Short id = mapping.getValue();
			
			// A key already mapped to the same ID is accepted silently; mapped to a different ID
			// it throws UnknownEntityException.
			Short collision = (Short) this.crossReference.getId(filenameKey);
			if ( collision == null ) {
				/* No collision.  New Entity. */
				File entityFile = entityFileForFilenameKey(filenameKey);
				String md5 = FileLibrary.md5File(entityFile);
				RESEntity entity = new RESEntity(this.categoryName,filenameKey,id,md5);
				this.entities.put(id,entity);
				this.crossReference.put(id,filenameKey);
				this.idManager.assignID(id);
				
			} else {
				if ( !id.equals(collision) ) {
					throw new UnknownEntityException("Manually Specified RES Entity collided with a previous ID. entity: "+filenameKey+", previous ID: "+collision+", current ID: "+id+". Delete the Manually Specified category's meta data files and bounce the application to fix this.");
				} else {
					/* Repeat of the same mapping.  Allow and nothing more. */
				}
			}
		}
		savePersistence();
	}

	/* The method below can correctly handle having entities in the file system that are not
	 * in the meta data file.  Files need to be both inside of this category AND with a filename-key
	 * that is accepted by the Category Filter.
	 */
	protected synchronized boolean scanForChanges() throws IOException {
		HashMap<Short, RESEntity> oldEntities = this.entities;
		// The old maps are kept aside as the lookup for existing keys and, afterwards, as the set
		// of entities that were not found on disk.
		this.entities = new HashMap( (oldEntities.size() * 3 / 2) + 1);

		CrossReference oldIDToFilename = this.crossReference;
		this.crossReference = new CrossReference(oldIDToFilename.size());

		List<File> files = FileLibrary.getDirectoryContent(this.categoryDir, true, this.persistenceFilter);

		boolean flagChange = false;
		for (File file : files) {
			// Throws for a file outside categoryPath, ending the scan before anything is saved.
			String filenameKey = relativeKey(file);
			
			Short id = (Short) oldIDToFilename.getId(filenameKey);
			
			RESEntity entity = null;
			
			String md5 = FileLibrary.md5File(file);
			if ( id != null ) {
				/* We found a remap so this is some ID we might want to save in meta data file. */
				entity = oldEntities.remove(id);
				if ( !entity.getMD5().equals(md5) ) {
					flagChange = true;
					entity.setMD5(md5);
				}
			} else {
				if ( !this.manuallySpecified ) {
					flagChange = true;
					/* Not a remap so this is a new entity discovered! */
					id = this.idManager.getNextIDToAssign();
					entity = new RESEntity(this.categoryName,filenameKey,id,md5);
				}
			}

			if ( CryptUtil.isEncoded(filenameKey) ) {
				// Ownership is checked for every file on each scan, so an encoded file whose owner
				// was pruned earlier is re-assigned here.
				if ( this.owners.get(id) == null ) {
					// encrypted file without an owner: associate it with the server owner
					flagChange = true;
					this.owners.put(id, this.credentials.getServerOwner() );
				}
			}

			if ( id != null ) {
				/* If this filter is manually specified (includeAll), then entity can be null here. */
				this.entities.put(id, entity);
				this.crossReference.put(id,filenameKey);
			}
		}
		// The old cross reference is no longer needed once every file has been matched against it.
		oldIDToFilename.clear();

		if ( !this.manuallySpecified ) {
			/* Any leftovers never got remapped; they're no longer on the file-system. */
			if ( !oldEntities.isEmpty() ) {
				flagChange = true;
				for(Short id : oldEntities.keySet()) {
					this.idManager.unassignID(id);
				}
			}
		}

		if ( flagChange )
			savePersistence();

		return flagChange;
	}
	
	/**
	 * Returns the live values view of the current map, not a copy: updateListing clears and
	 * refills that same map, while scanForChanges replaces it, leaving an earlier view on the old
	 * map.
	 */
	public synchronized Collection<RESEntity> getListing() {
		return this.entities.values();
	}

	/**
	 * Replaces the listing with the caller's entities. For each moved entity it copies the file
	 * from its prior location, deletes the source, and on copy failure points the entity back at
	 * the prior location. Then it backs up and rewrites persistence and removes empty folders;
	 * idManager is not touched.
	 */
	public synchronized void updateListing(Collection<RESEntity> entities_) throws IOException {
		this.entities.clear();
		this.crossReference.clear();
		for (RESEntity entity : entities_) {
			Short id = entity.getID();
			this.entities.put(id, entity);

			String filenameKey = entity.getFilenameKey();
			this.crossReference.put(id, filenameKey);

			if ( entity.isMoved() ) {
				File sourceFile = new File(this.categoryDir,entity.peekPriorLocation());
				File targetFile = new File(this.categoryDir,filenameKey);
				// Both paths are checked before any file operation, so a key resolving outside the
				// category throws before anything is copied.
				ensureInsideCategory(sourceFile);
				ensureInsideCategory(targetFile);
				FileLibrary.ensurePathExists(targetFile);
				try {
					FileLibrary.copyFile(sourceFile, targetFile);
					if ( !sourceFile.delete() ) {
						LoggingManager.severe(ServerCategory.class,"Failed to delete: "+sourceFile);
					}
				} catch (Exception x) {
					LoggingManager.severe(ServerCategory.class,"Failed to copy: "+sourceFile+" to: "+targetFile);
					// The entity stays at its prior location, where its file still is.
					entity.move(entity.peekPriorLocation());
					// The removeById is needed because CrossReference.put alone would leave the
					// new key still mapped to this ID in the reverse map.
					this.crossReference.removeById(id);
					this.crossReference.put(id,entity.getFilenameKey());
				}
				// Reached on both branches, after success or after the entity has been pointed
				// back at its prior location.
				entity.completeMove();
			}
		}
		backupPersistence();
		savePersistence();
		removeEmptyDirs();
	}

	/**
	 * Only keys present in crossReference resolve; any other key throws instead of returning a
	 * sentinel value.
	 */
	public synchronized short getID(String filenameKey) throws UnknownEntityException {
		Short id = (Short) this.crossReference.getId(filenameKey);
		if ( id != null ) {
			return id.shortValue();
		} else {
			throw new UnknownEntityException("Unknown Entity for Filename Key: "+filenameKey);
		}
	}
	public synchronized String getFilenameKey(final short id) throws UnknownEntityException {
		String filenameKey = (String) this.crossReference.getKey( Short.valueOf(id) );
		if ( filenameKey != null ) {
			return filenameKey;
		} else {
			throw new UnknownEntityException("Unknown Entity for ID: "+id);
		}
	}
	public synchronized File getEntityFile(final short id) throws IOException, UnknownEntityException {
		return entityFileForFilenameKey(getFilenameKey(id));
	}
	
	/**
	 * Only converts '/' to the platform separator and resolves against categoryDir; no containment
	 * check is made here.
	 */
	protected File entityFileForFilenameKey(String filenameKey) {
		if ( File.separatorChar != SLASH ) {
			filenameKey = filenameKey.replace(SLASH, File.separatorChar);
		}
		return new File(this.categoryDir, filenameKey);
	}

	/**
	 * Each of the three parts is attached only when the client's MD5 differs; a null client value
	 * never equals, so all three are sent. The manifest is decoded with the platform default
	 * charset. A missing manifest file throws instead of returning empty data.
	 */
	public synchronized ManifestData fetchManifest(String facadeMd5, String credentialsMd5, String ownersMd5) throws IOException {
		ManifestData data = new ManifestData();
		if ( this.manifestFile.isFile() ) {
			if ( !this.manifestMd5.equals(facadeMd5) ) {
				byte[] manifest = FileLibrary.getBytesFromSmallFile(this.manifestFile);
				data.setManifest(new String(manifest),this.manifestMd5);
				LoggingManager.info(ServerCategory.class,this.categoryName+"] Sending updated manifest to client. md5: "+this.manifestMd5+", client's md5: "+facadeMd5);
			}
			if ( !this.ownershipMd5.equals(ownersMd5) ) {
				data.setOwnership(this.owners, this.ownershipMd5);
				LoggingManager.info(ServerCategory.class,this.categoryName+"] Sending updated ownership to client. md5: "+this.ownershipMd5+", client's md5: "+ownersMd5);
			}
			
			String myCredentialsMd5 = this.credentialsMd5.get();
			if ( !myCredentialsMd5.equals(credentialsMd5) ){
				data.setCredentials(this.credentials, myCredentialsMd5);
				LoggingManager.info(ServerCategory.class,this.categoryName+"] Sending updated credentials to client. md5: "+myCredentialsMd5+", client's md5: "+credentialsMd5);
			}

			return data;
		} else {
			throw new IOException("Manifest for category '"+this.categoryName+"' is missing.");
		}
	}

	/**
	 * Writes the meta data lines for the requested IDs, then copies each entity's file under
	 * targetDir after re-checking its MD5. IDs not in the listing are logged and skipped; a
	 * mismatch throws, leaving files copied so far in place.
	 */
	protected void exportToDirectory(final File targetDir, Set<Short> entities_) throws IOException, UnknownEntityException {
		LoggingManager.info(ServerCategory.class,"Exporting to targetDir: "+targetDir.getAbsolutePath()+" these IDs: "+ObjectLibrary.formatCollection(entities_,", "));
		if ( manuallySpecified ) {
			throw new IllegalStateException("Not allowed to import into the RES Manually Specified category!");
		}
		// For category "images": manifestKey "RES/manifests/images.manifest" and zipPrefix
		// "RES/images/".
		String manifestKey = MANIFEST_DIR+this.categoryName+MANIFEST_EXTENSION;
		String zipPrefix = RES_PREFIX+this.categoryName+SLASH;
		File resManifest = new File(targetDir, manifestKey);
		FileLibrary.ensurePathExists(resManifest);
		HashSet<RESEntity> exported = writeMetaData(new FileWriter(resManifest), manifestKey, entities_);
		for (RESEntity entity : exported) {
			String filenameKey = zipPrefix + entity.getFilenameKey();
			File file = getEntityFile(entity.getID());
			String md5 = FileLibrary.md5File(file);
			LoggingManager.info(ServerCategory.class,"Adding entity with path: "+filenameKey+", file: "+file.getAbsolutePath()+" with MD5: "+md5);
			if (md5.equals(entity.getMD5()) ) {
				File targetFile = new File(targetDir, filenameKey);
				FileLibrary.ensurePathExists(targetFile);
				FileLibrary.copyFile(file, targetFile);
			} else {
				throwMismatch(entity);
			}
		}
	}

	private static void throwMismatch(RESEntity entity) throws IOException{
		throw new IOException("Mismatched checksums found (file: "+entity.getFilenameKey()+"). Please click 'Refresh Resource' in Options -> Judge to resolve this conflict and try again.");
	}

	/**
	 * Same layout and checks as exportToDirectory, but the manifest and files become zipper
	 * entries; the manifest entry is written and closed before any entity entry is opened.
	 */
	protected void exportToArchive(final Zipper zipper, Set<Short> entities_) throws IOException, UnknownEntityException {
		if ( this.manuallySpecified ) {
			throw new IllegalStateException("Not allowed to import into the RES Manually Specified category!");
		}
		String manifestKey = MANIFEST_DIR+this.categoryName+MANIFEST_EXTENSION;
		String zipPrefix = RES_PREFIX+this.categoryName+SLASH;
		Writer writer = new BufferedWriter(new OutputStreamWriter( zipper.outputStreamFor(manifestKey) ));
		HashSet<RESEntity> source = writeMetaData(writer, manifestKey, entities_);
		for (RESEntity entity : source) {
			String filenameKey = zipPrefix+entity.getFilenameKey();
			File file = getEntityFile( entity.getID() );
			String md5 = FileLibrary.md5File(file);
			if ( md5.equals(entity.getMD5()) ) {
				OutputStream opipe = zipper.outputStreamFor(filenameKey);
				ObjectLibrary.pipeStreams(new FileInputStream(file), opipe, 4096, true);
			} else {
				throwMismatch(entity);
			}
		}
	}
	
	/**
	 * Writes one meta data line per known ID, logs unknown IDs, and returns the entities written.
	 * The writer is closed on success and on failure; IOException, UnknownEntityException and
	 * RuntimeException pass through unchanged and anything else is wrapped in RuntimeException.
	 */
	private HashSet<RESEntity> writeMetaData(final Writer raw, final String manifestKey, Set<Short> entities_) throws IOException, UnknownEntityException {
		HashSet<RESEntity> source = new HashSet( (entities_.size()*3/2)+1);
		Writer writer = null;
		try {
			writer = raw;
			for (Short id : entities_) {
				RESEntity entity = this.entities.get(id);
				if ( entity != null ) {
					source.add(entity);
					entity.writeMetaData(writer);
				} else {
					LoggingManager.warn(ServerCategory.class,"Unknown Entity for ID: "+id);
				}
			}
			writer.close();
			writer = null;
		} catch (Exception x) {
			if ( writer != null )
				try { writer.close(); } catch (Exception _x) {}
			
			if (x instanceof IOException) { 
				throw (IOException) x;
			} else if ( x instanceof UnknownEntityException ) {
				throw (UnknownEntityException) x;
			} else if ( x instanceof RuntimeException ) {
				throw (RuntimeException) x;
			} else {
				throw new RuntimeException("Unhandled exception type thrown!",x);
			}
		} finally {

			try {
				if ( writer != null ) { writer.close(); }
			} catch (Exception x) {}

		}
		return source;
	}

	/**
	 * Normalises archive keys so "RES\manifests\a.manifest" becomes "RES/manifests/a.manifest" and
	 * matches the slash-based constants.
	 */
	public static List<String> fileKeys(GlavBall ball) {
		List<String> scrapedKeys = ball.getFileKeys();
		List<String> hygenicKeys = new ArrayList(scrapedKeys.size());
		for (String s : scrapedKeys) {
			String key = s.replace("\\", "/");
			hygenicKeys.add(key);
		}
		return hygenicKeys;
	}

	/**
	 * Returns {category, key} pairs for manifest entries. "RES/manifests/images.manifest" has a
	 * prefix length of 14 and a suffix length of 9, so substring(14, 20) gives "images".
	 */
	protected static List<String[]> locateManifestArchiveKeys(GlavBall ball) throws IOException {
		List<String> keys = fileKeys(ball);
		if ( keys.isEmpty() ) {
			return Collections.emptyList();
		}
		int prefixL = MANIFEST_DIR.length();
		int suffixL = MANIFEST_EXTENSION.length();
		List<String[]> categories = new ArrayList<String[]>();
		String key;
		String category;
		for (Iterator<String> iter = keys.iterator(); iter.hasNext();) {
			key = iter.next();
			if ( key.startsWith(MANIFEST_DIR) && key.endsWith(MANIFEST_EXTENSION) ) {
				category = key.substring(prefixL, key.length()-suffixL);
				categories.add(new String[]{category,key} );
			}
		}
		return categories;
	}

	/**
	 * Unlike the GlavBall form, entry names are used as they are, with no backslash conversion.
	 */
	protected static List<String[]> locateManifestArchiveKeys(final Zipper zipper) throws IOException {
		String[] keys = zipper.getCurrentEntries();
		int len = keys.length;
		if ( len == 0 ) {
			return Collections.emptyList();
		}
		int prefixL = MANIFEST_DIR.length();
		int suffixL = MANIFEST_EXTENSION.length();
		List categories = new ArrayList();
		String key;
		String category;
		for(int i=0; i<len; i++) {
			key = keys[i];
			if ( key.startsWith(MANIFEST_DIR) && key.endsWith(MANIFEST_EXTENSION) ) {
				category = key.substring(prefixL, key.length()-suffixL);
				categories.add(new String[]{category,key} );
			}
		}
		return categories;
	}

	/** @return Returns <code>true</code> when a new RESEntity was added to this category.
	 * Return value can be used to determine which manifests were modified. */
	private boolean importEntity(
			GlavBall ball,
			HashMap<String, RESEntity> nameMap,
			CategoryImportEntities importedEntities,
			RESEntity foreignEntity,
			CryptPacket encryption,
			boolean encrypt
	) throws IOException {
		if ( this.manuallySpecified ) {
			throw new IllegalStateException("Not allowed to import into the RES Manually Specified category!");
		}

		// Archive entry name of the foreign entity, e.g. "RES/images/" plus its filename key.
		String entityKey = entityKey(foreignEntity);

		{
			boolean renamed = false;
			File tmpDecryptedFile = null;

			String md5;
			// Without encryption the MD5 from the foreign manifest is used; with it, the content
			// is encrypted into a temp file with the packet key and the encrypted file's MD5 is
			// used, so duplicates are matched on stored bytes.
			if ( !encrypt ) {
				tmpDecryptedFile = null;
				md5 = foreignEntity.getMD5();
			} else {
				tmpDecryptedFile = File.createTempFile("resEntity", null);
				LoggingManager.debug(ServerCategory.class,"Encrypting: "+entityKey);
				CryptUtil.encrypt(
						ball.unpackToMemory(CryptUtil.stripExtension(entityKey)),
						tmpDecryptedFile,
						encryption.getKey()
				);
				md5 = FileLibrary.md5File(tmpDecryptedFile);
			}

			RESEntity existing = nameMap.get(md5);
			// Same content already present: no file is added, the temp file is discarded, and the
			// foreign ID is mapped to the existing one.
			if ( existing != null ) {
				renamed = false;
				if ( tmpDecryptedFile != null )
					tmpDecryptedFile.delete(); // ignore on failure
				importedEntities.addMapping(foreignEntity.getID(), existing.getID());
			} else {
				renamed = true;
				// A new entity needs a free filename in this category, which is then checked to
				// resolve inside it before anything is written.
				File mount = foreignEntity.stepFilenameToAvoidCollision(this);
				ensureInsideCategory(mount);
				FileLibrary.ensurePathExists(mount);
				if (encrypt) {
					FileLibrary.ensurePathExists(mount);
					FileLibrary.renameOrThrow(tmpDecryptedFile, mount);
					foreignEntity.setMD5(FileLibrary.md5File(mount));
				} else {
					ball.unpackToFile(entityKey, mount);
					// Unpacked files must match the MD5 recorded in the foreign manifest, or the
					// import stops with an IOException.
					if ( !FileLibrary.md5File(mount).equals(foreignEntity.getMD5()) ) {
						throw new IOException("Mismatched checksums after unzipping: "+mount.getAbsolutePath()+", The archive may be corrupted.");
					}
				}

				Short nextID = this.idManager.getNextIDToAssign();
				short foreignID = nextID.shortValue();
				short originalId = foreignEntity.getID();
				// The entity takes a locally drawn ID; the mapping records original to new, e.g.
				// foreign 3 to local 41.
				foreignEntity.setID(foreignID);

				this.entities.put(nextID, foreignEntity);
				this.crossReference.put(nextID, foreignEntity.getFilenameKey());

				importedEntities.addMapping(originalId, foreignID);
				
				// Owners are recorded only for encoded keys and only when the packet carries one;
				// otherwise a warning is logged.
				if ( CryptUtil.isEncoded(entityKey) ) {
					if ( encryption.hasOwner() ) {
						this.owners.put(foreignID, encryption.getOwner());
					} else {
						LoggingManager.warn(ServerCategory.class,"No owner for: "+entityKey);
					}
				}
			}
			return renamed;
		}
	}

	private String entityKey(RESEntity foreignEntity) {
		return RES_PREFIX+this.categoryName+SLASH+foreignEntity.getFilenameKey();
	}

	/**
	 * Reads the archive's manifest line by line and imports each entity, deduplicating by MD5
	 * against the current listing. Persistence is rewritten only if at least one entity was added,
	 * and the returned object carries the foreign-to-local ID mappings.
	 */
	synchronized CategoryImportEntities importFromGlavBall(GlavBall ball, String manifestKey, CryptPacket encryption, boolean encrypt) throws IOException {
		boolean someOneNew = false;
		
		CategoryImportEntities importedEntities = new CategoryImportEntities(this.categoryName);
		BufferedReader reader = null;
		try {
			byte[] bytes = ball.unpackToMemory(manifestKey);
			reader = new BufferedReader( new InputStreamReader( new ByteArrayInputStream(bytes) ) );
			HashMap<String, RESEntity> md5Map = new HashMap();
			// When two existing entities share an MD5, the one iterated last is the one matched.
			for (RESEntity element : this.entities.values()) {
				md5Map.put(element.getMD5(),element);
			}
			
			String line;
			while((line = reader.readLine()) != null) {
				RESEntity foreignEntity = RESEntity.parseFromMetaData(this.categoryName, line,encrypt);
				boolean changed = importEntity(ball, md5Map, importedEntities, foreignEntity, encryption, encrypt);
				if ( changed ) 
					someOneNew = true;
			}
			
			reader.close();
			reader = null;
			
		} finally {
			if ( null != reader ) {
				try { reader.close(); } catch (Exception _x) {}
			}
		}

		if ( someOneNew )
			savePersistence();
		
		return importedEntities;
	}

	public String toString() {
		return "ServerCategory["+this.categoryName+"]";
	}

	/**
	 * Two HashMaps kept in step so lookups by ID and by filename key both stay constant-time; put,
	 * clear and the remove methods update both sides.
	 */
	private class CrossReference {
		private final HashMap idToKey;
		private final HashMap keyToId;
		private CrossReference(){
			this.idToKey  = new HashMap();
			this.keyToId = new HashMap();
		}
		private CrossReference(final int origSize){
			// Same sizing as the entity map: an original size of 100 gives 151 buckets per map.
			this.idToKey  = new HashMap(origSize * 3 / 2 + 1);
			this.keyToId = new HashMap(origSize * 3 / 2 + 1);
		}
		private void put(final Object id, final Object filenameKey){
			this.idToKey.put(id,filenameKey);
			this.keyToId.put(filenameKey,id);
		}
		private int size() {
			return this.idToKey.size();
		}
		private void clear() {
			this.idToKey.clear();
			this.keyToId.clear();
		}
		private Object getKey(final Object id) {
			return this.idToKey.get(id);
		}
		private Object removeById(Object id) {
			Object filename = this.idToKey.remove(id);
			if ( filename != null )
				this.keyToId.remove(filename);
			return filename;
		}
		@SuppressWarnings("unused")
		private boolean containsId(Object id) {
			return this.idToKey.containsKey(id);
		}
		private Object getId(final Object filenameKey){
			return this.keyToId.get(filenameKey);
		}
		private Object removeByKey(Object filenameKey) {
			Object id = this.keyToId.remove(filenameKey);
			if ( id != null )
				this.idToKey.remove(id);
			return id;
		}
		private boolean containsKey(Object filenameKey) {
			return this.keyToId.containsKey(filenameKey);
		}
		@SuppressWarnings("unused")
		private Map idMap() {
			return Collections.unmodifiableMap(this.idToKey);
		}
		private Map keyMap() {
			return Collections.unmodifiableMap(this.keyToId);
		}
	}
}
