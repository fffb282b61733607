/*
 * Runs a multi-page wizard that creates a map, starting from a map-type page and building the map
 * from a definition seeded from saved preferences. On finish it may write the finish page's image
 * as a JPG, import it and stretch it over the whole map as the floor image. It then saves the
 * definition back to preferences, stores the map in the library, refreshes an open library view
 * and offers to open the map. Pages call back through package-level members to change the title
 * suffix and to enable the Next/Finish button.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.map.scaling.AutoScalingImage;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.CreateMapWRP;
import com.calsatro.d20.dm.console.mapeditor.Console_MapLibrary;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.StoredMapReference;
import com.calsatro.d20.dm.portable.ImageImportUtil;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.calsatro.d20.laf.wizard.WizardWRP;
import com.calsatro.lf.MinPause;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public final class MapWizardWRP extends WizardWRP {

    private String _titleSuffix;
    final DM _dm;
    final MapWizardDefinition _def;
    private static final Logger LOG = Logger.getLogger(MapWizardWRP.class);

    public MapWizardWRP(DM dm) {
        _dm = dm;

        // The definition picks up the choices from the last run and is shared by the pages and the
        // commit step, which stores it back once the map is built.
        _def = MapWizardDefinition.glean(dm.accessPreferences()
                .peekMapWizardDefinition());
        setResizable(true);
        setHovering(true);
        Dimension preferredSize = dm.accessFrame().getSize();
        // The wizard opens at three quarters of the DM frame, so 1600x1000 gives 1200x750, with
        // the int cast truncating fractions.
        preferredSize = new Dimension((int) (preferredSize.width * 0.75), (int) (preferredSize.height * 0.75));
        setPreferredSize(preferredSize);
        establishContent();
    }

    @Override
    protected void recognizeWindowClosed(WindowEvent e) {
        _dm.accessFrame().toFront();
    }

    @Override
    public String getTitle() {
        String title = "Create Map";
        if (null != _titleSuffix && !_titleSuffix.isEmpty())
            title += " - " + _titleSuffix;
        return title;
    }

    void pokeTitleSuffix(String suffix) {
        _titleSuffix = suffix;
        // Before the wizard is shown there is no enclosing window, so only the suffix is stored
        // and getTitle applies it later.
        Frame frame = (Frame) SwingUtilities.windowForComponent(this);
        if (null != frame)
            frame.setTitle(getTitle());
    }

    /**
     * The Page_ pages call the Next/Finish button OK.
     */
    void setEnabled_OK(boolean enabled) {
        setEnabledNext(enabled);
    }

    @Override
    protected WizardPage buildFirstPage() {
        return new WizardPage_MapType(this);
    }

    @Override
    protected String commitMsg() {
        return "Creating Map...";
    }

    @Override
    protected void commitWizard() throws UserVisibleException {
        MapWizardDefinition def = _def;

        DMMapModel map = def.buildMap();

        // The commit runs while the finish page is current, so its image is used; a null image
        // means the map gets no floor image.
        BufferedImage image = ((WizardPage_FinishMap) peekCurrentPage()).peekImageToWrite();
        if (null != image) {
            short imageID = importMapImage(image);
            addFloorImage(map, imageID);
        }

        // Preferences are saved before the map is stored, so the chosen settings persist even if a
        // later step throws.
        _dm.accessPreferences().pokeMapWizardDefinition(def);
        _dm.savePreferences();

        // keeps the progress display visible for a minimum time
        MinPause footBallPause = MinPause.quick();

        StoredMapReference retVal = new StoredMapReference(map);
        _dm.addStoredMap(retVal);

        Console_MapLibrary lib2Refresh = Console_MapLibrary.peek(_dm);
        // The table is only rebuilt when the library view is currently valid.
        if (lib2Refresh.isViewValid()) {
            lib2Refresh.updateTable();
        }
        footBallPause.conclude();

        if (D20LF.Dlg.showConfirmation(blocker(), "Your Map was successfully saved to the Library.\nOpen this Map now?"))
            Console_MapLibrary.showMap(_dm, retVal, blocker());
    }

    private String imageFileName() {
        // Without an override, the image file takes the map's name.
        return _def.isOverrideFilename() ? _def.getImageFilename() : _def.getName();
    }

    private String imagePath() {
        String resolvedPath;
        {
            // Without an override, the image goes into a folder named after the module.
            String path = _def.isOverridePath() ? _def.getImagePath() : _def.getModule();
            LOG.debug("Raw image path: " + path);

            { // and encode each element of the path
                // Backslashes become slashes so either separator splits the path. StringTokenizer
                // drops empty segments, so "Maps\\Level 1//Keep/" yields "Maps", "Level 1" and
                // "Keep", joined with single slashes and no trailing slash. An empty path resolves
                // to "".
                path = path.replace("\\", "/");
                {
                    StringBuilder resolve = new StringBuilder();
                    StringTokenizer deserialize = new StringTokenizer(path, "/");
                    while (deserialize.hasMoreTokens()) {
                        String token = deserialize.nextToken();
                        resolve.append(FileLibrary.encodeIllegalCharacters(token));
                        if (deserialize.hasMoreTokens())
                            resolve.append('/');
                    }
                    resolvedPath = resolve.toString();
                }
            }
            LOG.debug("Resolved image path: " + resolvedPath);

        }
        return resolvedPath;
    }

    private short importMapImage(BufferedImage image)
            throws UserVisibleException {
        // The one format string supplies both the ".jpg" extension and, alongside Format.JPG, the
        // encoding used for writing.
        String format = "JPG";
        {
            ImageImportUtil util = new ImageImportUtil(
                    _dm,
                    "FLR",
                    imageFileName(),
                    imagePath(),
                    "." + format.toLowerCase());
            try {
                // resolve must run before getFile and importCategoryImage, which depend on the
                // location it settles.
                util.resolve();
                D20ImageUtil.writeToFile(util.getFile(), image, this, D20ImageUtil.Format.JPG);
                return util.importCategoryImage();
            } catch (UserVisibleException e) {
                throw e;
            } catch (Exception e) {
                final String msg = "Failed to write map image";
                LoggingManager.warn(CreateMapWRP.class, msg, e);
                throw new UserVisibleException(msg, e);
            }
        }
    }

    private void addFloorImage(DMMapModel map, short floorImageID) {
        Dimension dims = map.getSize();
        // The image is anchored at the origin and sized to the full map.
        AutoScalingImage asi =
                new AutoScalingImage(floorImageID, new Rectangle(0, 0, dims.width, dims.height), "Map Floor", true, false);
        map.accessBundle_AutoScalingImage().addASI(asi);
    }

}
