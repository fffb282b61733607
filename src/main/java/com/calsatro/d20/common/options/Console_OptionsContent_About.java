/*
 * Builds the About tab: a black panel with a spinning icon above the product name, type and
 * version labels, and an HTML pane filled from res/d20Pro.about. The pane sits inside a blocker,
 * and FirstTimeTrigger wraps that blocker together with the Delay listener. Delay's action creates
 * a BlockerControl Task, which reads the file and sets the text while the blocker shows Loading.
 * If building the info area throws, the error is logged and its message is shown in a label in its
 * place.
 */
package com.calsatro.d20.common.options;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20.laf.FirstTimeTrigger;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.layout.VerticalFlowLayout;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class Console_OptionsContent_About extends TabbedStackContent {
	private BlockerView blocker;

	@Override
	public JComponent buildContent() {
		JPanel layout = LAF.Area.color(Color.BLACK);

		layout.add(new JLabel(D20LF.Icn.d20Spinning()),BorderLayout.NORTH);	

		layout.add(buildContent_Content(), BorderLayout.CENTER);

		return layout;
	}

	protected JComponent buildContent_Content() {
		JPanel layout = PanelFactory.newClearPanel();

		JComponent productVersion = buildContent_ProductAndVersion();
		layout.add(productVersion, BorderLayout.NORTH);

		try {
			JComponent aboutInfo = buildContent_Info();
			layout.add(aboutInfo, BorderLayout.CENTER);
		} catch (Exception e) {
			// A failure here costs only the info area; the product and version labels added above
			// remain.
			LoggingManager.severe(Console_OptionsContent_About.class, "Failed to build Info", e);
			layout.add(D20LF.L.labelCommon("Unexpected error: " + e.getMessage()), BorderLayout.CENTER);
		}

		return layout;
	}

	protected JComponent buildContent_ProductAndVersion() {

		JLabel productName = D20LF.L.labelCommon("d20Pro", 22);
		productName.setForeground(D20LF.C.onBlack());

		JLabel producType = D20LF.L.labelCommon("Virtual Tabletop Software", 14);
		producType.setForeground(D20LF.C.onBlack());

		JLabel version = D20LF.L.version();

		JComponent floater = PanelFactory.newClearPanel(new VerticalFlowLayout());
		floater.add(productName);
		floater.add(producType);
		floater.add(version);
		floater.setBorder(D20LF.Brdr.padded(18, 0, 0, 15));

		return PanelFactory.newFloatingPanelH(floater);
	}

	protected JComponent buildContent_Info() throws Exception {
		final JEditorPane aboutInfo = LAF.Text.html();
		aboutInfo.setEditable(false);
		aboutInfo.setPreferredSize(new Dimension(200, 100));
		aboutInfo.setBorder(null);

		JPanel layout = PanelFactory.newClearPanel();
		layout.add(LAF.Area.sPane(aboutInfo,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER),
				BorderLayout.CENTER);

		layout.setBorder(D20LF.Brdr.padded(4));

		class Delay implements ActionListener {

			@Override
			public void actionPerformed(ActionEvent ignored) {
				class Task extends BlockerControl {

					Task() {
						super(Task.class.getName(), "Loading...", blocker);
						// Zero block delay, and the thread is started inside the constructor, so
						// creating a Task is enough to run work().
						setBlockDelay(0);
						startThread();
					}

					private String readAboutFile() {
						try {
							FileReader fr = new FileReader("res/d20Pro.about");
							BufferedReader br = new BufferedReader(fr);
							StringBuffer sb = new StringBuffer();
							try {
								String line;
								while (null != (line = br.readLine())) {
									// Line breaks are not kept: every line of the file is joined
									// into one string.
									sb.append(line);
								}
							} finally {
								br.close();
							}
							return sb.toString();
						} catch (Exception e) {
							LoggingManager.severe(Task.class, "Failed to load", e);
							// The pane then shows a single ? instead of the about text.
							return "?";
						}
					}

					@Override
					protected void work() {
						final String preview = readAboutFile();
						aboutInfo.setText(preview);
						// The caret reset is posted to the event thread so the pane ends up
						// showing the start of the text.
						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								aboutInfo.setCaretPosition(0);
							}
						});
					}
				}
				new Task();
			}
		}

		ActionListener delay = new Delay();

		// Assigned before the wrap so the field is already set when Delay fires, because each Task
		// hands it to BlockerControl.
		this.blocker = D20LF.Spcl.blocker(layout);
		return FirstTimeTrigger.wrap(blocker, delay);
	}

	@Override
	public String getName() {
		return "About";
	}
}
