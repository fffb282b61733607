/*
 * Builds the merge screen for two creature templates. The result starts as a copy of the existing
 * template. Catalog entries that are classes become MergeableDataVC rows showing incoming, result
 * and existing values. Null entries become divider lines, and other entries become italic label
 * rows. The two header buttons share one active operation, which each click cycles, pushes to
 * every row, and follows with a refresh of all rows. Any row's action event also refreshes every
 * row.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.lorbenix.jadvanced.layout.VerticalFlowLayout;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;

public final class TriColumnMergeVC extends D20AbstractMVC {

	private static final Logger LOG = Logger
			.getLogger(TriColumnMergeVC.class);

	public static final Color LINE_BG = LAF.Colors.withAlpha(Color.BLACK, 50);

	public static JComponent buildHorizontalLine() {
		return LAF.Area.horizontalDivider(LINE_BG);
	}

	private final CreatureTemplate _result = new CreatureTemplate();

	private final Object[] _rows;

	public TriColumnMergeVC(DM dm, CreatureTemplate incomingCT,
			CreatureTemplate existingCT) throws UserVisibleException {
		// The result is filled before the rows are built, because each row is handed this same
		// result template.
		this._result.mimic(existingCT, dm.accessBinder_CreatureClass());

		Object[] array = CatalogOfMergeables.build();
		this._rows = new Object[array.length];
		// Striping: consecutive rows that may be odd alternate, so in a run of three only the
		// second is made odd. A row that cannot be odd, a divider or a label resets the run, so
		// the next row starts plain.
		boolean bumpOdd = false;
		for (int i = 0; i < array.length; i++) {
			Object pre = array[i];

			if (null != pre && pre instanceof Class<?>) {
				MergeableDataVC vc = new MergeableDataVC(dm,
						azClazz(array[i]), incomingCT, existingCT, this._result);

				if (vc.mayBeOdd()) {
					if (bumpOdd)
						vc.makeOdd();

					bumpOdd = !bumpOdd;
				} else {
					bumpOdd = false;
				}

				this._rows[i] = vc;
			} else {
				this._rows[i] = array[i];
				bumpOdd = false;
			}
		}

		// Every click starts from Merge, so the first click moves to Overwrite.
		this._activeOp = MergeOp.Merge;
	}

	private MergeOp _activeOp;

	private DecisionButtonVC.Bundle _bundle;

	private void refreshAllContent() {
		for (Object row : this._rows) {
			if (row instanceof MergeableDataVC)
				((MergeableDataVC) row).updateContent();
		}
	}

	@SuppressWarnings("unchecked")
	public static Class<? extends MergeableData<?>> azClazz(Object object) {
		return (Class<? extends MergeableData<?>>) object;
	}

	public CreatureTemplate peekResult() {
		return this._result;
	}

	@Override
	protected JComponent buildContent_Initial() {
		/* Setup Buttons */
		ButtonVC left = new LButtonVC();
		ButtonVC right = new RButtonVC();
		// The bundle has to exist before any click, because bumpActiveOp calls updateIcons on it.
		this._bundle = new DecisionButtonVC.Bundle(left, right);

		/* Build Layout */
		JComponent content = LAF.Area.clear(buildLayout());

		content.add(new TriColumnLayoutArea("Incoming", left.buildView(),
				"Result", right.buildView(), "Existing"));

		/* Add Rows */
		content.add(buildHorizontalLine());
		for (Object row : this._rows) {
			if (row instanceof MergeableDataVC) {
				try {
					MergeableDataVC vc = (MergeableDataVC) row;

					// The view is built before isRelevant is asked. Rows judged not relevant are
					// built but never added to the screen.
					JComponent comp = vc.buildView();

					if (vc.isRelevant()) {

						if (vc.wantsDivider())
							content.add(buildHorizontalLine());

						String title = vc.peekTitle();
						if (null != title)
							content.add(buildLabelRow(title));

						content.add(comp);
					}
				} catch (Exception e) {
					// A row that fails is logged and skipped, so the remaining rows still appear.
					LOG.error("Failed to build vc: " + row, e);
				}
			} else if (null == row) {
				content.add(buildHorizontalLine());
			} else {
				content.add(buildLabelRow(row.toString()));
			}
		}

		/* Finish up */
		RefreshAll refresh = new RefreshAll();
		// Listeners are attached only after every view is built, and then a single refresh fills
		// all rows.
		for (Object row : this._rows) {
			if (row instanceof MergeableDataVC)
				((MergeableDataVC) row).addActionListener(refresh);
		}
		refreshAllContent();

		JScrollPane sPane = LAF.Area.sPane(LAF.Area.Hugging.top(content), 20,
				31);
		sPane.setBorder(null);
		return sPane;
	}

	public static JComponent buildLabelRow(String name) {
		return buildLabelRow(name, 0);
	}

	public static JComponent buildLabelRow(String name, int justification) {
		return D20LF.F.goItalic(LAF.Label.common(name, justification, 11));
	}

	public static VerticalFlowLayout buildLayout() {
		VerticalFlowLayout layout = new VerticalFlowLayout();
		layout.setVgap(0);
		return layout;
	}

	private class RButtonVC extends ButtonVC {

		@Override
		protected MergeOp determineOpToShow(boolean isActive) {
			// Under Overwrite the right slot shows no icon and the left shows Equals. Under Ignore
			// this is reversed, and under Merge both slots show Merge.
			switch (TriColumnMergeVC.this._activeOp) {
			case Ignore:
				return MergeOp.Equals;
			case Merge:
				return MergeOp.Merge;
			default:
				return null;
			}
		}
	}

	private class LButtonVC extends ButtonVC {

		@Override
		protected MergeOp determineOpToShow(boolean isActive) {
			switch (TriColumnMergeVC.this._activeOp) {
			case Ignore:
				return null;
			case Merge:
				return MergeOp.Merge;
			default:
				return MergeOp.Equals;
			}
		}
	}

	private abstract class ButtonVC extends DecisionButtonVC implements
			DecisionButtonVC.Operator {

		public final MergeOp activeOp() {
			return TriColumnMergeVC.this._activeOp;
		}

		public final boolean allowMerge() {
			return true;
		}

		public final void bumpActiveOp() {
			// Order matters: the operation changes first, then the icons, then every row receives
			// the new operation, and only then are all rows refreshed.
			TriColumnMergeVC.this._activeOp = nextOp();
			TriColumnMergeVC.this._bundle.updateIcons();
			for (Object row : TriColumnMergeVC.this._rows) {
				if (row instanceof MergeableDataVC)
					((MergeableDataVC) row)
							.pokeActiveOp(TriColumnMergeVC.this._activeOp);
			}
			TriColumnMergeVC.this.refreshAllContent();
		}

		private MergeOp nextOp() {
			// The cycle runs Merge → Overwrite → Ignore → Merge. Any unlisted operation also
			// advances to Overwrite.
			switch (TriColumnMergeVC.this._activeOp) {
			case Overwrite:
				return MergeOp.Ignore;
			case Ignore:
				return MergeOp.Merge;
			default:
				return MergeOp.Overwrite;
			}
		}

		@Override
		protected DecisionButtonVC.Operator peekOperator() {
			return this;
		}
	}

	/**
	 * Any row's action refreshes every row, not only the row that fired it.
	 */
	private class RefreshAll implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			TriColumnMergeVC.this.refreshAllContent();
		}
	}
}
