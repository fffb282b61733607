/*
 * Shows one handout in a tabletop window. buildGumpContent creates a blocker panel and starts
 * LoadHandoutTask on a background thread, which fetches the HandoutData from the app and picks a
 * view by type. A URL shows as an image when it ends in an image extension, and otherwise as a
 * button that opens the browser. IMG data shows in an image pane. Any other data is written to a
 * temp file, opened with the desktop application and replaced by a button that reopens it through
 * OpenFileTask. Worker threads build values, and blocker content changes are posted to the event
 * thread with invokeLater.
 */
package com.calsatro.d20.common.handout;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.dm.handout.HandoutTemplate;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.GroupableGump;
import com.calsatro.lf.gump.GumpRetrieverStrategy;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGump;
import com.calsatro.lf.gump.TabletopGumpModel;
import com.calsatro.util.BrowserLauncher;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public class HandoutGump extends AbstractTabletopGump implements GroupableGump {
	private BlockerView blocker;
	private final AbstractApp app;
	private final HandoutIdentifier identifier;

	public HandoutGump(AbstractApp app, HandoutIdentifier id) {
		this.app = app;
		this.identifier = id;
	}

	@Override
	public Color accessTint() {
		return LAF.Colors.CREATURE_GUMP_BG;
	}

	public HandoutIdentifier getId() {
		return this.identifier;
	}

	/**
	 * Matches by identifier only, which compares short IDs, so gumps for the same handout match
	 * even after a rename. A null gump never matches.
	 */
	public boolean matches(HandoutGump titlee) {
		if (null == titlee) {
			return false;
		}

		return titlee.getId().equals(getId());
	}

	public String accessTitle() {
		return getId().getName();
	}

	public Dimension defineMinimumSize() {
		return new Dimension(100, 50);
	}

	public boolean isPermanent() {
		return false;
	}

	@Override
	protected JComponent buildGumpContent() {
		// The blocker must be assigned first, because LoadHandoutTask's constructor passes it to
		// BlockerControl and starts the worker thread at once.
		this.blocker = D20LF.Spcl.blocker(PanelFactory.newClearPanel());
		new LoadHandoutTask();
		return this.blocker;
	}

	private void showMissingDataError() {
		D20LF.Dlg.showError(this.blocker, "This Handout's data is not available.  Please repair this handout, recreating it if necessary.");
	}

	@Override
	protected TabletopGumpModel buildDefaultModel(TabletopAndGumpView tabletop) {
		// The default window is 350 by 350 pixels, placed at x 350, y 200.
		return new TabletopGumpModel(new Rectangle(350, 200, 350, 350));
	}

	public ArrayList<JMenuItem> buildContextMenu() {
		return null;
	}

	private static JComponent floatingButtonPanel(Action action) {
		return PanelFactory.newFloatingPanelV(PanelFactory.newFloatingPanelH(LAF.Button.common(action)));
	}

	private JComponent buildLinkPanel(String name) {
		return floatingButtonPanel(new OpenFileAction(name));
	}

	/**
	 * This must run off the event thread, since it writes the whole payload to disk. The temp file
	 * gets the handout's extension so the desktop can choose an application for it.
	 */
	private void openData(byte[] bytes, String fileType) throws IOException {
		D20LF.throwIfEventThread();
		File f = File.createTempFile("d20ProHandout_", "." + fileType);
		FileLibrary.writeDataToFile(bytes, f);
		openFile(f);
	}

	private void openFile(File f) {
		try {
			// A null or vanished file shows an error with a 30000 wait value instead of calling
			// Desktop.
			if ((null != f) && (f.exists())) {
				Desktop.getDesktop().open(f);
			} else {
				showOpenError("Could not open file. No data was received.", 30000);
			}
		} catch (IOException ioe) {
			D20LF.Dlg.showError("Could not open file.", 30000, ioe, HandoutGump.class, this.app);
		}
	}

	private void showOpenError(String message, int wait) {
		D20LF.Dlg.showError(message, wait, null, HandoutGump.class, this.app);
	}

	public String defineGroup() {
		return "Handouts";
	}

	public JComponent declarePrimaryFocus() {
		return null;
	}

	public Icon defineStartMenuIcon() {
		return LAF.StartMenu.HANDOUT_ICON;
	}

	private class OpenWebUrlAction extends AbstractAction {
		private final String url;

		public OpenWebUrlAction(String url) {
			super("Open " + url);

			this.url = url;
		}

		public void actionPerformed(ActionEvent e) {
			try {
				BrowserLauncher.openURL(this.url);
			} catch (UserVisibleException uve) {
				D20LF.Dlg.showError(HandoutGump.this.app.accessFrame(), uve);
			}
		}
	}

	private class OpenFileAction extends AbstractAction {
		public OpenFileAction(String name) {
			super("Open " + name);
		}

		public void actionPerformed(ActionEvent e) {
			new OpenFileTask();
		}
	}

	/**
	 * Construction starts the thread. work() then runs in the background while the blocker shows
	 * "Loading...".
	 */
	private class LoadHandoutTask extends BlockerControl {
		private LoadHandoutTask() {
			super(HandoutGump.LoadHandoutTask.class.getName(), "Loading...", HandoutGump.this.blocker, false);
			startThread();
		}

		@Override
		protected void work() {
			final String name = HandoutGump.this.identifier.getName();
			try {
				HandoutData hd = HandoutGump.this.app.provideHandoutData(HandoutGump.this.identifier);
				HandoutTemplate.DataType type = hd.getType();
				// URL handouts store the address as bytes, decoded here with the platform default
				// charset.
				if (type == HandoutTemplate.DataType.URL) {
					showUrlHandout(new String(hd.getData()));
					return;
				}
				final byte[] data = hd.getData();
				if (null != data) {
					if (type == HandoutTemplate.DataType.IMG) {
						showImage(data);
					} else {
						// The file opens right away, and the panel then offers a button to reopen
						// it. Each click fetches the data again through OpenFileTask rather than
						// reusing this array.
						HandoutGump.this.openData(data, hd.getFilenameExtension());

						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								HandoutGump.this.blocker.setContent(HandoutGump.this.buildLinkPanel(name));
							}
						});
					}
				} else {
					// With no data, only the error dialog appears, and the blocker content is left
					// as it was.
					HandoutGump.this.showMissingDataError();
				}
			} catch (Exception e) {
				D20LF.Dlg.showError(HandoutGump.this.blocker, "Failed to load handout.", e);
			}
		}

		private void showUrlHandout(final String url) {
			// The image is fetched here on the worker thread, so the event-thread runnable only
			// swaps content.
			final ImageIcon img = loadUrlImage(url);

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (img == null) {
						HandoutGump.this.blocker.setContent(HandoutGump.floatingButtonPanel(new HandoutGump.OpenWebUrlAction(url)));
					} else {
						HandoutGump.this.blocker.setContent(new ImageViewPane(img));
					}
				}
			});
		}

		private ImageIcon loadUrlImage(String url) {
			try {
				for (String imageExtension : D20LF.IMAGE_EXTENSIONS) {
					if (url.toLowerCase().endsWith("." + imageExtension)) {
						URL urlObj = new URL(url);
						return new ImageIcon(urlObj);
					}
				}
				return null;
			} catch (Exception e) {
				LoggingManager.warn(HandoutGump.class, "Failed to wrap URL with image", e);
			}

			return null;
		}

		private void showImage(final byte[] data) {
			// The bytes are decoded into an icon off the event thread. Only the pane creation and
			// setContent run in invokeLater.
			final ImageIcon icon = new ImageIcon(data);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					ImageViewPane pane = new ImageViewPane(icon);
					HandoutGump.this.blocker.setContent(pane);
				}
			});
		}
	}

	private class OpenFileTask extends BlockerControl {
		private OpenFileTask() {
			super(HandoutGump.OpenFileTask.class.getName(), "Opening file...", HandoutGump.this.blocker, false);
			startThread();
		}

		@Override
		protected void work() {
			try {
				HandoutData data = HandoutGump.this.app.provideHandoutData(HandoutGump.this.identifier);
				// Each click asks the provider for fresh data. Any exception from fetching or
				// writing is shown in an error dialog over the blocker.
				HandoutGump.this.openData(data.getData(), data.getFilenameExtension());
			} catch (Exception e) {
				D20LF.Dlg.showError(HandoutGump.this.blocker, "Failed to open handout", e);
			}
		}
	}

	/**
	 * Both tasks call provideHandoutData through the app and show any exception it throws in an
	 * error dialog.
	 */
	public static interface HandoutProvider {
		public abstract HandoutData provideHandoutData(HandoutIdentifier paramHandoutIdentifier) throws Exception;
	}

	/**
	 * Locates an open HandoutGump for one identifier. wantsGump casts without checking, relying on
	 * allowedGumps to limit candidates to HandoutGump.
	 */
	public static class Fido implements GumpRetrieverStrategy {
		private final HandoutIdentifier identifier;

		public Fido(HandoutIdentifier ofGump) {
			this.identifier = ofGump;
		}

		public boolean wantsGump(TabletopGump tabletopGump) {
			return this.identifier.equals(((HandoutGump) tabletopGump).getId());
		}

		public Class<? extends TabletopGump>[] allowedGumps() {
			return new Class[]{HandoutGump.class};
		}
	}
}
