/*
 * First wizard page, where the user picks how a map starts: from an image file, from the
 * clipboard, or empty. A separate button leaves the wizard for the older map creation dialog. The
 * two image choices share ImageMapAction, which acquires the image on a BlockerControl thread and
 * then adds Page_EditImage through SwingSafe.runLater. The empty choice adds Page_FinishMap
 * directly, with no image. Acquisition also writes the map name or image filename onto the shared
 * definition that later pages read.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.dm.console.CreateMapWRP;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComponent;

final class Page_MapType extends MapWizardPage {

    Page_MapType(MapWizardWRP wrp) {
        super(wrp);
    }

    @Override
    protected JComponent buildContent() {
        Action[] helpActions = {
                new FileMapAction(),
                new ClipboardMapAction(),
                new EmptyMapAction()
        };

        // One column with as many rows as there are components, 8 pixels apart vertically.
        JComponent buttonsGrid = LAF.Area.clear(new GridLayout(0, 1, 0, 8));

        buttonsGrid.add(LAF.Label.common("Choose Map Type:"));
        for (Action action : helpActions) {
            JComponent button = LAF.Button.commonHuge(action);
            buttonsGrid.add(button);
        }
        buttonsGrid.add(Box.createVerticalStrut(2));
        buttonsGrid.add(LAF.Label.common("Temporary Access:"));
        buttonsGrid.add(LAF.Button.commonHuge(new AbstractAction("Old Map Creation") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Closes this wizard before opening the older dialog on the DM's frame.
                _wrp.disposeWindow();
                new CreateMapWRP(_wrp._dm).showDialog(_wrp._dm.accessFrame());
            }
        }));

        return LAF.Area.Floating.both(buttonsGrid);
    }

    @Override
    public boolean processCancel() {
        return false;
    }

    /**
     * This page moves on through its own buttons, which add the next page.
     */
    @Override
    public WizardPage processNext() {
        return null;
    }

    @Override
    public boolean isFinisher() {
        return false;
    }

    @Override
    protected void activate() {
        // Progress is made only through the map type buttons, so the wizard's OK stays off.
        this._wrp.setEnabled_OK(false);
    }

    private abstract class ImageMapAction extends AbstractAction {
        ImageMapAction(String label) {
            super(label);
        }

        protected abstract Image provideImage() throws UserVisibleException, UserCancelledException;

        /**
         * Final, so subclasses supply only the image and cannot change how it is acquired and
         * handed on.
         */
        @Override
        public final void actionPerformed(ActionEvent e) {
            class AcquireImageLogic extends BlockerControl {
                AcquireImageLogic() {
                    super(AcquireImageLogic.class, "Acquiring image...", _wrp.blocker());
                    // Starting the thread in the constructor means that creating the object below
                    // is all it takes to run work.
                    startThread();
                }

                @Override
                protected void work() {
                    try {
                        Image image = provideImage();
                        // Only the page creation is handed back through SwingSafe.runLater; the
                        // image is acquired on the thread started above.
                        SwingSafe.runLater(new SafeRunnable("pass image") {
                            @Override
                            protected void safeRun() {
                                _wrp.addPage(new Page_EditImage(_wrp, image));
                            }
                        });
                    } catch (UserCancelledException uce) {
                        // cancelled by the user; nothing to do
                    } catch (UserVisibleException uve) {
                        D20LF.Dlg.showError(_wrp, uve);
                    } catch (Exception ex) {
                        // Any other failure is shown with a generic message along with the
                        // exception.
                        D20LF.Dlg.showError(_wrp, "Failed to acquire image", ex);
                    }
                }
            }

            new AcquireImageLogic();
        }
    }

    private class EmptyMapAction extends AbstractAction {
        EmptyMapAction() {
            super("Empty Map");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // No image is acquired, so the edit page is skipped.
            _wrp.addPage(new Page_FinishMap(_wrp));
        }
    }

    private class ClipboardMapAction extends ImageMapAction {
        ClipboardMapAction() {
            super("Image from Clipboard");
        }

        @Override
        protected Image provideImage() throws UserVisibleException, UserCancelledException {
            Image image = D20LF.Dlg.chooseImageOnClipboard();
            // Set only after the chooser returns an image; an exception from the chooser leaves
            // the filename untouched.
            _wrp._def.setImageFilename("Clipboard");
            return image;
        }
    }

    private class FileMapAction extends ImageMapAction {
        FileMapAction() {
            super("Image from File...");
        }

        @Override
        protected Image provideImage() throws UserVisibleException, UserCancelledException {

            File file = D20LF.Dlg.showFileOpen(_wrp._dm, _wrp.blocker(), getClass().getName(), "Import", null);
            // Anything that is not a regular file, such as a directory, is reported as not found;
            // any failure while loading is wrapped with the file's path so ImageMapAction shows it
            // as a UserVisibleException.
            if (file.isFile()) {
                try {
                    Image img = D20ImageUtil.loadImage(file);

                    String snipped = FileLibrary.snipExtension(file.getName());
                    // The name returned by snipExtension becomes both the map name and the
                    // recorded image filename.
                    _wrp._def.setName(snipped);
                    _wrp._def.setImageFilename(snipped);
                    return img;
                } catch (Exception ex) {
                    throw new UserVisibleException("Failed to decode image: " + file.getAbsolutePath(), ex);
                }
            } else
                throw new UserVisibleException("File not found: " + file.getAbsolutePath());
        }
    }
}
