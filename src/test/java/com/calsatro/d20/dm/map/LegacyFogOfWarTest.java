package com.calsatro.d20.dm.map;

import static org.junit.jupiter.api.Assertions.*;

import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeBench;
import com.calsatro.d20.dm.console.mapeditor.Console_MapLibrary;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.geom.Area;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * A stored map from before region fog, shown from the Map Library: its hidden squares become fog
 * regions as the GM chooses in the confirmation dialog.
 */
class LegacyFogOfWarTest {

	@TempDir
	File temp;

	@Test
	@Timeout(120)
	void aVisibleSquareInsideFusedHiddenSquaresStaysVisible() throws Throwable {
		DM dm = JudgeBench.start(new File(temp, "c"));
		JudgeBench.window(dm);
		try {
			// a ring of hidden squares round one visible square, in the corner of a 5x5 map
			int[][] mask = new int[5][5];
			for (int h = 0; h < 5; h++)
				for (int w = 0; w < 5; w++)
					mask[h][w] = h < 3 && w < 3 && !(h == 1 && w == 1) ? DM.MASK_ALL : DM.MASK_NONE;
			DMMapModel legacy = new DMMapModel("Crypt", "Undercity", new Dimension(5, 5));
			JudgeBench.set(DMMapModel.class, legacy, "legacyFloorMask", mask);
			dm.addStoredMap(new StoredMapReference(legacy));

			Thread show = new Thread(() -> {
				try {
					Console_MapLibrary.showMap(dm, dm.accessStoredMaps().get(0), dm.accessAppBlockerView());
				}
				catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			show.start();
			// Preserve Fog of War, with Fuse adjacent Regions as it comes
			D20OKReadyPanel confirm = (D20OKReadyPanel) JudgeBench.awaitShowing(Class.forName(LegacyFoWConverter.class.getName() + "$ConfirmationWRP"));
			SwingUtilities.invokeAndWait(() -> {
				((AbstractButton) JudgeBench.find(confirm, c -> c instanceof AbstractButton && "Preserve Fog of War".equals(((AbstractButton) c).getText()))).doClick();
				confirm.doClick_OK();
			});
			show.join();
			SwingUtilities.invokeAndWait(() -> {});

			DMMapModel shown = (DMMapModel) dm.accessMapView().accessMap();
			assertEquals("Crypt", shown.getName());
			assertEquals(1, shown.getFOWPolygons().size());
			Area fog = new Area(GenericMapView.normalize(shown.getFOWPolygons().getFirst()));
			for (int h = 0; h < 5; h++)
				for (int w = 0; w < 5; w++)
					assertEquals(mask[h][w] == DM.MASK_ALL, fog.contains(w + 0.5, h + 0.5), w + "," + h);
		}
		finally {
			SwingUtilities.invokeAndWait(() -> {
				for (Window window : Window.getWindows())
					window.dispose();
			});
		}
	}
}
