/*
 * Static Swing helpers. They cover equalising preferred sizes, fixing one dimension, blocking
 * pauses, error dialogs, forcing root-pane validation, and ensuring sentences end in punctuation.
 * They also restrict focus traversal to Tab and Shift+Tab, gray out icons, and search the
 * component tree downward or upward for a component of a given class.
 */
package com.calsatro.d20.laf;

import com.calsatro.common.ObjectLibrary;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class SwingLibrary {
	private static final Logger log = Logger.getLogger(SwingLibrary.class);

	private SwingLibrary() {
	}

	public static void matchSize(Collection<? extends JComponent> components, Dimension buffer) {
		matchSize(components.toArray(new JComponent[components.size()]), buffer);
	}

	public static void matchSize(Collection<? extends JComponent> components) {
		matchSize(components.toArray(new JComponent[components.size()]), new Dimension(0, 0));
	}

	public static void matchSize(JComponent[] components) {
		matchSize(components, new Dimension(0, 0));
	}

	/**
	 * Gives every component the largest preferred width and the largest preferred height found,
	 * plus the buffer. For example, 50x20 and 80x10 with a 4x2 buffer both become 84x22. Width and
	 * height come from different components. An empty array changes nothing.
	 */
	public static void matchSize(JComponent[] components, Dimension buffer) {
		int maxX = 0;
		int maxY = 0;
		for (int i = 0; i < components.length; i++) {
			Dimension dim = components[i].getPreferredSize();
			maxX = Math.max(maxX, dim.width);
			maxY = Math.max(maxY, dim.height);
		}

		maxX += buffer.width;
		maxY += buffer.height;

		for (int i = 0; i < components.length; i++)
			components[i].setPreferredSize(new Dimension(maxX, maxY));
	}

	/**
	 * Only the height is replaced; the width is read from the current preferred size and kept.
	 */
	public static void fixHeight(JComponent comp, int height) {
		Dimension dim = comp.getPreferredSize();
		comp.setPreferredSize(new Dimension(dim.width, height));
	}

	/**
	 * Only the width is replaced; the height is read from the current preferred size and kept.
	 */
	public static void fixWidth(JComponent comp, int width) {
		Dimension dim = comp.getPreferredSize();
		comp.setPreferredSize(new Dimension(width, dim.height));
	}

	/**
	 * Sleeps on the calling thread for whatever is left of the minimum. For example, if work
	 * started 1000 ms ago and the minimum is 1500, it sleeps 500. If the work already took longer,
	 * it returns at once. An interruption is logged and ends the sleep early.
	 */
	public static void provideMinimumPause(long timeBeforeWork, long minimum) {
		long workTook = System.currentTimeMillis() - timeBeforeWork;

		if (workTook < minimum)
			try {
				Thread.sleep(minimum - workTook);
			} catch (InterruptedException e) {
				log.warn("generatePause interrupted", e);
			}
	}

	/**
	 * Elapsed time is measured from now, so this sleeps for about the whole pauseTime.
	 */
	public static void providePause(long pauseTime) {
		long now = System.currentTimeMillis();
		provideMinimumPause(now, pauseTime);
	}

	public static class Dialog {
		public static void error(JComponent component, String error) {
			JOptionPane.showMessageDialog(component, error, "Error", JOptionPane.ERROR_MESSAGE);
		}

		public static void error(JComponent component, Throwable t) {
			error(component, ObjectLibrary.buildCollapsedExceptionMessage(t));
		}
	}

	/**
	 * <p>
	 * Prompts the {@link JRootPane} associated with {@code component} to
	 * validate, which should cause a window and its associated
	 * sub-components to be laid out again.
	 * </p>
	 * <p>
	 * Please note this is not intended to completely replace either
	 * {@link Component#repaint()} or {@link Component#validate()}, however if
	 * you are having trouble getting a particular window and/or its
	 * sub-components to recognize that changes have occurred to {@code Component
	 * component}, this is a more potent way of forcing a re-read and re-render
	 * of the component tree.
	 * </p>
	 */
	public static void forceValidate(Component component) {
		// A component that is not inside a root pane yields null here, and then nothing is
		// validated.
		Component root = SwingUtilities.getRootPane(component);
		if (null != root)
			root.validate();
	}

	/**
	 * A trailing marker that enforcePunctuation strips instead of adding a period.
	 */
	public static final String NO_PUNCTUATION = "~NO_P~";

	/**
	 * Examples: "Done" becomes "Done.", "Why?" is returned unchanged, and "Hi~NO_P~" becomes "Hi"
	 * with no period. Null and empty input both return "".
	 */
	public static String enforcePunctuation(String text) {
		if (null == text || text.length() == 0)
			return "";

		if (text.endsWith(NO_PUNCTUATION))
			return text.substring(0, text.length() - NO_PUNCTUATION.length());

		if (text.endsWith(".") || text.endsWith("?") || text.endsWith("!"))
			return text;

		return text + ".";
	}

	/**
	 * Replaces the component's traversal key sets, so only plain Tab moves focus forward and only
	 * Shift+Tab moves it back.
	 */
	public static void createTabKeyTraversalOverrides(JComponent target) {
		Set<KeyStroke> keyStrokeSet = new HashSet<KeyStroke>(Arrays.asList(KeyStroke.getKeyStroke("pressed TAB")));

		target.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, keyStrokeSet);

		keyStrokeSet = new HashSet<KeyStroke>(Arrays.asList(KeyStroke.getKeyStroke("shift pressed TAB")));

		target.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, keyStrokeSet);
	}

	public static ImageIcon disabledIcon(ImageIcon icon) {
		return new ImageIcon(GrayFilter.createDisabledImage(icon.getImage()));
	}

	/**
	 * Matches by class or subclass. It checks all direct children before descending, then searches
	 * each container child in order and returns the first match found. The panel itself is never
	 * tested. It returns null when nothing matches.
	 */
	public static Component fetchFromWithin(Container panel, Class c) {
		Component[] kids = panel.getComponents();
		for (int i = 0; i < kids.length; i++)
			if (c.isAssignableFrom(kids[i].getClass()))
				return kids[i];

		for (int i = 0; i < kids.length; i++)
			if (kids[i] instanceof Container) {
				Component fetched = fetchFromWithin((Container) kids[i], c);
				if (fetched != null)
					return fetched;
			}

		return null;
	}

	/**
	 * Tests the component itself first, then each parent up the hierarchy; it returns null after
	 * the top-level ancestor fails.
	 */
	public static Component scanAbove(Component comp, Class<? extends Component> compSpec) {
		if (compSpec.isAssignableFrom(comp.getClass()))
			return comp;

		Container parent = comp.getParent();
		if (null != parent)
			return scanAbove(parent, compSpec);

		return null;
	}
}
