/*
 * Puts an imported image into a resource category's folder and gets its resource ID. resolve must
 * run first: it picks an unused file name and stores it in file. Then copy or writeToFile puts the
 * image there, and importCategoryImage rescans the category and returns the new ID. findExisting
 * stands apart from that sequence: it compares a temporary copy of the image with the files
 * already in the folder by MD5, so a duplicate can reuse the existing resource.
 */
package com.calsatro.d20.dm.portable;

import com.ralvavia.plugin.api.ImageImportService;
import com.calsatro.common.FileLibrary;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.dm.console.CreateMapWRP;
import com.calsatro.res.server.RESServer;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;

public class ImageImportUtil {

    private final ImageImportService service;

    private final String resourceCategory;
    private final String baseName;
    private final String extension;
    private final String directory;
    private final String subFolder;

    private File file;

    public ImageImportUtil(ImageImportService service, String resourceCategory, String baseName, String subFolder, String extension) {
        this.service = service;
        this.resourceCategory = resourceCategory;
        this.baseName = baseName;
        this.subFolder = subFolder;
        this.extension = extension;

        // Built from the service's resource location and the category, ending in "/", so subFolder
        // is appended straight to it; an empty subFolder means the category folder itself.
        this.directory = buildDirectory();
    }

    /**
     * provide the resource ID of an existing image whose content matches the given image, or 0 if none does
     */
    public short findExisting(Image image, JComponent parent, D20ImageUtil.Format format) {
        // Declared outside the try so finally can delete it, and null-checked there in case
        // createTempFile failed.
        File tempFile = null;
        try {
            //Image to file
            tempFile = File.createTempFile("d20Pro_temp_import_img", ".tmp");
            D20ImageUtil.writeToFile(tempFile, image, parent, format);

            //temp image md5
            String tempMd5 = FileLibrary.md5File(tempFile);

            //walk existing files for a match
            File destinationFile = new File(this.directory + this.subFolder);
            List<File> existingFiles = FileLibrary.getDirectoryContent(destinationFile, false, null);

            for (File existingFile : existingFiles) {
                String md5 = FileLibrary.md5File(existingFile);

                // The first file with the same MD5 wins; its key, relative to the category folder,
                // is looked up as the resource ID, and finally still removes the temp file.
                if (tempMd5.equals(md5)) {
                    LoggingManager.info(ImageImportUtil.class, "Found matching file: " + existingFile.getAbsolutePath());

                    String key = toFilenameKey(existingFile);
                    return service.accessRES().getID(resourceCategory, key);
                }
            }

        } catch (Exception e) {
            // Any failure is only logged, and the method falls through to 0 as if no file matched.
            LoggingManager.warn(ImageImportUtil.class, "Failed to findExisting", e);
        } finally {
            if (tempFile != null) {
                tempFile.delete();
            }
        }
        return 0;
    }

    private String buildDirectory() {
        return service.getRESLocation().getPath() + "/" + resourceCategory + "/";
    }

    /**
     * Tries baseName (illegal characters encoded) plus extension, then with 1, 2 and so on before
     * the extension: for "Goblin" and ".png" it tries Goblin.png, Goblin1.png, Goblin2.png.
     * Counter 0 has no suffix, so 5000 attempts reach suffix 4999.
     */
    public void resolve() throws UserVisibleException {
        final int maxAttempts = 5000;
        int counter = 0;
        // This local shadows the field; the field is set only once a free name is found.
        File file = null;
        while (counter < maxAttempts) {
            StringBuilder b = new StringBuilder(FileLibrary.encodeIllegalCharacters(this.baseName));
            if (counter != 0) {
                b.append(counter);
            }
            b.append(this.extension);
            counter++;

            file = new File(this.directory + this.subFolder, b.toString());

            // An exception from path creation or the existence test ends the search at once with a
            // UserVisibleException instead of trying the next name.
            try {
                FileLibrary.ensurePathExists(file);
                if (file.exists()) {
                    file = null;
                    continue;
                }

                this.file = file;
                return;

            } catch (Exception e) {
                String msg = "Failed resolve file";
                LoggingManager.warn(CreateMapWRP.class, msg, e);
                throw new UserVisibleException(msg + ": " + e.getMessage());
            }
        }

        //after 5000 attempts there is no available destination for this item
        throw new UserVisibleException("Clean out " + this.subFolder + " and try again");
    }

    /**
     * Keys join subFolder and the file name with "/" whatever the platform separator is.
     */
    private String toFilenameKey(File f) {
        if (this.subFolder.length() == 0) {
            return f.getName();
        }
        return this.subFolder + "/" + f.getName();
    }

    /**
     * Valid only after resolve succeeded, since file is null until then.
     */
    public String getFilenameKey() {
        return this.toFilenameKey(this.file);
    }

    public File getFile() {
        return this.file;
    }

    /**
     * Rescans the category and refreshes the views before getID, so the file written after resolve
     * is known when its key is looked up; any failure is rethrown as a UserVisibleException.
     */
    public short importCategoryImage() throws UserVisibleException {
        RESServer res = service.accessRES();
        try {
            res.scanForChanges(this.resourceCategory);
            service.recognizeResourceRefresh();
            return res.getID(this.resourceCategory, this.getFilenameKey());
        } catch (Exception e) {
            String msg = "Failed to import " + this.resourceCategory + " image";
            LoggingManager.warn(ImageImportUtil.class, msg, e);
            throw new UserVisibleException(msg + ": " + e.getMessage());
        }
    }

    /**
     * Copies to the name chosen by resolve; the IOException is kept as the cause.
     */
    public void copy(File sourceFile) throws UserVisibleException {
        File destination = this.file;
        try {
            FileLibrary.copyFile(sourceFile, destination);
        } catch (IOException e) {
            String msg = "Failed to copy";
            LoggingManager.warn(ImageImportUtil.class, msg, e);
            throw new UserVisibleException(msg + ": " + e.getMessage(), e);
        }
    }

    public void writeToFile(Image image, JComponent parent, D20ImageUtil.Format format) throws UserVisibleException {
        D20ImageUtil.writeToFile(this.file, image, parent, format);
    }
}
