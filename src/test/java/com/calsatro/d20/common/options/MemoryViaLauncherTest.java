package com.calsatro.d20.common.options;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.dm.JudgeBench;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Launcher → Memory → Edit… as the Welcome panel builds it, started as the Windows launcher starts
 * the program (NSISLauncher=true, d20Pro.prp in the working folder): the largest option, at or
 * above 90% of the physical memory, is refused with the check's message and nothing is saved; a
 * smaller one is saved.
 */
class MemoryViaLauncherTest {
	@Test
	@Timeout(60)
	void tooLargeIsRefusedAndSmallerIsSaved() throws Exception {
		File prp = new File("d20Pro.prp");
		Files.write(prp.toPath(), "MaxHeap=512m\n".getBytes());
		System.setProperty("NSISLauncher", "true");
		try {
			LAF.initLookAndFeel();
			JPanel memoryPanel = new JPanel();
			Action edit = MemoryViaLauncherWRP.buildEditAction(memoryPanel, null);
			SwingUtilities.invokeAndWait(() -> {
				JFrame frame = new JFrame();
				frame.add(memoryPanel);
				frame.setVisible(true);
			});
			SwingUtilities.invokeLater(() -> edit.actionPerformed(null));
			MemoryViaLauncherWRP dialog = JudgeBench.awaitShowing(MemoryViaLauncherWRP.class);
			JComboBox<?> combo = (JComboBox<?>) JudgeBench.find(dialog, JComboBox.class::isInstance);
			// the remembered 512 MB is selected once the file is read
			while (!dialog.isEnabled_OK() || combo.getSelectedIndex() != 1)
				Thread.sleep(100);
			// the error dialog is modal: OK returns only once it is closed
			SwingUtilities.invokeLater(() -> {
				combo.setSelectedIndex(combo.getItemCount() - 1);
				dialog.doClick_OK();
			});
			D20LF.Dlg.ErrorDialog error = JudgeBench.awaitShowing(D20LF.Dlg.ErrorDialog.class);
			assertEquals("Not enough physical memory was detected. Please select a small value.", ((JTextArea) JudgeBench.find(error, JTextArea.class::isInstance)).getText());
			SwingUtilities.invokeAndWait(error::doClick_OK);
			assertEquals("MaxHeap=512m\n", new String(Files.readAllBytes(prp.toPath())));

			SwingUtilities.invokeAndWait(() -> {
				combo.setSelectedIndex(3);
				dialog.doClick_OK();
			});
			// "Please restart d20Pro to apply your changes."
			SwingUtilities.invokeAndWait(JudgeBench.awaitShowing(D20LF.Dlg.ErrorDialog.class)::doClick_OK);
			assertEquals("MaxHeap=1024m", new String(Files.readAllBytes(prp.toPath())));
		}
		finally {
			SwingUtilities.invokeAndWait(() -> {
				for (Window window : Window.getWindows())
					window.dispose();
			});
			System.clearProperty("NSISLauncher");
			prp.delete();
		}
	}
}
