/*
 * Shows the game log in a read-only styled text pane, re-rendering entries when the observed log
 * changes or images update, and keeping the view at the newest text unless the user has dragged
 * the scroll bar. The constructor builds the pane and its "standard" and "boxedtext" styles;
 * scrolling works only after assignScroller, and until then update just writes text. Each entry
 * passes through processEntry, which records it in renderingEntry while text is appended in the
 * standard style. A popup menu offers clearing the log after confirmation and a full refresh.
 */
package com.calsatro.d20.common.gamelog;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.common.util.RESImageUpdateListener;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.MousePopupAdapter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

@Deprecated
@SuppressWarnings("serial")
public class GameLogPane implements Observer,RESImageUpdateListener {
	private AbstractApp app = null;
	private GameLog gameLog = null;
	private final ImageProvider imageProvider;

	private GameLogTextPane textPane = null;
	private JScrollPane scroller = null;
	private StyledDocument document = null;
	private final Rectangle visibleRect = new Rectangle();
	/**
	 * The entry currently being processed, exposed through getEntryRenderingToken; it keeps the
	 * last processed entry afterwards.
	 */
	private GameLogEntry renderingEntry = null;
	/**
	 * True until the first pushScrollerToButton, which places the caret at the end once and clears
	 * it.
	 */
	private boolean caretPending = true;
	
	public static final String STANDARD_STYLE = "standard";
	public static final String BOXEDTEXT_STYLE = "boxedtext";
	
	public GameLogPane(AbstractApp app) {
		this.app = app;
		this.gameLog = app.accessGameLog();
		this.imageProvider = app.accessImageProvider();
		
		this.textPane = new GameLogTextPane();
		this.textPane.setOpaque(false);
		this.textPane.setEditable(false);
		this.textPane.addMouseListener(new Popup());
		this.document = textPane.getStyledDocument();
		
		initStyles();
	}
	
	public void dispose() {
		textPane = null;
		scroller = null;
	}
	
	@Override
	public void update(Observable arg0, Object arg1) {
		// Boolean.FALSE appends just the last added entry. Null or TRUE clears the text and
		// processes every entry again.
		Boolean insertNewOnly = (Boolean) arg1;
		if (insertNewOnly != null && !insertNewOnly) {
			GameLogEntry lastEntry = gameLog.getLastEntryAdded();
			processEntry(lastEntry);
		} else {
			// A full rebuild empties the pane first so earlier entries are not shown twice.
			textPane.setText("");
			for (GameLogEntry entry : gameLog.accessEntries()) {
				processEntry(entry);
			}
		}

		if (null != this.scroller) {
			pushScrollerToButton();

			// userControl is set when the scroll bar is dragged; while set, new entries no longer
			// pull the view to the bottom.
			if (!this.textPane.userTakenControl()) {
				JScrollBar scrollBar = scroller.getVerticalScrollBar();
				// The scroll bar model clamps the value so value plus visible extent stays within
				// the maximum, so this lands at or near the bottom.
				int bottom = scrollBar.getMaximum() - scrollBar.getHeight();
				scrollBar.setValue(bottom);
			}
		}
	}
	
	public void pushScrollerToButton() {
		if (caretPending) {
			// An empty document puts the caret at 0, because setCaretPosition rejects -1.
			textPane.setCaretPosition(Math.max(0, document.getLength() - 1));
			caretPending = false;
		}

		JScrollBar vScrollBar = this.scroller.getVerticalScrollBar();
		// The view is moved only when it already sits at the very bottom, so a reader scrolled
		// higher keeps their place.
		int internalBottom = vScrollBar.getValue() + vScrollBar.getVisibleAmount();
		int bottom = vScrollBar.getMaximum();
		if (bottom == internalBottom) {
			// A 1 by 1 rectangle at the text pane height plus the scroll value lies below the
			// visible area, so scrollRectToVisible moves the view as far down as the pane allows.
			this.visibleRect.setBounds(0, this.textPane.getHeight() + vScrollBar.getValue(), 1, 1);
			this.textPane.scrollRectToVisible(visibleRect);
		}
	}
	
	protected void processEntry(GameLogEntry logEntry) {
		this.renderingEntry = logEntry;
		
		// An entry with an outline gets "\n\t" and then "\n" before the closing line break; every
		// entry ends with "\n".
		if (renderingEntry.getOutline() != null) {
			appendText("\n\t");
		}

		if (renderingEntry.getOutline() != null) {
			appendText("\n");
		}

		appendText("\n");
	}
	
	private void appendText(String s) {
		try {
			// Inserting at getLength() appends; a failure is logged and the text dropped rather
			// than thrown.
			document.insertString(document.getLength(), s,
					document.getStyle(GameLogPane.STANDARD_STYLE));
		} catch (BadLocationException e) {
			LoggingManager.warn(GameLogPane.class,
					"Couldn't add [" + s + "] to JTextPane.");
		}
	}
	
	public GameLogEntry getEntryRenderingToken() {
		return renderingEntry;
	}
	
	private void initStyles() {
		// Both styles derive from the default context style, not from each other, so boxedtext
		// does not take changes made to standard.
		Style def = StyleContext.getDefaultStyleContext().getStyle(
				StyleContext.DEFAULT_STYLE);
		Style standard = document.addStyle(GameLogPane.STANDARD_STYLE, def);
		Font font = D20LF.F.chat();
		this.textPane.setFont(font);
		StyleConstants.setFontFamily(standard, font.getFamily());
		StyleConstants.setForeground(standard, Color.WHITE);

		Style boxedTextStyle = document.addStyle(GameLogPane.BOXEDTEXT_STYLE, def);
		StyleConstants.setBold(boxedTextStyle, true);
		StyleConstants.setForeground(boxedTextStyle, Color.WHITE);
		StyleConstants.setFontFamily(boxedTextStyle, font.getFamily());
	}
	
	public void assignScroller() {
		// Until this runs, scroller is null and update skips all scrolling.
		this.scroller = D20LF.Spcl.sPane(textPane,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		// The text pane listens to its own scroll bar so a user drag sets its userControl flag.
		this.scroller.getVerticalScrollBar().addAdjustmentListener(textPane);
	}
	
	public JScrollPane getScroller() {
		return this.scroller;
	}

	
	public final ImageProvider accessImageProvider() {
		return this.imageProvider;
	}

	private class Popup extends MousePopupAdapter {

		@Override
		protected JPopupMenu buildPopupMenu() {
			JPopupMenu popup = D20LF.Mn.popup();
			popup.add(D20LF.Mn.menuItem(new ClearLogAction()));
			popup.add(D20LF.Mn.menuItem(new RefreshLogAction()));
			return popup;
		}

	}
	
	private class ClearLogAction extends AbstractAction {

		private ClearLogAction() {
			super("Clear Log...");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			if (D20LF.Dlg.showConfirmation(GameLogPane.this.scroller,
					"Are you sure you wish to clear the game log?")) {
				// The pane text is cleared and the log emptied before the cleared entry is added,
				// so that entry is the only one left; releasing control lets new entries scroll to
				// the bottom again.
				GameLogPane.this.textPane.setText("");
				GameLogPane.this.app.accessGameLog().clear();

				GameLogEntry clearLogEntry = GameLogTokenFactory
						.buildLoggedCleared();
				GameLogPane.this.app.accessGameLog().addEntry(clearLogEntry);
				GameLogPane.this.textPane.setCaretPosition(0);
				GameLogPane.this.textPane.userRelinguishesControl();
			}
		}

	}
	
	private class GameLogTextPane extends JTextPane implements
			AdjustmentListener {

		private boolean userControl = false;

		@Override
		public void adjustmentValueChanged(AdjustmentEvent arg0) {
			// Only events marked as adjusting, such as a thumb drag, set the flag; other
			// adjustments leave it unchanged.
			if (arg0.getValueIsAdjusting()) {
				this.userControl = true;
			}
		}

		public boolean userTakenControl() {
			return this.userControl;
		}

		public void userRelinguishesControl() {
			this.userControl = false;
		}

	}

	
	public JTextPane getTextPane() {
		return this.textPane;
	}
	
	public ImageProvider getImageProvider() {
		return this.imageProvider;
	}

	public StyledDocument getDocument() {
		return document;
	}
	
	@Override
	public void recognizeUpdatedImage() {
		LoggingManager.debug(GameLogPane.class, "Enter");
		
		textPane.setText("");
		
		for (GameLogEntry entry : gameLog.accessEntries()) {
			processEntry(entry);
		}
		
		// The caret goes on the last character, or at 0 for an empty document.
		this.textPane.setCaretPosition(Math.max(0, document.getLength() - 1));
		this.textPane.userRelinguishesControl();
		
		if(scroller==null) {
			if(LoggingManager.isLoggingEnabled(GameLogPane.class, 30000)) {
				LoggingManager.debug(GameLogPane.class, "ScrollPane not valid.");
			}
		} else {
			JScrollBar scrollBar = this.scroller.getVerticalScrollBar();
			int bottom = scrollBar.getMaximum() - scrollBar.getHeight();
			scrollBar.setValue(bottom);
		}
		
		textPane.repaint();
	}

	private class RefreshLogAction extends AbstractAction {

		private RefreshLogAction() {
			super("Refresh Log...");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Runs the same full rebuild as an image update.
			recognizeUpdatedImage();
		}

	}
	
	public void refreshLog() {
	    new RefreshLogAction();
	}
}
