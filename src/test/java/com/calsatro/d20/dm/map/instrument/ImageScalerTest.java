/*
 * Drives the draw tools' image scaler with mouse events sent to a shown map, then checks which
 * tiles the map model holds. The test writes one 4x4 floor image into a new campaign's res/FLR
 * folder, starts a GM app on it, shows a 10x10 map and tells the scaler's chooser that the image's
 * ID was selected. It then plays the mouse sequence on the Swing event thread and reads the map's
 * bundle of auto-scaling images once invokeAndWait returns. All windows are disposed at the end,
 * pass or fail.
 */
package com.calsatro.d20.dm.map.instrument;

import static org.junit.jupiter.api.Assertions.*;

import com.calsatro.d20.common.lf.res.CategoryEntityChooserView;
import com.calsatro.d20.common.library.FixedTabGump;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.scaling.AutoScalingImage;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeBench;
import com.calsatro.d20.dm.console.mapeditor.Console_ImageScaler;
import com.calsatro.d20.dm.console.mapeditor.Console_MapLibrary;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.StoredMapReference;
import com.calsatro.lf.mainmenu.MainMenu;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Draw Tools → the tile scaler on a shown map, with a floor image chosen: the GM places and moves
 * tiles with the mouse.
 */
class ImageScalerTest {

	/**
	 * JUnit gives each test a new directory here, and the campaign root is built inside it.
	 */
	@TempDir
	File temp;

	/**
	 * Aims the event at the centre of the given cell, truncated to whole pixels, so it lands
	 * inside that cell. Moves and drags carry NOBUTTON and every other id carries BUTTON1, as AWT
	 * reports them. Callers pass the modifier masks and call this on the event thread.
	 */
	private static void mouse(GenericMapView view, int id, int modifiers, int col, int row) {
		Rectangle cell = view.getCellBounds(col, row);
		view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(), modifiers, (int) cell.getCenterX(), (int) cell.getCenterY(), 1, false,
				id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1));
	}

	/**
	 * The timeout counts app start-up and every invokeAndWait, so a stuck event thread fails the
	 * run after 120 seconds.
	 */
	@Test
	@Timeout(120)
	void aTilePaintedByCtrlClickOverAnotherLeavesTheOtherWhereItIsWhenTheMouseDrags() throws Throwable {
		File root = new File(temp, "c");
		File floors = new File(root, "res/FLR");
		floors.mkdirs();
		// The image is written before JudgeBench.start, so the campaign starts with it in the FLR
		// category.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(floors, "stone.png"));
		DM dm = JudgeBench.start(root);
		JudgeBench.window(dm);
		try {
			// At 10x10, cells (2,2) and (6,6) used below both lie inside the map.
			dm.addStoredMap(new StoredMapReference(new DMMapModel("Crypt", "Undercity", new Dimension(10, 10))));
			Console_MapLibrary.showMap(dm, dm.accessStoredMaps().get(0), dm.accessAppBlockerView());
			// This is the ID of the first FLR entry the resource server lists, and the chooser is
			// later told it was selected.
			short tile = dm.accessRES().getListing("FLR").iterator().next().getID();
			GenericMapView view = dm.accessMapView();
			// invokeAndWait blocks until the whole sequence has been handled, so the model is read
			// only after every event.
			SwingUtilities.invokeAndWait(() -> {
				FixedTabGump tools = dm.accessMenu().accessTools(MainMenu.TOOL_NAME_DRAW);
				dm.accessTabletop().demandGump(tools);
				Console_ImageScaler scaler = (Console_ImageScaler) tools.activateSection(Console_ImageScaler.class);
				((CategoryEntityChooserView) JudgeBench.get(Console_ImageScaler.class, scaler, "entityChooser")).notifyEntitySelectionListeners(tile);

				// a tile painted at (2,2), then a second painted over it with ctrl and the mouse
				// dragged on to (6,6)
				mouse(view, MouseEvent.MOUSE_MOVED, 0, 2, 2);
				// The press carries BUTTON1_DOWN_MASK and the release carries none, as for a
				// button that is let go.
				mouse(view, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK, 2, 2);
				mouse(view, MouseEvent.MOUSE_RELEASED, 0, 2, 2);
				// Ctrl is held on both the press and the drag.
				mouse(view, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK | InputEvent.CTRL_DOWN_MASK, 2, 2);
				mouse(view, MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_DOWN_MASK | InputEvent.CTRL_DOWN_MASK, 6, 6);
			});

			List<AutoScalingImage> tiles = ((DMMapModel) view.accessMap()).accessBundle_AutoScalingImage().accessBundle();
			// Two entries show that the ctrl press painted a new tile.
			assertEquals(2, tiles.size());
			// Index 0 is taken as the first tile, and a 1x1 footprint at (2,2) shows the drag did
			// not carry it to (6,6).
			assertEquals(new Rectangle(2, 2, 1, 1), tiles.get(0).getFootprint());
		}
		finally {
			// Disposing all windows on the event thread keeps the app's frames from outliving the
			// test.
			SwingUtilities.invokeAndWait(() -> {
				for (Window window : Window.getWindows())
					window.dispose();
			});
		}
	}
}
