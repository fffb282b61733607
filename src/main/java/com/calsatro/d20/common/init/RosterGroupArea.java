/*
 * Shows one roster group as a collapsible list of creatures under a header button, with its
 * entries and the button's count text supplied by a RosterGump.Control. refresh pulls the roster
 * from the control, puts it in the JList and writes the creature count plus roster type on the
 * button. LayoutArea places the button as a header band and the scroll pane after it, stacked or
 * side by side according to the orientation set through updateOrientation. The Renderer draws each
 * creature as a team-coloured card sized to the scroll pane and draws a marker entry as the
 * current round. Mouse, selection and drag handlers connect the list to the app's selection,
 * creature console, creature menu and the control's import of dragged creatures.
 */
package com.calsatro.d20.common.init;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.AbstractGameModel;
import com.calsatro.d20.common.lf.CreaturePanel;
import com.calsatro.d20.common.lf.DamagePanel;
import com.calsatro.lf.ui.RotatingButtonUI;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.layout.AbsoluteLayout;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This is component that lays out the individual, grouped rosters.
 */
class RosterGroupArea extends JComponent {

	private final AbstractApp app;
	private final RosterGump.Control control;

	/**
	 * Holds the toggle button and scroll pane and positions them by hand in its doLayout.
	 */
	private LayoutArea layoutArea;

	private JScrollPane scrollPane;
	private JList list;
	private Renderer renderer;

	private final AbstractGameModel gameModel;

	/**
	 * Its text starts from the toggler action and is overwritten by refresh; its icon follows the
	 * collapsed state.
	 */
	private AbstractButton toggleButton;

	/**
	 * JList.VERTICAL or another JList layout constant; any other value is treated as the
	 * side-by-side arrangement by updateOrientation, doLayout and painting.
	 */
	private int orientation;

	/** Icon shown on the button while collapsed. */
	private final ImageIcon expandOpenIcon = LAF.Icons.EXPAND_OPEN;

	/** Icon shown on the button while expanded. */
	private final ImageIcon expandCloseIcon = LAF.Icons.EXPAND_CLOSE;

	/**
	 * Thickness in pixels of the button band: above the list when vertical, to its left otherwise.
	 */
	static final int GAP_HEADER = 20;
	/**
	 * Thickness of the band after the list, which is painted only while expanded.
	 */
	private static final int GAP_FOOTER = 10;
	/**
	 * Inset on the sides and bottom of a creature card; it is also subtracted when sizing the
	 * image in the wide case.
	 */
	private static final int GAP_BORDER = 2;

	/**
	 * initComponents must come before updateToggleIcon, because the icon is read from the scroll
	 * pane's visibility and set on the button that initComponents creates.
	 */
	RosterGroupArea(AbstractApp app, RosterGump.Control control, Action toggler) {
		this.app = app;
		this.control = control;
		// Assumes the app's game is an AbstractGameModel; any other type throws ClassCastException
		// here.
		this.gameModel = (AbstractGameModel) app.accessGame();
		this.orientation = JList.VERTICAL;
		initComponents(toggler);
		updateToggleIcon(accessCollapsed());
	}

	/**
	 * Collapsing only hides the scroll pane and leaves the header visible; accessCollapsed reads
	 * the state back from that visibility, so there is no separate flag to keep in step.
	 */
	void assignCollapsed(boolean collapsed) {
		this.scrollPane.setVisible(!collapsed);
		updateToggleIcon(collapsed);
	}

	private void updateToggleIcon(boolean collapsed) {
		if (collapsed)
			this.toggleButton.setIcon(expandOpenIcon);
		else
			this.toggleButton.setIcon(expandCloseIcon);
	}

	boolean accessCollapsed() {
		return !this.scrollPane.isVisible();
	}

	RosterGump.Control accessControl() {
		return this.control;
	}

	private void initComponents(Action toggler) {
		this.list = D20LF.Spcl.list();
		// The list starts as VERTICAL_WRAP while orientation is VERTICAL, so a first
		// updateOrientation(VERTICAL) call still finds a difference and applies the vertical
		// settings.
		list.setLayoutOrientation(JList.VERTICAL_WRAP);
		list.setCellRenderer(this.renderer = new Renderer());

		Mouser mouser = new Mouser();
		list.addMouseListener(mouser);
		list.addMouseMotionListener(mouser);

		// Dragging is enabled on every list, but the Xfer handler, which moves creature UINs, is
		// installed only when the control supports transfer.
		list.setDragEnabled(true);
		if (this.control.supportXfer())
			list.setTransferHandler(new Xfer());

		list.addListSelectionListener(new Selector());

		this.scrollPane = LAF.Area.sPane(list);
		// On non-touch displays both scroll bars are narrowed to 8 pixels.
		if (!AbstractApp.isTouch()) {
			
			PanelFactory.fixWidth(scrollPane.getVerticalScrollBar(), 8);
			PanelFactory.fixHeight(scrollPane.getHorizontalScrollBar(), 8);
		}

		this.toggleButton = new JButton(toggler);
		toggleButton.setHorizontalAlignment(SwingConstants.LEFT);
		toggleButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		toggleButton.setContentAreaFilled(false);
		toggleButton.setBorder(null);
		toggleButton.setFont(D20LF.F.common(14f));
		toggleButton.setIconTextGap(0);
		toggleButton.setMargin(new Insets(0, 0, 0, 0));
		toggleButton.setForeground(new Color(230, 230, 230));
		D20LF.F.goBold(toggleButton);
		// doLayout casts getUI() to RotatingButtonUI to turn the button's text, so replacing this
		// UI would break layout.
		toggleButton.setUI(new RotatingButtonUI());
		toggleButton.setMinimumSize(new Dimension(5, 5));

		this.layoutArea = new LayoutArea();
		layoutArea.add(scrollPane);
		layoutArea.add(toggleButton);

		setLayout(new BorderLayout());
		add(layoutArea, BorderLayout.CENTER);
	}

	private int getOrientation() {
		return this.orientation;
	}

	/**
	 * Stores the orientation before anything else so layout and painting follow it, but
	 * reconfigures the list only when its layout orientation actually differs. Vertical gives a
	 * column that scrolls vertically, with a 1-pixel gap below each cell and padding above and
	 * below. Otherwise it gives a single row that scrolls horizontally, with the gap to the right
	 * of each cell and padding left and right.
	 */
	void updateOrientation(int orientation) {
		this.orientation = orientation;

		int newOrientation = this.orientation;
		if (this.list.getLayoutOrientation() != newOrientation) {
			this.list.setLayoutOrientation(newOrientation);
			this.list.setOpaque(false);

			if (JList.VERTICAL == newOrientation) {
				this.scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
				this.scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				this.renderer.panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
				this.layoutArea.setBorder(D20LF.Brdr.padded(GAP_HEADER, 0, GAP_FOOTER, 0));
			} else {
				// One visible row keeps all cells in a single row, so only horizontal scrolling is
				// needed.
				this.list.setVisibleRowCount(1);
				this.scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
				this.scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				this.renderer.panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 1));
				this.layoutArea.setBorder(D20LF.Brdr.padded(0, GAP_HEADER, 0, GAP_FOOTER));
			}
		}
	}

	/**
	 * Returns quietly if the list is not built yet and otherwise must run on the event thread. The
	 * list shows every roster entry, markers included, but the button counts only creatures. For
	 * example, three creatures plus a top-of-order marker gives "3 " followed by the roster type.
	 */
	void refresh() {
		if (null == this.list)
			return;

		D20LF.throwIfNotEventThread();

		ArrayList contents = this.control.resolveRoster(this.gameModel);
		this.list.setListData(new Vector(contents));

		int continents = 0;
		Iterator contentsI = contents.iterator();
		while (contentsI.hasNext()) {
			Object content = contentsI.next();
			if (content instanceof AbstractCreatureInPlay)
				continents++;
		}

		StringBuilder text = new StringBuilder();
		text.append(continents).append(' ').append(this.control.defineRosterType());

		this.toggleButton.setText(text.toString());
	}

	/**
	 * Moves creatures between roster areas as a list of their UINs rather than the creature
	 * objects.
	 */
	private class Xfer extends TransferHandler {
		@Override
		public int getSourceActions(JComponent c) {
			return MOVE;
		}

		@Override
		public Transferable createTransferable(JComponent c) {
			// A null transferable for an empty selection means no drag starts. Non-creature
			// entries are dropped, so a selection of only the marker yields an empty UIN list.
			Object[] source = list.getSelectedValues();
			if (null == source || 0 == source.length)
				return null;

			ArrayList uins = new ArrayList(source.length);
			for (Object temp : source) {
				if (temp instanceof AbstractCreatureInPlay) {
					AbstractCreatureInPlay cip = (AbstractCreatureInPlay) temp;
					uins.add(new Long(cip.getUIN()));
				}
			}

			return new RosterMembersTransferable(uins);
		}

		@Override
		public boolean canImport(TransferSupport support) {
			// Accepts any transfer that offers the roster-members flavour, whatever other flavours
			// it also offers.
			boolean supports = false;
			for (DataFlavor alienFlavor : support.getDataFlavors()) {
				if (RosterMembersTransferable.FLAVOR.equals(alienFlavor)) {
					supports = true;
					break;
				}
			}
			return supports;
		}

		@Override
		public boolean importData(TransferSupport support) {
			if (!canImport(support))
				return false;

			// The control performs the import. I/O failures are logged as warnings and any other
			// exception, such as a failed cast, as severe; neither exception reaches the caller.
			Transferable transferable = support.getTransferable();
			try {
				ArrayList uins = (ArrayList) transferable.getTransferData(RosterMembersTransferable.FLAVOR);
				control.importMinis(uins);
			} catch (IOException e) {
				LoggingManager.warn(Xfer.class, "Unable to import", e);
			} catch (Exception e) {
				LoggingManager.severe(Xfer.class, "Unexpected exception during import", e);
			}

			return false;
		}
	}

	private class Selector implements ListSelectionListener {

		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Acts only once the selection has settled. It replaces the app's selected creatures
			// with exactly the creatures selected here, leaving out marker entries.
			if (!e.getValueIsAdjusting()) {
				ArrayList selection = new ArrayList();
				for (Object source : list.getSelectedValues()) {
					if (source instanceof AbstractCreatureInPlay)
						selection.add((AbstractCreatureInPlay) source);
				}

				app.accessSelectedCreatures().selectOnly(selection);
			}
		}
	}

	/**
	 * Renders roster entries as a {@link RosterCreature} (wrapped in a clear
	 * panel) or a {@link TopOfTheOrder} component.
	 */
	private class Renderer implements ListCellRenderer {
		private final RosterCreature creatureCell;
		private final TopOfTheOrder topOfTheOrder;
		/**
		 * Clear wrapper returned for creature cells; updateOrientation sets its border to space
		 * the cells apart.
		 */
		private final JComponent panel;

		private Renderer() {
			this.creatureCell = new RosterCreature();

			this.topOfTheOrder = new TopOfTheOrder();

			this.panel = PanelFactory.newClearPanel();
			this.panel.add(creatureCell, BorderLayout.CENTER);
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object cell, int index, boolean isSelected, boolean cellHasFocus) {
			// The same component instances are reused for every cell and reconfigured on each
			// call.
			Component comp = null;
			if (cell instanceof AbstractCreatureInPlay) {
				// The square image side comes from the scroll pane. When the pane is taller than
				// wide, the side is its width less 4 and any visible vertical bar. Otherwise it is
				// the height less GAP_BORDER, the name label height and any visible horizontal
				// bar. Example: a 120x400 pane with an 8-pixel bar gives 120-4-8 = 108.
				Dimension lineSize = scrollPane.getSize();

				int areaDimens;
				if (lineSize.height >= lineSize.width) {
					areaDimens = lineSize.width - 4; // pad the creature image
					// view from the rest of it's
					// components before
					JScrollBar verticalScollBar = scrollPane.getVerticalScrollBar();
					if (verticalScollBar.isVisible())
						areaDimens -= verticalScollBar.getSize().width;
				} else {
					areaDimens = lineSize.height - GAP_BORDER - creatureCell.nameLabel.getSize().height;
					JScrollBar horizontalScollBar = scrollPane.getHorizontalScrollBar();
					if (horizontalScollBar.isVisible())
						areaDimens -= horizontalScollBar.getSize().height;
				}

				creatureCell.configure((AbstractCreatureInPlay) cell, areaDimens, isSelected);
				comp = panel;
			} else if (cell instanceof TopOfTheOrderMarker) {
				topOfTheOrder.updateRound();
				comp = topOfTheOrder;
			} else {
				JLabel label = new JLabel("?");
				comp = label;
			}

			return comp;
		}

		/**
		 * Card with the creature's name above its image; paintComponent draws the team-coloured
		 * header band and frame around them.
		 */
		private class RosterCreature extends JComponent {
			private AbstractCreatureInPlay creature;
			private final JLabel nameLabel;

			private final CreatureIDAwareView creatureIDAwareView;

			private RosterCreature() {
				this.nameLabel = LAF.Label.common("");
				nameLabel.setName("RosterName");
				nameLabel.setHorizontalAlignment(SwingConstants.LEFT);

				creatureIDAwareView = new CreatureIDAwareView();
				creatureIDAwareView.add(new CreatureView(), BorderLayout.CENTER);

				setLayout(new BorderLayout());
				add(nameLabel, BorderLayout.NORTH);
				add(creatureIDAwareView, BorderLayout.CENTER);

				setBorder(BorderFactory.createEmptyBorder(0, GAP_BORDER, GAP_BORDER, GAP_BORDER));
			}

			/**
			 * A selected creature is shown with "*" before its name.
			 */
			private void configure(AbstractCreatureInPlay aCreature, int areaDimens, boolean isSelected) {
				this.creature = aCreature;

				this.nameLabel.setText(aCreature.getName());
				if (isSelected)
					nameLabel.setText("*" + aCreature.getName());

				PanelFactory.fixWidth(nameLabel, 0);
				Color team = D20LF.Team.colorWithAlpha(this.creature.getTemplate().getTeam());
				// The name uses a colour that contrasts with the team colour painted behind it.
				nameLabel.setForeground(D20LF.C.getContrastingColor(team));

				creatureIDAwareView.assignCreature(aCreature);
				// The image view is asked for a square with sides of areaDimens.
				Dimension dimens = new Dimension(areaDimens, areaDimens);
				creatureIDAwareView.setPreferredSize(dimens);

				// Lays the reused card out again for this creature's label text and image size.
				validate();
			}

			/**
			 * Fills a team-coloured band behind the name label, 2 pixels shorter than the label,
			 * then draws a two-pixel frame from just above the image to the bottom edge. It reads
			 * this.creature, so configure must run before painting.
			 */
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);

				Dimension _lineSize = getSize();
				g.setColor(D20LF.Team.colorWithAlpha(this.creature.getTemplate().getTeam()));

				int nameLabelHeight = nameLabel.getSize().height;
				g.fillRect(0, 0, _lineSize.width, nameLabelHeight - 2);

				int imageStartY = nameLabelHeight - 1;
				g.drawRect(0, imageStartY - 1, _lineSize.width - 1, _lineSize.height - imageStartY);
				g.drawRect(1, imageStartY, _lineSize.width - 3, _lineSize.height - imageStartY - 2);
			}

			private class CreatureIDAwareView extends DamagePanel {
				private CreatureIDAwareView() {
					super(RosterGroupArea.this.app);
				}

				@Override
				public void paint(Graphics g) {
					// Passes the app's reveal-damage setting to DamagePanel before it paints. The
					// UIN is overlaid only while creature IDs are showing, and the under-effect
					// and status markers are drawn last, on top.
					setPaintAlpha(app.isDamageRevealedInRoster());

					super.paint(g);

					Rectangle areaRect = new Rectangle(getSize());

					if (app.isCreatureIDShowing()) {
						String uin = Long.toString(RosterCreature.this.creature.getUIN());
						D20LF.FX.paintMessageOverAlpha((Graphics2D) g, uin, areaRect, 42);
					}

					CreaturePanel.paintUnderEffect(g, RosterCreature.this.creature, areaRect.getSize(), this);
					CreaturePanel.paintStatus(g, RosterCreature.this.creature, app.accessBinder_Status(), areaRect, areaRect.width, 4, this);
				}
			}

			/**
			 * Stretches the creature image over the whole view. With rotation on, the image is
			 * first scaled into an ARGB buffer of the view's size, then rotated by the creature's
			 * facing, and the result is drawn without further scaling.
			 */
			private class CreatureView extends JComponent {

				@Override
				protected void paintComponent(Graphics g) {
					super.paintComponent(g);

					Dimension lineSize = getSize();
					Image sketch = app.accessImageProvider().getCreatureImage(creature.getImageID());
					if (app.isRotatePic()) {
						BufferedImage rotatePerm = JAdvImageFactory.newImageARGB(lineSize.width, lineSize.height);
						Graphics buffer = rotatePerm.getGraphics();

						buffer.drawImage(sketch, 0, 0, lineSize.width, lineSize.height, 0, 0, sketch.getWidth(this), sketch.getHeight(this),
								this);
						// Releases the buffer's graphics before the buffer is handed to
						// rotateImage.
						buffer.dispose();

						Image rotated = AbstractCreatureInPlay.rotateImage(rotatePerm, new Rectangle(lineSize.width, lineSize.height),
								creature.getTemplate().getFacing());
						g.drawImage(rotated, 0, 0, lineSize.width, lineSize.height, 0, 0, lineSize.width, lineSize.height, this);

					} else
						g.drawImage(sketch, 0, 0, lineSize.width, lineSize.height, 0, 0, sketch.getWidth(this), sketch.getHeight(this), this);

				}
			}

		}

		/**
		 * Stands in for the top-of-order marker entry; updateRound rewrites the text on every
		 * render, for example "Round 3".
		 */
		private class TopOfTheOrder extends JLabel {

			private TopOfTheOrder() {
				setHorizontalAlignment(SwingConstants.CENTER);
				setForeground(Color.DARK_GRAY);
				setFont(D20LF.F.common(12f).deriveFont(Font.ITALIC));
			}

			private void updateRound() {
				StringBuilder buffer = new StringBuilder();
				buffer.append("Round ").append(gameModel.accessCurrentRound());

				setText(buffer.toString());
			}
		}
	}

	private class LayoutArea extends JComponent {

		private LayoutArea() {
			setLayout(new AbsoluteLayout());
		}

		@Override
		public void doLayout() {
			Dimension area = getSize();
			RotatingButtonUI ui = (RotatingButtonUI) toggleButton.getUI();
			if (JList.VERTICAL == getOrientation()) {
				scrollPane.setBounds(new Rectangle(0, GAP_HEADER, area.width, area.height - GAP_HEADER - GAP_FOOTER));
				toggleButton.setBounds(new Rectangle(0, 0, area.width, GAP_HEADER));

				ui.makeHorizontal();
			} else {
				scrollPane.setBounds(new Rectangle(GAP_HEADER, 0, area.width - GAP_HEADER - GAP_FOOTER, area.height));
				toggleButton.setBounds(new Rectangle(0, 0, GAP_HEADER, area.height));

				ui.makeVertical();
			}

			// Reinstalling the list's UI drops its cached cell sizes, so cells are measured again
			// against the new scroll pane size that the renderer reads.
			list.updateUI();
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);

			Dimension area = getSize();

			// An empty list shows "..." centred, at a font size of a quarter of the shorter side,
			// for example 40 for a 160x600 area.
			if (list.getModel().getSize() == 0) {
				int preferredFontSize = area.width > area.height ? area.height / 4 : area.width / 4;
				JAdvImageFactory.paintLabel(g, area.width / 2, area.height / 2, "...", D20LF.F.menu(preferredFontSize), Color.DARK_GRAY);
			}

			// Both bands use the background colour the control defines.
			g.setColor(control.defineBG());
			boolean expanded = !accessCollapsed();
			if (JList.VERTICAL == getOrientation()) {
				g.fillRect(0, 0, area.width, GAP_HEADER);

				// The header band is always painted. The footer band below the list is painted only
				// while expanded; a collapsed area is no taller than the header.
				if (expanded)
					g.fillRect(0, area.height - GAP_FOOTER, area.width, GAP_FOOTER);
			} else {
				g.fillRect(0, 0, GAP_HEADER, area.height);
				
				if (expanded)
					g.fillRect(area.width - GAP_FOOTER, 0, GAP_FOOTER, area.height);
			}
		}
	}

	/**
	 * A click counts only when press and release land on the same cell; each release resets the
	 * stored index to -1 so an old press cannot pair with a later release.
	 */
	private class Mouser extends EliteMouseAdapter implements MouseMotionListener {
		private int pressedLeftIndex = -1, pressedRightIndex = -1;

		private int indexAt(MouseEvent e) {
			Point pressLocation = e.getPoint();
			int cellIndex =list.locationToIndex(pressLocation);

			// locationToIndex returns the closest cell, so a point in the empty
			// space past the last item would otherwise map to that item.
			if (cellIndex > -1) {
				Rectangle bounds = list.getCellBounds(cellIndex, cellIndex);
				if (!bounds.contains(pressLocation))
					cellIndex = -1;
			}

			return cellIndex;
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			// When tooltips are on, hovering a creature shows its tooltip and anything else clears
			// it; when they are off, the list's tooltip is left as it was.
			AbstractCreatureInPlay cip = creatureAt(e);

			// TOOL TIP
			if (app.showTooltips())
				if (null == cip)
					list.setToolTipText(null);
				else {
					String tooltip = cip.declareTooltip(app);
					list.setToolTipText(tooltip);
				}
		}

		private Object elementAt(MouseEvent e) {
			int index = indexAt(e);
			if (-1 == index) {
				return null;
			} else {
				ListModel model = list.getModel();
				return model.getElementAt(index);
			}
		}

		private AbstractCreatureInPlay creatureAt(MouseEvent e) {
			Object o = elementAt(e);
			if (null == o || !(o instanceof AbstractCreatureInPlay))
				return null;
			else
				return (AbstractCreatureInPlay) o;
		}

		@Override
		protected void leftPressed(MouseEvent e) {
			// A Mac pseudo right-click, as D20LF judges it, is routed to the right-button
			// handlers.
			if (D20LF.isMacPseudoRightClick(e))
				rightPressed(e);
			else
				pressedLeftIndex = indexAt(e);
		}

		@Override
		protected void leftReleased(MouseEvent e) {
			if (D20LF.isMacPseudoRightClick(e))
				rightReleased(e);
			else {
				int releasedIndex = indexAt(e);
				if (releasedIndex == pressedLeftIndex) {
					// Left Click
					AbstractCreatureInPlay cip = creatureAt(e);
					if (null != cip) {
						// A double click also delivers a release with click count 1 first, so
						// recognizeDemand runs before demandCreatureConsole.
						int clicks = e.getClickCount();
						if (1 == clicks) {
							app.recognizeDemand(cip);
						}

						if (2 == clicks) {
							app.demandCreatureConsole(cip);
						}
					}
				}

				pressedLeftIndex = -1;
			}
		}

		@Override
		protected void rightPressed(MouseEvent e) {
			pressedRightIndex = indexAt(e);
		}

		@Override
		protected void rightReleased(MouseEvent e) {
			int releasedIndex = indexAt(e);
			if (releasedIndex == pressedRightIndex) {
				AbstractCreatureInPlay cip = creatureAt(e);
				if (null != cip)
					showCreatureMenu(cip, indexAt(e));
			}
			pressedRightIndex = -1;
		}

		/**
		 * Clears the selection and refreshes the map before the menu appears. Only a creature
		 * actionable by the current user gets the menu; any other produces a system message. In
		 * vertical layout the menu opens at the cell's right edge, one pixel above its top;
		 * otherwise it opens below the cell at its left edge.
		 */
		private void showCreatureMenu(AbstractCreatureInPlay cip, int idx) {
			// make sure we're clear
			app.accessSelectedCreatures().clear();
			app.accessMapView().refresh();

			if (cip.isActionable(app.accessUsername())) {
				Rectangle buffer = list.getCellBounds(idx, idx);

				int buffX, buffY;
				if (JList.VERTICAL == list.getLayoutOrientation()) {
					buffX = buffer.width;
					buffY = buffer.y - 1;
				} else {
					buffX = buffer.x;
					buffY = buffer.height;
				}

				app.accessCreatureMenu(cip).show(list, buffX, buffY);
			} else
				app.displaySystemMessage("You do not command this Creature.");
		}
	}
}
