package com.calsatro.res.client;

import com.calsatro.res.CredentialContainer;
import com.calsatro.res.ManifestData;
import com.calsatro.res.RESRemote;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A Database that maintains Entities, Files on the filesystem. Provides an
 * interface to retreive the files.
 *
 */
public class ClientCategory {

    /**
     * This is the number of tries for both a manifest fetch and an entity download.
     */
    private static final int MAX_ATTEMPTS = 3;

    private static final String DAT_EXTENSION = ".dat";

    /**
     * A value stored in localEntities once a file's md5 has matched the manifest. While it is
     * there, the file is not hashed again.
     */
    private static final Object PRESENT_MARKER = new Object();

    private final String categoryName;

    private final RESRemote remote;

    private final File baseDir;

    private final File manifestFile;

    private long manifestCheckTime;

    private String manifestMd5;

    private String ownershipMd5;

    private HashMap<Short, String> ownership;

    private final HashMap<Short, String> manifestEntries;

    /**
     * Cleared on every manifest reload, so every entity is checked again against the new
     * checksums.
     */
    private final Map<Short, Object> localEntities;

    private final CredentialContainer container;

    public ClientCategory(RESRemote remote, String categoryName, File baseDir, CredentialContainer container) throws IOException {
        this.remote = remote;
        this.categoryName = categoryName;
        this.baseDir = baseDir;
        this.container = container;

        this.manifestMd5 = null;
        this.ownershipMd5 = null;

        this.manifestFile = new File(this.baseDir, "manifest.dat");
        this.manifestCheckTime = 0;
        this.manifestEntries = new HashMap<Short, String>();
        this.ownership = new HashMap<Short, String>();
        this.localEntities = Collections.synchronizedMap(new HashMap<Short, Object>());
    }

    /**
     * Downloads any listed entity that is missing or stale. It stops with UnknownEntityException
     * at the first id not in the manifest.
     */
    public synchronized void verifyEntities(short[] entityIds) throws IOException, UnknownEntityException,
            TransportException {
        refreshCategoryManifest();
        for (int i = 0; i < entityIds.length; i++) {
            getEntityFile(entityIds[i]);
        }
    }

    /**
     * Loads the manifest from the local file.
     *
     * @throws IOException
     */
    private void loadManifest() throws IOException {
        this.manifestEntries.clear();
        // Earlier checks were made against the old checksums, so they no longer hold.
        this.localEntities.clear();

        // read the manifest from the file, one "id:md5" entry per line
        BufferedReader reader = null;
        try {
            String line;
            int sep;
            String key, val;
            reader = new BufferedReader(new FileReader(this.manifestFile));

            while ((line = reader.readLine()) != null) {
                // Every line needs a colon with a short-parsable id before it. Otherwise substring
                // or the Short parse throws. If an id appears twice, the later line wins.
                sep = line.indexOf(':');
                key = line.substring(0, sep);
                val = new String(line.substring(sep + 1));

                Short entityId = new Short(key);
                this.manifestEntries.put(entityId, val);
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Fetches a new Manifest from the Server and writes it to the local file.
     *
     * Reads the manifest on disk, and then checks against the server for an
     * updated manifest. If there is an updated manifest: downloads, writes to
     * disk.
     */
    public synchronized void refreshCategoryManifest() throws IOException, TransportException {
        boolean exists = this.manifestFile.isFile();

        // if the manifest exists but its md5 hasn't been computed yet
        if (this.manifestMd5 == null && exists) {
            try {// create a md5 for the manifest file
                this.manifestMd5 = FileLibrary.md5File(this.manifestFile);
            } catch (Exception e) {
            }
        } else if (!exists) {// no local manifest, so no md5
            this.manifestMd5 = null;
        }

        // Each md5 sent is the version held locally, or null where nothing is held yet.
        String encryptKeyMd5 = this.container.getCredentialsMD5();

        int attempts = 0;// makes 3 tries before giving up
        Exception exception = null;

        do {
            try {
                // get the Manifest from the server
                ManifestData data = this.remote.fetchManifest(this.categoryName, this.manifestMd5, encryptKeyMd5,
                        this.ownershipMd5);

                // "exists" now means the server sent a new manifest. This decides whether the
                // manifest is reloaded below.
                exists = data.hasManifest();
                if (exists) {
                    // write the manifest to a file.
                    FileLibrary.writeDataToFile(data.getManifest().getBytes(), this.manifestFile);
                    // attempt to make a md5 for the manifest file
                    String manifestCheckMd5 = FileLibrary.md5File(this.manifestFile);

                    // this SHOULD NEVER HAPPEN
                    if (!data.getManifestMD5().equals(manifestCheckMd5)) {
                        // This is thrown inside the try, so a checksum mismatch counts as a failed
                        // attempt and is retried.
                        throw new Exception("Unable to verify manifest's checksum.");
                    }
                    // set the new manifest to our set
                    this.manifestMd5 = data.getManifestMD5();
                    LoggingManager.info(ClientCategory.class, this.categoryName + "] Updated manifest, md5: "
                            + this.manifestMd5);
                }

                if (data.hasOwnership()) {
                    this.ownership.clear();
                    this.ownership.putAll(data.getOwnership());
                    this.ownershipMd5 = data.getOwnershipMD5();
                    LoggingManager.info(ClientCategory.class, this.categoryName + "] Updated ownership, md5: "
                            + this.ownershipMd5);
                }

                if (data.hasCredentials()) {
                    this.container.updateCredentials(data.getCredentials(), data.getCredentialsMD5());
                }

                break;
            } catch (Exception e) {
                exception = e;// rethrown if every attempt fails
            }
        } while (++attempts < MAX_ATTEMPTS);

        // A successful break leaves attempts below MAX_ATTEMPTS. Only three failures reach it.
        if (attempts == MAX_ATTEMPTS) {// if we never broke the loop
            if (exception instanceof IOException) {
                throw (IOException) exception;
            } else {// encapsulate
                IOException e = new IOException("Error retrieving manifest for category " + this.categoryName);
                e.initCause(exception);
                throw e;
            }
        }

        // Reloads when a new manifest was written, or when nothing has been loaded yet, such as a
        // first call with a file already on disk. If there is no file and the server sent none,
        // FileReader throws FileNotFoundException.
        if (exists || this.manifestEntries.isEmpty()) {
            loadManifest();
        }
    }

    /**
     * Calculates the proper File for the given Entity ID.
     *
     * @param eid
     *            an Entity ID
     * @return the registered location of the Entity for the given ID
     */
    private File entityFile(short eid) {
        // Groups files in sets of a thousand. For example, id 2345 maps to 2/2345.dat. Division
        // truncates toward zero, so ids -999 to 999 all share dir 0, and -1500 maps to
        // -1/-1500.dat.
        int dirNum = eid / 1000;
        File dir = new File(this.baseDir, String.valueOf(dirNum));
        return new File(dir, eid + DAT_EXTENSION);
    }

    /**
     * @return true if a local copy of the entity exists and is up to date
     */
    public boolean isEntityLocal(short eid) throws IOException, UnknownEntityException, TransportException {
        // May refresh the manifest from the server before answering.
        Object[] results = lookupEntry(eid);
        Short id = (Short) results[0];
        String checksum = (String) results[1];

        return !needsDownload(entityFile(eid), checksum, id);
    }

    /**
     * Determines if the provided information indicates that this local entity
     * needs to be fetched from the server.
     *
     * @param localfile
     *            the local location of the Entity
     * @param expectedMd5
     *            the md5 hash of this entity from the manifest
     * @param entityId
     *            the Entity's ID
     * @return true if the local file is missing or out of date
     * @throws IOException
     */
    private boolean needsDownload(File localfile, String expectedMd5, Short entityId) throws IOException {
        boolean needsDownload = true;

        // Once an entity is marked present, its file is not hashed again until the manifest is
        // reloaded.
        if (localfile.isFile())// check if file already exists
            if (this.localEntities.get(entityId) == null) {
                try {// check md5 of local entity vs. the manifest entry
                    if (FileLibrary.md5File(localfile).equals(expectedMd5)) {
			/*
			 * File already exists and is up to date. Therefor, do nothing.
			 * Put the entity in the local map as it is known to be current.
			 */
                        needsDownload = false;
                        this.localEntities.put(entityId, PRESENT_MARKER);
                    }
                } catch (IOException e) {
                    // IOExceptions pass through unchanged. Any other failure is wrapped with the
                    // entity id.
                    throw e;
                } catch (Exception e) {
                    IOException io = new IOException("Error calculating local md5 for Entity: " + entityId);
                    io.initCause(e);
                    throw io;
                }
            } else {
                needsDownload = false;
            }

        return needsDownload;
    }

    public File getEntityFile(short eid) throws IOException, UnknownEntityException, TransportException {
        return fetchEntityFile(eid, 0, null);
    }

    public synchronized String locateEncryptedOwner(short id) {
        // Returns null for ids that have no ownership entry.
        return this.ownership.get(new Short(id));
    }

    private synchronized Object[] lookupEntry(short eid) throws IOException, UnknownEntityException, TransportException {
        // look for up to date entity in manifest
        Short id = eid;
        // A missing entry or an old check triggers one refresh. The request fails only if the id
        // is still absent after that.
        String checksum = this.manifestEntries.get(id);

	/*
	 * if the manifest contained no entry or needs to be updated (3000ms has
	 * elapsed since the last refresh)
	 */
        if (checksum == null || System.currentTimeMillis() - manifestCheckTime > 3000) {
            // refresh the manifest
            refreshCategoryManifest();

            // check the updated manifest
            checksum = this.manifestEntries.get(id);
        }

        // cannot proceed if unknown
        if (checksum == null)
            throw new UnknownEntityException(
                    "Unknown ID " + eid + " for category " + this.categoryName + ". Either it doesn't exist or the server manifest is out of date.");

        return new Object[]{id, checksum};
    }

    /**
     * Returns only a file whose md5 matches the manifest. After each download it calls itself
     * again, so the new file is checked by hash rather than trusted. If three downloads all fail
     * or mismatch, it throws.
     */
    private synchronized File fetchEntityFile(short eid, int attempts, Exception lastException) throws IOException,
            UnknownEntityException, TransportException {
        if (attempts >= MAX_ATTEMPTS) {
            if (lastException == null)
                throw new IOException("Unable to retrieve entity's file after 3 attempts.");
            IOException fetchException = new IOException("Unable to retrieve entity's file after 3 attempts.");
            fetchException.initCause(lastException);
            throw fetchException;
        }

        Object[] results = lookupEntry(eid);
        Short id = (Short) results[0];
        String checksum = (String) results[1];

        File f = entityFile(eid);

        if (needsDownload(f, checksum, id)) {// need to download the file
            // from the server
            try {// download the entity and write it to the local file system
                LoggingManager.info(ClientCategory.class, "Fetching file from server for: " + this.categoryName + eid);

                byte[] data = this.remote.fetchEntityData(this.categoryName, eid);
                FileLibrary.writeDataToFile(data, f);
            } catch (IOException e) {// remembered as the cause if all attempts fail
                lastException = e;
            } catch (UnknownEntityException e) {// the ID is unknown
                // An unknown id is never retried.
                throw e;
            }

            // The depth is at most MAX_ATTEMPTS plus one calls.
            return fetchEntityFile(eid, attempts + 1, lastException);// recursive
        } else {
            return f;
        }
    }

}
