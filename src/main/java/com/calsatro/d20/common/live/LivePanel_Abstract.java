/*
 * Base for the panels the live frame swaps in, plus static builders for their shared look. Each
 * panel gets its frame through assignWRP, builds its content once on first accessContent and
 * caches it, and supplies initialize, which the frame runs after showing the content. The static
 * helpers make titled, tinted or clear labels and padded center and south areas, and
 * AbstractPanelTask runs a panel's logic behind the frame's blocker with a "Please wait..."
 * message.
 */
package com.calsatro.d20.common.live;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20TintPanel;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.common.threading.SafeRunnable;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.LayoutManager;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public abstract class LivePanel_Abstract {

	public static final Color FG = Color.LIGHT_GRAY;
	/**
	 * FF is 20, used as the title font size and as outer padding; FFS is FF less 4, so 16.
	 */
	public static final int FF = 20, FFS = FF - 4;

	private JComponent content;

	/**
	 * Null until assignWRP; accessWRP, stashFocusComponent and AbstractPanelTask all depend on it
	 * being set.
	 */
	private LiveFrameWRP wrp;

	public final void assignWRP(LiveFrameWRP wrp) {
		this.wrp = wrp;
	}

	protected final LiveFrameWRP accessWRP() {
		return this.wrp;
	}

	protected void disconnect() {
		// No-op by default
	}

	protected final void stashFocusComponent(final JComponent button) {
		D20LF.swingSafe(new SafeRunnable("stashFocusComponent:" + button) {
			protected void safeRun() {
				// Tells the frame's blocker which component should get focus.
				wrp.accessBlockable().setComponentRequestingFocus(button);
			}
		}, true);
	}

	/**
	 * The content must already be built through accessContent, otherwise the field is still null.
	 */
	protected final void powerValidate() {
		this.content.validate();
		this.content.repaint();
	}

	public final JComponent accessContent() {
		if (null == this.content)
			this.content = buildContent();
		return this.content;
	}

	protected abstract JComponent buildContent();

	protected abstract void initialize();

	public static JComponent buildContent_Title(String label) {
		return buildContent_TintLabel(label, SwingConstants.CENTER, D20LF.F.menu(FF));
	}

	public static JComponent buildContent_TintLabel(String text, int justify) {
		return buildContent_TintLabel(text, 4, justify);
	}

	public static JComponent buildContent_TintLabel(String text, int align, int justify) {
		return buildContent_TintLabel(text, align, D20LF.F.common(justify));
	}

	public static JComponent buildContent_ClearLabel(String text, int justify, int fs) {
		Font font = D20LF.F.common(fs);
		// Null text yields a vertical strut as tall as the font size, so blank rows keep their
		// spacing.
		if (null == text)
			return (JComponent) Box.createVerticalStrut(font.getSize());
		else {
			JLabel label = D20LF.L.label(text, justify, font);
			label.setForeground(FG);

			JComponent content = PanelFactory.newClearPanel();
			content.add(label, BorderLayout.CENTER);
			content.setBorder(D20LF.Brdr.padded(0, 4, 0, 4));

			return content;
		}
	}

	public static JComponent buildContent_TintLabel(String text, int align, Font font) {
		if (null == text)
			return (JComponent) Box.createVerticalStrut(font.getSize());
		else {
			JLabel label = D20LF.L.label(text, align, font);
			label.setForeground(FG);

			D20TintPanel content = new D20TintPanel(191);
			content.add(label, BorderLayout.CENTER);
			content.setBorder(D20LF.Brdr.padded(0, 4, 0, 4));

			return content;
		}
	}

	public static JComponent[] buildContent_Tints(String[] content, int justify) {
		JComponent[] ret = new JComponent[content.length];

		for (int i = content.length; i > 0;) {
			// The index is decremented before content[i] is read, so both use the same slot; for
			// length 3 it fills slots 2, 1, 0, and an empty array returns an empty array.
			ret[--i] = buildContent_TintLabel(content[i], justify);
		}

		return ret;
	}

	public static JComponent[] buildContent_Clears(String[] content, int fs) {
		JComponent[] ret = new JComponent[content.length];

		for (int i = content.length; i > 0;) {
			ret[--i] = buildContent_ClearLabel(content[i], 4, fs);
		}

		return ret;
	}

	protected abstract class AbstractPanelTask extends BlockerControl {
		protected AbstractPanelTask(Class<?> klass) {
			// Calls accessWRP, so the panel must already be assigned to a frame before any task is
			// created.
			super(klass.getName(), "Please wait...", accessWRP().accessBlockable(), false);
			this.setBlockDelay(0);
		}

		@Override
		protected final void work() {
			logic();
		}

		protected abstract void logic();
	}

	protected static JComponent buildContent_Center() {
		JComponent center = PanelFactory.newClearPanel();
		center.setBorder(D20LF.Brdr.padded(FF, FF, 4, FF));
		return center;
	}

	protected static JComponent buildContent_Center(LayoutManager layout) {
		JComponent center = buildContent_Center();
		center.setLayout(layout);
		return center;
	}

	protected static JComponent buildContent_South() {
		JComponent south = PanelFactory.newClearPanel();
		south.setBorder(D20LF.Brdr.padded(4, FF, FF, FF));
		return south;
	}

	/**
	 * File.listFiles returns null when the licenses path is not a readable directory.
	 */
	protected static File[] collectLicensesOffDisk() {
		File activationLocation = new File(D20LF.Pth.licenses());
		return activationLocation.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return (name.startsWith("license") && name.endsWith(".txt"));
			}
		});
	}

	/**
	 * ("Pro", 2) gives "Pro + 3 Guests", the count shown being guestCount plus one; a count of
	 * zero or less leaves the name unchanged.
	 */
	public static String formatProductName(String productName, int guestCount) {
		StringBuilder sb = new StringBuilder(productName);
		if (guestCount > 0) {
			sb.append(" + ").append((guestCount + 1)).append(" Guests");
		}
		return sb.toString();
	}
}
