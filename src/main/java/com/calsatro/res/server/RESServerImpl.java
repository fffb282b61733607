/*
 * Serves categorized entities from one base directory, where each subdirectory is a category
 * handled by a ServerCategory that is created on first use and then cached. Most public calls
 * resolve the category through categoryFor and delegate to it. The server itself keeps the owner
 * and client key credentials, shares their MD5 hash with every category through one
 * AtomicReference, and runs an image cache that reads entity files on demand. Construction
 * validates the directory, builds a ServerCategory for every subdirectory and then scans them.
 */
package com.calsatro.res.server;

import com.calsatro.common.util.GlavBall;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.res.EncryptedEntityKeyCredentials;
import com.calsatro.res.ManifestData;
import com.calsatro.res.RESAbstractImpl;
import com.calsatro.res.RESCommon;
import com.calsatro.res.RESImageCache;
import com.calsatro.res.RESRemote;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.util.CryptPacket;
import com.calsatro.util.CryptUtil;
import com.calsatro.common.FileLibrary;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Image;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public final class RESServerImpl extends RESAbstractImpl implements RESServer, RESRemote {
    private final File directory;
    private final short reserveCount;
    private HashMap<String, ServerCategory> categories;
    private final FilenameFilter filter;
    private final EncryptedEntityKeyCredentials credentials;
    /**
     * Every ServerCategory receives this same reference, so a new value set in putClientKey is
     * seen by all categories at once.
     */
    private final AtomicReference<String> keyHash;
    private final RESImageCache<LoaderArgs> imageCache;
    /**
     * Holds the owner keys whose image-decoding failure has already been logged at severe level,
     * so each key is reported only once.
     */
    private final Set<String> reportedFailures = new HashSet<String>();

    public RESServerImpl(File directory, short reserveCount, boolean manualScan) throws Exception {
        this( directory, reserveCount, manualScan, null, null, null );
    }

    public RESServerImpl(File directory, short reserveCount, boolean manualScan, FilenameFilter filter, String serverOwner, CryptPacket ownerKey) throws Exception {
        this.directory = directory;
        this.reserveCount = reserveCount;
        this.filter = filter;
        this.credentials = new EncryptedEntityKeyCredentials( serverOwner, ownerKey );
        this.keyHash = new AtomicReference<String>( ObjectLibrary.md5Data(ObjectLibrary.convertToByteArrayUsingSerialization(credentials)) );

        this.imageCache = new JudgeImageCache();

        // Rejects a reserveCount above 32766 before any directory work is done.
        if( this.reserveCount > 32766 )
            throw new IllegalArgumentException( "The specified reserve count " + reserveCount + " is too large!" );
        FileLibrary.validateDirectory(this.directory);

        // Every subdirectory gets a ServerCategory here. With manualScan all categories are
        // scanned unconditionally; otherwise only those without previous state are scanned.
        List<ServerCategory> preloaded = this.loadCategories();
        if( manualScan ) {
            this.scanAllForChanges();
        } else {
            for( ServerCategory serverCategory : preloaded )
                scanCategory(serverCategory);
        }
    }

    private void scanCategory(ServerCategory serverCategory) {
        // Check if this category was preloaded
        if( !serverCategory.hasPreviousState() ) {
            LoggingManager.info(RESServerImpl.class,"Scanning: "+serverCategory);
            // A category that fails to scan is logged and skipped, so one bad category does not
            // abort construction.
            try {
                serverCategory.scanForChanges();
            } catch (Exception exc) {
                LoggingManager.severe(RESServerImpl.class, "Failed to scan: " + serverCategory, exc);
            }
        }
    }

    public String getServerOwner() {
        return this.credentials.getServerOwner();
    }

    /**
     * The hash is recomputed from the serialized credentials after every change, so the shared
     * keyHash always matches the current credentials.
     */
    public synchronized void putClientKey(String userID,CryptPacket keySetEncrypted) {
        this.credentials.putClientKey( userID, keySetEncrypted );
        this.keyHash.set( ObjectLibrary.md5Data(ObjectLibrary.convertToByteArrayUsingSerialization(credentials)) );
    }

    public String findClientKey(String userID) {
        return this.credentials.findClientKey( userID );
    }

    public CryptPacket findCryptPacket(String commonKey) {
        return this.credentials.findCryptPacket( commonKey );
    }

    /**
     * Replaces the category map, then creates a ServerCategory for each current subdirectory and
     * returns them in the order the listing gave.
     */
    private List<ServerCategory> loadCategories() throws IOException {
        this.categories = new HashMap<String, ServerCategory>();
        List<String> categories = this.getAllAvailableCategories();
        List<ServerCategory> result = new ArrayList<ServerCategory>( categories.size() );
        for( String category : categories ) {
            result.add( this.categoryFor(category) );
        }
        return result;
    }

    public short getReserveCount() {
        return this.reserveCount;
    }

    /**
     * For example, reserveCount 10 gives {0, 9}; with 0 the range is {0, -1}, which is empty.
     */
    public short[] getReservedRange() {
        return new short[] { 0, (short) (this.reserveCount-1) };
    }

    /**
     * Lookup and creation happen under the map's lock, so two threads asking for the same new
     * category share one instance. Map keys are case-sensitive, but ManuallySpecified is
     * recognised in any case.
     */
    private ServerCategory categoryFor(String category) throws IOException {
        boolean manuallySpecified = category.equalsIgnoreCase("ManuallySpecified");
        ServerCategory result;
        synchronized( this.categories ) {
            result = this.categories.get(category);
            if( null == result ) {
                File categoryDirectory = new File( this.directory, category );
                // Rejects names that resolve outside the base directory, such as ../other.
                if( !isInsideDirectory(categoryDirectory) )
                    throw new IOException( "Invalid category: " + category );
                FileLibrary.validateDirectory(categoryDirectory);
                result = new ServerCategory(
                        category,
                        categoryDirectory,
                        this.reserveCount,
                        this.filter,
                        manuallySpecified,
                        this.credentials,
                        this.keyHash );
                this.categories.put( category, result );
            }
        }
        return result;
    }

    private boolean isInsideDirectory(File file) throws IOException {
        String base = this.directory.getCanonicalPath();
        // The trailing separator stops a sibling such as /data/resX from matching the base
        // /data/res. It also makes a name that resolves to the base itself, such as ".", fail the
        // check.
        if( !base.endsWith(File.separator) )
            base += File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    public boolean scanForChanges(String category) throws IOException {
        return this.categoryFor(category).scanForChanges();
    }

    public boolean scanForChanges(List<String> categories) throws IOException {
        boolean result = false;
        // The scan call comes first so that a true result from an earlier category cannot
        // short-circuit the scans of later ones.
        for( String category : categories )
            result = this.scanForChanges(category) || result;
        return result;
    }

    public boolean scanAllForChanges() throws IOException {
        LoggingManager.info(RESServerImpl.class,"Scanning all categories.");
        return this.scanForChanges(this.getAllAvailableCategories());
    }

    public List<String> getAllAvailableCategories() {
        // Search for categories
        File[] cats = this.directory.listFiles( new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory();
            }
        } );

        // listFiles returns null when the directory cannot be listed, and that case yields an
        // empty list.
        if( null != cats ) {
            int numCats = cats.length;
            ArrayList<String> result = new ArrayList<String>( numCats );
            for( int i=0; i < numCats; i++ ) {
                result.add(cats[i].getName());
            }
            return result;
        }

        return new ArrayList<String>(0);
    }

    public Collection<RESEntity> getListing(String category) throws IOException {
        return this.categoryFor(category).getListing();
    }

    public void updateListing(String category, Collection<RESEntity> listing) throws IOException {
        this.categoryFor(category).updateListing(listing);
    }

    public short getID(String category, String filenameKey) throws IOException, UnknownEntityException {
        return this.categoryFor(category).getID(filenameKey);
    }

    public String getFilenameKey(String category, short id) throws IOException, UnknownEntityException {
        return this.categoryFor(category).getFilenameKey(id);
    }

    public byte[] getRawEntityData(String category, short id) throws IOException, UnknownEntityException {
        return FileLibrary.getBytesFromSmallFile( this.getEntityFile(category, id) );
    }

    public File getEntityFile(String category, short id) throws IOException, UnknownEntityException {
        return this.categoryFor(category).getEntityFile(id);
    }

    /**
     * Maps the entity to its owner's name through the category, then looks up that owner's key in
     * the credentials; the image cache uses this to read the file.
     */
    private String findOwnerKeyFor(String category, short id) throws IOException {
        String owner = this.categoryFor(category).lookupOwner( id );
        return this.credentials.findOwnerKey(owner);
    }

    /**
     * The image is cached under the file's absolute path, and the category and ID travel along so
     * the loader can find the owner key.
     */
    public Image getEntityAsImage(String category, short id) throws IOException, UnknownEntityException {
        File file = this.getEntityFile( category, id );
        String filekey = file.getAbsolutePath();
        return this.imageCache.getCachedImageForceLoad( filekey, new LoaderArgs( new RESImageCache.CatId( category, id ), file ) );
    }

    /**
     * The retainers are ignored and the whole cache is flushed.
     */
    public void clearImageCache(RESCommon.Retainers ids) {
        this.imageCache.flushCache();
    }

    public ManifestData fetchManifest(String category,String givenMD5,String packedTrades,String peerHash) throws IOException {
        return this.categoryFor(category).fetchManifest(givenMD5,packedTrades,peerHash);
    }

    public byte[] fetchEntityData(String category, short id) throws IOException, UnknownEntityException {
        return this.getRawEntityData( category, id );
    }

    /**
     * Each entry maps a category name to a CategoryExportEntities. ManuallySpecified, in any case,
     * is skipped; every other category writes only its listed IDs into the target directory.
     */
    public synchronized void exportCategoryEntitiesToDirectory(ResExportables input, File directory) throws IOException, UnknownEntityException {
        for( Iterator i=input.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            String category = (String) entry.getKey();
            if( category.equalsIgnoreCase("ManuallySpecified") )
                continue;

            CategoryExportEntities export = (CategoryExportEntities) entry.getValue();
            this.categoryFor(category).exportToDirectory(directory,export.getIDs());
        }
    }

    /**
     * The archive yields pairs of category name and archive key. Each pair is imported into its
     * category, which is created if absent, and the result is stored in the returned wiring under
     * that category name.
     */
    public synchronized ResWiring importCategoryEntities(GlavBall archive,CryptPacket ownerKey,boolean encryption) throws IOException {
        List<String[]> archiveEntities = ServerCategory.locateManifestArchiveKeys( archive );
        ResWiring wiring = new ResWiring();
        for( String[] keys : archiveEntities ) {
            String category = keys[0];
            String archiveKey = keys[1];
            wiring.put( category, this.categoryFor(category).importFromGlavBall(archive,archiveKey,ownerKey,encryption) );
        }
        return wiring;
    }

    public synchronized void initializeManuallySpecifiedCategory(Map entities) throws IOException, UnknownEntityException {
        ServerCategory category = this.categoryFor("ManuallySpecified");
        Map<String,Short> stepOne = new HashMap<String, Short>( entities.size()*3/2+1 );

        // Reject duplicate IDs and files that do not exist
        Set<Short> usedIDs = new HashSet<Short>();
        for( Iterator i=entities.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            // Backslashes become forward slashes, so keys are stored with forward slashes only.
            String filenameKey = ((String) entry.getKey()).replace( '\\', '/' );
            Short id = (Short) entry.getValue();
            // Set.add returns false for a repeat, so two files both mapped to ID 5 raise
            // IllegalArgumentException.
            if( !usedIDs.add(id) )
                throw new IllegalArgumentException( "Duplicate RES ID specified: " + id );
            // Check that each file exists
            File toCheck = category.entityFileForFilenameKey(filenameKey);
            if( !toCheck.isFile() ) {
                throw new UnknownEntityException( "Manually Specified file does not exist: " + filenameKey );
            }
            stepOne.put(filenameKey,id);
        }

        // This is reached only after every entry passed both checks, so a bad entry leaves the
        // category untouched; the category is then rescanned.
        category.initializeManuallySpecifiedCategory(stepOne);
        category.scanForChanges();
    }

    /**
     * Makes the same getCachedImageForceLoad call as getEntityAsImage, under the same
     * absolute-path key.
     */
    public Image getCachedImageOrNull(String category, short id) throws IOException, UnknownEntityException {
        File file = this.getEntityFile( category, id );
        String filekey = file.getAbsolutePath();
        return this.imageCache.getCachedImageForceLoad( filekey, new LoaderArgs( new RESImageCache.CatId( category, id ), file ) );
    }

    /**
     * Bundles what provideImage needs: the category and ID for the owner-key lookup, and the file
     * to read.
     */
    private static class LoaderArgs {
        private final File file;
        private final RESImageCache.CatId catId;
        private LoaderArgs(RESImageCache.CatId catId, File file) {
            this.catId = catId;
            this.file = file;
        }
    }

    private class JudgeImageCache extends RESImageCache<LoaderArgs> {
        /**
         * Failures are caught at two levels. The outer catch covers the key lookup and file
         * loading, and the inner one covers only image decoding. Both fall back to CryptUtil's
         * missing image, so the caller gets that image instead of an exception.
         */
        public Image provideImage(LoaderArgs args) {
            Image image;
            try {
                String commonKey = findOwnerKeyFor(args.catId.category, args.catId.id);
                byte[] data = loadFile( args.file, commonKey );
                try {
                    image = D20ImageUtil.loadImage(data);
                } catch (Exception exc) {
                    // When logging at this level is enabled, every decoding failure is logged at
                    // debug. Otherwise a severe entry is written once per owner key, tracked in
                    // reportedFailures.
                    if( LoggingManager.isLoggingEnabled(JudgeImageCache.class, 10000) )
                        LoggingManager.debug( JudgeImageCache.class, "Failed to load image for id: " + args.catId.toString() );
                    else {
                        // Report each owner key's failure only once
                        if( !reportedFailures.contains( commonKey ) ) {
                            LoggingManager.severe( JudgeImageCache.class, "Failed to load image for id: " + args.catId.toString() );
                            reportedFailures.add(commonKey);
                        }
                    }

                    image = CryptUtil.getMissingImage();
                }
            } catch (Exception exc) {
                LoggingManager.warn(JudgeImageCache.class, "Failed to decrypt image for id: " + args.catId.toString(), exc);
                image = CryptUtil.getMissingImage();
            }
            return image;
        }
    }
}
