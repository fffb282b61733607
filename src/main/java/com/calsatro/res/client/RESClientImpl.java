/*
 * Serves entity files, raw bytes and images for named categories, using one ClientCategory per
 * name, created lazily under baseDir. It is also the credentials container those categories update
 * when a manifest refresh returns new credentials. Raw data is built from three things: the
 * category's verified local file, the owner string the category has for the entity, and that
 * owner's key from the current credentials. All three go to RESImageCache.loadFile. Images are
 * produced on demand by an inner cache that decodes and shapes the bytes, and any manifest refresh
 * or cache clear flushes that cache.
 */
package com.calsatro.res.client;

import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.res.CredentialContainer;
import com.calsatro.res.EncryptedEntityKeyCredentials;
import com.calsatro.res.RESAbstractImpl;
import com.calsatro.res.RESCommon;
import com.calsatro.res.RESImageCache;
import com.calsatro.res.RESRemote;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.util.CryptUtil;
import com.calsatro.common.FileLibrary;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public final class RESClientImpl extends RESAbstractImpl implements RESClient, CredentialContainer {

    private final File baseDir;

    private final RESRemote remote;

    private final HashMap<String, ClientCategory> categories;

    private String credentialsMd5;

    private EncryptedEntityKeyCredentials credentials;

    private final RESImageCache<RESImageCache.CatId> imageCache;

    public RESClientImpl(File baseDir, RESRemote remote) {
        this.baseDir = baseDir;
        this.remote = remote;
        this.categories = new HashMap<String, ClientCategory>();

        this.credentialsMd5 = null;
        this.credentials = null;

        this.imageCache = new ClientImageCache();
    }

    /**
     * The key set is copied under the lock, so callers can iterate and make slow refresh calls
     * without holding the map lock, even while new categories are being added.
     */
    private ArrayList<String> categoryNames() {
        ArrayList<String> names;
        synchronized (this.categories) {
            names = new ArrayList<String>(this.categories.keySet());
        }
        return names;
    }

    /**
     * The lookup and the creation happen in one synchronized block, so two threads asking for the
     * same name get the same ClientCategory instance.
     */
    private ClientCategory getCategory(String category) throws IOException {
        ClientCategory cat = null;
        synchronized (this.categories) {
            cat = this.categories.get(category);
            if (cat == null) {
                File categFile = new File(this.baseDir, category);
                FileLibrary.validateDirectory(this.baseDir);
                cat = new ClientCategory(this.remote, category, categFile, this);
                this.categories.put(category, cat);
            }
        }
        return cat;
    }

    @Override
    public void verifyEntities(String category, short[] entityIds) throws IOException, UnknownEntityException,
            TransportException {
        getCategory(category).verifyEntities(entityIds);
    }

    @Override
    public void refreshCategoryManifest(String category) throws IOException, TransportException {
        // Flushing first means images cached from the old manifest are reloaded from refreshed
        // data the next time they are requested.
        this.imageCache.flushCache();
        getCategory(category).refreshCategoryManifest();
    }

    /**
     * Only categories already created by earlier calls are refreshed. If none have been used yet,
     * nothing is fetched.
     */
    @Override
    public void refreshAllCategoryManifests() throws IOException, TransportException {
        this.imageCache.flushCache();

        ArrayList<String> names = categoryNames();
        for (String s : names) {
            getCategory(s).refreshCategoryManifest();
        }
    }

    public File getEntityFile(String category, short entityId) throws IOException, UnknownEntityException,
            TransportException {
        return getCategory(category).getEntityFile(entityId);
    }

    @Override
    public boolean isEntityLocal(String categoryName, short entityId) throws IOException, UnknownEntityException,
            TransportException {
        return getCategory(categoryName).isEntityLocal(entityId);
    }

    /**
     * The reference is read under the same lock that updateCredentials uses, and the key search
     * then runs outside the lock. With no credentials yet, the result is null.
     */
    public String locateDecryptKey(String ownerId) {
        EncryptedEntityKeyCredentials creds;
        synchronized (this) {
            creds = this.credentials;
        }
        return creds == null ? null : creds.findOwnerKey(ownerId);
    }

    /**
     * ClientCategory calls this during a manifest refresh. The stored md5 goes back to the server
     * through getCredentialsMD5 on the next refresh.
     */
    @Override
    public synchronized void updateCredentials(EncryptedEntityKeyCredentials credentials, String updatedCredentialsMD5) {
        this.credentials = credentials;
        this.credentialsMd5 = updatedCredentialsMD5;
        LoggingManager.info(RESClientImpl.class, "Updated credentials, md5: " + updatedCredentialsMD5);
    }

    @Override
    public synchronized String getCredentialsMD5() {
        return this.credentialsMd5;
    }

    public byte[] getRawEntityData(String category, short eid) throws IOException, UnknownEntityException,
            TransportException {

        ClientCategory catObj = getCategory(category);

        // This must come first. It may refresh the manifest, and that refresh can also update
        // ownership and credentials before the next two lookups read them.
        File f = catObj.getEntityFile(eid);
        String encrypted = catObj.locateEncryptedOwner(eid);
        String rid = locateDecryptKey(encrypted);

        return RESImageCache.loadFile(f, rid);
    }

    public Image getEntityAsImage(String category, short eid) throws IOException, UnknownEntityException,
            TransportException {
        // Requests are keyed by category and id. Unlike getCachedImageOrNull, this path makes the
        // cache load the image through provideImage.
        return this.imageCache.getCachedImageForceLoad(category, eid, new RESImageCache.CatId(category, eid));
    }

    public Image getCachedImageOrNull(String category, short eid) {
        return this.imageCache.getCachedImageOrNull(category, eid, new RESImageCache.CatId(category, eid));
    }

    @Override
    public void clearImageCache(RESCommon.Retainers retainers) {
        this.imageCache.flushCache();
    }

    private class ClientImageCache extends RESImageCache<RESImageCache.CatId> {

        /**
         * The outer catch covers failures while fetching or decrypting the bytes. The inner catch
         * covers decoding or shaping failures and logs the md5 of the bytes to identify the bad
         * data. In both cases the placeholder image is returned instead of throwing.
         */
        @Override
        public Image provideImage(RESImageCache.CatId deliverable) {
            BufferedImage image = null;
            try {
                byte[] imageData = getRawEntityData(deliverable.category, deliverable.id);
                try {
                    image = D20ImageUtil.loadImage(imageData);
                    image = shapeImage(image);
                } catch (Exception e) {
                    String md5 = ObjectLibrary.md5Data(imageData);
                    LoggingManager.severe(ClientImageCache.class,
                            "Failed to load image: " + deliverable.toString() + ", md5: " + md5, e);

                    image = CryptUtil.getMissingImage();
                }
            } catch (Exception e) {// failed to decrypt
                LoggingManager.info(ClientImageCache.class, "Failed to decrypt image for id: " + deliverable.toString(), e);

                image = CryptUtil.getMissingImage();
            }
            return image;
        }

    }
}
