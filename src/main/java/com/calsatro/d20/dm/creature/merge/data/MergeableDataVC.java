/*
 * Controls one row of the three-column merge view: left source, merged result and right source,
 * with a decision button between each source and the result. It holds one instance of the same
 * data class per column, each bound to its own template, and tracks the active merge operation.
 * apply writes the merged template from the active operation. updateContent then refreshes the
 * merged view, recomputes whether left and right are equal and updates the button icons. Clicking
 * a button advances the operation and fires an "apply" action event.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

public final class MergeableDataVC extends D20AbstractMVC {

	private static final Logger LOG = Logger.getLogger(MergeableDataVC.class);

	/**
	 * Three separate instances, one per column, all with no target creature.
	 */
	private final MergeableData<?> leftData, rightData, mergedData;

	private final DecisionButtonVC leftButton, rightButton;

	private final DecisionButtonVC.Bundle bundle;

	private JComponent leftContent, rightContent, mergedContent;

	private final CreatureTemplate leftTemplate, rightTemplate, mergedTemplate;

	private MergeOp activeOp;

	/**
	 * Recomputed only in updateContent, so it stays false until that first call.
	 */
	private boolean equivalent;

	MergeableDataVC(final DM app, final Class<? extends MergeableData<?>> clazz, final CreatureTemplate leftTemplate, final CreatureTemplate rightTemplate, final CreatureTemplate mergedTemplate) throws UserVisibleException {
		this.leftTemplate = leftTemplate;
		this.rightTemplate = rightTemplate;
		this.mergedTemplate = mergedTemplate;

		this.leftData = instantiate(app, clazz);
		this.rightData = instantiate(app, clazz);
		this.mergedData = instantiate(app, clazz);

		// Starts on Merge when the data type allows it, otherwise on Overwrite (take the left
		// value).
		this.activeOp = this.mergedData.isSupported(MergeOp.Merge) ? MergeOp.Merge : MergeOp.Overwrite;
		this.leftButton = new LButtonVC();
		this.rightButton = new RButtonVC();
		this.bundle = new DecisionButtonVC.Bundle(this.leftButton, this.rightButton);
	}

	boolean mayBeOdd() {
		return this.mergedData.mayBeOdd();
	}

	void makeOdd() {
		this.leftData.makeOdd();
		this.rightData.makeOdd();
		this.mergedData.makeOdd();
	}

	public void pokeActiveOp(final MergeOp activeOp) {
		// An unsupported operation falls back to Overwrite. This writes the merged template but
		// fires no event and does not refresh the view.
		this.activeOp = this.mergedData.isSupported(activeOp) ? activeOp : MergeOp.Overwrite;

		apply(false);
	}

	public static MergeableData<?> instantiate(final AbstractApp<?> app, final Class<? extends MergeableData<?>> clazz)
			throws UserVisibleException {
		return instantiate(app, clazz, null);
	}

	public static MergeableData<?> instantiate(final AbstractApp<?> app, final Class<? extends MergeableData<?>> clazz, final AbstractCreatureInPlay target)
			throws UserVisibleException {
		try {
			// Any failure to create or bind the instance, such as a missing no-argument
			// constructor, becomes a UserVisibleException.
			final MergeableData<?> r = clazz.newInstance();

			r.pokeDM(app, target);

			return r;
		} catch (final Exception x) {
			throw new UserVisibleException("Failed to initalize", x);
		}
	}

	/**
	 * The cycle is Overwrite, Ignore, Merge and back to Overwrite, skipping Merge when it is not
	 * supported.
	 */
	private MergeOp nextOp() {
		switch (this.activeOp) {
			case Overwrite:
				return MergeOp.Ignore;
			case Ignore:
				return this.mergedData.isSupported(MergeOp.Merge) ? MergeOp.Merge : MergeOp.Overwrite;
			default:
				return MergeOp.Overwrite;
		}
	}

	void apply(final boolean shouldFireEvent) {
		// Only the merged template changes; the views are refreshed separately through
		// updateContent.
		this.mergedData.apply(this.leftTemplate, this.rightTemplate, this.mergedTemplate, this.activeOp);

		if (shouldFireEvent)
			notifyActionListeners(new ActionEvent(this, 0, "apply"));
	}

	void updateContent() {
		try {
			this.mergedData.updateContentWithPeek(this.mergedTemplate);
			this.equivalent = MergeableData.equivalentTo(this.leftData, this.rightData, this.leftTemplate, this.rightTemplate);
			this.bundle.updateIcons();
		} catch (final Exception x) {
			LOG.error("Failed to update content for: " + this.mergedData.getClass().getSimpleName(), x);
		}
	}

	@Override
	protected JComponent buildContent_Initial() {
		// Each column's view is filled from its own template.
		this.leftContent = this.leftData.buildContent(this.leftTemplate);
		this.rightContent = this.rightData.buildContent(this.rightTemplate);
		this.mergedContent = this.mergedData.buildContent(this.mergedTemplate);

		final TriColumnLayoutArea layout = new TriColumnLayoutArea(this.leftContent, this.leftButton.buildView(), this.mergedContent, this.rightButton.buildView(), this.rightContent);

		// Writes the starting operation into the merged template once the views exist.
		apply(false);

		return layout;
	}

	private boolean peekInert() {
		return this.mergedData.isInert();
	}

	@Override
	public String toString() {
		return this.mergedData.getClass().getSimpleName();
	}

	public String peekTitle() {
		return this.mergedData.peekTitle();
	}

	public boolean wantsDivider() {
		return this.mergedData.wantsDivider();
	}

	public boolean isRelevant() {
		// The row matters when either source considers itself relevant.
		final boolean relevant = this.leftData.isRevelant() || this.rightData.isRevelant();

		LOG.trace(this.leftData.getClass().getName() + " is rel: " + relevant);

		return relevant;
	}

	private abstract class ButtonVC extends DecisionButtonVC implements DecisionButtonVC.Operator {
		public final MergeOp activeOp() {
			return MergeableDataVC.this.activeOp;
		}

		public final boolean allowMerge() {
			return MergeableDataVC.this.mergedData.isSupported(MergeOp.Merge);
		}

		public final void bumpActiveOp() {
			// When both sides are equal the operation stays fixed, since every choice would give
			// the same result.
			if (!MergeableDataVC.this.equivalent) {
				MergeableDataVC.this.activeOp = MergeableDataVC.this.nextOp();
				MergeableDataVC.this.apply(true);
			} else {
				LOG.debug("Ignoring bump");
			}
		}

		@Override
		protected final DecisionButtonVC.Operator peekOperator() {
			return this;
		}

		@Override
		protected boolean isButtonEnabled() {
			return !peekInert();
		}
	}

	private class RButtonVC extends ButtonVC {
		@Override
		protected MergeOp determineOpToShow(final boolean allowMerge) {
			if (peekInert()) {
				return null;
			} else if (MergeableDataVC.this.equivalent) {
				return MergeOp.Equals;
			}

			final MergeOp activeOp = MergeableDataVC.this.activeOp;

			switch (activeOp) {
				case Overwrite:
					return null;
				case Merge:
					return allowMerge ? MergeOp.Merge : null;
				default:
					return MergeOp.Equals;
			}
		}
	}

	private class LButtonVC extends ButtonVC {
		@Override
		protected MergeOp determineOpToShow(final boolean allowMerge) {
			if (peekInert()) {
				return null;
			} else if (MergeableDataVC.this.equivalent) {
				return MergeOp.Equals;
			}

			final MergeOp activeOp = MergeableDataVC.this.activeOp;

			switch (activeOp) {
				case Ignore:
					return null;
				case Merge:
					return allowMerge ? MergeOp.Merge : MergeOp.Equals;
				default:
					return MergeOp.Equals;
			}
		}
	}
}
