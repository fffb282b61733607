/*
 * Builds the application's Swing look and feel from a skin jar and offers static factories for
 * consistently styled buttons, labels, panels, tables, trees and text components, plus a few
 * string and exception helpers. initLookAndFeel must run first: it sets anchorClass, and every
 * image loader here (Button, Icons, ToggleButton, GumpFrame, StartMenu) resolves its paths through
 * that class. Icons and StartMenu load their images in static initializers, so touching those
 * classes before the skin is loaded dereferences a null anchorClass. Most styling is done by
 * giving components Swing names such as "PopupDialogText" or "IconOnlyButton", which Synth styles
 * in the skin's XML can match.
 */
package com.calsatro.d20;

import com.lorbenix.jadvanced.layout.VerticalFlowLayout;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20GradientPanel_Horizontal;
import com.calsatro.d20.common.lf.D20LFCheckBoxCellRenderer;
import com.calsatro.d20.common.lf.D20LFTableCellRenderer;
import com.calsatro.d20.common.live.market.MarketLAF;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20.laf.HorizontalLineArea;
import com.calsatro.d20.laf.SwingLibrary;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.lf.table.ButtonizedTableValue;
import com.calsatro.lf.table.MultiSortTable;
import com.calsatro.lf.table.TableTooltipAndCursorDecorator;
import com.calsatro.util.BrowserLauncher;
import com.lorbenix.common.control.Named;
import com.lorbenix.common.control.exception.InitializationException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.util.RetainListOrderComparator;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;
import com.lorbenix.jadvanced.textcomponent.FocusTextField;
import com.lorbenix.jadvanced.tree.JAdvTreeNode;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.synth.SynthLookAndFeel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.log4j.Logger;

public class LAF
{
	/**
	 * One shared hand cursor, set on every clickable control the factories below create.
	 */
	public static final Cursor HAND_CURSOR = new Cursor(Cursor.HAND_CURSOR);

	private LAF()
	{
	}

	/**
	 * Class loaded from the skin jar; its getResource calls locate the Synth XML and all skin
	 * images. Written once by initLookAndFeel and read by every image loader in this class.
	 */
	private static Class anchorClass;

	/**
	 * Loads res/skin.jar, resolved against the working directory, pulls the anchor class from it,
	 * feeds that class's laf.xml to a SynthLookAndFeel and installs it. Every failure reaches the
	 * caller as an InitializationException, so startup can stop with one exception type.
	 */
	public static void initLookAndFeel() throws InitializationException
	{
		SynthLookAndFeel lookAndFeel = new SynthLookAndFeel();
		try
		{
			File jarFile = new File("res/skin.jar");
			LoggingManager.debug(LAF.class, "Looking for skin: " + jarFile.toString());
			// A missing file or a directory at that path fails here with a clear message, before
			// any class loading is attempted.
			if (!jarFile.isFile())
			{
				LoggingManager.severe(LAF.class, "jarFile is not a file | status: " + describeFile(jarFile));
				throw new InitializationException("Missing Look and Feel file: " + jarFile.getAbsolutePath());
			}
			// One-element array passed into the extraction call; this method does not read it
			// afterwards.
			ClassLoader classLoader[] = new ClassLoader[1];
			Class anchor = ObjectLibrary.extractClassFromJarInOwnClassloader(jarFile, "com.calsatro.Anchor", classLoader, true);
			anchorClass = anchor; //Global for embedded images
			String rsName = "laf.xml"; //Synth requires XML
			InputStream styleStream = anchor.getResourceAsStream(rsName);
			if( null == styleStream )
				throw new InitializationException(rsName+" does not define a valid resource");
			
			// The anchor class is passed as Synth's resource base, so image paths inside the XML
			// resolve against the skin jar rather than the application classpath.
			lookAndFeel.load(styleStream, anchor);

			UIManager.setLookAndFeel(lookAndFeel);
		}
		catch(InitializationException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			// Any other failure, such as a Synth parse error or a rejected look and feel, is
			// wrapped together with its cause.
			String msg = "Couldn't get specified look and feel ("
				+ lookAndFeel
				+ "), for some reason.";
			msg += "Using the default look and feel.";
			throw new InitializationException(msg,e);
		}
	}

	/**
	 * Tests only whether the path contains a NUL character: "Checked" when it does not, "Invalid"
	 * when it does. It does not check whether the file exists.
	 */
	private static final String describeFile(final File jarFile)
	{
		boolean legitPath = jarFile.getPath().indexOf(0) < 0;
		return legitPath ? "Checked" : "Invalid";
	}

	/**
	 * Lazily filled cache for getAccDelimiter; null means not read yet.
	 */
	private static String accDelimiter;

	/**
	 * Reads the look and feel's accelerator delimiter once. When the key is absent it stores "+",
	 * so the field is never null afterwards and UIManager is not asked again.
	 */
	private static String getAccDelimiter()
	{
		if (null == accDelimiter)
		{
			accDelimiter = UIManager.getString("MenuItem.acceleratorDelimiter");
			if (null == accDelimiter)
				accDelimiter = "+";
		}

		return accDelimiter;
	}

	/**
	 * Formats a keystroke for display as "(modifiers delimiter key)". For example, Ctrl+S with the
	 * "+" fallback and English key texts gives "(Ctrl+S)", while a plain F5 gives "(F5)". A null
	 * keystroke yields an empty string, not "()".
	 */
	public static String getAccText(final KeyStroke accelerator)
	{
		StringBuilder accText = new StringBuilder();
		if (accelerator != null)
		{
			accText.append('(');
			int modifiers = accelerator.getModifiers();
			// The delimiter is appended only after modifier text, so a keystroke without modifiers
			// gets no leading separator.
			if (modifiers > 0)
			{
				accText.append(KeyEvent.getKeyModifiersText(modifiers));
				accText.append(getAccDelimiter());
			}

			int keyCode = accelerator.getKeyCode();
			// Keystrokes made from a typed character have no key code, so the character itself is
			// shown instead.
			if (keyCode != KeyEvent.VK_UNDEFINED)
				accText.append(KeyEvent.getKeyText(keyCode));
			else
				accText.append(accelerator.getKeyChar());
			accText.append(')');
		}

		return accText.toString();
	}

	/**
	 * Returns a name of the form "base (n)" that is not in existingKeys, choosing the lowest free
	 * n starting at 1. Example: request "Goblin (2)" with existing {"Goblin (1)", "Goblin (2)"}
	 * loses its "(2)", then "Goblin (1)" and "Goblin (2)" are taken, so the result is "Goblin
	 * (3)". The bare name is never returned, even when it is free.
	 */
	public static String findNext(String request, final Set<String> existingKeys)
	{
		/**
		 * Strip off any existing number assignment.
		 */
		int lastParen = request.lastIndexOf('(');
		// Only a trailing parenthesised group whose content parses as an int is removed, so "Orc
		// (-3)" becomes "Orc", while "Orc (big)" keeps its suffix and yields "Orc (big) (1)".
		if (-1 != lastParen && request.endsWith(")"))
		{
			String numberPart = request.substring(lastParen + 1, request.length() - 1);
			try
			{
				Integer.parseInt(numberPart);
				request = request.substring(0, lastParen).trim();
			}
			catch (NumberFormatException e)
			{
				LoggingManager.debug(LAF.class, "Failed to parse", e);
				// no need to strip the number off, it wasn't using this notation
			}
		}

		// The first candidate is always "(1)". The loop ends because the set is finite and count
		// grows on each miss.
		String nextKey = request + " (1)";
		int count = 2;
		while (existingKeys.contains(nextKey))
		{
			nextKey = request + " (" + count + ')';
			LoggingManager.debug(LAF.class, "Trying " + nextKey);
			count++;
		}
		return nextKey;
	}

	/**
	 * Finds the longest common substring by dynamic programming over every pair of positions,
	 * using O(n·m) memory. Matching ignores case, and the result is always lowercased text taken
	 * from str1. Because only a strictly longer run replaces the best one, the first run found
	 * among runs of equal length wins. Null or empty input gives "". Example: "Hello" and "yellow"
	 * build runs ending at 'e', 'l', 'l', 'o' of lengths 1 to 4, all starting at index 1, so the
	 * result is "ello".
	 */
	public static String longestSubstring(final String str1, final String str2)
	{
		StringBuilder sequence = new StringBuilder();

		if ((str1 == null) || (str1.isEmpty()) || (str2 == null) || (str2.isEmpty()))
			return "";

		// ASSUMPTION FOR THIS PROBLEM:
		// Function treats uppercase and lowercase characters as equivalent.
		String str1Lowercase = str1.toLowerCase();
		String str2Lowercase = str2.toLowerCase();

		// initialize 2D array to keep track of char locations when they are
		// matched
		int charLocChecked[][] = new int[str1Lowercase.length()][str2Lowercase.length()];
		// beginning starts at 0. A first best run that also starts at index 0 is therefore built
		// by appending onto the empty builder, which produces the same text as taking the
		// substring.
		int maxLen = 0;
		int beginning = 0;

		for (int i = 0; i < str1Lowercase.length(); i++)
		{
			for (int j = 0; j < str2Lowercase.length(); j++)
			{
				// when characters match, their location in charLocChecked is
				// accessed.
				// if diagonal letters are also a match, then 1+ prev match
				// length
				if (str1Lowercase.charAt(i) == str2Lowercase.charAt(j))
				{
					if (i == 0 || j == 0)
						charLocChecked[i][j] = 1;
					else
						charLocChecked[i][j] = 1 + charLocChecked[i - 1][j - 1];

					// get max matching substring length and location for
					// retrieving the substring
					if (charLocChecked[i][j] > maxLen)
					{
						maxLen = charLocChecked[i][j];
						// Start index in str1 of the run ending at i; a run of length 3 ending at
						// i = 5 starts at 3.
						int newBeginningIndex = (i - charLocChecked[i][j] + 1);

						// when different longest substring found at a
						// different
						// point, then reset string builder
						if (beginning == newBeginningIndex)
							sequence.append(str1Lowercase.charAt(i));
						else
						{
							beginning = newBeginningIndex;
							sequence = new StringBuilder();
							sequence.append(str1Lowercase.substring(beginning, i + 1));
						}
					}
				}
			}
		}
		return sequence.toString();
	}

	/**
	 * Follows getCause links to the deepest throwable. It stops when a cause is null or when a
	 * throwable reports itself as its own cause; a throwable with no cause is returned as is.
	 */
	public static Throwable getRootCause(Throwable thr)
	{
		Throwable cause = thr.getCause();
		while (null != cause && cause != thr)
		{
			thr = cause;
			cause = thr.getCause();
		}
		return thr;
	}

	/**
	 * True only for a non-empty string made entirely of ASCII letters. Null, empty strings,
	 * digits, spaces and accented letters all give false.
	 */
	public static boolean isAlpha(final String name)
	{
		if (null == name)
			return false;

		return name.matches("[a-zA-Z]+");
	}

	/**
	 * Helpers for trees whose nodes can carry their own icon, and for saving and restoring which
	 * paths are expanded.
	 */
	public static class Tree
	{
		/**
		 * Renderers keyed by icon identity, not equality, so two distinct ImageIcon objects of the
		 * same picture each get their own renderer. Entries are added on first use and nothing
		 * here removes them. Icons.loadCached hands out the same instance per path, which keeps
		 * this cache small for skin icons.
		 */
		private static IdentityHashMap<ImageIcon, DefaultTreeCellRenderer> rendererCache = new IdentityHashMap<ImageIcon, DefaultTreeCellRenderer>();
		/**
		 * Fallback renderer for nodes without an icon override; it is created once when Tree is
		 * first used.
		 */
		private static DefaultTreeCellRenderer defaultRenderer = (DefaultTreeCellRenderer) new JTree().getCellRenderer();

		public static JTree iconOverrider()
		{
			return iconOverrider(null);
		}

		/**
		 * A null root gives a JTree built with its no-argument constructor, including Swing's
		 * default sample model. Selection is limited to one node at a time.
		 */
		public static JTree iconOverrider(final IconOverrideTreeNode root)
		{
			final JTree tree = null != root ? new JTree(root) : new JTree();
			final TreeCellRenderer original = tree.getCellRenderer();
			tree.setCellRenderer(new IconOverriderCellRenderer(original));
			tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			return tree;
		}

		public static JScrollPane sPane(final JTree tree)
		{
			// Area.sPane adds the border and scroll increments; this variant also makes the pane
			// opaque so the light background colour shows.
			final JScrollPane ret = Area.sPane(tree);
			ret.setOpaque(true);
			ret.setBackground(MarketLAF.Clr.LIVEBAR_BG_LIGHT);
			return ret;
		}

		/**
		 * Expanding a row inserts the rows beneath it, so a single pass over the starting row
		 * count would miss newly revealed levels; expandRows keeps going until the count stops
		 * changing.
		 */
		public static void expandAll(final JTree tree)
		{
			expandRows(tree, 0, tree.getRowCount());
		}

		/**
		 * Expands the given rows, then keeps going over the rows that the
		 * expansion revealed.
		 */
		private static void expandRows(final JTree tree, final int from, final int to)
		{
			for (int row = from; row < to; row++)
				tree.expandRow(row);

			// Each pass covers only the rows added by the previous one. Example: one visible,
			// collapsed root with three children gives a count of 1; the first pass expands row 0,
			// the count becomes 4, and the recursive call covers rows 1 to 3. Rows inserted below
			// the current row are reached later in the same pass, so every row is visited once.
			if (tree.getRowCount() != to)
				expandRows(tree, to, tree.getRowCount());
		}

		/**
		 * Captures the expanded paths under the first row, for later use by restoreExpanded. An
		 * empty tree or a collapsed root gives an empty list rather than null. Paths are matched
		 * by equals, so after a rebuild, IconOverrideTreeNode instances with equal user objects
		 * can be re-expanded.
		 */
		public static List<TreePath> findExpanded(final JTree tree)
		{
			Enumeration<TreePath> expanded = tree.getExpandedDescendants(tree.getPathForRow(0));
			List<TreePath> ret = new ArrayList<TreePath>();
			if (null == expanded)
				return ret;
			while (expanded.hasMoreElements())
				ret.add(expanded.nextElement());
			return ret;
		}

		/**
		 * Expands each saved path in list order. A parent listed before its children is opened
		 * first; paths that no longer exist simply match nothing.
		 */
		public static void restoreExpanded(final JTree tree, final List<TreePath> expanded)
		{
			int size = expanded.size();
			for (int i = 0; i < size; i++)
				tree.expandPath(expanded.get(i));
		}

		/**
		 * Tree node that can carry an icon shown instead of the look and feel's folder and leaf
		 * icons. Equality, hash code and name all come from the user object, which must therefore
		 * be non-null.
		 */
		public static class IconOverrideTreeNode extends JAdvTreeNode implements Named, Comparable
		{
			private final ImageIcon icon;

			public IconOverrideTreeNode(final Object userObject)
			{
				this(userObject, null);
			}

			public IconOverrideTreeNode(final Object userObject, final ImageIcon icon)
			{
				super(userObject);
				this.icon = icon;
			}

			@Override
			public boolean equals(final Object obj)
			{
				// Any DefaultMutableTreeNode with an equal user object counts as equal, not just
				// nodes of this class, which lets saved TreePaths match rebuilt trees.
				if (obj instanceof DefaultMutableTreeNode)
					return getUserObject().equals(((DefaultMutableTreeNode) obj).getUserObject());
				return false;
			}

			@Override
			public int hashCode()
			{
				return getUserObject().hashCode();
			}

			public String getName()
			{
				return getUserObject().toString();
			}

			public String peekName()
			{
				return getName();
			}

			/**
			 * Sorts nodes by name, ignoring case. Any other kind of object compares as equal (0),
			 * so mixed lists keep those elements unordered.
			 */
			public int compareTo(final Object obj)
			{
				if (obj instanceof IconOverrideTreeNode)
					return getName().compareToIgnoreCase(((IconOverrideTreeNode) obj).getName());
				return 0;
			}
		}

		/**
		 * Delegating renderer that swaps in a per-icon DefaultTreeCellRenderer when a node carries
		 * an icon, and otherwise uses the shared default.
		 */
		public static class IconOverriderCellRenderer implements TreeCellRenderer
		{
			private final TreeCellRenderer wrapped;

			public IconOverriderCellRenderer(final TreeCellRenderer wrapped)
			{
				this.wrapped = wrapped;
			}

			public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean selected, final boolean expanded, final boolean leaf,
					final int row, final boolean hasFocus)
			{
				// Renderers are shared, so the returned component is only valid until the next
				// call, which is the usual contract for Swing renderers.
				DefaultTreeCellRenderer renderer = Tree.defaultRenderer;
				if (value instanceof IconOverrideTreeNode)
				{
					final ImageIcon icon = ((IconOverrideTreeNode) value).icon;
					if (null != icon)
					{
						// One renderer per icon, shared by all nodes with that icon
						renderer = Tree.rendererCache.get(icon);
						if (null == renderer)
						{
							// A fresh JTree provides a new DefaultTreeCellRenderer configured for
							// the look and feel in effect at that moment. The same icon is set for
							// the open, closed and leaf states, so the node looks the same whether
							// it is expanded or not.
							renderer = (DefaultTreeCellRenderer) new JTree().getCellRenderer();
							renderer.setOpenIcon(icon);
							renderer.setClosedIcon(icon);
							renderer.setLeafIcon(icon);
							Tree.rendererCache.put(icon, renderer);
						}
					}
				}
				return renderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			}
		}
	}

	public static final class Borders
	{
		/**
		 * Reading Menu.START_MN_BORDER here initialises Menu, so both classes share the start menu
		 * border colour.
		 */
		public static final Border START_MN_BORDER = BorderFactory.createLineBorder(Menu.START_MN_BORDER);

		public static final Border MAP_INSTRUMENT_BORDER = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.WHITE), BorderFactory.createEmptyBorder(4, 4, 4, 4));
	}

	/**
	 * Factories for hand-cursor buttons: text buttons in several sizes, and icon-only buttons
	 * whose state images come from the skin.
	 */
	public static class Button
	{
		public static JButton common(final Action action)
		{
			final JButton ret = new JButton(action);
			ret.setCursor(HAND_CURSOR);
			return ret;
		}

		public static JButton commonSmall(final Action action)
		{
			// Returns whatever D20LF.F.reduce returns for the freshly built button.
			return D20LF.F.reduce(common(action), 2f);
		}

		public static JButton commonLarge(final Action action)
		{
			return D20LF.F.increase(common(action), 2f);
		}

		public static JButton commonHuge(final Action action)
		{
			return D20LF.F.increase(common(action), 4f);
		}

		public static JButton alternate(final Action action)
		{
			final JButton ret = new JButton(action);
			ret.setCursor(HAND_CURSOR);
			// This name is what lets a Synth style give alternate buttons their own look.
			ret.setName("AlternateButton");
			return ret;
		}

		public static JButton alternateSmall(final Action action)
		{
			final JButton ret = alternate(action);
			// Here the result of reduce is ignored and the original button is returned.
			D20LF.F.reduce(ret, 2f);
			return ret;
		}

		public static JButton alternateLarge(final Action action)
		{
			final JButton ret = alternate(action);
			D20LF.F.increase(ret, 2f);
			return ret;
		}

		public static JButton ok()
		{
			return ok(null);
		}

		public static JButton ok(final Action action)
		{
			// A null action is allowed; sanitizeAction skips it and the button simply has no
			// action.
			return png("ok", action);
		}

		public static JButton cancel()
		{
			return cancel(null);
		}

		public static JButton cancel(final Action action)
		{
			return png("cancel", action);
		}

		/**
		 * Cancel button for long-running work. On click it disables itself, so repeated clicks
		 * cannot signal more than once, and then calls signalDeath on the stopper. The event
		 * source is the button built by cancel, because that is where this action is installed.
		 */
		public static JButton stopperCancel(final Stoppable stopper)
		{
			return cancel(new AbstractAction()
			{
				public void actionPerformed(final ActionEvent e)
				{
					((JButton) e.getSource()).setEnabled(false);
					stopper.signalDeath();
				}
			});
		}

		public static void introduceCancel(final BlockerView blocker, final Stoppable stopper)
		{
			blocker.setCancelButton( stopperCancel(stopper));
		}

		public static JButton miniX(final Action action)
		{
			// Touch mode uses the "close" image set instead of the smaller "minix" one.
			return png(AbstractApp.isTouch() ? "close" : "minix", action);
		}

		public static JComponent miniXInWrapper(final Action action)
		{
			return Area.miniWrapper(miniX(action));
		}

		public static JButton edit(final Action action)
		{
			return png("edit", action);
		}

		public static JButton editOpen(final Action action)
		{
			return png("editOpen", action);
		}

		public static JButton editActive(final Action action)
		{
			return png("editActive", action);
		}

		public static JButton miniL(final Action action)
		{
			return png("arrowLeft", action);
		}

		public static JButton miniR(final Action action)
		{
			return png("arrowRight", action);
		}

		public static JButton pulldown(final Action action)
		{
			return png("pulldown", action);
		}

		/**
		 * Picks the locked or unlocked image set and wraps the button for use as a table cell
		 * value.
		 */
		public static ButtonizedTableValue lock(final boolean locked, final Action action)
		{
			String match = locked ? "locked" : "unlocked";
			return new ButtonizedTableValue(png(match, action));
		}

		/**
		 * Prepares an action for an icon-only button. It moves NAME into SHORT_DESCRIPTION (the
		 * tooltip) unless a tooltip is already set, then clears NAME so no text is drawn. The
		 * Action object itself is changed, so any other button bound to the same action also loses
		 * its text.
		 */
		static void sanitizeAction(final Action action)
		{
			if (null != action)
			{
				String oldName = (String) action.getValue(Action.NAME);
				if (null != oldName)
				{
					action.putValue(Action.NAME, null);

					if (null == action.getValue(Action.SHORT_DESCRIPTION))
						action.putValue(Action.SHORT_DESCRIPTION, oldName);
				}
			}
		}

		public static JButton png(final String baseName)
		{
			// A no-op action is supplied so the button still goes through createIconButton like
			// every other icon button.
			return png(baseName, new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)
				{
					//No Action
				}
			});
		}

		/**
		 * Looks up images/button/<baseName>/<state>.png next to the anchor class for the normal,
		 * click, disabled and hover states. A missing file gives a null icon and leaves that state
		 * unset, so Swing falls back to its own handling of that state.
		 */
		public static JButton png(final String baseName, final Action action)
		{
			final JButton ret = createIconButton(action);
			ret.setIcon(loadPng(baseName, "normal"));
			ret.setPressedIcon(loadPng(baseName, "click"));
			ret.setDisabledIcon(loadPng(baseName, "disabled"));
			ret.setRolloverIcon(loadPng(baseName, "hover"));
			return ret;
		}

		/**
		 * Scales the icons of the button by the given factors.
		 */
		public static JButton png(final String baseName, final Action action, double scaleX, double scaleY)
		{
			// Same four states as the unscaled version, each passed through loadScaledPng with the
			// same factors.
			final JButton ret = createIconButton(action);
			ret.setIcon(loadScaledPng(baseName, "normal", scaleX, scaleY));
			ret.setPressedIcon(loadScaledPng(baseName, "click", scaleX, scaleY));
			ret.setDisabledIcon(loadScaledPng(baseName, "disabled", scaleX, scaleY));
			ret.setRolloverIcon(loadScaledPng(baseName, "hover", scaleX, scaleY));
			return ret;
		}

		/**
		 * sanitizeAction must run before the JButton is constructed, because the constructor
		 * copies the action's NAME into the button text. The name "IconOnlyButton" selects the
		 * matching Synth style.
		 */
		private static JButton createIconButton(final Action action)
		{
			sanitizeAction(action);
			final JButton ret = new JButton(action);
			ret.setCursor(HAND_CURSOR);
			ret.setName("IconOnlyButton");
			return ret;
		}

		/**
		 * Builds a button from an existing icon. Both images are drawn on a canvas one pixel
		 * larger in each direction: the normal image at (0,0) and the pressed one at (1,1).
		 * Pressing therefore shifts the picture one pixel down and right without changing the
		 * button's size; a 16x16 icon gives 17x17 images.
		 */
		public static JButton icon(final ImageIcon icon, final Action action)
		{
			final JButton ret = createIconButton(action);
			BufferedImage bi = JAdvImageFactory.newImageARGB(icon.getIconWidth() + 1, icon.getIconHeight() + 1);
			bi.getGraphics().drawImage(icon.getImage(), 0, 0, ret);
			ret.setIcon(new ImageIcon(bi));

			bi = JAdvImageFactory.newImageARGB(icon.getIconWidth() + 1, icon.getIconHeight() + 1);
			bi.getGraphics().drawImage(icon.getImage(), 1, 1, ret);
			ret.setPressedIcon(new ImageIcon(bi));

			return ret;
		}

		/** Adds scaling ability to the {@link #loadPng(String, String)} method.
		 * A factor that is not positive counts as 1; if neither is positive, the image is not scaled. */
		private static ImageIcon loadScaledPng(final String icon, final String type, final double scaleX, final double scaleY){
			// Same path scheme as loadPng; a missing resource means no icon for that state.
			final URL dropIcon = anchorClass.getResource("images/button/"+ icon + "/" + type + ".png");
			if (null == dropIcon)
				return null;
			else
			{
				BufferedImage img;
				try
				{
					img = D20ImageUtil.loadImage(dropIcon);
				}
				catch(UserVisibleException e)
				{
					// A load failure is logged and yields null, so the button simply lacks that
					// state's icon.
					LoggingManager.warn(Button.class, "Failed to load", e);
					return null;
				}
				if(scaleX <=0 && scaleY <= 0)
					return new ImageIcon(img);
				else {
					// Example: a 20x10 image with scaleX 1.5 and scaleY 0 uses factors 1.5 and 1,
					// giving 30x10. Sizes are truncated by the int cast, so 0.5 applied to 15
					// pixels gives 7.
					final double localX = scaleX > 0 ? scaleX : 1d;
					final double localY = scaleY > 0 ? scaleY : 1d;
					
					final int width = img.getWidth();
					final int height = img.getHeight();

					final BufferedImage bi = JAdvImageFactory.newImageARGB((int)(width*localX), (int)(height*localY));
					final Graphics2D graphics = (Graphics2D) bi.getGraphics();
					graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					// The source rectangle is the whole image and the destination is the scaled
					// size, so drawImage does the resampling. Antialiasing is turned on before
					// drawing.
					graphics.drawImage(img, 0, 0, (int)(width*localX), (int)(height*localY), 0, 0, width, height, new JLabel());
					return new ImageIcon(bi);
				}
			}
		}

		private static ImageIcon loadPng(final String icon, final String type)
		{
			final URL dropIcon = anchorClass.getResource("images/button/"+ icon + "/" + type + ".png");
			if (null == dropIcon)
				return null;
			else
				return new ImageIcon(dropIcon);
		}

		/**
		 * Alternate-style button whose action opens a fixed contact web page in the system
		 * browser. If no browser can be launched, the error is shown in a dialog anchored to the
		 * given component.
		 */
		public static JButton contact(final JComponent anchor)
		{
			Action contact = new AbstractAction("Contact d20Pro")
			{
				{
					// An instance initializer inside the anonymous action sets its tooltip as soon
					// as it is created.
					putValue(Action.SHORT_DESCRIPTION, "Opens the d20Pro contact form in your Web browser");
				}

				public void actionPerformed(final ActionEvent e)
				{
					try
					{
						BrowserLauncher.openURL("http://www.vendor.example/contact/");
					}catch(BrowserLauncher.BrowserNotAvailbleException bnae){
						D20LF.Dlg.showError(anchor, bnae);
					}
				}
			};

			return alternate(contact);
		}
	}

	/**
	 * Hand-cursor checkbox factories. The dialog variants are named "PopupDialogText" for the
	 * dialog text style.
	 */
	public static class Check
	{
		private static void applyCursor(final JCheckBox button)
		{
			button.setCursor(HAND_CURSOR);
		}

		public static JCheckBox common(final Action action)
		{
			final JCheckBox ret = new JCheckBox(action);
			applyCursor(ret);
			return ret;
		}

		public static JCheckBox common(final String text)
		{
			final JCheckBox ret = new JCheckBox(text);
			applyCursor(ret);
			return ret;
		}

		public static JCheckBox dialog(final String text)
		{
			final JCheckBox ret = common(text);
			ret.setName("PopupDialogText");
			return ret;
		}

		public static JCheckBox dialog(final Action text)
		{
			final JCheckBox ret = common(text);
			ret.setName("PopupDialogText");
			return ret;
		}
	}

	public static class Combo
	{
		private static final Logger LOG = Logger.getLogger(Combo.class);

		/**
		 * Editable combo box whose editor is the given text field, read and written as Integer
		 * values. The field's border is removed before it is placed inside the combo.
		 */
		public static JComboBox customEditorForInteger(final Object[] opts, final JTextField field)
		{
			field.setBorder(null);

			JComboBox cmbo = new JComboBox(opts);
			cmbo.setEditor(new CustomIntegerEditor(field));
			return cmbo;
		}

		/**
		 * Combo editor that keeps the last valid Integer it has seen. Items that are not Integers
		 * are logged and ignored, leaving both the field and the stored value unchanged.
		 */
		public static class CustomIntegerEditor implements ComboBoxEditor
		{
			private final JTextField field;

			private Object[] unusedItems;
			private Object unusedItem;
			private Integer item;

			public CustomIntegerEditor(final JTextField field)
			{
				this.field = field;
			}

			public Component getEditorComponent()
			{
				return field;
			}

			public void setItem(final Object anObject)
			{
				if (anObject instanceof Integer)
				{
					this.item = (Integer) anObject;
					this.field.setText(this.item.toString());
				}
				else
					LOG.error("Unexpected item: " + anObject);
			}

			/**
			 * Parses the field text on every call. Invalid text is logged and the previous valid
			 * value is returned, or null if there never was one. Example: the stored item is 5 and
			 * the user types "abc", so getItem logs the input and returns 5 while the field still
			 * shows "abc".
			 */
			public Object getItem()
			{
				String userText = field.getText();
				try
				{
					item = Integer.valueOf(userText);
				}
				catch (NumberFormatException e)
				{
					LOG.info("Ignoring invalid user input: " + userText);
				}
				return item;
			}

			public void selectAll()
			{
				field.selectAll();
			}

			public void addActionListener(final ActionListener l)
			{
				// Listeners go to the field directly, so pressing Enter in the text field fires
				// the combo's action events.
				field.addActionListener(l);
			}

			public void removeActionListener(final ActionListener l)
			{
				field.removeActionListener(l);
			}
		}
	}

	public static final class Colors
	{
		public static final Color TABLE_HEADER_TEXT = Color.WHITE;

		public static final Color TABLE_HEADER_BG = new Color(10, 66, 110);

		public static final Color CREATURE_GUMP_BG = new Color(20, 20, 20);

		public static final Color CREATURE_EDIT_OVERRIDES_BG = new Color(196, 183, 154);

		/**
		 * A color that contrasts with the given {@link Color}.
		 * In short, bright colors get a dark gray, and dark colors a light gray.
		 */
		public static Color contrast(final Color c)
		{
			int intensity = (c.getRed() + c.getGreen() + c.getBlue())/3;
			if(intensity > 127)
				return Color.DARK_GRAY;
			else
				return Color.LIGHT_GRAY;
		}

		/**
		 * Copies the RGB values and applies the new alpha, which must be between 0 and 255 or the
		 * Color constructor throws IllegalArgumentException.
		 */
		public static Color withAlpha(final Color opaque, final int alpha)
		{
			return new Color(opaque.getRed(),
				opaque.getGreen(),
				opaque.getBlue(),
				alpha);
		}

		public static final Color MAP_INSTRUMENT_HEADER_FG = Color.WHITE;
		public static final Color MAP_INSTRUMENT_HEADER_BG = Color.BLACK;

		public static final Color MAP_INSTRUMENT_FG = Color.WHITE;
		public static final Color MAP_INSTRUMENT_BG = Color.BLACK;
	}

	public static final class Sizes
	{
		public static final Dimension CREATURE_EDIT_HP = new Dimension(30, 26);
		public static final Dimension CREATURE_EDIT_SAVES = new Dimension(18, 26);

		public static final int CREATURE_EDIT_HP_HEIGHT = 16;
		public static final int CREATURE_EDIT_TEXTFIELD_HEIGHT = 14;

		public static final int MAP_INSTRUMENT_FONT_SIZE = 17;
	}

	public static class Label
	{
		public static JLabel common(final String text)
		{
			// Centred label using the look and feel's default font.
			return new JLabel(text, SwingConstants.CENTER);
		}

		public static JLabel common(final String text, final int size)
		{
			JLabel lbl = new JLabel(text, SwingConstants.CENTER);
			// The font comes from D20LF.F.common with the given size.
			lbl.setFont(D20LF.F.common(size));
			return lbl;
		}

		public static JLabel common(final String text, final int alignment, final int size)
		{
			JLabel lbl = new JLabel(text, alignment);
			lbl.setFont(D20LF.F.common(size));
			return lbl;
		}

		public static JLabel left(final String text)
		{
			final JLabel ret = common(text);
			ret.setHorizontalAlignment(SwingConstants.LEFT);
			return ret;
		}

		public static JLabel right(final String text)
		{
			final JLabel ret = common(text);
			ret.setHorizontalAlignment(SwingConstants.RIGHT);
			return ret;
		}

		public static JLabel dialog(final String text)
		{
			// Dialog labels use size 14 and the "PopupDialogText" name so the dialog text style
			// applies.
			return dialog(text, SwingConstants.CENTER, 14);
		}

		public static JLabel dialogLeft(final String text)
		{
			return dialog(text, SwingConstants.LEFT, 14);
		}

		public static JLabel dialog(final String text, final int alignment, final int size)
		{
			final JLabel ret = common(text, alignment, size);
			ret.setName("PopupDialogText");
			return ret;
		}

		/**
		 * Empty centred label named "BlockerMessage"; its text is meant to be set later.
		 */
		public static JLabel blockerMessage()
		{
			JLabel ret = new JLabel("", SwingConstants.CENTER);
			ret.setName("BlockerMessage");
			return ret;
		}
	}

	public static class Radio
	{
		/**
		 * Applies the hand cursor; both common variants run every new radio button through this
		 * method.
		 */
		public static void mold(final JRadioButton button)
		{
			button.setCursor(LAF.HAND_CURSOR);
		}

		public static JRadioButton common(final String text)
		{
			final JRadioButton ret = new JRadioButton(text);
			mold(ret);
			return ret;
		}

		public static JRadioButton common(final Action action)
		{
			final JRadioButton ret = new JRadioButton(action);
			mold(ret);
			return ret;
		}

		public static JRadioButton dialog(final Action text)
		{
			final JRadioButton ret = common(text);
			ret.setName("PopupDialogText");
			return ret;
		}

		public static JRadioButton dialog(final String text)
		{
			final JRadioButton ret = common(text);
			ret.setName("PopupDialogText");
			return ret;
		}
	}

	public static class Table
	{
		/**
		 * One text renderer and one checkbox renderer shared by every table that mold configures.
		 */
		private static final D20LFTableCellRenderer textRenderer = new D20LFTableCellRenderer();
		private static final D20LFCheckBoxCellRenderer checkRenderer = new D20LFCheckBoxCellRenderer();

		/**
		 * Creates a table with the common renderers and editors, fixed column
		 * order and sortable column headings.
		 */
		public static MultiSortTable common()
		{
			// Also available as mold for MultiSortTable instances created elsewhere.
			final MultiSortTable table = new MultiSortTable();
			mold(table);
			return table;
		}

		/**
		 * Header reordering is turned off, so column positions stay fixed. Cells get one pixel of
		 * horizontal spacing and none vertically, and no horizontal grid lines. Object, Integer
		 * and Float cells share one text renderer and one text editor whose font size follows the
		 * table's font. Boolean cells get the checkbox renderer but keep the table's default
		 * editor.
		 */
		public static void mold(final MultiSortTable table)
		{
			table.getTableHeader().setReorderingAllowed(false);
			table.setShowHorizontalLines(false);
			table.setIntercellSpacing(new Dimension(1, 0));
			table.setDefaultRenderer(Object.class, textRenderer);
			table.setDefaultRenderer(Integer.class, textRenderer);
			table.setDefaultRenderer(Float.class, textRenderer);
			table.setDefaultRenderer(Boolean.class, checkRenderer);

			// One editor instance serves all three column types in this table.
			final DefaultCellEditor cellEditor = new DefaultCellEditor(D20LF.T.field("", table.getFont().getSize()));
			table.setDefaultEditor(Object.class, cellEditor);
			table.setDefaultEditor(Integer.class, cellEditor);
			table.setDefaultEditor(Float.class, cellEditor);

			table.setDynamicSortingEnabled(true);

			TableTooltipAndCursorDecorator.decorate(table);
		}

		/**
		 * Replaces a table model's list while keeping the model's existing ordering and the
		 * selected model row indices.
		 */
		public static class OrderAndSelectionRetainer
		{
			private final MultiSortTable table;
			private final AbstractTableModelBackedByList model;

			public OrderAndSelectionRetainer(MultiSortTable table, AbstractTableModelBackedByList model)
			{
				this.table = table;
				this.model = model;
			}

			public void conclude(List<?> reSortedDatapack)
			{
				// Read before the list is replaced, since the assignment can change the table's
				// rows and selection.
				int[] selectedModelRows = table.getSelectedModelRows();

				// The caller's list is sorted in place, using a RetainListOrderComparator built
				// from the list the model currently holds, and then handed to the model.
				Collections.sort(reSortedDatapack, new RetainListOrderComparator(model.accessList()));
				model.assignList(reSortedDatapack);

				if (selectedModelRows.length > 0)
				{
					int originalAmtOfRows = reSortedDatapack.size();
					ArrayList<Integer> modelRows = new ArrayList<Integer>(originalAmtOfRows);
					// Selection is restored by index, not by item, and only indices still inside
					// the new list are kept. Example: rows {1, 4} selected and a new list of 3
					// items reselects only row 1, which after the sort may hold a different item.
					for (int prevRow : selectedModelRows)
						if (prevRow < originalAmtOfRows)
							modelRows.add(Integer.valueOf(prevRow));

					// Reselect the previously selected rows that still exist
					int size = modelRows.size();
					int[] array = new int[size];
					// Fills the int array from the end back to index 0; the order of the indices
					// matches modelRows.
					while (size-- > 0)
						array[size] = modelRows.get(size).intValue();
					table.setSelectedModelRows(array);
				}
			}
		}
	}

	public static class Area
	{
		/**
		 * Transparent panel, so whatever is painted behind it shows through.
		 */
		public static JPanel clear(LayoutManager layout)
		{
			JPanel ret = new JPanel(layout);
			ret.setOpaque(false);
			return ret;
		}

		public static JPanel clear(int hGap, int vGap)
		{
			return clear(new BorderLayout(hGap, vGap));
		}

		public static JPanel clear()
		{
			return clear(new BorderLayout());
		}

		public static JPanel color(final Color tint)
		{
			return color(tint, new BorderLayout());
		}

		/**
		 * Plain BorderLayout panel whose name selects a Synth style from the skin.
		 */
		public static JPanel synth(final String skin)
		{
			JPanel ret = new JPanel(new BorderLayout());
			ret.setName(skin);
			return ret;
		}

		/**
		 * Opaque panel filled with the given colour.
		 */
		public static JPanel color(final Color tint, final LayoutManager layout)
		{
			JPanel ret = new JPanel(layout);
			ret.setOpaque(true);
			ret.setBackground(tint);
			return ret;
		}

		public static JPanel miniWrapper(final JComponent button)
		{
			// The button is wrapped in a PanelFactory panel with a one-pixel empty border around
			// it.
			final JPanel miniWrapper = PanelFactory.newHuggingPanelN(button);
			miniWrapper.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			return miniWrapper;
		}

		public static HorizontalLineArea horizontalDivider()
		{
			return horizontalDivider(new Color(0xE7, 0x4A, 0x06));
		}

		public static HorizontalLineArea horizontalDivider(final Color color)
		{
			// A one-pixel line inside an area whose height is fixed at 9 pixels, which leaves
			// space above and below the line.
			HorizontalLineArea ret = new HorizontalLineArea(color, new BasicStroke(1f));
			SwingLibrary.fixHeight(ret, 9);
			return ret;
		}

		public static javax.swing.JScrollPane sPane(final Component pack)
		{
			return sPane(pack, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		}

		public static javax.swing.JScrollPane sPaneVertical(final Component pack)
		{
			return sPane(pack, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		}

		/**
		 * Scroll pane with a dark gray one-pixel border and a transparent viewport, so the view's
		 * surroundings show through. When the vertical unit increment is still 1, it is raised to
		 * 20 pixels so each arrow or wheel step moves a useful distance. Views that set their own
		 * increment keep it.
		 */
		public static JScrollPane sPane(final Component pack, final int vsbPolicy, final int hsbPolicy)
		{
			javax.swing.JScrollPane result = new SmartScrollPane(pack, vsbPolicy, hsbPolicy);
			result.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY, 1));
			result.getViewport().setOpaque(false);
			JScrollBar vBar = result.getVerticalScrollBar();
			if (vBar.getUnitIncrement() == 1)
				vBar.setUnitIncrement(20);
			return result;
		}

		/**
		 * Splits the two components top and bottom when topOrLeft is true,
		 * otherwise left and right.
		 */
		public static JSplitPane split(boolean topOrLeft, Component c1, Component c2)
		{
			// VERTICAL_SPLIT stacks the components; HORIZONTAL_SPLIT places them side by side.
			int orientation = topOrLeft ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT;

			JSplitPane result = new JSplitPane(orientation, c1, c2);

			// With continuous layout off, the components are laid out again only when a divider
			// drag ends. The one-touch arrows collapse either side with one click.
			result.setContinuousLayout(false);
			result.setOneTouchExpandable(true);
			return result;
		}

		public static JPanel dialog()
		{
			final JPanel ret = new JPanel(new BorderLayout());
			// Named "PopupDialog" so the Synth skin styles it as a dialog body.
			ret.setName("PopupDialog");
			return ret;
		}

		/**
		 * Wraps the content with a one pixel high underline below it.
		 */
		public static JPanel underlined(final JComponent content)
		{
			final JPanel ul = new JPanel();
			// The underline is an empty panel; its name lets the skin paint it, and its height is
			// fixed at one pixel.
			ul.setName("BackgroundUnderline");
			SwingLibrary.fixHeight(ul, 1);

			final JPanel wrap = clear();
			wrap.add(content, BorderLayout.CENTER);
			wrap.add(ul, BorderLayout.SOUTH);

			return wrap;
		}

		public static JComponent withHelp(final JComponent body, final String help)
		{
			return withHelp(null, body, help);
		}

		/**
		 * Puts a help icon button to the right of body; clicking it shows the help text in an info
		 * dialog. The button is not focusable, so Tab navigation skips it. With a prefix, the
		 * result is passed to D20LF.Pnl.labeled with a space appended to the prefix.
		 */
		public static JComponent withHelp(final String prefix, final JComponent body, final String help)
		{
			// Button.icon uses Icons.HELP, so the first call also initialises Icons and loads all
			// its static images.
			final JButton button = Button.icon(Icons.HELP, new AbstractAction()
			{
				public void actionPerformed(final ActionEvent e)
				{
					D20LF.Dlg.showInfo((Component) e.getSource(), help);
				}
			});
			button.setFocusable(false);

			final JComponent wrap = clear(2, 0);
			wrap.add(body, BorderLayout.CENTER);
			wrap.add(button, BorderLayout.EAST);

			if (null == prefix)
				return wrap;
			else
				return D20LF.Pnl.labeled(prefix + ' ', wrap);
		}

		/**
		 * Re-lays out the target as a grid whose column count follows the
		 * width of the resized component.
		 */
		public static class SizeMonitor extends ComponentAdapter
		{
			private final JComponent target;
			private final int widthDivisor;
			private final int gap;

			public SizeMonitor(final JComponent target, final int widthDivisor)
			{
				this(target, widthDivisor, 1);
			}

			public SizeMonitor(final JComponent target, final int widthDivisor, final int gap)
			{
				this.target = target;
				this.widthDivisor = widthDivisor;
				this.gap = gap;
			}

			/**
			 * Columns are the resized component's width divided by widthDivisor, with a minimum of
			 * 1; rows grow as needed. Example: width 650 and divisor 200 give 3 columns, while
			 * width 150 gives 0, which is raised to 1. widthDivisor must be positive, because 0
			 * would cause a division by zero.
			 */
			public void componentResized(final ComponentEvent e)
			{
				final Dimension dim = ((JComponent) e.getSource()).getSize();
				final int cols = Math.max(dim.width / widthDivisor, 1);
				target.setLayout(new GridLayout(0, cols, gap, gap));
				// A new layout manager does not re-lay out the panel by itself; validate and
				// repaint apply the change immediately.
				target.validate();
				target.repaint();
			}
		}

		public static BlockerView blocker(final JComponent core)
		{
			return new BlockerView(core);
		}

		public static class Hugging
		{
			/**
			 * Each method wraps a component at one edge of a transparent BorderLayout panel. The
			 * component keeps its preferred size across that edge and stretches along it; the
			 * center variant fills the panel.
			 */
			public static JPanel center(JComponent center)
			{
				JPanel ret = clear();
				ret.add(center, BorderLayout.CENTER);
				return ret;
			}

			public static JPanel top(JComponent north)
			{
				JPanel ret = clear();
				ret.add(north, BorderLayout.NORTH);
				return ret;
			}

			public static JPanel right(JComponent east)
			{
				JPanel ret = clear();
				ret.add(east, BorderLayout.EAST);
				return ret;
			}

			public static JPanel bottom(JComponent south)
			{
				JPanel ret = clear();
				ret.add(south, BorderLayout.SOUTH);
				return ret;
			}

			public static JPanel left(JComponent west)
			{
				JPanel ret = clear();
				ret.add(west, BorderLayout.WEST);
				return ret;
			}
		}

		public static class Floating
		{
			public static JPanel both(JComponent center)
			{
				// The component is wrapped in a horizontal floating panel first, then in a
				// vertical one.
				JPanel h = PanelFactory.newFloatingPanelH(center);
				return PanelFactory.newFloatingPanelV(h);
			}

			public static JPanel horizontal()
			{
				// Centred FlowLayout with zero gaps, so components sit side by side at their
				// preferred sizes.
				return clear(new FlowLayout(FlowLayout.CENTER, 0, 0));
			}

			public static JPanel horizontal(JComponent only)
			{
				JPanel ret = horizontal();
				ret.add(only);
				return ret;
			}

			public static JPanel vertical()
			{
				// Vertical counterpart of horizontal(), also with zero gaps.
				VerticalFlowLayout vfl = new VerticalFlowLayout(FlowLayout.CENTER);
				vfl.setHgap(0);
				vfl.setVgap(0);
				return clear(vfl);
			}

			public static JPanel vertical(JComponent only)
			{
				JPanel ret = vertical();
				ret.add(only);
				return ret;
			}
		}

		public static class Background
		{
			/**
			 * Each method returns a panel named for one of the two background styles in the skin.
			 */
			public static JPanel one()
			{
				final JPanel panel = new JPanel(new BorderLayout());
				panel.setName("BackgroundOne");
				return panel;
			}

			public static JPanel two()
			{
				final JPanel panel = new JPanel(new BorderLayout());
				panel.setName("BackgroundTwo");
				return panel;
			}
		}

		/**
		 * Wraps a component and paints a tint under it, either as one fill or as horizontal
		 * stripes.
		 */
		public static class Tinted extends JComponent
		{
			private final int stripeHeight;
			private final Color tint;

			public Tinted(final JComponent core, final Color tint)
			{
				this(core, tint, Integer.MAX_VALUE);
			}

			/**
			 * stripeHeight must be positive. The default of Integer.MAX_VALUE always takes the
			 * single-fill branch.
			 */
			public Tinted(final JComponent core, final Color tint, final int stripeHeight)
			{
				this.tint = tint;
				this.stripeHeight = stripeHeight;

				setLayout(new BorderLayout());
				add(core);
			}

			/**
			 * The tint is painted before the children, because Swing paints the component before
			 * its children, so it shows only where the core component is not opaque.
			 */
			protected void paintComponent(final Graphics g)
			{
				super.paintComponent(g);

				g.setColor(tint);
				final Dimension size = getSize();
				if (size.height <= stripeHeight)
				{
					g.fillRect(0, 0, size.width, size.height);
				}
				else
				{
					// Fills a stripe, then leaves a gap of the same height. Example: height 50 and
					// stripeHeight 10 give stripes at y = 0, 20 and 40. Components no taller than
					// one stripe are filled completely.
					for (int y = 0; y < size.height; y += (stripeHeight * 2))
					{
						g.fillRect(0, y, size.width, stripeHeight);
					}
				}
			}
		}

		/**
		 * Wraps a component and raises its preferred size to a minimum.
		 */
		public static class MinSizeArea extends JComponent
		{
			private final Dimension minSize;

			public MinSizeArea(final JComponent core, final Dimension minSize)
			{
				this.minSize = minSize;

				setLayout(new BorderLayout());
				add(core, BorderLayout.CENTER);
			}

			/**
			 * Each axis is raised separately. Example: preferred 80x20 and minimum 100x10 give
			 * 100x20.
			 */
			public Dimension getPreferredSize()
			{
				final Dimension superSize = super.getPreferredSize();
				return new Dimension(Math.max(superSize.width, minSize.width), Math.max(superSize.height, minSize.height));
			}
		}
	}

	/**
	 * Images and icons loaded from the skin, cached by path.
	 */
	public static class Icons
	{
		/**
		 * Blank 2x2 image with alpha.
		 */
		public static final Image PLACEHOLDER = JAdvImageFactory.newImageARGB(2, 2);

		/**
		 * Must stay declared above the icon fields that call loadCached. Static fields initialise
		 * in textual order, so if it were moved below them the map would still be null on the
		 * first lookup.
		 */
		private static final Map<String, ImageIcon> iconCache = new HashMap<String, ImageIcon>();

		public static ImageIcon UNDER_EFFECT = loadCached("status/effect.png");

		public static final Image CREATURE_FACING = loadCached("status/facing-arrow.png").getImage();

		public static final BufferedImage UNAVAIL_CONTENT = loadImage("unavailableContent.png");

		public final static ImageIcon LOCKED = loadCached("locked.png");

		public static final ImageIcon HELP = loadCached("help.png");

		public static final ImageIcon EXPAND_OPEN = loadCached("expand_open.gif");

		public static final ImageIcon EXPAND_CLOSE = loadCached("expand_close.gif");

		public static final ImageIcon MORE = loadCached("more.png");

		public static final ImageIcon DIVIDER = loadCached("divider.png");

		public static ImageIcon NETWORK_BUSY = loadCached("network-busy.png");

		public static ImageIcon FOLDER_LARGE = loadCached("folder-large.png");

		public static ImageIcon PARCHMENT = loadCached("parchbg.png");

		public static final ImageIcon HIT_DICE = loadCached("d20-blank-red.png");
		public static final ImageIcon MISS_DICE = loadCached("d20-blank-dull.png");

		/**
		 * Five frames in ascending order; index i uses the image for percent 20 × (i + 1), so
		 * index 0 is arrow20 and index 4 is arrow100.
		 */
		public static final Image[] AUTO_SCROLL = new Image[]{
			autoScrollArrow(20),
			autoScrollArrow(40),
			autoScrollArrow(60),
			autoScrollArrow(80),
			autoScrollArrow(100)};

		public static ImageIcon SEARCH = loadCached("search.png");

		/**
		 * Loads a JavaFX image from the same images/ folder. This constructor reads the whole
		 * stream before returning, so the stream can be closed straight afterwards.
		 */
		public static javafx.scene.image.Image jfxImage(String rsFile)
		{
			final InputStream in = resourceStream(rsFile);
			try
			{
				return new javafx.scene.image.Image(in);
			}
			finally
			{
				closeQuietly(in);
			}
		}

		/**
		 * Null streams are ignored, and close failures are only logged at debug level.
		 */
		private static void closeQuietly(final InputStream in)
		{
			if (null == in)
				return;
			try
			{
				in.close();
			}
			catch (IOException e)
			{
				LoggingManager.debug(LAF.class, "Failed to close", e);
			}
		}

		private static InputStream resourceStream(String path)
		{
			// A path without a leading slash resolves against the anchor class's package, then
			// images/.
			return anchorClass.getResourceAsStream("images/" + path);
		}

		private static URL resourceUrl(String path)
		{
			return anchorClass.getResource("images/" + path);
		}

		/**
		 * Never returns null for a failed load: a UserVisibleException is logged and replaced by a
		 * 2x2 red image, so a broken skin image shows up as red rather than as an exception.
		 */
		private static BufferedImage loadImage(String path)
		{
			URL url = resourceUrl(path);
			BufferedImage ret;
			try
			{
				ret = D20ImageUtil.loadImage(url);
			}catch(UserVisibleException uve){
				LoggingManager.warn(LAF.class, "Failed to load: "+path, uve);
				ret = JAdvImageFactory.newFilled(2,2, Color.RED);
			}
			return ret;
		}

		/**
		 * Synchronized on the cache so concurrent first loads of the same path create just one
		 * ImageIcon. Repeated calls return the same instance, which Tree's identity-keyed renderer
		 * cache relies on to share renderers.
		 */
		private static ImageIcon loadCached(final String icon)
		{
			synchronized (iconCache)
			{
				ImageIcon ret = iconCache.get(icon);
				if (null == ret)
				{
					ret = new ImageIcon(loadImage(icon));
					iconCache.put(icon, ret);
				}

				return ret;
			}
		}

		public static ImageIcon loadFile()
		{
			// The file chooser icons are loaded on first call rather than when the class is
			// initialised, and are cached like the rest.
			return loadCached("filechooser/file.png");
		}

		public static ImageIcon loadFolder()
		{
			return loadCached("filechooser/folder.png");
		}

		public static ImageIcon loadFloppy()
		{
			return loadCached("filechooser/floppy.png");
		}

		public static ImageIcon loadDetail()
		{
			return loadCached("filechooser/folder_detail.png");
		}

		public static ImageIcon loadList()
		{
			return loadCached("filechooser/folder_list.png");
		}

		private static Image autoScrollArrow(final int percent)
		{
			// Example: 40 resolves to autoScroll/arrow40.png.
			return loadCached("autoScroll/arrow" + Integer.toString(percent) + ".png").getImage();
		}

		/** Returns an imageicon that shows all of icon, shifted by an offet of x and y. */
		public static ImageIcon offset(final Icon icon, final int x, final int y, final JComponent component){
			// The canvas is the icon's own size, with the icon painted at (x, y) relative to its
			// top-left corner.
			final BufferedImage image = JAdvImageFactory.newImageARGB(icon.getIconWidth(), icon.getIconHeight());
			icon.paintIcon(component,image.getGraphics(),x,y);
			return new ImageIcon(image);
		}

		public static class Status
		{
			/**
			 * These four load only when Status is first used, after Icons itself has been
			 * initialised.
			 */
			public static Image IMMOBILIZED = Icons.loadCached("status/immobilized.png").getImage();
			public static Image DISABLED = Icons.loadCached("status/disabled.png").getImage();
			public static Image DYING = Icons.loadCached("status/dying2.png").getImage();
			public static Image DEAD = Icons.loadCached("status/death1.png").getImage();
		}
	}

	public static class GumpFrame
	{
		public static ImageIcon loadIcon(final String button)
		{
			// Looks up images/gump/<button>.png next to the anchor class.
			final URL res = anchorClass.getResource("images/" + "gump/" + button + ".png");
			return new ImageIcon(res);
		}
	}

	public static class ToggleButton
	{
		public static JToggleButton common(final Action action)
		{
			final JToggleButton ret = new JToggleButton(action);
			ret.setCursor(LAF.HAND_CURSOR);
			return ret;
		}

		/**
		 * Tab-style toggle button; a non-null closeAction adds a small close button on its right.
		 */
		public static JToggleButton gumpTab(final Action tabAction, final Action closeAction)
		{
			return new GumpTab(tabAction, closeAction);
		}

		/**
		 * Loads the state images from images/togglebutton/<baseName>/. A missing selected image
		 * falls back to the click image. hover2 serves as the rollover icon while selected. If
		 * click2 exists, an ExtendedIconToggleButton is built, which uses click2 as the pressed
		 * icon while selected and click otherwise.
		 */
		public static JToggleButton png(final String baseName, final Action action)
		{
			// sanitizeAction runs before the toggle button is built from the action, so its NAME
			// never becomes visible text.
			Button.sanitizeAction(action);

			final ImageIcon iNormal = loadPng(baseName, "normal");
			final ImageIcon iClick = loadPng(baseName, "click");
			ImageIcon iSelect = loadPng(baseName, "selected");
			final ImageIcon iDisable = loadPng(baseName, "disabled");
			final ImageIcon iHover = loadPng(baseName, "hover");

			if (null == iSelect && null != iClick)
				iSelect = iClick;

			final ImageIcon iClick2 = loadPng(baseName, "click2");
			final ImageIcon iHover2 = loadPng(baseName, "hover2");

			final boolean clickVaries = null != iClick2;

			JToggleButton ret;
			if (clickVaries)
			{ //Uses a different pressed icon while selected
				ret = new ExtendedIconToggleButton(action, iClick2);
			}
			else
				ret = new JToggleButton(action);

			ret.setName("IconOnlyToggleButton");
			ret.setCursor(LAF.HAND_CURSOR);
			ret.setIcon(iNormal);
			ret.setPressedIcon(iClick);
			ret.setSelectedIcon(iSelect);
			ret.setRolloverSelectedIcon(iHover2);
			ret.setDisabledIcon(iDisable);
			ret.setRolloverIcon(iHover);

			if (clickVaries)
				((ExtendedIconToggleButton) ret).captureNormalPressedIcon(); //We can do this immediately, because setPressedIcon updates the internal value (which is what getPressedIcon retrieves)

			return ret;
		}

		/**
		 * Toggle button whose pressed icon depends on its selection state: clickIcon while
		 * selected, and the captured pressed icon while not.
		 */
		private static class ExtendedIconToggleButton extends JToggleButton
		{
			private Icon normalPressedIcon;
			private final Icon clickIcon;

			private ExtendedIconToggleButton(final Action action, final Icon clickIcon)
			{
				super(action);
				this.clickIcon = clickIcon;
			}

			private void captureNormalPressedIcon()
			{
				// Must be called after setPressedIcon has set the base pressed icon; until then
				// the saved value is null.
				this.normalPressedIcon = getPressedIcon();
			}

			/**
			 * Changes made through setSelected swap the pressed icon to match the new state.
			 */
			public void setSelected(final boolean b)
			{
				super.setSelected(b);

				if (!b)
					setPressedIcon(normalPressedIcon);
				else
					setPressedIcon(clickIcon);
			}
		}

		private static ImageIcon loadPng(final String baseName, final String type)
		{
			// Same layout as the button images but under images/togglebutton/; a missing state
			// gives null.
			final URL res = anchorClass.getResource("images/" + "togglebutton/" + baseName + "/" + type + ".png");
			if (null == res)
				return null;
			else
				return new ImageIcon(res);
		}

		private static class GumpTab extends JToggleButton
		{
			/**
			 * The close button wrapper when there is one, otherwise null; getPreferredSize uses it
			 * to widen the tab.
			 */
			private JComponent trailingComponent;

			GumpTab(final Action tabAction, final Action closeAction)
			{
				super(tabAction);

				setCursor(LAF.HAND_CURSOR);
				setName("GumpTabButton");
				setHorizontalAlignment(SwingConstants.LEFT);

				if (null != closeAction)
				{
					// A BorderLayout with a 2-pixel gap puts the close button at the tab's east
					// edge; the text stays left-aligned.
					setLayout(new BorderLayout(2, 0));

					final JComponent closeWrapper = Button.miniXInWrapper(closeAction);
					this.trailingComponent = closeWrapper;
					this.add(closeWrapper, BorderLayout.EAST);
				}
				else
					this.trailingComponent = null;
			}

			/**
			 * Widens the preferred size to fit the width of a plain tab with
			 * the same text plus the trailing component.
			 */
			public Dimension getPreferredSize()
			{
				final Dimension superSize = super.getPreferredSize();
				if (null != trailingComponent)
				{
					// A throwaway tab with no actions measures the width of the plain text.
					// Because its trailing component is null, measuring it does not recurse.
					// Example: a text width of 60 and a close button 14 wide give 76. The
					// measuring tab is built again on every call.
					final GumpTab fictionTab = new GumpTab(null, null);
					fictionTab.setText(getText());
					int trailingWidth = trailingComponent.getPreferredSize().width;
					int fictionWidth = fictionTab.getPreferredSize().width;
					superSize.width = fictionWidth + trailingWidth + 2; //2 gap
				}
				return superSize;
			}
		}
	}

	public static class Menu
	{
		/**
		 * Gradient endpoints for startMenu, dark to light.
		 */
		public static final Color START_MN_BG_DARK = new Color(10, 48, 79);

		public static final Color START_MN_BG_LIGHT = new Color(10, 66, 110);

		public static final Color START_MN_TEXT = new Color(255, 255, 102);

		public static final Color START_MN_BORDER = new Color(39, 150, 205);

		public static JComponent startMenu()
		{
			// Horizontal gradient panel running from the dark to the light start menu colour.
			return new D20GradientPanel_Horizontal(START_MN_BG_DARK, START_MN_BG_LIGHT);
		}
	}

	public static class StartMenu
	{
		/**
		 * All start menu icons load when StartMenu is first used, from
		 * images/startmenu/<name>.png.
		 */
		public final static ImageIcon START_MN_ROLLOVER = loadMenuIcon("menu-highlight");

		public static final ImageIcon OPTIONS_ICON = loadMenuIcon("Options");
		public static final ImageIcon LIBRARY_ICON = loadMenuIcon("library");
		public static final ImageIcon GAMETOOLS_ICON = loadMenuIcon("gametools");
		public static final ImageIcon DRAWTOOLS_ICON = loadMenuIcon("drawtools");
		public static final ImageIcon EFFECTS_ICON = loadMenuIcon("effects");
		public static final ImageIcon ROSTER_ICON = loadMenuIcon("roster");
		public static final ImageIcon DOWNLOADS_ICON = loadMenuIcon("downloads");
		public static final ImageIcon DECISIONS_ICON = loadMenuIcon("decisions");
		public static final ImageIcon DICE_ICON = loadMenuIcon("dice");
		public static final ImageIcon GAMELOG_ICON = loadMenuIcon("gamelog");
		public static final ImageIcon HANDOUT_ICON = loadMenuIcon("handouts");
		public static final ImageIcon HELP_ICON = loadMenuIcon("help");

		private static ImageIcon loadMenuIcon(final String button)
		{
			final URL res = anchorClass.getResource("images/" + "startmenu/" + button + ".png");
			return new ImageIcon(res);
		}
	}

	public static class Text
	{
		public static JTextField field()
		{
			return field(5);
		}

		public static JTextField field(final int columns)
		{
			// FocusTextField with the given column count; field() uses 5.
			return new FocusTextField(columns);
		}

		public static JTextField fieldWithKeyboardBypass(final int columns)
		{
			// Differs from field(columns) only in implementing
			// AbstractApp.SurrendersSpecialKeyEvents.
			class BypassText extends FocusTextField implements AbstractApp.SurrendersSpecialKeyEvents
			{
				BypassText()
				{
					super(columns);
				}
			}
			return new BypassText();
		}

		public static JEditorPane html(final String text)
		{
			final JEditorPane ret = html();
			ret.setText(text);
			return ret;
		}

		/**
		 * Read-only, transparent HTML pane that also implements
		 * AbstractApp.SurrendersSpecialKeyEvents. Hyperlink events go to
		 * BrowserLauncher.HyperlinkAdapter.
		 */
		public static JEditorPane html()
		{
			class PassThruEditorPane extends JEditorPane implements AbstractApp.SurrendersSpecialKeyEvents
			{
				PassThruEditorPane()
				{
					super("text/html", "");
				}
			}
			final JEditorPane ret = new PassThruEditorPane();
			ret.setEditable(false);
			ret.setOpaque(false);
			ret.addHyperlinkListener(new BrowserLauncher.HyperlinkAdapter());
			return ret;
		}

		/** Returns an HTML pane that 'counteracts' the overlay color-flip*/
		public static JEditorPane htmlDropBar(final String text)
		{
			// Same pane as html(), with its foreground set to D20LF.C.Tint.overlayFG(). A null
			// text leaves the pane empty.
			final JEditorPane ret = html();

			ret.setForeground(D20LF.C.Tint.overlayFG());

			if (null != text)
				ret.setText(text);
			return ret;
		}

		public static JTextArea area()
		{
			// Wraps lines, and breaks them only at word boundaries.
			JTextArea ret = new JTextArea();
			ret.setLineWrap(true);
			ret.setWrapStyleWord(true);
			return ret;
		}
	}
}
