/*
 * Builds a product description as an HTML file in a fresh temp folder. The blueprint's markdown is
 * converted to HTML, then each optional image is copied, resized and appended. When teasers are
 * enabled, one composite image per resource category (FLR, CTR, ITEM) is rendered with a tooltip
 * image map and an optional numbered list. create stores the blueprint, path mode, progress
 * listener and stop signal in fields that the private helpers read, so it must run before
 * peekDescFile or peekAdditionalFiles; dispose deletes the temp folder.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.dm.DM;
import com.calsatro.lf.HTMLBuilder;
import com.calsatro.res.ValidRESExtensionFilenameFilter;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

final class DescriptionPackage {

    private static final Logger LOG = Logger.getLogger(DescriptionPackage.class);

    private final DM dm;
    private final ProductPublisherModel publisherModel;

    private File tempFolder = null;
    private File descFile = null;
    /**
     * Images written next to the description file, in the order they were appended to the HTML.
     */
    private final List<File> additionalFiles = new ArrayList<>();

    private ProductBlueprintModel blueprint;
    private boolean fullPaths;

    private Stoppable stoppable;
    private ProgressListener progress;

    DescriptionPackage(ProductPublisherWRP wrp) {
        dm = wrp.peekDM();
        publisherModel = wrp.peekModel();
    }

    void create(ProductBlueprintModel blueprint, boolean fullPaths, ProgressListener listener, Stoppable stoppable)
            throws UserVisibleException, UserCancelledException {
        this.blueprint = blueprint;
        this.fullPaths = fullPaths;
        this.progress = listener;
        this.stoppable = stoppable;

        tempFolder = UploadProductLogic.createTempFolder();
        descFile = new File(tempFolder, NAME);
        final String description = blueprint.peekDescription();
        final String markdownToHTML = ProductPublisherWRP.markdownToHTML(description);
        LOG.debug("HTML:\n" + markdownToHTML);
        final String html;
        try {
            // The helpers call stoppable.throwIfDead between images, and a stop signal reaches the
            // caller as a cancellation rather than an error.
            html = buildHtml(markdownToHTML);
        } catch (Stoppable.DeathSignaledException e) {
            throw new UserCancelledException("Description creation canceled");
        }
        try {
            FileLibrary.writeDataToFile(html.getBytes(), descFile);
        } catch (IOException e) {
            throw new UserVisibleException("Failed to write Description file", e);
        }
    }

    File peekDescFile() {
        return descFile;
    }

    List<File> peekAdditionalFiles() {
        return additionalFiles;
    }

    void dispose() {
        if (null != tempFolder) {
            if (!FileLibrary.deleteEntireTree(tempFolder)) {
                LOG.warn("Failed to delete temp folder: " + tempFolder.getAbsolutePath());
            }
        }
    }

    /**
     * Returns the converted HTML unchanged when there are no optional images and teasers are
     * disabled. Otherwise optional images are appended first, then the teasers.
     */
    private String buildHtml(String html) throws UserVisibleException {
        List<String> optionalImages = blueprint.getOptionalPaths();

        if (!optionalImages.isEmpty() || blueprint.getTeaser().isEnabled()) {
            StringBuilder newHTML = new StringBuilder(html);

            copyOptionalFiles(optionalImages, newHTML);
            if (blueprint.getTeaser().isEnabled()) {
                appendTeasers(blueprint, newHTML);
            }

            String newHTMLString = newHTML.toString();
            LOG.debug("New HTML:\n" + newHTMLString);
            return newHTMLString;
        }

        return html;
    }

    static final String NAME = "desc.html";

    /**
     * Keeps only the extension of name after the prefix: "map.png" with "o2" gives "o2.png",
     * "notes.tar.gz" gives "o2.gz", and a name with no dot gives just "o2".
     */
    private static String fileNameWithExtension(String name, String prefix) {
        int index = name.lastIndexOf('.');
        if (index == -1) {
            return prefix;
        }
        return prefix + name.substring(index);
    }

    /**
     * Any missing or uncopyable file aborts the whole description. Copies are named o0, o1, ... by
     * position, so two sources with the same name cannot collide, and resizing works on the copy.
     */
    private void copyOptionalFiles(List<String> optionalImages, StringBuilder newHTML)
            throws UserVisibleException {
        int i = 0;
        for (String path : optionalImages) {
            stoppable.throwIfDead();
            File optional = new File(path);
            if (!optional.isFile()) {
                throw new UserVisibleException("Failed to access optional file: " + optional.getAbsolutePath());
            }

            String extName = fileNameWithExtension(optional.getName(), "o" + i);
            File copyTo = new File(tempFolder, extName);

            try {
                FileLibrary.copyFile(optional, copyTo);
            } catch (IOException e) {
                throw new UserVisibleException("Failed to copy optional file: " + optional.getAbsolutePath());
            }

            //constrain sizing
            ProductPublisherWRP.constrainSize(copyTo, dm.accessFrame());
            //write HTML
            appendImage(copyTo, newHTML, null);

            additionalFiles.add(copyTo);

            i++;
        }
    }

    /**
     * Bare names resolve because desc.html and every image it references are written to the same
     * temp folder.
     */
    private String pathFor(File copyTo) throws UserVisibleException {
        if (fullPaths) {
            return HTMLBuilder.pathToFile(copyTo);
        } else {
            return copyTo.getName();
        }
    }

    /**
     * With a non-null imageMap this first emits a map with one rectangular area per entry and
     * points the img tag at it through usemap; with null it writes only the img tag.
     */
    private void appendImage(File copyTo, StringBuilder newHTML, Map<String, Rectangle> imageMap)
            throws UserVisibleException {
        final String mapName = "tooltipmap" + FileLibrary.snipExtension(copyTo.getName());
        if (null != imageMap) {
            newHTML.append("<div>\n<map name=\"").append(mapName).append("\">");
            int i = 1;
            for (Map.Entry<String, Rectangle> nameEntry : imageMap.entrySet()) {
                newHTML.append("<area shape=\"rect\" coords=\"");
                Rectangle rectangle = nameEntry.getValue();
                // HTML rect coords are left,top,right,bottom, so a cell at (110, 0) of size 100
                // becomes "110,0,210,100".
                newHTML.append(rectangle.x).append(',').append(rectangle.y).append(',')
                        .append(rectangle.x + rectangle.width).append(',').append(rectangle.y + rectangle.height);
                // Titles are numbered from 1 in map order, matching the painted badge numbers and
                // the list items.
                newHTML.append("\" title=\"").append(i).append(". ").append(nameEntry.getKey()).append("\">");
                i++;
            }
            newHTML.append("\n</map>\n</div>");
        }

        final String path = pathFor(copyTo);
        newHTML.append("<p><img src=\"").append(path);
        if (null != imageMap) {
            newHTML.append("\" usemap=\"#").append(mapName);
        }
        newHTML.append("\">");
    }

    /**
     * Each category renders its own image, and a category with no paths adds nothing.
     */
    private void appendTeasers(ProductBlueprintModel blueprint, StringBuilder newHTML) throws UserVisibleException {
        appendResTeasers(blueprint.getFlrPaths(), "FLR", stoppable, newHTML);
        appendResTeasers(blueprint.getCtrPaths(), "CTR", stoppable, newHTML);
        appendResTeasers(blueprint.getItemPaths(), "ITEM", stoppable, newHTML);
    }

    private void appendResTeasers(List<String> resPaths, String category, Stoppable stoppable, StringBuilder newHTML) throws UserVisibleException {
        if (resPaths.isEmpty()) {
            return;
        }
        ValidRESExtensionFilenameFilter filter = new ValidRESExtensionFilenameFilter();

        final int size = resPaths.size();
        // Each blueprint path names a folder under the campaign's RES directory for this category;
        // files passing the RES extension filter from every such folder are gathered into one
        // list.
        File resFolder = new File(dm.accessCampaignConcrete().getRES(), category);
        // The output is named after the category with the JPG extension, so the three categories
        // write separate files.
        final String name = String.format("%s%s", category, D20ImageUtil.Format.JPG.asExtensionWithDot());
        File outFile = new File(tempFolder, name);

        List<File> lstImages = new LinkedList<File>();
        for (int i = 0; i < size; i++) {
            // each will be subfolders identifying products or collections
            String findPath = resPaths.get(i);
            File resForFolder = new File(resFolder, findPath);

            List<File> children = FileLibrary.getDirectoryContent(resForFolder, true, filter);
            lstImages.addAll(children);
        }

        if (!lstImages.isEmpty()) {
            // The label "all" is used only in progress messages.
            createTeaserImage(lstImages, outFile, "all", stoppable, newHTML);
        } else {
            LOG.warn("No images found in");
        }
    }

    private void createTeaserImage(List<File> lstImages, File outFile, String category, Stoppable stoppable, StringBuilder newHTML) throws UserVisibleException {
        LOG.info("Creating " + outFile.getAbsolutePath() + " with " + lstImages.size() + " images.");
        ProductTeaserModel teaser = blueprint.getTeaser();

        final boolean showImage = teaser.isShowImage();
        final boolean showList = teaser.isShowList();
        final int perRow = teaser.getPerRow();
        final int dim = teaser.getDim();
        final int gap = teaser.getGap();
        final java.awt.Color bg = teaser.getBg();
        final java.awt.Color labelBG = new Color(0, 0, 0, 150);
        final boolean showNumber = teaser.isShowNumber();

        final int size = lstImages.size();

        // Rows round up: 7 images at 3 per row give 7/3 = 2, and since 2*3 < 7 the count becomes
        // 3.
        int rows = size / perRow;
        if ((rows * perRow) < size) {
            rows++;
        }

        // Cells are dim-sized squares with gap pixels between them and none at the outer edge: 3
        // per row with dim 100 and gap 10 gives 3*100 + 2*10 = 320 pixels wide.
        int tW = perRow * dim + (perRow - 1) * gap;
        int tH = rows * dim + (rows - 1) * gap;

        final BufferedImage teaserImage;
        // With Show Image off, no bitmap is allocated or written, but the loop below still builds
        // the name map so the list can be emitted.
        if (showImage) {
            try {
                teaserImage = JAdvImageFactory.newFilled(tW, tH, bg);
            } catch (OutOfMemoryError e) {
                throw new D20LF.OOM("Content Image", e);
            }
        } else {
            teaserImage = null;
        }

        // Insertion order keeps tooltip and list numbering in grid order. A repeated name gets a
        // numbered suffix, so every image keeps its own entry.
        Map<String, Rectangle> imageMap = new LinkedHashMap<String, Rectangle>();
        Graphics2D campGrph = showImage
                ? (Graphics2D) teaserImage.getGraphics()
                : null;

        // grid position of the current image
        int col = 0, row = 0;
        final JFrame frame = dm.accessFrame();
        for (int i = 0; i < size; i++) {
            stoppable.throwIfDead();
            progress.updateMessage("Processing " + category + " images (" + (i + 1) + '/' + size + ")...");
            // A cell's origin is col*(dim + gap), row*(dim + gap), so with dim 100 and gap 10 the
            // second column starts at x = 110.
            Rectangle rect = new Rectangle(
                    col * (dim + gap),
                    row * (dim + gap),
                    dim,
                    dim);
            File file = lstImages.get(i);
            final String fileName = FileLibrary.snipExtension(file.getName());
            if (showImage) {
                final BufferedImage scaledImage = D20ImageUtil.loadImage(file);
                D20ImageEffects.drawBestFit(campGrph, scaledImage, rect, frame);
            }
            String key = fileName;
            for (int n = 2; imageMap.containsKey(key); n++) {
                key = fileName + " (" + n + ")";
            }
            imageMap.put(key, rect);

            // The grid fills left to right, wrapping to a new row after perRow cells.
            col++;
            if (col >= perRow) {
                col = 0;
                row++;
            }
        }

        // Painting order matters: images first, then the watermark over them, then number badges
        // on top so the watermark does not cover them.
        if (showImage) {
            // watermark
            if (teaser.isShowWatermark()) {
                paintWatermark(campGrph, tW, tH, teaser.getWatermarkOpacity());
            }
            // numbers
            if (showNumber) {
                final Font numberFont = D20LF.F.common(12f);
                // The badge size is measured once from the largest number padded with spaces, so
                // every badge has the same width; for 12 images the text measured is " 12 ".
                Dimension labelSize = D20ImageUtil.getTextDim(campGrph, " " + Integer.toString(size) + " ", numberFont);
                int numCol = 0, numRow = 0;
                // Walks the same grid as the drawing loop, so badge j lands in the cell of image
                // j.
                for (int j = 0; j < size; j++) {
                    int num = j + 1;
                    Rectangle rect = new Rectangle(
                            numCol * (dim + gap),
                            numRow * (dim + gap),
                            dim,
                            dim);
                    campGrph.setPaint(labelBG);
                    final int offsetX = 2;
                    final int offsetY = 2;
                    final int drawToX = rect.x + offsetX;
                    final int drawToY = rect.y + offsetY;
                    // Each badge sits 2 pixels inside its cell's top-left corner, with its label
                    // centred on it.
                    campGrph.fillRoundRect(drawToX, drawToY, labelSize.width, labelSize.height, 3, 3);
                    String memberNo = " " + Integer.toString(num) + " ";
                    final int drawLabelToX = drawToX + labelSize.width / 2 + 1;
                    final int drawLabelToY = drawToY + labelSize.height / 2;
                    JAdvImageFactory.paintLabel(campGrph, drawLabelToX, drawLabelToY, memberNo, numberFont, java.awt.Color.WHITE);

                    numCol++;
                    if (numCol >= perRow) {
                        numCol = 0;
                        numRow++;
                    }
                }
            }

            // Released after all drawing is done and before the bitmap is written.
            campGrph.dispose();
            progress.updateMessage("Writing image file...");
            D20ImageUtil.writeToFile(outFile, teaserImage, dm.accessFrame(), D20ImageUtil.Format.JPG);
            // Only an image that was actually written gets the tooltip map and an entry in
            // additionalFiles.
            appendImage(outFile, newHTML, imageMap);
            additionalFiles.add(outFile);
        }

        // The list comes from the map's keys, so it follows grid order and shows the suffixed
        // names of duplicates.
        if (showList) {
            appendList(outFile, imageMap, newHTML);
        }
    }

    private void paintWatermark(Graphics2D g2D, int width, int height, float opacity) throws UserVisibleException {
        // Draws on a copy of the graphics so the alpha composite does not carry over to the badges
        // drawn afterwards through g2D.
        Graphics2D watermarkGrph = (Graphics2D) g2D.create();
        try {
            // Uses the publisher's watermark if one is set, otherwise the bundled image path,
            // which is relative to the working directory.
            final String watermarkPath = publisherModel.hasWatermark() ? publisherModel.getWatermarkPath() : "res/img/d20ProWatermark.png";
            File watermarkFile = new File(watermarkPath);
            if (!watermarkFile.isFile()) {
                throw new UserVisibleException("The watermark file is missing: " + watermarkFile.getAbsolutePath());
            }
            final BufferedImage watermarkImage = D20ImageUtil.loadImage(watermarkFile);
            AlphaComposite alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity);
            watermarkGrph.setComposite(alpha);
            final JFrame frame = dm.accessFrame();
            // Tiles the watermark from the top-left corner across the whole teaser; tiles running
            // past the right or bottom edge are clipped by the bitmap.
            for (int y = 0; y <= height; y += watermarkImage.getHeight()) {
                for (int x = 0; x < width; x += watermarkImage.getWidth()) {
                    watermarkGrph.drawImage(watermarkImage, x, y, frame);
                }
            }
        } catch (UserVisibleException e) {
            // The missing-file error is rethrown under a general message, with the original kept
            // as its cause.
            throw new UserVisibleException("Failed to paint watermark", e);
        } finally {
            watermarkGrph.dispose();
        }
    }

    /**
     * Items are numbered by the ol element itself, which lines up with the 1-based tooltip titles.
     */
    private void appendList(File outFile, Map<String, Rectangle> imageMap, StringBuilder newHTML) {
        newHTML.append("<ol>\n");
        for (Iterator<String> it = imageMap.keySet().iterator(); it.hasNext(); ) {
            String name = it.next();
            newHTML.append("  <li>").append(name);
        }
        newHTML.append("</ol>\n");
    }
}
