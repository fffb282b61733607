/*
 * Holds a destination folder path and a list of files and directories, and copies them into the
 * resource store. The folders list is a path from the root: its first entry is always skipped and
 * the rest become nested subdirectories. importImages copies every entry, then asks the resource
 * store to rescan and the wizard's owner to refresh, updating the blocker message at each stage.
 */
package com.calsatro.d20.dm.res;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.BlockerView;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

final class ResImagesToImport {

    private static final Logger LOGGER = Logger.getLogger(ResImagesToImport.class);

    private final List<ResFolder> folders;
    private final List<File> files;

    ResImagesToImport(final List<ResFolder> folders, final List<File> files) {
        this.folders = folders;
        this.files = files;
    }

    /**
     * Joins the non-root folder names with '/', so root, maps, dungeon gives 'maps/dungeon', and a
     * list holding only the root gives an empty string. The list must not be empty, because the
     * first next() call is unconditional.
     */
    String peekDestination() {
        final StringBuilder sb = new StringBuilder();

        final Iterator<ResFolder> folderIter = this.folders.iterator();

        // pass root
        folderIter.next();
        // for each remaining in path
        while (folderIter.hasNext()) {
            final ResFolder inner = folderIter.next();

            sb.append(inner.getName());

            if (folderIter.hasNext())
                sb.append('/');
        }

        return sb.toString();
    }

    /**
     * A copy failure aborts with a user-visible error before indexing. A scan failure is only
     * reported, and the refresh runs anyway.
     */
    void importImages(final ImportResImagesWizard wizard) throws UserVisibleException {
        final BlockerView blocker = wizard.blocker();

        // get destination
        File dest = wizard.defineDestination();

        final Iterator<ResFolder> folderIter = this.folders.iterator();

        // pass root
        folderIter.next();

        // for each remaining in path
        while (folderIter.hasNext())
            // compute next sub folder
            dest = new File(dest, folderIter.next().getName());

        LOGGER.debug("Target folder: " + dest.getAbsolutePath());

        blocker.updateMessage("Copying new images...");

        try {
            // process each file/dir
            for (final File file : this.files)
                copyEntry(file, dest);
        } catch (final IOException exc) {
            throw new UserVisibleException("Failed to copy file(s)", exc);
        }

        blocker.updateMessage("Indexing new images...");

        try {
            wizard._dm.accessRES().scanAllForChanges();
        } catch (final IOException exc) {
            // best effort
            D20LF.Dlg.showError(wizard, "Failed to scan for new images.", exc);
        }

        wizard._dm.recognizeResourceRefresh();
    }

    private void copyEntry(final File source, final File destDir) throws IOException {
        // is this a directory
        if (source.isDirectory()) {
            // copy its content recursively
            copyDir(source, destDir);
        } else {
            // trivially copy the file
            FileLibrary.copyFile(source, new File(destDir, source.getName()));
        }
    }

    /**
     * Recreates the source directory's own name under destDir, so importing folder 'tiles' into
     * 'maps' fills 'maps/tiles'.
     */
    void copyDir(final File source, final File destDir) throws IOException {
        // matching folder inside the destination
        final File dest = new File(destDir, source.getName());

        // process each file/dir
        for (final File file : ImportResImagesWizard.getDirectoryContent(source))
            copyEntry(file, dest);
    }
}
