/*
 * Offers the first page of the map wizard, where the user picks how a new map starts: empty, from
 * an image file, from the clipboard, from a URL-backed video, or by dropping an image file on the
 * page. Each image source is an AcquireImageProvider whose provideImage resets the wizard's shared
 * map definition (_wrp._def) and fills in fields for that source. The provider is then wrapped in
 * a MapAcquireImageLogic with the wizard's blocker, and that logic's applyImage adds a
 * WizardPage_EditImage carrying the image. The empty choice adds a WizardPage_FinishMap directly,
 * and Next plays no part because activate disables it and processNext returns null.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.util.AcquireImageLogic;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.calsatro.d20.laf.wizard.WizardWRP;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

final class WizardPage_MapType extends MapWizardPage {
    private static final Logger lg = Logger.getLogger(WizardPage_MapType.class);

    WizardPage_MapType(MapWizardWRP wrp) {
        super(wrp);
    }

    /**
     * Disables the Next button; navigation is handled by the map type buttons.
     */
    @Override
    protected void activate() {
        this._wrp.setEnabledNext(false);
    }

    /**
     * This page does not process cancel.
     */
    @Override
    public boolean processCancel() {
        return false;
    }

    /**
     * Disables the wizard.
     */
    public void initialize(WizardWRP wizard) {
        this._wrp.setEnabled(false);
    }

    /**
     * In this page, control will be handled by the various buttons.
     */
    @Override
    public WizardPage processNext() {
        return null;
    }

    @Override
    protected JComponent buildContent() {
        Action[] actions =
                {
                        new EmptyMapAction()
                        , new FileMapAction()
                        , new URLMapAction()
                        , new ClipboardMapAction()
                };

        // A GridLayout with zero rows and one column stacks every child vertically in as many rows
        // as needed, with an 8-pixel vertical gap.
        JComponent area = LAF.Area.clear(new GridLayout(0, 1, 0, 8));

        area.add(LAF.Label.common("Choose Map Type:"));
        for (Action action : actions)
            area.add(LAF.Button.commonHuge(action));
        area.add(LAF.Label.common("or drag an Image here."));

        JPanel mainArea = LAF.Area.Floating.both(area);
        // Dropped data goes to Dropper, which sends a dropped file down the same acquire path the
        // file button uses, without the file dialog.
        mainArea.setTransferHandler(new Dropper());
        return mainArea;
    }

    @Override
    public boolean isFinisher() {
        return false;
    }

    /**
     * This is a simple image drop adapter, to delegate dropped <code>File</code>s to a 'logic' engine.
     */
    private class Dropper extends AcquireImageLogic.ImageDropper {
        @Override
        protected boolean handleFile(File file) {
            // handleFile answers true whenever the provider and logic are built without throwing.
            AcquireImageFromFile aiff = new AcquireImageFromFile(file);
            MapAcquireImageLogic logic = new MapAcquireImageLogic(aiff);
            return true;
        }
    }

    /**
     * An acquire image 'engine', this logic forwards the acquired image to the editing page.
     */
    private class MapAcquireImageLogic extends AcquireImageLogic {
        MapAcquireImageLogic(AcquireImageLogic.AcquireImageProvider provider) {
            super(WizardPage_MapType.this._wrp.blocker(), provider);
        }

        @Override
        protected void applyImage(Image image) {
            // Each applied image appends a fresh edit page built around that image; the map
            // definition filled in by the provider stays on the wizard and is not passed here.
            WizardPage_MapType.this._wrp.addPage(new WizardPage_EditImage(WizardPage_MapType.this._wrp, image));
        }
    }

    /**
     * The base class for the map actions that provide an image.
     */
    private abstract class ImageMapAction extends AbstractAction implements AcquireImageLogic.AcquireImageProvider {
        ImageMapAction(String name) {
            super(name);
        }

        @Override
        public final void actionPerformed(ActionEvent ae) {
            // actionPerformed is final, so every image button takes the same path: the action
            // itself is the provider, wrapped in a new MapAcquireImageLogic on each click.
            MapAcquireImageLogic logic = new MapAcquireImageLogic(this);
        }
    }

    private class AcquireImageFromFile implements AcquireImageLogic.AcquireImageProvider {
        private final File _file;

        AcquireImageFromFile(File file) {
            _file = file;
        }

        @Override
        public Image provideImage()
                throws
                UserVisibleException,
                UserCancelledException {
            // Resetting before loading means a failed load leaves the definition in its reset
            // state rather than holding values from an earlier choice.
            WizardPage_MapType.this._wrp._def.reset();
            return acquireFromFile(this._file);
        }
    }

    /**
     * Shared by the file button and drops. The name and image filename are set only after
     * loadImage succeeds, both to the file name with its extension snipped. Any exception from
     * loading or naming is rewrapped as a UserVisibleException naming the absolute path, and a
     * path that is not a regular file, such as a directory, fails with File not found.
     */
    private Image acquireFromFile(File file) throws UserVisibleException {
        if (file.isFile()) {
            try {
                Image img = D20ImageUtil.loadImage(file);
                String filename = FileLibrary.snipExtension(file.getName());
                this._wrp._def.setName(filename);
                this._wrp._def.setImageFilename(filename);
                this._wrp._def.setFreeMovement(false);
                return img;
            } catch (Exception e) {
                throw new UserVisibleException("Failed to decode image: " + file.getAbsolutePath(), e);
            }
        } else throw new UserVisibleException("File not found: " + file.getAbsolutePath());
    }

    private class FileMapAction extends ImageMapAction {
        FileMapAction() {
            super("Image from File...");
        }

        @Override
        public Image provideImage()
                throws
                UserVisibleException,
                UserCancelledException {
            // The definition is reset before the dialog opens, so it is already reset even if the
            // dialog ends without a file.
            WizardPage_MapType.this._wrp._def.reset();
            WizardPage_MapType.this._wrp._def.setFreeMovement(false);
            File file = D20LF.Dlg.showFileOpen(WizardPage_MapType.this._wrp._dm, WizardPage_MapType.this._wrp.blocker(), getClass().getName(), "Import", null);
            return acquireFromFile(file);
        }
    }

    private class ClipboardMapAction extends ImageMapAction {
        ClipboardMapAction() {
            super("Image from Clipboard");
        }

        @Override
        public Image provideImage()
                throws
                UserVisibleException,
                UserCancelledException {
            // The clipboard is read before the reset, so if choosing an image throws, the
            // definition keeps its prior values.
            Image img = D20LF.Dlg.chooseImageOnClipboard();
            WizardPage_MapType.this._wrp._def.reset();
            WizardPage_MapType.this._wrp._def.setImageFilename("Clipboard");
            WizardPage_MapType.this._wrp._def.setFreeMovement(false);
            return img;
        }
    }

    private class EmptyMapAction extends AbstractAction {
        EmptyMapAction() {
            super("Empty Map");
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            // No image is acquired and the definition is not reset here; the finish page is added
            // with the definition left as it is.
            WizardPage_MapType.this._wrp.addPage(new WizardPage_FinishMap(WizardPage_MapType.this._wrp));
        }
    }

    private class URLMapAction extends ImageMapAction {
        URLMapAction() {
            super("Video from URL...");
        }

        @Override
        public Image provideImage()
                throws
                UserVisibleException,
                UserCancelledException {
            final String url = D20LF.Dlg.showPromptForText(WizardPage_MapType.this._wrp.blocker(), "URL to load resource from", "http://", 80);
            String xt = D20LF.Dlg.showPromptForText(WizardPage_MapType.this._wrp.blocker(), "What is the horizontal size of your video source (1920, 3840, etc.)?", "1920", 40);
            String yt = D20LF.Dlg.showPromptForText(WizardPage_MapType.this._wrp.blocker(), "What is the vertical size of your video source (1080, 2160, etc.)?", "1080", 40);
            // Integer.parseInt throws NumberFormatException on text that is not a whole number,
            // and a width or height of zero or less makes the BufferedImage constructor throw
            // IllegalArgumentException; neither is caught here.
            int x = Integer.parseInt(xt);
            int y = Integer.parseInt(yt);

            // Black placeholder image with the video's dimensions
            Image img = new BufferedImage(x, y, BufferedImage.TYPE_INT_ARGB);
            {
                // The definition is sized to the entered dimensions, for example 1920 by 1080, and
                // the URL is stored both as the image filename and as the URL path; the cell and
                // unit values are fixed and do not depend on x or y.
                WizardPage_MapType.this._wrp._def.reset();
                WizardPage_MapType.this._wrp._def.setSize(new Dimension(x, y));
                Graphics g = img.getGraphics();
                g.setColor(Color.BLACK);
                g.fillRect(0, 0, x, y);
                g.dispose();
                WizardPage_MapType.this._wrp._def.setName("Source:URL");
                WizardPage_MapType.this._wrp._def.setImageFilename(url);
                WizardPage_MapType.this._wrp._def.setURLPath(url);
                WizardPage_MapType.this._wrp._def.setPixelsPerCell(40);
                WizardPage_MapType.this._wrp._def.setFreeMovement(false);
                WizardPage_MapType.this._wrp._def.setUnitsH(54);
                WizardPage_MapType.this._wrp._def.setUnitsW(96);
            }
            return img;
        }
    }
}
