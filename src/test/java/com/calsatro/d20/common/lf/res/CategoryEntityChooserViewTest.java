/*
 * Two Swing tests of the image chooser and its import dialog on a DM started by JudgeBench. The
 * first writes one PNG into the campaign's res/FLR folder and checks that the chooser shows one
 * tile. The second opens the chooser with a file to import, then feeds it a non-image file twice:
 * once through the File button's JFileChooser and once as a file-list drop. Each time it dismisses
 * the error and checks that the dialog kept the earlier file. The fields itemsPanel, sourceImage
 * and sourceFile are reached by name, so renaming them breaks these tests.
 */
package com.calsatro.d20.common.lf.res;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.util.AcquireImageLogic;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeBench;

import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The image chooser opened for a category with no remembered folder, which selects the root, and
 * its import dialog.
 */
class CategoryEntityChooserViewTest {
	@TempDir
	File temp;

	@Test
	void aChooserWithNoRememberedFolderShowsTheRootsImages() throws Exception {
		File root = new File(temp, "c");
		// The FLR category lives under res/ in the campaign root, and the one image written there
		// is the tile the assertion counts.
		File floors = new File(root, "res/FLR");
		floors.mkdirs();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(floors, "stone.png"));
		DM dm = JudgeBench.start(root);

		final CategoryEntityChooserView[] view = new CategoryEntityChooserView[1];
		// The view is built on the event thread. A checked exception is rethrown unchecked, and
		// invokeAndWait raises it in the test thread as an InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> {
			try {
				view[0] = new CategoryEntityChooserView(dm, "FLR", dm.accessRES().getListing("FLR"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		JComponent tiles = (JComponent) JudgeBench.get(CategoryEntityChooserView.class, view[0], "itemsPanel");
		assertEquals(1, tiles.getComponentCount());
	}

	/**
	 * A file that fails to load as an image, picked with the import dialog's File button or
	 * dropped on it, leaves the loaded image's file as the one that "Original File" saves.
	 */
	@Test
	void aFileThatFailsToLoadLeavesTheLoadedImagesFile() throws Throwable {
		File stone = new File(temp, "stone.png");
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", stone);
		File notes = new File(temp, "notes.png");
		// The file has a .png name but text bytes, so loading it as an image fails.
		Files.write(notes.toPath(), "not an image".getBytes());
		DM dm = JudgeBench.start(new File(temp, "c"));
		JudgeBench.window(dm);
		try {
			// a file dropped on the image library opens the chooser, which imports it
			SwingUtilities.invokeLater(() -> {
				try {
					// Queued with invokeLater so that the test thread is not held while the dialog
					// is showing and can go on to drive it.
					new CategoryEntityChooserView(dm, "FLR", dm.accessRES().getListing("FLR"), stone).showDialog(dm.accessFrame());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			ImportImageWRP wrp = JudgeBench.awaitShowing(ImportImageWRP.class);
			// Polls until the dialog has loaded the stone image, so the later checks compare
			// against a file that did load.
			while (null == JudgeBench.get(ImportImageWRP.class, wrp, "sourceImage"))
				Thread.sleep(100);

			AbstractButton file = (AbstractButton) JudgeBench.find(wrp, c -> c instanceof AbstractButton && "File".equals(((AbstractButton) c).getText()));
			// The click is queued instead of waited for, because it opens a file chooser that the
			// test thread must then drive.
			SwingUtilities.invokeLater(file::doClick);
			JFileChooser chooser = JudgeBench.awaitShowing(JFileChooser.class);
			SwingUtilities.invokeAndWait(() -> {
				chooser.setSelectedFile(notes);
				chooser.approveSelection();
			});
			// Dismisses the load error. sourceFile must still be the stone image and not
			// notes.png.
			SwingUtilities.invokeAndWait(JudgeBench.awaitShowing(D20LF.Dlg.ErrorDialog.class)::doClick_OK);
			assertEquals(stone, JudgeBench.get(ImportImageWRP.class, wrp, "sourceFile"));

			// The drop target is the component whose transfer handler is an
			// AcquireImageLogic.ImageDropper.
			JComponent main = (JComponent) JudgeBench.find(wrp, c -> c instanceof JComponent && ((JComponent) c).getTransferHandler() instanceof AcquireImageLogic.ImageDropper);
			// A hand-made Transferable that offers only the file-list flavor delivers notes.png as
			// if it had been dropped.
			SwingUtilities.invokeAndWait(() -> main.getTransferHandler().importData(main, new Transferable() {
				public DataFlavor[] getTransferDataFlavors() {
					return new DataFlavor[] { DataFlavor.javaFileListFlavor };
				}

				public boolean isDataFlavorSupported(DataFlavor flavor) {
					return DataFlavor.javaFileListFlavor.equals(flavor);
				}

				public Object getTransferData(DataFlavor flavor) {
					return List.of(notes);
				}
			}));
			SwingUtilities.invokeAndWait(JudgeBench.awaitShowing(D20LF.Dlg.ErrorDialog.class)::doClick_OK);
			assertEquals(stone, JudgeBench.get(ImportImageWRP.class, wrp, "sourceFile"));
		} finally {
			// Every window is disposed on the event thread whether the test passes or fails, so
			// none stays open into the next test.
			SwingUtilities.invokeAndWait(() -> {
				for (Window window : Window.getWindows())
					window.dispose();
			});
		}
	}
}
