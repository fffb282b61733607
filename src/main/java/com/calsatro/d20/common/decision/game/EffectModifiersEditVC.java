/*
 * Edits one EffectModifiers object through eight tabs, one view per tab, each initialized from the
 * same modifiers. buildContent_Initial must run before conformTo or commit, because both loop over
 * views. commit has each view write its fields into the held modifiers in tab order. conformTo and
 * peekModifiers work on serialization deep copies, so the object held after conformTo, and the one
 * peekModifiers returns, are separate from those the caller holds.
 */
package com.calsatro.d20.common.decision.game;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.effect.view.CreateEffectView_ACModifiers;
import com.calsatro.d20.common.game.effect.view.CreateEffectView_AbilityModifiers;
import com.calsatro.d20.common.game.effect.view.CreateEffectView_Abstract;
import com.calsatro.d20.common.game.effect.view.CreateEffectView_AttackModifiers;
import com.calsatro.d20.common.game.effect.view.CreateEffectView_Description;
import com.calsatro.d20.common.game.effect.view.CreateEffectView_HPModifiers;
import com.calsatro.d20.common.game.effect.view.CreateEffectView_Notes;
import com.calsatro.d20.common.game.effect.view.CreateEffectView_SaveModifiers;
import com.calsatro.d20.common.game.effect.view.CreateEffectView_SkillModifiers;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.lorbenix.common.control.exception.UserVisibleException;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

public class EffectModifiersEditVC extends D20AbstractMVC {

	private final AbstractApp app;
	private EffectModifiers modifiers;

	private CreateEffectView_Abstract[] views;
	private final boolean editable;

	public EffectModifiersEditVC(AbstractApp app, EffectModifiers modifiers, boolean editable) {
		this.app = app;
		// Kept without copying, so until conformTo replaces it, commit writes into the caller's
		// own object.
		this.modifiers = modifiers;
		this.editable = editable;
	}

	public void conformTo(EffectModifiers latestModifiers) {
		// Clones first, then points every view at the clone, so later commits change the copy and
		// not latestModifiers.
		this.modifiers = (EffectModifiers) ObjectLibrary.deepCloneUsingSerialization(latestModifiers);
		for (int indexer = 0; indexer < this.views.length; indexer++) {
			CreateEffectView_Abstract view = this.views[indexer];
			view.conformTo(this.modifiers);
		}
	}

	@Override
	protected JComponent buildContent_Initial() {
		this.views = new CreateEffectView_Abstract[] {
				new CreateEffectView_AttackModifiers(), new CreateEffectView_AbilityModifiers(),
				new CreateEffectView_ACModifiers(this.app), new CreateEffectView_SaveModifiers(),
				new CreateEffectView_SkillModifiers(this.app), new CreateEffectView_HPModifiers(),
				new CreateEffectView_Description(), new CreateEffectView_Notes()
		};

		JTabbedPane pane = D20LF.Spcl.tabs();
		for (int i = 0; i < this.views.length; i++) {
			CreateEffectView_Abstract view = this.views[i];
			JComponent component = view.initialize(this.app, this.modifiers, this.editable);
			pane.addTab(view.formatName(), component);
		}

		return pane;
	}

	public void commit() throws UserVisibleException {
		commitAll(this.modifiers);
	}

	private void commitAll(EffectModifiers modifiers) {
		for (int i = 0; i < this.views.length; i++) {
			CreateEffectView_Abstract view = this.views[i];
			view.commit(modifiers);
		}
	}

	/**
	 * Edits to the returned copy reach neither the views nor the held modifiers.
	 */
	public EffectModifiers peekModifiers() {
		return (EffectModifiers) ObjectLibrary.deepCloneUsingSerialization(this.modifiers);
	}
}
