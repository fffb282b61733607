/*
 * Runs a line template's area fill on a GM map view that JudgeBench builds. Its windows are
 * disposed, and a 10 by 10 map model is put into the view's private field before floodArea runs.
 */
package com.calsatro.d20.common.map.template;

import static org.junit.jupiter.api.Assertions.*;

import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeBench;
import com.calsatro.d20.dm.map.DMMapModel;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplateModeLineTest {

	@TempDir
	File temp;

	@Test
	void aLineFromAVertexBeyondTheMapEdgeCoversTheCellsOnTheMap() throws Throwable {
		DM dm = JudgeBench.start(new File(temp, "c"));
		JudgeBench.window(dm);
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
		});
		GenericMapView view = dm.accessMapView();
		JudgeBench.set(GenericMapView.class, view, "_map", new DMMapModel("Crypt", "Undercity", new Dimension(10, 10)));
		MapTemplate line = new MapTemplate();
		line.setVector(6, 0);

		// The start vertex (-1, 0) is one cell left of the map and the end is (4, 0). The expected
		// set holds only columns 0 to 4 of row 0, so the off-map cell is dropped.
		new TemplateMode_Line(null, line).floodArea(view, new Point(-1, 0), new Point(4, 0));
		assertEquals(Set.of(new Point(0, 0), new Point(1, 0), new Point(2, 0), new Point(3, 0), new Point(4, 0)), line.accessCells());
	}
}
