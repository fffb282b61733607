/*
 * Base for every field that the creature merge screen can show and merge. Each subclass reads a
 * value from a template, writes a value into one, builds and refreshes its own view, and names the
 * merge operations it allows. apply copies a value into the merged template according to the
 * chosen operation. buildForCreature lays out one view per catalog entry for a single template,
 * shading every other untitled row.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

public abstract class MergeableData<D> {

	private static final Logger LOG = Logger.getLogger(MergeableData.class);

	/**
	 * A translucent white wash laid over alternate untitled rows so neighbouring rows can be told
	 * apart.
	 */
	public static final Color TINT = LAF.Colors.withAlpha(Color.WHITE, 120);

	/**
	 * Default operations: take the left value (Overwrite) or the right value (Ignore).
	 */
	protected static final MergeOp[] NO_MERGE = new MergeOp[] { MergeOp.Overwrite, MergeOp.Ignore };

	protected static final MergeOp[] CAN_MERGE = new MergeOp[] { MergeOp.Overwrite, MergeOp.Ignore, MergeOp.Merge };

	private AbstractApp<?> app;

	private AbstractCreatureInPlay target;

	/**
	 * Set only through makeOdd, and read by buildContent to decide whether to tint the view.
	 */
	private boolean odd = false;

	final void pokeDM(final AbstractApp<?> app, final AbstractCreatureInPlay target) {
		this.app = app;
		this.target = target;
	}

	/**
	 * Must be called before buildContent, because the tint is applied only when the view is built.
	 */
	public final void makeOdd() {
		if (!mayBeOdd()) {
			throw new UnsupportedOperationException("this data may not be odd");
		}

		this.odd = true;
	}

	public boolean mayBeOdd() {
		// Only untitled data may be tinted; titled sections get a heading and divider instead.
		return null == peekTitle();
	}

	final AbstractApp<?> peekApp() {
		return this.app;
	}


	final boolean hasTarget() {
		return null != this.target;
	}

	final AbstractCreatureInPlay peekTarget() {
		return this.target;
	}

	final long peekUIN() {
		// Needs a target; check hasTarget first, because a null target throws here.
		return this.target.peekUIN();
	}

	MergeOp[] supportedOps() {
		return NO_MERGE;
	}

	final boolean isSupported(final MergeOp op) {
		for (final MergeOp supportedOp : supportedOps()) {
			if (supportedOp == op) {
				return true;
			}
		}

		return false;
	}

	public final JComponent buildContent(final CreatureTemplate template) {
		// Builds the empty view first, then fills it from the given template.
		JComponent view = this.buildContent();
		updateContentWithPeek(template);

		if (this.odd) {
			view = makeOdd(view);
		}

		return view;
	}

	public static JComponent makeOdd(JComponent view) {
		view = new LAF.Area.Tinted(view, TINT);
		return view;
	}

	public final void updateContentWithPeek(final CreatureTemplate template) {
		updateContent(peekData(template));
	}

	abstract JComponent buildContent();

	abstract void updateContent(D data);

	abstract D peekData(CreatureTemplate template);

	abstract void pokeData(CreatureTemplate target, D data);

	protected boolean isInert() {
		return false;
	}

	/**
	 * Overwrite copies the left value and Ignore copies the right value. Any other operation, such
	 * as Merge, stores the result of merge. Inert data leaves the merged template untouched.
	 */
	final void apply(final CreatureTemplate left, final CreatureTemplate right, final CreatureTemplate merged, final MergeOp op) {
		if (isInert())
			return;

		switch (op) {
			case Overwrite:
				pokeData(merged, peekData(left));
				break;
			case Ignore:
				pokeData(merged, peekData(right));
				break;
			default:
				pokeData(merged, merge(peekData(left), peekData(right)));

		}
	}

	/**
	 * By default the left value wins, so types that offer Merge must override this.
	 */
	D merge(final D leftData, final D rightData) {
		return leftData;
	}

	/**
	 * Two nulls count as equal and a single null counts as different. Otherwise the comparison
	 * uses equals on whatever peekComparison returns.
	 */
	static boolean equivalentTo(final MergeableData<?> leftData, final MergeableData<?> rightData, final CreatureTemplate leftTemplate, final CreatureTemplate rightTemplate) {
		final Object leftDataPeek = leftData.peekComparison(leftTemplate);
		final Object rightDataPeek = rightData.peekComparison(rightTemplate);

		if (null != leftDataPeek && null != rightDataPeek)
			return leftDataPeek.equals(rightDataPeek);

		return null == leftDataPeek && null == rightDataPeek;
	}

	protected Object peekComparison(final CreatureTemplate template) {
		return peekData(template);
	}

	public static JComponent wrapWithTitle(JComponent content, final String title) {
		final JComponent headeredArea = LAF.Area.clear();

		headeredArea.add(D20LF.F.goItalic(LAF.Label.common(title, 2, 11)), BorderLayout.NORTH);
		headeredArea.add(content);

		content = headeredArea;

		return content;
	}

	public String peekTitle() {
		return null;
	}

	public boolean wantsDivider() {
		return null != peekTitle();
	}

	public boolean isRevelant() {
		return true;
	}

	/**
	 * Entries that are Class objects become mergeable views, Strings become left-aligned heading
	 * rows, and anything else becomes a divider line. For untitled entries A, B, C, then titled T,
	 * then untitled D: B is tinted, A and C are not, T resets the alternation, and D starts
	 * untinted again.
	 */
	public static JComponent buildForCreature(final AbstractApp<?> app, final CreatureTemplate template, final AbstractCreatureInPlay target) throws UserVisibleException {
		final JComponent container = LAF.Area.clear(TriColumnMergeVC.buildLayout());

		final Object[] content = CatalogOfMergeables.build();

		boolean makeOdd = false;
		for (int z = 0; z < content.length; z++) {
			if (content[z] instanceof Class<?>) {
				final Class<? extends MergeableData<?>> clazz = TriColumnMergeVC.azClazz(content[z]);

				final MergeableData<?> mergeable = MergeableDataVC.instantiate(app, clazz, target);

				if (mergeable.mayBeOdd()) {
					if (makeOdd)
						mergeable.makeOdd();

					makeOdd = !makeOdd;
				} else {
					makeOdd = false;
				}

				try {
					// The view is built even when the entry is not relevant, and is then left out
					// of the layout.
					final JComponent view = mergeable.buildContent(template);

					if (mergeable.isRevelant()) {
						if (mergeable.wantsDivider())
							container.add(TriColumnMergeVC.buildHorizontalLine());

						final String title = mergeable.peekTitle();
						if (null != title)
							container.add(TriColumnMergeVC.buildLabelRow(title));

						container.add(view);
					}
				} catch (final Exception c) {
					LOG.error("Failed to build view for: " + mergeable.getClass().getSimpleName(), c);
				}

				
			} else if (content[z] instanceof String) {
				container.add(TriColumnMergeVC.buildLabelRow(content[z].toString(), SwingConstants.LEFT));
			} else {
				container.add(LAF.Area.horizontalDivider(TriColumnMergeVC.LINE_BG));
			}
		}

		// A small bottom margin below the last row.
		container.add(Box.createVerticalStrut(4));

		return container;
	}
}
