/*
 * Builds a Swing component that frames one or more gumps on the tabletop. It assembles skinned
 * border widgets, a header with the title and hide, close and optional menu buttons, and a content
 * area; groupable gumps also get a tab strip inside a sliding panel. The gumps list and the tab
 * components are kept in the same order, and the selected toggle decides which gump is active and
 * shown in the content panel's center. Border widgets pass mouse input to MouseStrategy objects,
 * which move or resize the frame from bounds captured at press, clamped by the first gump's
 * minimum and maximum size and by the tabletop, and then write the result to the model through
 * persistBounds. Hiding, or closing the last tab, goes through selfDestruct, which stores the
 * bounds and removes the frame from the tabletop.
 */
package com.calsatro.lf.gump;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.lf.panel.SlidingPanel;
import com.calsatro.lf.win.MGWinUtil;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public final class TabletopGumpFrame extends JComponent {
	/**
	 * Shows resolveTitle of the active gump; its text is also the key under which persistBounds
	 * registers the model, so it must be set before the first persistBounds call.
	 */
	private final JLabel titleLabel;
	/**
	 * Holds the active gump's content in CENTER; for groupable frames it also holds the tab strip
	 * in NORTH and any shared footer in SOUTH or shared component in EAST.
	 */
	private final JComponent contentPanel;
	private final TabletopAndGumpView tabletopView;
	/**
	 * Component currently in contentPanel's CENTER; showGump compares against it so the same
	 * component is not removed and re-added.
	 */
	private JComponent gumpContent;

	/**
	 * Non-null exactly when the initial gump is a GroupableGump; its children are GumpTab
	 * instances in the same order as gumps, which closeTab relies on when it maps a tab index to a
	 * list index.
	 */
	private final GumpTabArea tabArea;
	/**
	 * Keeps the tab toggles mutually exclusive so at most one is selected, and activeIndex reads
	 * that selection; null for ungroupable frames.
	 */
	private final ButtonGroup tabGroup;

	private SlidingPanel slidingPanel;

	private final TabletopGumpModel model;
	/**
	 * Holds the single gump of an ungroupable frame, or every gump grouped in this frame.
	 */
	private final ArrayList<TabletopGump> gumps;

	/**
	 * The initial gump alone decides whether the frame is groupable and which shared toolbar,
	 * footer or east component it gets; later gumps added with addGump cannot change these.
	 */
	public TabletopGumpFrame(TabletopGumpModel model,
							 // Initial
							 TabletopGump gump,
							 // Ref
							 TabletopAndGumpView view) {

		this.tabletopView = view;
		this.model = model;
		this.gumpContent = gump.accessGumpContent();

		this.titleLabel = new JLabel("");
		this.contentPanel = PanelFactory.newClearPanel();
		contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		contentPanel.add(gumpContent, BorderLayout.CENTER);

		this.tabArea = gump instanceof GroupableGump ? new GumpTabArea() : null;
		if (isGroupable()) {
			// tabGroup must be assigned before addTab, because the GumpTab constructor adds its
			// toggle to it; with activate true, doClick runs showGump, which finds the content
			// already in place and only activates the gump.
			tabGroup = new ButtonGroup();

			// First tab
			addTab(gump, true);

			// Create sliding panel with tabs
			this.slidingPanel = D20LF.Pnl.adjustable(tabArea, new SlidingPanel.TabButtonz());
			slidingPanel.setDeltaX(50);

			// If shared toolbar: put toolbar and slidingPanel into panel of their own
			JComponent c;
			if (gump instanceof SharedToolbarGroupableGump) {
				c = PanelFactory.newClearPanel();

				// A failing toolbar definition is logged and the tabs are still shown, without the
				// toolbar on their east side.
				try {
					JComponent toolbar = ((SharedToolbarGroupableGump) gump).defineSharedToolbar();
					c.add(PanelFactory.newFloatingPanelV(toolbar), BorderLayout.EAST);
				} catch (Exception e) {
					LoggingManager.severe(TabletopGumpFrame.class, "Faield to defineSharedToolbar", e);
				}

				c.add(slidingPanel, BorderLayout.CENTER);
			} else
				c = slidingPanel;

			if(gump instanceof SharedFooterGroupableGump){
				JComponent footer = ((SharedFooterGroupableGump)gump).defineSharedFooter();
				contentPanel.add(footer, BorderLayout.SOUTH);
			}

			if(gump instanceof SharedEastPopGroupableGump){
				JComponent comp = ((SharedEastPopGroupableGump)gump).defineSharedEastPop();
				contentPanel.add(comp, BorderLayout.EAST);
			}

			contentPanel.add(c, BorderLayout.NORTH);
		} else
			tabGroup = null;

		// gumps must hold the initial gump before buildFrame, since buildFrame calls
		// resizableAxes, which reads accessFirstGump.
		this.gumps = new ArrayList<>(2);
		this.gumps.add(gump);

		buildFrame(gump);

		// Runs after buildFrame has placed titleLabel in the header, and before persistBounds,
		// which uses the label text as its key.
		applyTitle(resolveTitle(gump));

		// Swing delivers mouse events to the deepest component that has a mouse listener, so this
		// empty listener makes clicks on the frame's own area stop here instead of reaching what
		// lies beneath on the tabletop.
		addMouseListener(new MouseAdapter() {
		});

		// Restores the stored bounds, clamped to the initial gump's size limits.
		setBounds(fitBounds(gump, this.model.getBounds()));

		persistBounds();
	}

	public void assignActive(boolean active) {
		this.model.setActive(active);
	}

	/**
	 * Clamps width and height independently and returns the same rectangle it was given. Example:
	 * min 200x100, max 600x400, b 800x50 gives 600x100.
	 */
	private Rectangle fitBounds(TabletopGump definer, Rectangle b) {
		Dimension min = definer.defineMinimumSize();
		Dimension max = definer.defineMaximumSize();

		if (b.width < min.width)
			b.width = min.width;
		else if (b.width > max.width)
			b.width = max.width;

		if (b.height < min.height)
			b.height = min.height;
		else if (b.height > max.height)
			b.height = max.height;

		return b;
	}

	private void applyTitle(String title) {
		this.titleLabel.setText(title);
	}

	/**
	 * Recomputes from the active gump, so for a grouped frame this is the group name rather than
	 * the tab's own title.
	 */
	public void updateTitle() {
		applyTitle(resolveTitle());
	}

	/**
	 * Only valid on groupable frames, since tabArea is null otherwise; the forced validation lets
	 * the layout pick up tab sizes changed by new text.
	 */
	public void updateTabs() {
		Component[] comps = tabArea.getComponents();

		for (Component c : comps)
			((GumpTab) c).refreshTitle();

		MGWinUtil.forceValidate(contentPanel);
	}

	public boolean isGroupable() {
		return null != tabArea;
	}

	/**
	 * The first gump supplies the size limits, tint and resizable axes for the whole frame,
	 * whichever tab is active.
	 */
	public TabletopGump accessFirstGump() {
		return this.gumps.get(0);
	}

	/**
	 * For grouped frames the index of the selected tab, which matches the gumps index because both
	 * are appended in the same order; 0 for ungroupable frames.
	 */
	public TabletopGump accessActiveGump() {
		return this.gumps.get(activeIndex());
	}

	/**
	 * Caller must know the frame is groupable; otherwise the single gump is not a GroupableGump
	 * and the cast throws ClassCastException.
	 */
	public GroupableGump accessActiveGroupedGump() {
		return (GroupableGump) accessActiveGump();
	}

	/**
	 * Returns the first gump in tab order that passes the type check and wantsGump, or null. A
	 * null allowedGumps array lets every type pass, and a gump passes if it is an instance of any
	 * listed class.
	 */
	public TabletopGump retrieveGump(GumpRetrieverStrategy selectionStrategy) {
		Class[] allowed = selectionStrategy.allowedGumps();

		for (TabletopGump gump : this.gumps) {
			boolean typeCheckPasses = null == allowed;

			if (!typeCheckPasses) {
				Class gClass = gump.getClass();

				for (Class c : allowed) {
					if (c.isAssignableFrom(gClass)) {
						typeCheckPasses = true;
						break;
					}
				}
			}

			if (typeCheckPasses && selectionStrategy.wantsGump(gump))
				return gump;
		}

		return null;
	}

	/**
	 * Returns a new list, empty if nothing matches; type is tested with isAssignableFrom, so
	 * subclasses and implementations are included.
	 */
	public ArrayList<TabletopGump> retrieveGumps(Class<?> type) {
		ArrayList<TabletopGump> gumps = new ArrayList<>();

		for (TabletopGump gump : this.gumps) {
			if (type.isAssignableFrom(gump.getClass())) {
				gumps.add(gump);
			}
		}

		return gumps;
	}

	/**
	 * Compares by identity, not equals.
	 */
	public boolean containsGump(TabletopGump candidate) {
		for (TabletopGump gump : this.gumps) {
			if (candidate == gump)
				return true;
		}

		return false;
	}

	/**
	 * Accepts only when the group names are equal by equals. Because addGump requires this, all
	 * gumps in a frame share the group of the active one.
	 */
	public boolean willAcceptGump(GroupableGump promoted) {
		if (!isGroupable())
			return false;

		return promoted.defineGroup().equals(accessActiveGroupedGump().defineGroup());
	}

	/**
	 * The gump is appended to the list in tab order. With activate its tab is selected. Either way
	 * the sliding panel scrolls to the new tab.
	 */
	public void addGump(GroupableGump gump, boolean activate) {
		// Both checks throw rather than returning false, so callers are expected to test
		// willAcceptGump first.
		if (!isGroupable())
			throw new UnsupportedOperationException("can't add GroupableGump if frame not groupable in first place");

		if (!willAcceptGump(gump))
			throw new UnsupportedOperationException("can't add GroupableGump if that's not acceptable");

		// Appended to gumps before its tab is added, so list and tab indexes stay aligned.
		this.gumps.add(gump);

		GumpTab gumpTab = addTab(gump, activate);

		this.validate();
		this.repaint();
		// Scrolls the tab strip even when the new tab is not activated.
		slidingPanel.makeVisible(gumpTab);
	}

	/**
	 * Swaps the CENTER content only when it differs, then activates the gump every time, also when
	 * its tab is reselected.
	 */
	private void showGump(TabletopGump gump) {
		JComponent gumpContent = gump.accessGumpContent();

		if (gumpContent != this.gumpContent) {
			if (null != this.gumpContent)
				this.contentPanel.remove(this.gumpContent);

			this.contentPanel.add(gumpContent, BorderLayout.CENTER);

			this.gumpContent = gumpContent;
		}

		gump.activate();

		validate();
		repaint();
	}

	/**
	 * Assigns this frame to the gump before the tab exists, because the GumpTab constructor may
	 * call doClick, which shows and activates the gump at once.
	 */
	private GumpTab addTab(TabletopGump gump, boolean activate) {
		gump.assignFrame(this);

		GumpTab gumpTab = new GumpTab(gump, activate);
		tabArea.add(gumpTab);
		return gumpTab;
	}

	/**
	 * One tab per grouped gump: a toggle button in tabGroup whose action shows the gump and whose
	 * close action removes it.
	 */
	private class GumpTab extends JComponent {
		private final TabletopGump gump;
		private final JToggleButton toggle;

		private GumpTab(TabletopGump gump, boolean activate) {
			this.gump = gump;

			// Tab itself
			this.toggle = LAF.ToggleButton.gumpTab(new GumpTabAction(), new CloseGumpAction());
			tabGroup.add(toggle);

			// Tab in panel
			this.setLayout(new BorderLayout());
			this.add(toggle, BorderLayout.CENTER);

			if (activate) {
				// doClick selects the toggle and fires GumpTabAction, which shows the gump;
				// without activate the tab is added unselected and the current gump stays visible.
				this.toggle.doClick();
			} else
				LoggingManager.debug(TabletopGumpFrame.class, "Tab added but not toFront");
		}

		private void refreshTitle() {
			this.toggle.setText(this.gump.accessTitle());
		}

		/**
		 * Finds this tab's position in tabArea and removes the tab and its gump from both lists;
		 * throws if the tab is not there.
		 */
		private void closeTab() {
			if (!isGroupable())
				throw new UnsupportedOperationException("only supported for groupables");

			Component[] tabs = tabArea.getComponents();
			// Counted before anything is removed, so 1 means this is the frame's last gump.
			int gumps = TabletopGumpFrame.this.gumps.size();

			for (int i = 0; i < tabs.length; i++) {
				if (this != tabs[i])
					continue;

				// Listeners hear of the removal before any state changes, also on the last-gump
				// path.
				accessTabletop().notifyListenersGumpRemoved(gump);

				// Closing the last gump removes the whole frame; tabs and list are left as they
				// are.
				if (gumps == 1) {
					selfDestruct();
					return;
				}

				// Read before removal, because removing the tab drops it from tabGroup.
				boolean wasActive = toggle.isSelected();
				TabletopGumpFrame.this.gumps.remove(gump);
				tabGroup.remove(toggle);
				tabArea.remove(i);

				// If was active: switch to next
				if (wasActive) {
					// tabs still has the old length. Closing active index 2 of 3 steps i back to
					// 1, the new last gump; closing active index 0 of 3 keeps i at 0, which now
					// holds the former second gump.
					if (i == tabs.length - 1)
						i--;
					TabletopGump nextGump = TabletopGumpFrame.this.gumps.get(i);
					showGump(nextGump);
					// setSelected fires no action event, so showGump is called explicitly just
					// before it.
					findTab(nextGump).toggle.setSelected(true);
				} else { // Make sure gui updates
					validate();
					repaint();
				}
				return;
			}

			throw new UnsupportedOperationException("GumpTab not found: " + this);
		}

		/**
		 * Label shows the title, cut to 13 characters plus an ellipsis when it has more than 16; a
		 * 20-character title becomes 14 characters. The tooltip keeps the full title.
		 */
		private class GumpTabAction extends AbstractAction {
			private GumpTabAction() {
				String title = gump.accessTitle();

				putValue(SHORT_DESCRIPTION, title);

				if (title.length() > 16) {
					title = title.substring(0, 13) + "\u2026";
				}

				putValue(NAME, title);
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				showGump(gump);
			}
		}

		/**
		 * Refuses to close the only tab of a ThereMustBeAtLeastOneGroupableGump, lets a
		 * ConfirmOnCloseGroupableGump veto, then closes the tab and returns focus to the tabletop.
		 */
		private class CloseGumpAction extends AbstractAction {
			private CloseGumpAction() {
				putValue(SHORT_DESCRIPTION, "Deletes this Tab and all its content");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// gumps here is the outer frame's list, so this counts tabs in the frame.
				if (gumps.size() == 1 && gump instanceof ThereMustBeAtLeastOneGroupableGump) {
					D20LF.Dlg.showInfo((JComponent) e.getSource(), "You must leave at least one tab.");
					return;
				}

				boolean closeAllowed = true;

				if (gump instanceof ConfirmOnCloseGroupableGump) {
					closeAllowed = ((ConfirmOnCloseGroupableGump) gump).confirmOnClose((JComponent) e.getSource());
				}

				if (closeAllowed) {
					closeTab();
					accessTabletop().requestFocus();
				}
			}
		}
	}

	/**
	 * Looks the gump up by identity among the tabs and closes its tab; throws if the frame is
	 * ungroupable or the gump has no tab.
	 */
	public void closeGroupedGump(TabletopGump gump) {
		if (!isGroupable())
			throw new UnsupportedOperationException("only supported for groupables");

		Component[] comps = tabArea.getComponents();

		for (Component c : comps) {
			GumpTab gt = (GumpTab) c;
			if (gt.gump == gump) {
				gt.closeTab();
				return;
			}
		}

		throw new IllegalArgumentException("didn't find gump: " + gump);
	}

	/**
	 * Scans the tabs from last to first for the selected toggle. If none is selected it logs,
	 * selects the first tab without firing its action, and returns 0.
	 */
	private int activeIndex() {
		if (null == tabArea)
			return 0;

		Component[] tabs = tabArea.getComponents();

		for (int i = tabs.length; i > 0; ) {
			GumpTab t = (GumpTab) tabs[--i];

			if (t.toggle.isSelected())
				return i;
		}

		LoggingManager.warn(TabletopGumpFrame.class, "Recovered from no toggle selection");
		((GumpTab) tabs[0]).toggle.setSelected(true);
		return 0;
	}

	/**
	 * Shrinks the frame to fit the tabletop and shifts it back inside. Example with the tabletop
	 * at the origin, 800 wide: a 300-wide frame at x -50 overlaps by 250, so deltaW is 50 and it
	 * moves right to 0; at x 600 the overlap is 200, deltaW is 100 and it moves left to 500.
	 */
	public void forceGumpIntoView() {
		Rectangle container = accessTabletop().getBounds();
		Rectangle currConstraint = getBounds();

		int targetWidth = Math.min(currConstraint.width, container.width);
		int targetHeight = Math.min(currConstraint.height, container.height);


		// Difference between the wanted size and how much of the frame currently lies inside the
		// tabletop.
		int deltaW = targetWidth - container.intersection(currConstraint).width;
		int deltaH = targetHeight - container.intersection(currConstraint).height;

		int tX = 0;
		// A frame hanging off the left or top edge moves forward; otherwise it is taken to hang
		// off the far edge and moves back.
		if (deltaW != 0) {
			if (currConstraint.x < 0)
				tX = deltaW;
			else
				tX = -deltaW;
		}

		int tY = 0;
		if (deltaH != 0) {
			if (currConstraint.y < 0)
				tY = deltaH;
			else
				tY = -deltaH;
		}

		Point p = getLocation();
		p.translate(tX, tY);
		setBounds(p.x, p.y, targetWidth, targetHeight);

		repaint();
	}

	/**
	 * Moves the frame out from under the main menu button in the top left corner.
	 */
	public void pushGumpAwayFromSafeZones() {
		// The safe zone is a rectangle at the origin sized like the main menu button's icon;
		// nothing happens unless the frame overlaps it.
		Icon icon = tabletopView.accessApp().accessMenu().accessMainButton().getIcon();
		int width = icon.getIconWidth(), height = icon.getIconHeight();

		Rectangle safe = new Rectangle(width, height);
		Rectangle c = getBounds();

		Rectangle u = safe.intersection(c);
		if (u.width > 0 && u.height > 0) {
			Point p = getLocation();

			// With a 40x40 icon, a frame at (5,30) overlaps 35x10 and moves down to (5,40); one at
			// (30,10) overlaps 10x30 and goes to (30,40); equal overlaps shift by both. If the
			// overlap spans the full icon width or height, the frame jumps to (40,40).
			if (u.width < width && u.height < height) {
				if (u.width > u.height)
					p.translate(0, u.height);
				else if (u.height > u.width)
					p.setLocation(width - u.width, height);
				else
					p.translate(u.width, u.height);
			} else
				p.setLocation(width, height);

			setLocation(p);
			repaint();
		}
	}

	private Rectangle copyBounds() {
		return new Rectangle(getBounds());
	}

	/**
	 * Stores the current location and size in the model and registers the model with the persist
	 * model under the current title text.
	 */
	private void persistBounds() {
		TabletopGumpPersistModel manager = accessTabletop().accessFramesPersistModel();

		Point location = getLocation();
		Rectangle bounds = copyBounds();
		bounds.setLocation(location);

		String title = this.titleLabel.getText();

		this.model.setBounds(bounds);

		manager.assignModel(title, model);
	}

	/**
	 * Throws rather than returning null when the gump has no tab.
	 */
	private GumpTab findTab(TabletopGump gump) {
		Component[] tabs = tabArea.getComponents();

		for (int i = 0; i < tabs.length; i++) {
			GumpTab tab = (GumpTab) tabs[i];

			if (tab.gump == gump)
				return tab;
		}

		throw new IllegalArgumentException("Gump not found to have a tab: " + gump);
	}

	/**
	 * Decides how a border widget tiles its image and what preferred size it asks for.
	 */
	private interface PaintStrategy {
		Dimension preferredSize(Dimension componentDimension);

		void paint(Graphics g, JComponent definer, Image i, Dimension d);
	}

	/**
	 * Draws the image once at its natural size; used for corners.
	 */
	private static class FixedPaint implements PaintStrategy {
		@Override
		public void paint(Graphics g, JComponent definer, Image i, Dimension d) {
			g.drawImage(i, 0, 0, definer);
		}

		@Override
		public Dimension preferredSize(Dimension d) {
			return new Dimension(d.width, d.height);
		}
	}

	/**
	 * Repeats the image across the widget's width; a preferred width of 0 lets the layout stretch
	 * the widget to whatever width it gets.
	 */
	private static class FillHorizontalPaint implements PaintStrategy {
		@Override
		public void paint(Graphics g, JComponent definer, Image i, Dimension d) {
			Dimension size = definer.getSize();

			for (int x = 0; x < size.width; x += d.width) {
				g.drawImage(i, x, 0, definer);
			}
		}

		@Override
		public Dimension preferredSize(Dimension componentDimension) {
			return new Dimension(0, componentDimension.height);
		}
	}

	/**
	 * Repeats the image down the widget's height; the preferred height of 0 leaves the height to
	 * the layout.
	 */
	private static class FillVerticalPaint implements PaintStrategy {
		@Override
		public void paint(Graphics g, JComponent definer, Image i, Dimension d) {
			Dimension size = definer.getSize();

			for (int y = 0; y < size.height; y += d.height) {
				g.drawImage(i, 0, y, definer);
			}
		}

		@Override
		public Dimension preferredSize(Dimension componentDimension) {
			return new Dimension(componentDimension.width, 0);
		}
	}

	/**
	 * Keys for the top, header top and bottom edges tile horizontally, the left and right edges
	 * tile vertically, and every other key draws once.
	 */
	private static PaintStrategy strategyFor(String imageKey) {
		if ("frames-topmiddle-header".equals(imageKey) || "frames-topmiddle".equals(imageKey) || "frames-bottommiddle".equals(imageKey))
			return new FillHorizontalPaint();

		if ("frames-middleleft".equals(imageKey) || "frames-middleright".equals(imageKey))
			return new FillVerticalPaint();

		return new FixedPaint();
	}

	/**
	 * Image keys for the nine border pieces; the -header corners and middle form the top row in
	 * buildFrame, while wrap uses the plain top row.
	 */
	private interface ImageKey {
		String
				PRE = "frames-",
				NW = PRE + "topleft",
				N = PRE + "topmiddle",
				NE = PRE + "topright",
				NWH = PRE + "topleft-header",
				NH = PRE + "topmiddle-header",
				NEH = PRE + "topright-header",
				W = PRE + "middleleft",
				E = PRE + "middleright",
				SW = PRE + "bottomleft",
				S = PRE + "bottommiddle",
				SE = PRE + "bottomright";
	}

	/**
	 * A border piece that paints one image through its PaintStrategy and, if given a
	 * MouseStrategy, forwards mouse input to it.
	 */
	private static class FrameWidget extends JComponent {
		private final Image image;
		private final Dimension size;

		private final PaintStrategy paintStrategy;

		private final MouseStrategy mouseStrategy;

		private FrameWidget(String imageKey) {
			this(imageKey, null, null);
		}

		private FrameWidget(String imageKey, MouseStrategy mouser, Cursor desired) {
			ImageIcon icon = LAF.GumpFrame.loadIcon(imageKey);

			this.image = icon.getImage();
			this.size = new Dimension(icon.getIconWidth(), icon.getIconHeight());
			this.mouseStrategy = mouser;

			// Without a strategy an empty listener is installed, so clicks on the border stop at
			// the widget rather than reaching components behind it.
			if (null != mouser) {
				Mouser m = new Mouser();
				addMouseListener(m);
				addMouseMotionListener(m);
			} else
				addMouseListener(new InertMouser());

			this.paintStrategy = strategyFor(imageKey);

			// Sets the preferred size once from the icon size; the image is not reloaded later.
			setPreferredSize(paintStrategy.preferredSize(this.size));

			if (null != desired)
				setCursor(desired);
		}

		@Override
		public final // don't allow overrides
		void paintComponent(Graphics g) {
			super.paintComponent(g);

			paintStrategy.paint(g, this, this.image, this.size);
		}

		private static final class InertMouser extends MouseAdapter {
		}

		/**
		 * Forwards press, release, drag and move; mouseEntered is not forwarded, so onEnter is not
		 * reached through this listener.
		 */
		private class Mouser implements MouseListener, MouseMotionListener {
			@Override
			public void mouseClicked(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
				mouseStrategy.onPress(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				mouseStrategy.onRelease(e);
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				mouseStrategy.onDrag(e);
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				mouseStrategy.onMove(e);
			}

		}
	}

	/**
	 * Mouse callbacks for one border widget; the resize strategies keep drag state between onPress
	 * and onRelease.
	 */
	private interface MouseStrategy {
		void onPress(MouseEvent e);

		void onRelease(MouseEvent e);

		void onMove(MouseEvent e);

		void onDrag(MouseEvent e);

		void onEnter(MouseEvent e);
	}

	/**
	 * A grouped frame is titled by its group name, any other by the gump's own title.
	 */
	public static String resolveTitle(TabletopGump gump) {
		return gump instanceof GroupableGump ? ((GroupableGump) gump).defineGroup() : gump.accessTitle();
	}

	public String resolveTitle() {
		return resolveTitle(accessActiveGump());
	}

	/**
	 * An axis is resizable only when the first gump's minimum and maximum differ on it; index 0 is
	 * width, index 1 is height.
	 */
	private boolean[] resizableAxes() {
		TabletopGump gump = accessFirstGump();

		Dimension min = gump.defineMinimumSize();
		Dimension max = gump.defineMaximumSize();

		boolean canX = min.width != max.width;
		boolean canY = min.height != max.height;

		return new boolean[]{canX, canY};
	}

	/**
	 * Builds the header and the eight border widgets around contentPanel, wiring resize strategies
	 * only on axes the first gump allows. Returns the border thickness as insets: top and bottom
	 * row heights, left and right column widths.
	 */
	private Insets buildFrame(TabletopGump gump) {
		JButton btnHide = LAF.Button.png("hide", new HideAction());
		btnHide.setFocusable(false);

		JButton btnX = LAF.Button.png("close", new CloseAction());
		btnX.setFocusable(false);

		// buildContextMenu is called once here to decide whether the button exists, and again on
		// each click so the menu is rebuilt fresh.
		boolean hasContextMenu = null != gump.buildContextMenu();
		JButton btnMenu = null;
		if (hasContextMenu) {
			class ContextMenuAction extends AbstractAction {
				@Override
				public void actionPerformed(ActionEvent e) {
					JPopupMenu popup = D20LF.Mn.popup();

					// A null entry in the list becomes a separator.
					for (JMenuItem item : gump.buildContextMenu())
						if (null != item)
							popup.add(item);
						else
							popup.addSeparator();

					JButton source = (JButton) e.getSource();
					// Opens the popup just below the button.
					popup.show(source, 0, source.getPreferredSize().height);
				}
			}
			btnMenu = LAF.Button.png("pulldown", new ContextMenuAction());
		}

		boolean[] resizableAxes = resizableAxes();
		boolean resizeX = resizableAxes[0];
		boolean resizeY = resizableAxes[1];

		boolean resizeXY = resizeX && resizeY;
		boolean resizeAny = resizeX || resizeY;

		// The header drags the whole frame; its top strip also resizes from the top edge.
		FrameWidget header = new FrameWidget(ImageKey.NH, new MouseStrategy_Move(), null);
		header.setLayout(new BorderLayout(4, 0));
		titleLabel.setForeground(Color.YELLOW);
		titleLabel.setVerticalAlignment(SwingConstants.CENTER);
		titleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));

		JComponent windowButtons = PanelFactory.newClearPanel();
		windowButtons.add(btnHide, BorderLayout.WEST);
		windowButtons.add(btnX, BorderLayout.EAST);

		if (null != btnMenu)
			header.add(btnMenu, BorderLayout.WEST);
		header.add(titleLabel, BorderLayout.CENTER);
		header.add(PanelFactory.newFloatingPanelV(windowButtons), BorderLayout.EAST);
		header.setBorder(BorderFactory.createEmptyBorder(0, 2, 1, 0));

		// TOP
		JComponent topPanel = PanelFactory.newClearPanel();

		// Corners resize only when both axes are resizable; otherwise they get no strategy and no
		// resize cursor.
		FrameWidget tl = new FrameWidget(ImageKey.NWH, resizeXY ? new MouseStrategy_ResizeNW() : null, resizeXY ? new Cursor(Cursor.NW_RESIZE_CURSOR) : null);
		topPanel.add(tl, BorderLayout.WEST);

		topPanel.add(header, BorderLayout.CENTER);

		FrameWidget tr = new FrameWidget(ImageKey.NEH, resizeXY ? new MouseStrategy_ResizeNE() : null, resizeXY ? new Cursor(Cursor.NE_RESIZE_CURSOR) : null);
		topPanel.add(tr, BorderLayout.EAST);

		int heightTop = topPanel.getPreferredSize().height;

		// MIDDLE
		JComponent midPanel = PanelFactory.newClearPanel();

		// Side edges resize width only, and only when width is resizable.
		FrameWidget ml = new FrameWidget(ImageKey.W, resizeX ? new MouseStrategy_ResizeW() : null, resizeX ? new Cursor(Cursor.W_RESIZE_CURSOR) : null);
		int widthWest = ml.getPreferredSize().width;
		midPanel.add(ml, BorderLayout.WEST);

		midPanel.add(this.contentPanel, BorderLayout.CENTER);

		FrameWidget mr = new FrameWidget(ImageKey.E, resizeX ? new MouseStrategy_ResizeE() : null, resizeX ? new Cursor(Cursor.E_RESIZE_CURSOR) : null);
		int widthEast = mr.getPreferredSize().width;
		midPanel.add(mr, BorderLayout.EAST);

		// Bottom
		JComponent bottomPanel = PanelFactory.newClearPanel();

		FrameWidget ll = new FrameWidget(ImageKey.SW, resizeXY ? new MouseStrategy_ResizeSW() : null, resizeXY ? new Cursor(Cursor.SW_RESIZE_CURSOR) : null);
		bottomPanel.add(ll, BorderLayout.WEST);

		// The bottom edge resizes height only, and only when height is resizable.
		FrameWidget lc = new FrameWidget(ImageKey.S, resizeY ? new MouseStrategy_ResizeS() : null, resizeY ? new Cursor(Cursor.S_RESIZE_CURSOR) : null);
		bottomPanel.add(lc, BorderLayout.CENTER);

		FrameWidget lr = new FrameWidget(ImageKey.SE, resizeXY ? new MouseStrategy_ResizeSE() : null, resizeXY ? new Cursor(Cursor.SE_RESIZE_CURSOR) : null);
		bottomPanel.add(lr, BorderLayout.EAST);

		int heightBottom = bottomPanel.getPreferredSize().height;

		// Compile result
		setLayout(new BorderLayout());
		// On touch devices a resizable frame is wrapped in a TouchStack that adds a corner drag
		// handle above the content.
		if (resizeAny && AbstractApp.isTouch()) {
			JComponent theContent = LAF.Area.clear();
			theContent.add(topPanel, BorderLayout.NORTH);
			theContent.add(midPanel, BorderLayout.CENTER);
			theContent.add(bottomPanel, BorderLayout.SOUTH);

			TouchStack stack = new TouchStack(theContent);

			add(stack, BorderLayout.CENTER);
		} else {
			add(topPanel, BorderLayout.NORTH);
			add(midPanel, BorderLayout.CENTER);
			add(bottomPanel, BorderLayout.SOUTH);
		}

		return new Insets(heightTop, widthWest, heightBottom, widthEast);
	}

	/**
	 * Base for the edge and corner strategies. Press records the screen point and the frame
	 * bounds, each drag hands the total offset since press to applyDelta, and release pushes the
	 * frame off the safe zone.
	 */
	private abstract class MouseStrategy_Resize implements MouseStrategy {
		private final boolean allowX, allowY;

		private MouseStrategy_Resize(boolean allowX, boolean allowY) {
			this.allowX = allowX;
			this.allowY = allowY;
		}

		protected abstract void applyDelta(int x, int y);

		private Point anchor = null;
		private Rectangle startBounds = null;

		/**
		 * Returns a copy so applyDelta can change it without altering the bounds recorded at
		 * press.
		 */
		protected final Rectangle lastKnownBounds() {
			return new Rectangle(this.startBounds);
		}

		@Override
		public void onPress(MouseEvent e) {
			demandSelf();// Bring to front!!

			this.anchor = e.getLocationOnScreen();
			// The bounds are captured once, so each drag step starts from the same rectangle and
			// rounding cannot build up.
			this.startBounds = getBounds();
		}

		@Override
		public void onRelease(MouseEvent e) {
			pushGumpAwayFromSafeZones();

			this.anchor = null;
			this.startBounds = null;
		}

		@Override
		public void onMove(MouseEvent e) {
		}

		@Override
		public void onDrag(MouseEvent e) {
			Point current = e.getLocationOnScreen();
			if (null == current) {
				LoggingManager.severe(MouseStrategy_Resize.class, "current unexpectedly null");
				return;
			}

			if (null == this.anchor) {
				LoggingManager.severe(MouseStrategy_Resize.class, "_anchor unexpectedly null");
				return;
			}

			// Screen coordinates are used because the widget itself moves as the frame resizes.
			// Example: press at (500,300), drag to (520,290) gives delta (20,-10).
			Point delta = new Point(current.x - this.anchor.x, current.y - this.anchor.y);

			if (!this.allowX)
				delta.x = 0;
			if (!this.allowY)
				delta.y = 0;

			// Also true when the blocked axis holds the only movement, so nothing is laid out or
			// persisted.
			if (0 == delta.x && 0 == delta.y)
				return;

			applyDelta(delta.x, delta.y);

			validate();
			repaint();
			// Persisted on every drag step, not only on release.
			persistBounds();
		}

		@Override
		public void onEnter(MouseEvent e) {
		}
	}

	/**
	 * Top-left corner: moves x and y by the delta and shrinks the size by the same amount, so the
	 * bottom-right corner stays put.
	 */
	private class MouseStrategy_ResizeNW extends MouseStrategy_Resize {
		private MouseStrategy_ResizeNW() {
			super(true, true);
		}

		@Override
		protected void applyDelta(int dx, int dy) {
			Rectangle b = lastKnownBounds();
			int minW = minWidth(), minH = minHeight();
			int maxW = maxWidth(), maxH = maxHeight();

			// If the new left or top edge would reach 0 or less, the whole step is skipped and the
			// frame keeps its previous bounds.
			b.x += dx;
			if (b.x <= 0)
				return;
			b.y += dy;
			if (b.y <= 0)
				return;

			b.width -= dx;
			// Clamping shifts x back so the right edge holds. Example: start (100,100,300,200),
			// min width 200, dx 150: x 250 and width 150, so x moves back 50 to 200 and width
			// becomes 200, leaving the right edge at 400.
			if (b.width < minW) {
				int delta = minW - b.width;
				b.x -= delta;
				b.width = minW;
			} else if (b.width > maxW) {
				int delta = b.width - maxW;
				b.x += delta;
				b.width = maxW;
			}

			b.height -= dy;
			if (b.height < minH) {
				int delta = minH - b.height;
				b.y -= delta;
				b.height = minH;
			} else if (b.height > maxH) {
				int delta = b.height - maxH;
				b.y += delta;
				b.height = maxH;
			}

			setBounds(b);
		}
	}

	/**
	 * Bottom edge: height from press plus dy, clamped to the limits and then so the bottom stays
	 * within the tabletop. Example: y 500 on a tabletop 700 high, dragged height 300, becomes 200.
	 */
	private class MouseStrategy_ResizeS extends MouseStrategy_Resize {
		private MouseStrategy_ResizeS() {
			super(false, true);
		}

		@Override
		protected void applyDelta(int dx, int dy) {
			Dimension d = lastKnownBounds().getSize();
			int minH = minHeight();
			int maxH = maxHeight();

			d.height += dy;
			if (d.height < minH)
				d.height = minH;
			else if (d.height > maxH)
				d.height = maxH;

			Dimension t = accessTabletop().getSize();

			Rectangle b = lastKnownBounds().getBounds();
			if (b.y + d.height > t.height)
				d.height = t.height - b.y;

			setSize(d);
		}
	}

	/**
	 * Bottom-right corner: grows from the fixed top-left, clamped to the limits and then to the
	 * tabletop's right and bottom edges.
	 */
	private class MouseStrategy_ResizeSE extends MouseStrategy_Resize {
		private MouseStrategy_ResizeSE() {
			super(true, true);
		}

		@Override
		protected void applyDelta(int dx, int dy) {
			Dimension d = lastKnownBounds().getSize();

			int minW = minWidth(), minH = minHeight();
			int maxW = maxWidth(), maxH = maxHeight();

			d.width += dx;
			if (d.width < minW)
				d.width = minW;
			else if (d.width > maxW)
				d.width = maxW;

			d.height += dy;

			if (d.height < minH)
				d.height = minH;
			else if (d.height > maxH)
				d.height = maxH;

			Dimension t = accessTabletop().getSize();

			Rectangle b = lastKnownBounds().getBounds();

			if (b.y + d.height > t.height)
				d.height = t.height - b.y;

			if (b.x + d.width > t.width)
				d.width = t.width - b.x;

			setSize(d);
		}
	}

	/**
	 * Left edge: x moves with dx and width shrinks by it, clamped so the right edge holds; a step
	 * that puts x at 0 or less is skipped.
	 */
	private class MouseStrategy_ResizeW extends MouseStrategy_Resize {
		private MouseStrategy_ResizeW() {
			super(true, false);
		}

		@Override
		protected void applyDelta(int dx, int dy) {
			Rectangle b = lastKnownBounds();

			int minW = minWidth();
			int maxW = maxWidth();

			b.x += dx;

			if (b.x <= 0)
				return;

			b.width -= dx;
			if (b.width < minW) {
				int delta = minW - b.width;
				b.x -= delta;
				b.width = minW;
			} else if (b.width > maxW) {
				int delta = b.width - maxW;
				b.x += delta;
				b.width = maxW;
			}

			setBounds(b);
		}
	}

	/**
	 * Top-right corner: width grows to the right with clamping to the tabletop's right edge, while
	 * the top edge moves as in the NW case; a step that puts y at 0 or less is skipped.
	 */
	private class MouseStrategy_ResizeNE extends MouseStrategy_Resize {
		private MouseStrategy_ResizeNE() {
			super(true, true);
		}

		@Override
		protected void applyDelta(int dx, int dy) {
			Rectangle b = lastKnownBounds();

			int minW = minWidth(), minH = minHeight();
			int maxW = maxWidth(), maxH = maxHeight();

			b.y += dy;
			if (b.y <= 0)
				return;

			b.width += dx;
			if (b.width < minW)
				b.width = minW;
			else if (b.width > maxW)
				b.width = maxW;

			Dimension t = accessTabletop().getSize();
			Rectangle bb = lastKnownBounds().getBounds();
			if (bb.x + b.width > t.width)
				b.width = t.width - bb.x;

			b.height -= dy;
			if (b.height < minH) {
				int delta = minH - b.height;
				b.y -= delta;
				b.height = minH;
			} else if (b.height > maxH) {
				int delta = b.height - maxH;
				b.y += delta;
				b.height = maxH;
			}

			setBounds(b);
		}
	}

	/**
	 * Moves the frame on header drags; a press inside the top strip instead starts a top-edge
	 * resize through the base class.
	 */
	private class MouseStrategy_Move extends MouseStrategy_Resize {
		private Point dragAnchor = null;
		private boolean onResizeEdge = false;

		/**
		 * The top 5 pixels of the header count as a resize edge only when height is resizable.
		 */
		private boolean inTitleBar(Point mouseLocation) {
			return mouseLocation.y < 5 && resizableAxes()[1];
		}

		private final Cursor resizeCursor = new Cursor(Cursor.N_RESIZE_CURSOR);

		private MouseStrategy_Move() {
			super(false, true);
		}

		@Override
		public void onPress(MouseEvent e) {
			Point p = e.getPoint();

			// Chosen once at press and kept until release, so a drag does not switch mode when the
			// pointer leaves the strip.
			this.onResizeEdge = inTitleBar(p);

			if (!this.onResizeEdge) {
				demandSelf();// Bring to front!!
				this.dragAnchor = p;
			} else {
				this.dragAnchor = null;
				// The base onPress also brings the frame to front and records the screen anchor
				// for the resize.
				super.onPress(e);
			}
		}

		@Override
		public void onRelease(MouseEvent e) {
			pushGumpAwayFromSafeZones();
			this.onResizeEdge = false;
			this.dragAnchor = null;
		}

		@Override
		public void onMove(MouseEvent e) {
			// Shows the vertical resize cursor only over the top strip and resets it to the
			// inherited cursor elsewhere.
			FrameWidget resizer = (FrameWidget) e.getSource();
			boolean atTitleBar = inTitleBar(e.getPoint());

			if (atTitleBar) {
				if (this.resizeCursor != resizer.getCursor())
					resizer.setCursor(this.resizeCursor);
			} else {
				if (this.resizeCursor == resizer.getCursor())
					resizer.setCursor(null);
			}
		}

		@Override
		public void onDrag(MouseEvent e) {
			if (!this.onResizeEdge) {
				Point mouseP = e.getPoint();

				Point delta = new Point(mouseP.x - this.dragAnchor.x, mouseP.y - this.dragAnchor.y);

				if (0 == delta.x && 0 == delta.y)
					return;

				Point location = getLocation();
				location.translate(delta.x, delta.y);
				setLocation(location);
				repaint();

				// Header coordinates shift with the frame, so mouseP minus delta equals the press
				// point again; the anchor stays at the original grab spot and the next delta stays
				// relative to it.
				this.dragAnchor = mouseP;
				this.dragAnchor.translate(-delta.x, -delta.y);
				persistBounds();
			} else {
				super.onDrag(e);
			}
		}

		@Override
		public void onEnter(MouseEvent e) {
			onMove(e);
		}

		/**
		 * Top-edge resize: y moves by dy and height shrinks by it, with clamping shifting y so the
		 * bottom edge holds. Unlike the other top-edge cases there is no check on y.
		 */
		@Override
		protected void applyDelta(int dx, int dy) {
			Rectangle b = lastKnownBounds();

			int minH = minHeight(), maxH = maxHeight();

			b.y += dy;
			b.height -= dy;
			if (b.height < minH) {
				int delta = minH - b.height;
				b.y -= delta;
				b.height = minH;
			} else if (b.height > maxH) {
				int delta = b.height - maxH;
				b.y += delta;
				b.height = maxH;
			}

			setBounds(b);
		}
	}

	/**
	 * Right edge: width from press plus dx, clamped to the limits and then so the right edge stays
	 * within the tabletop.
	 */
	private class MouseStrategy_ResizeE extends MouseStrategy_Resize {
		private MouseStrategy_ResizeE() {
			super(true, false);
		}

		@Override
		protected void applyDelta(int dx, int dy) {
			Dimension d = lastKnownBounds().getSize();

			int minW = minWidth();
			int maxW = maxWidth();

			d.width += dx;
			if (d.width < minW)
				d.width = minW;
			else if (d.width > maxW)
				d.width = maxW;

			Dimension t = accessTabletop().getSize();

			Rectangle b = lastKnownBounds().getBounds();
			if (b.x + d.width > t.width)
				d.width = t.width - b.x;

			setSize(d);
		}
	}

	/**
	 * Bottom-left corner: the left edge moves as in the W case, and the height grows downward,
	 * clamped to the limits and the tabletop's bottom edge.
	 */
	private class MouseStrategy_ResizeSW extends MouseStrategy_Resize {
		private MouseStrategy_ResizeSW() {
			super(true, true);
		}

		@Override
		protected void applyDelta(int dx, int dy) {
			Rectangle b = lastKnownBounds();

			int minW = minWidth(), minH = minHeight();
			int maxW = maxWidth(), maxH = maxHeight();

			b.x += dx;
			if (b.x <= 0)
				return;

			b.width -= dx;
			if (b.width < minW) {
				int delta = minW - b.width;
				b.x -= delta;
				b.width = minW;
			} else if (b.width > maxW) {
				int delta = b.width - maxW;
				b.x += delta;
				b.width = maxW;
			}

			b.height += dy;
			if (b.height < minH)
				b.height = minH;
			else if (b.height > maxH)
				b.height = maxH;

			Dimension t = accessTabletop().getSize();
			Rectangle bb = lastKnownBounds().getBounds();
			if (bb.y + b.height > t.height)
				b.height = t.height - bb.y;

			setBounds(b);
		}
	}

	/**
	 * Size limits always come from the first gump, even when another tab is active.
	 */
	private int minWidth() {
		Dimension d = accessFirstGump().defineMinimumSize();
		return d.width;
	}

	private int minHeight() {
		Dimension d = accessFirstGump().defineMinimumSize();
		return d.height;
	}

	private int maxWidth() {
		Dimension d = accessFirstGump().defineMaximumSize();
		return d.width;
	}

	private int maxHeight() {
		Dimension d = accessFirstGump().defineMaximumSize();
		return d.height;
	}

	/**
	 * Throws unless the gump is in this frame by identity; then shows it and selects its tab,
	 * which needs a groupable frame.
	 */
	public void demandGump(TabletopGump gump) {
		boolean valid = false;
		for (TabletopGump g : this.gumps) {
			if (gump == g) {
				valid = true;
				break;
			}
		}

		if (!valid)
			throw new IllegalArgumentException("gump not housed by this frame: " + gump);

		showGump(gump);
		// setSelected fires no action event, so showGump above does the actual switch.
		findTab(gump).toggle.setSelected(true);
	}

	public void demandSelf() {
		demandSelf(true);
	}

	/**
	 * Delegates to the tabletop; resize and move presses call the no-argument form to bring the
	 * frame to front.
	 */
	public void demandSelf(boolean setAfterGamePanel) {
		accessTabletop().demandFrame(this, setAfterGamePanel);
	}

	/**
	 * Does nothing for ungroupable frames; the walker gets a new list in tab order.
	 */
	public void walkGroupedGumps(GroupedGumpWalker walker) {
		if (!isGroupable())
			return;

		ArrayList<GroupableGump> gumps = new ArrayList<>(this.gumps.size());
		for (TabletopGump g : this.gumps)
			gumps.add((GroupableGump) g);

		walker.walk(gumps);
	}

	/**
	 * Hiding removes the frame through selfDestruct without closing its gumps' tabs.
	 */
	private class HideAction extends AbstractAction {
		private HideAction() {
			putValue(SHORT_DESCRIPTION, "Hide");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			selfDestruct();
		}
	}

	private class CloseAction extends AbstractAction {
		private CloseAction() {
			putValue(SHORT_DESCRIPTION, "Close");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (isGroupable()) {
				// Iterates a copy because closeGroupedGump removes entries from the live list.
				// Permanent gumps remove their frame from the tabletop; the others close their
				// tab, and the last one removes the frame.
				ArrayList<TabletopGump> gumps = new ArrayList<>(TabletopGumpFrame.this.gumps);
				Iterator<TabletopGump> iter = gumps.iterator();

				while (iter.hasNext()) {
					TabletopGump gump = iter.next();
					if (gump.isPermanent())
						accessTabletop().removeGumpFrame(gump.accessFrame());
					else
						closeGroupedGump(gump);
				}
			} else
				selfDestruct();
		}
	}

	private class MenuAction extends AbstractAction {
		private MenuAction() {
			putValue(SHORT_DESCRIPTION, "Context Menu");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			JPopupMenu popup = D20LF.Mn.popup();

			ArrayList<JMenuItem> items = accessActiveGump().buildContextMenu();
			if (null == items || items.isEmpty())
				popup.add(D20LF.Mn.menuItem_Disabled("Context menu coming soon"));
			else
				for (JMenuItem item : items)
					popup.add(item);

			popup.show(contentPanel, 0, 0);
		}
	}

	/**
	 * Deactivates the active gump, marks the model inactive, stores the current bounds in it, then
	 * removes the frame from the tabletop; the constructor reads the bounds back from the model.
	 */
	public void selfDestruct() {
		TabletopGump gump = accessActiveGump();
		if (null != gump)
			gump.deactivate();

		Rectangle liveBounds = getBounds();
		Rectangle bounds = copyBounds();

		this.model.setActive(false);

		liveBounds.width = bounds.width;
		liveBounds.height = bounds.height;
		this.model.setBounds(liveBounds);

		accessTabletop().removeGumpFrame(this);
	}

	protected TabletopAndGumpView accessTabletop() {
		return this.tabletopView;
	}

	/**
	 * True while the frame has a parent, that is, while it is placed on the tabletop.
	 */
	public boolean isOnTabletop() {
		return null != getParent();
	}

	/**
	 * A border piece with no mouse strategy and no resize cursor.
	 */
	public static FrameWidget buildInertWidget(String frameKey) {
		return new FrameWidget(frameKey);
	}

	/**
	 * Puts the plain border pieces around any component, without header, buttons or resizing.
	 */
	public static JComponent wrap(JComponent c) {
		JComponent top = PanelFactory.newClearPanel();
		top.add(TabletopGumpFrame.buildInertWidget(ImageKey.NW), BorderLayout.WEST);
		top.add(TabletopGumpFrame.buildInertWidget(ImageKey.N), BorderLayout.CENTER);
		top.add(TabletopGumpFrame.buildInertWidget(ImageKey.NE), BorderLayout.EAST);

		JComponent middle = PanelFactory.newClearPanel();
		middle.add(TabletopGumpFrame.buildInertWidget(ImageKey.W), BorderLayout.WEST);
		middle.add(c, BorderLayout.CENTER);
		middle.add(TabletopGumpFrame.buildInertWidget(ImageKey.E), BorderLayout.EAST);

		JComponent bottom = PanelFactory.newClearPanel();
		bottom.add(TabletopGumpFrame.buildInertWidget(ImageKey.SW), BorderLayout.WEST);
		bottom.add(TabletopGumpFrame.buildInertWidget(ImageKey.S), BorderLayout.CENTER);
		bottom.add(TabletopGumpFrame.buildInertWidget(ImageKey.SE), BorderLayout.EAST);

		JComponent eAssembly = PanelFactory.newClearPanel();
		eAssembly.add(top, BorderLayout.NORTH);
		eAssembly.add(middle, BorderLayout.CENTER);
		eAssembly.add(bottom, BorderLayout.SOUTH);

		return eAssembly;
	}

	/**
	 * Fills the background with the first gump's tint before the children paint, so the border
	 * images sit on it.
	 */
	@Override
	protected void paintChildren(Graphics g) {
		Dimension size = getSize();
		AbstractApp entity = accessTabletop().accessApp();

		Color tint = accessFirstGump().accessTint();

		if (entity.accessPreferences().accessBoolean("opaqueGump")) {
			// With the opaque preference the tint's alpha is dropped and the whole area is filled.
			g.setColor(new Color(tint.getRed(), tint.getGreen(), tint.getBlue()));
			g.fillRoundRect(0, 0, size.width, size.height, 4, 4);
		} else {
			g.setColor(tint);
			// Otherwise the translucent fill is inset by 4 pixels on the sides and bottom and by
			// 20 at the top.
			g.fillRoundRect(4, 20, size.width - 8, size.height - 24, 4, 4);
		}

		super.paintChildren(g);
	}

	/**
	 * Stacks the frame's content under a TouchLayer and sizes both to fill the stack.
	 */
	private class TouchStack extends JLayeredPane {
		private final JComponent content;

		TouchStack(JComponent content) {
			this.content = content;

			add(this.content, DEFAULT_LAYER);
			// Sets the outer frame's touchLayer field, which doLayout uses.
			touchLayer = new TouchLayer();
			add(touchLayer, MODAL_LAYER);
		}

		@Override
		public void doLayout() {
			// JLayeredPane has no layout manager by default, so both layers are sized by hand.
			super.doLayout();

			Dimension size = getSize();
			content.setBounds(0, 0, size.width, size.height);
			touchLayer.setBounds(0, 0, size.width, size.height);
		}
	}

	private TouchLayer touchLayer = null;

	/**
	 * Leg length in pixels of the triangular touch handle.
	 */
	private static final int TOUCH_HANDLE_SIZE = 28;

	public static final Color TOUCH_HANDLE_COLOR = new Color(7, 59, 104, 200);

	/**
	 * Draws a corner triangle and, through a global AWT listener, turns presses inside it into a
	 * bottom-right resize; only the triangle counts as inside, so other input reaches the content.
	 */
	private class TouchLayer extends JComponent implements AWTEventListener {
		private final MouseStrategy resizeStrategy;

		TouchLayer() {
			// Uses the bottom-right strategy for both axes; on an axis where min equals max the
			// clamp keeps that size fixed.
			this.resizeStrategy = new TabletopGumpFrame.MouseStrategy_ResizeSE();
		}

		@Override
		public void addNotify() {
			super.addNotify();
			// Listens to every mouse event in the application while shown. Events outside the
			// handle are filtered out below.
			Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		}

		@Override
		public void removeNotify() {
			// Unregisters the global listener so it does not outlive the component.
			Toolkit.getDefaultToolkit().removeAWTEventListener(this);
			super.removeNotify();
		}

		/**
		 * Right triangle in the bottom-right corner. For a 300x200 layer its points are (271,199),
		 * (299,171) and (299,199).
		 */
		private Polygon handlePolygon() {
			Dimension size = getSize();
			int right = size.width - 1;
			int bottom = size.height - 1;
			int[] triXPoints = new int[]{right - TOUCH_HANDLE_SIZE, right, right};
			int[] triYPoints = new int[]{bottom, bottom - TOUCH_HANDLE_SIZE, bottom};

			return new Polygon(triXPoints, triYPoints, 3);
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;

			g2.setPaint(TOUCH_HANDLE_COLOR);

			Polygon tri = handlePolygon();

			g2.drawPolygon(tri);
			g2.fillPolygon(tri);
		}

		/**
		 * Set on a press inside the handle and cleared on release, so drags leaving the triangle
		 * keep resizing.
		 */
		private boolean dragging;

		/**
		 * Walks up the parent chain to the nearest enclosing gump frame, or null.
		 */
		private TabletopGumpFrame frameOf(Component c) {
			while (null != c) {
				if (c instanceof TabletopGumpFrame)
					return (TabletopGumpFrame) c;

				c = c.getParent();
			}

			return null;
		}

		/**
		 * Sees every mouse event in the application; it keeps only events inside this frame within
		 * the main window, converts them to this layer's coordinates and consumes those that
		 * belong to the handle.
		 */
		@Override
		public void eventDispatched(AWTEvent event) {
			if (!(event instanceof MouseEvent))
				return;

			MouseEvent mouseEvent = (MouseEvent) event;

			JFrame mainFrame = tabletopView.accessApp().accessFrame();
			Component sourceComp = mouseEvent.getComponent();

			// In other frame?
			if (!SwingUtilities.isDescendingFrom(sourceComp, mainFrame))
				return;

			// In other gump frame?
			if (frameOf(sourceComp) != TabletopGumpFrame.this)
				return;

			// Converted so contains and the resize strategy see layer-relative points; the
			// strategy itself uses screen coordinates for its delta.
			MouseEvent e = SwingUtilities.convertMouseEvent(mouseEvent.getComponent(), mouseEvent, this);

			Point mp = e.getPoint();
			int type = e.getID();

			// Every event inside the handle is consumed, not only presses.
			if (contains(mp.x, mp.y)) {
				mouseEvent.consume();

				if (type == MouseEvent.MOUSE_PRESSED) {
					dragging = true;
					this.resizeStrategy.onPress(e);
				}
			}

			// During a drag every mouse event is consumed, so the content underneath sees none
			// until release.
			if (dragging) {
				mouseEvent.consume();

				if (type == MouseEvent.MOUSE_DRAGGED)
					this.resizeStrategy.onDrag(e);
				else if (type == MouseEvent.MOUSE_RELEASED) {
					this.resizeStrategy.onRelease(e);
					dragging = false;
				}
			}
		}

		/**
		 * Polygon.contains may count points on the bottom or right boundary as outside, so those
		 * two edge segments of the triangle are accepted explicitly.
		 */
		@Override
		public boolean contains(int x, int y) {
			boolean result = handlePolygon().contains(x, y);

			if (result)
				return true;

			// In case we fail point in poly, check for bounds
			Dimension size = getSize();
			int right = size.width - 1;
			int bottom = size.height - 1;

			if (y == bottom && x >= right - TOUCH_HANDLE_SIZE)
				return true;

			return x == right && y >= bottom - TOUCH_HANDLE_SIZE;
		}
	}
}
