package com.lorbenix.jadvanced.panel;

import com.lorbenix.jadvanced.blockable.BlockablePanel;
import com.lorbenix.jadvanced.graphics.IconFactory;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * A tabbed control using custom backgrounds for all elements.
 * Tabs are added by calling addTab(String, Component); clicking
 * a tab calls setSelectedIndex(int).
 */
public class EliteTabbedPane extends BlockablePanel
{
	/**
	 * These icons belong to each pane and are set by its constructor.
	 */
	private ImageIcon helperIcon1, helperIcon2, helperIcon3;
	private ImageIcon helperIcon4, helperIcon5, helperIcon6;
	private ImageIcon helperIcon7, helperIcon8, helperIcon9;
	
	/**
	 * The panel holding the tab elements. */
	private JPanel tabRow;
	
	/**
	 * Stores tab buttons. */
	private ArrayList tabButtons;
	
	/**
	 * Radio button group controlling the tabs. */
	private ButtonGroup tabGroup;
	
	/**
	 * Container for the card layout. */
	private JPanel cardPanel;
	
	/**
	 * Card layout used to show components. */
	private CardLayout cardLayout;
	
	/**
	 * List of tab components. */
	private ArrayList tabComponents;
	
	/**
	 * Viewport manipulating tab row. */
	private AdjustableViewportPanel viewport;

	private ArrayList changeListeners;
	
	/**
	 * Color used for tab text. */
	private Color tabTextColor, disabledTextColor;
	
	private Color tabShadowColor;
	

	/**
	 * Width of an individual tab button in pixels. */
	private int tabWidth;
	
	/**
	 * Index of selected component. */
	private int selectedIndex;	
	

	/**
	 * Currently pressed tab button. */
	private TabButton selectedButton;
	
	private TabButtonHelper lastHelper;
	
	/**
	 * Constructs an elite tabbed pane using the specified set of icons
	 * as the component images.
	 */	
	public EliteTabbedPane(ImageIcon lte, ImageIcon rte, ImageIcon l, ImageIcon r,
		ImageIcon b1, ImageIcon b1_l, ImageIcon b1_r, ImageIcon b2, ImageIcon b2_p)
	{		
		// Helper icons 1 and 2 sit before the first tab, normal and with that tab pressed. Icons 3
		// and 4 sit after the last tab, normal and with it pressed. Icons 5, 6 and 7 sit between
		// two tabs: normal, right tab pressed, and left tab pressed. Icon 8 is the tab body, 9 the
		// pressed body, and 8's height sets every tab's height.
		helperIcon1 = lte;
		helperIcon2 = rte;
		helperIcon3 = l;
		helperIcon4 = r;
		helperIcon5 = b1;
		helperIcon6 = b1_l;
		helperIcon7 = b1_r;
		helperIcon8 = b2;
		helperIcon9 = b2_p;
		
		tabTextColor = Color.BLACK;
		disabledTextColor = Color.LIGHT_GRAY;
		tabShadowColor = new Color(0, 0, 0, 50);
		tabWidth = 90;
		
		buildContent();		
	}
	
	/**
	 * Sets the tab width.
	 * @param p_tab_width The tab width in pixels. */
	public void setTabWidth(int p_tab_width)
	{
		// The width is fixed into each TabButton at construction, so only tabs added afterwards
		// use it.
		tabWidth = p_tab_width;
	}	
	
	/**
	 * Sets the enabled state of a tab.
	 * @param p_tab The index of the tab to set.
	 * @param p_state The state to set. */
	public void setTabEnabled(int p_tab, boolean p_state)
	{
		((AbstractButton) tabButtons.get(p_tab)).setEnabled(p_state);
	}
	
	/**
	 * Constructs this panel. */
	protected void buildContent()
	{
		tabRow = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
		tabRow.setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 4));
		tabButtons = new ArrayList();
		tabGroup = new ButtonGroup();
		cardLayout = new CardLayout(0,0);
		cardPanel = new JPanel(cardLayout);
		tabComponents = new ArrayList();
		
		viewport = new AdjustableViewportPanel(tabRow);
		viewport.setDeltaX(25);
		
		JPanel wrapper = new JPanel(new BorderLayout());
		wrapper.setForeground(Color.WHITE);
		wrapper.setBackground(Color.BLACK);
		wrapper.add(viewport, BorderLayout.NORTH);
		wrapper.add(cardPanel, BorderLayout.CENTER);
		setContent(wrapper);
	}
	
	/**
	 * Sets the foreground color.
	 * @param color The color to set. */
	public void setForeground(Color color)
	{
		// The null check allows calls made before buildContent has created the panels. The
		// foreground color is used as the card area's background.
		if (cardPanel != null) cardPanel.setBackground(color);
		super.setForeground(color);
	}

	/**
	 * Sets the background color.
	 * @param color The color to set. */
	public void setBackground(Color color)
	{
		if (viewport != null) viewport.setBackground(color);
		if (tabRow != null) tabRow.setBackground(color);
		super.setBackground(color);
	}
	
	/**
	 * Sets the text color used for tab labels.
	 * @param p_tab_text_color The text color to set. */
	public void setTabTextColor(Color p_tab_text_color)
	{
		tabTextColor = p_tab_text_color;
	}
	
	/**
	 * Sets the active tab programmatically.
	 * @param p_index The index of the tab button to activate. */
	public void doClick(int p_index)
	{
		// This goes through the button's action, so change listeners can consume the event and
		// veto it, unlike setSelectedIndex.
		if (p_index >= 0 && p_index < tabButtons.size())
			((TabButton) tabButtons.get(p_index)).doClick();
		else throw new IndexOutOfBoundsException("Index: " + p_index +
			", Tab count: " + tabButtons.size());
	}
	
	/**
	 * Sets the selected tab index.
	 * @param p_index The tab index to select. */
	public void setSelectedIndex(int p_index)
	{
		// This bypasses the change listeners. Cards are named by the tab index as a string.
		if (p_index >= 0 && p_index < tabButtons.size())
		{
			TabButton b = (TabButton) tabButtons.get(p_index);			
			if (selectedButton != null) selectedButton.setPressed(false);
			b.setPressed(true);
			selectedButton = b;
			selectedIndex = p_index;
			cardLayout.show(cardPanel, String.valueOf(p_index));		
		}
		else throw new IndexOutOfBoundsException("Index: " + p_index +
			", Tab count: " + tabButtons.size());
	}
	
	/**
	 * Returns the selected tab component.
	 * @return The currently selected tab component. */
	public Component getSelectedComponent()
	{
		// With no tabs added, selectedIndex is 0 and the list is empty, so this throws
		// IndexOutOfBoundsException.
		return (Component) tabComponents.get(selectedIndex);
	}
	
	/**
	 * Returns the selected index.
	 * @return The currently selected index. */
	public int getSelectedIndex()
	{
		return selectedIndex;
	}	
	
	/**
	 * Constructs a new tab and adds the specified activation component
	 * control for the new tab.
	 * @param p_tab_title The title of the new tab.
	 * @param p_tab_content The tab content component to add. */
	public void addTab(String p_tab_title, Component p_tab_content)
	{
		// Each addTab adds exactly one card, so the count equals this tab's index. It is fixed
		// into the listener below.
		final int INDEX = cardPanel.getComponentCount();
		final TabButton BTN = new TabButton(p_tab_title, tabWidth);
		BTN.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					EliteTabChangeEvent e1 = new EliteTabChangeEvent(BTN, INDEX);
					if (changeListeners != null)
					{
						Iterator i = changeListeners.iterator();
						while (i.hasNext())	((EliteTabChangeListener) i.next()).stateChanged(e1);
					}
					// Listeners see the event first. If any consumes it, the selection stays as it
					// was.
					if (!e1.isConsumed()) setSelectedIndex(INDEX);
				}
			}
		);
		tabButtons.add(BTN);
		tabGroup.add(BTN);
		
		TabButtonHelper h;
		
		// The layout is [h0][tab0][h1][tab1][h2]... The first tab creates the leading helper.
		// Later tabs reuse the previous trailing helper as their left one, turning it into a
		// between piece.
		if (INDEX == 0)
		{
			selectedIndex = 0;
			h = new TabButtonHelper();
			h.setHasRight(true);
			BTN.setHelperLeft(h);
			tabRow.add(h);
		}
		else
		{
			lastHelper.setHasRight(true);
			BTN.setHelperLeft(lastHelper);
		}
		
		tabRow.add(BTN);
		h = new TabButtonHelper();
		h.setHasLeft(true);
		BTN.setHelperRight(h);
		tabRow.add(h);
		
		// The first tab starts pressed. Adding a tab resets the previous last tab's right helper
		// through setHasRight, which may lose the selected tab's pressed look, so pressing the
		// selected button again redraws both of its helpers.
		if (INDEX == 0)
		{
			BTN.setPressed(true);
			selectedButton = BTN;
		}
		else
			selectedButton.setPressed(true);
		
		// Kept so the next addTab can use it as its left helper.
		lastHelper = h;
		
		// The card name must match the String.valueOf(index) used by setSelectedIndex.
		cardPanel.add(p_tab_content, String.valueOf(INDEX));
		tabComponents.add(p_tab_content);
		validate();
		repaint();
	}
	
	/**
	 * Adds tab change event listener.
	 * @param l The listener to add. */
	public void addTabChangeEventListener(EliteTabChangeListener l)
	{
		// The list is created on first use. Null means there are no listeners.
		if (changeListeners == null) changeListeners = new ArrayList(2);
		changeListeners.add(l);
	}
	
	/**
	 * Tab button class.
	 */
	private class TabButton extends JToggleButton
	{
		private String text;
		private Image enabledImage, disabledImage;
		private Dimension textSize;
		private TabButtonHelper helperLeft;
		private TabButtonHelper helperRight;
		private boolean pressed;
		
		public TabButton(String p_text, int p_width)
		{
			text = p_text;
			
			// Text images are rendered once with the current text color and font. Later changes to
			// either affect only tabs added afterwards.
			ImageIcon i = IconFactory.newTextIcon(p_text, tabTextColor, EliteTabbedPane.this.getFont());			
			enabledImage = i.getImage();			
			textSize = new Dimension(i.getIconWidth(), i.getIconHeight());
			disabledImage = IconFactory.newTextIcon(p_text, disabledTextColor, EliteTabbedPane.this.getFont()).getImage();
			
			setFocusPainted(false);
			setContentAreaFilled(false);
			setPreferredSize(new Dimension(p_width, helperIcon8.getIconHeight()));
			setCursor(new Cursor(Cursor.HAND_CURSOR));
		}

		public void setHelperLeft(TabButtonHelper thl)
		{
			helperLeft = thl;
		}
		
		public void setHelperRight(TabButtonHelper thr)
		{
			helperRight = thr;
		}
		
		public void setPressed(boolean b)
		{
			pressed = b;
			// This button is the right neighbour of its left helper and the left neighbour of its
			// right helper.
			if (helperLeft != null) helperLeft.recognizeRightSelected(b);
			if (helperRight != null) helperRight.recognizeLeftSelected(b);
			repaint();
		}
		
		public void paint(Graphics g)
		{
			Dimension size = getSize();
			Image i;
			int w;
			
			if (pressed)
			{
				i = helperIcon9.getImage();
				w = helperIcon9.getIconWidth();
			}
			else
			{
				i = helperIcon8.getImage();
				w = helperIcon8.getIconWidth();
			}
			
			// The icon width must be positive, or this loop never ends.
			for (int c = 0; c < size.width; c += w)
				g.drawImage(i, c, 0, this);			
			
			// Centers the text image. For a 90x20 button and 40x12 text, it is drawn at (25, 4).
			g.drawImage((isEnabled() ? enabledImage : disabledImage), (size.width / 2)
				- ((textSize.width / 2)), (size.height / 2)
				- ((textSize.height / 2)), this);
		}
	}	
	
	private class TabButtonHelper extends JLabel
	{
		private boolean hasLeft, hasRight;
		
		TabButtonHelper()
		{
			// Starts with the icon for a helper that has only a right neighbour.
			super(helperIcon1);
		}
		
		public void setHasLeft(boolean b)
		{
			hasLeft = b;
			if (hasRight) setIcon(helperIcon5);
			else setIcon(helperIcon3);
		}
		
		public void setHasRight(boolean b)
		{
			hasRight = b;
			if (hasLeft) setIcon(helperIcon5);
			else setIcon(helperIcon1);
		}
		
		/**
		 * The tab to this helper's left is pressed (true) or released (false).
		 */
		public void recognizeLeftSelected(boolean b)
		{
			if (b)
			{
				if (hasRight) setIcon(helperIcon7);
				else setIcon(helperIcon4);
			}
			else
			{
				if (hasRight) setIcon(helperIcon5);
				else setIcon(helperIcon3);
			}
		}
		
		/**
		 * The tab to this helper's right is pressed (true) or released (false).
		 */
		public void recognizeRightSelected(boolean b)
		{
			if (b)
			{
				if (hasLeft) setIcon(helperIcon6);
				else setIcon(helperIcon2);
			}
			else
			{
				if (hasLeft) setIcon(helperIcon5);
				else setIcon(helperIcon1);
			}
		}
	}
}
