/*
 * Builds the dialog decision that adds a special ability to a creature or edits one it already
 * has. The static add and edit factories pick a private subclass, CreateMode or EditMode, and fill
 * it through init. buildContent_Body then lays out the actor banner and an EditSpecialAbilityView
 * inside a blocker. On commit the view first writes its fields into _ability, and then the
 * subclass sends the ability to the app as either an add or a modify. The class also serves as
 * EditEffectProvider, exposing the ability's effect and modifiers to the effect editor.
 */
package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.decision.ActorBannerView;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.spell.SpellEffectTemplate;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import javax.swing.JComponent;

public abstract class DecisionVC_EditSpecialAbility extends DecisionVC implements EditEffectProvider
{
	protected AbstractApp _app;
	private BlockerView blocker;

	private EditSpecialAbilityView abilityView;
	protected long _ctrUIN;
	protected SpecialAbility _ability;
	/**
	 * Captured at init, before the user can rename the ability, so EditMode can still tell the app
	 * which ability it is changing.
	 */
	protected String _originalName;
	private String errorMessage;

	/**
	 * Because this constructor is private, only the nested modes can extend the class, and each
	 * passes its verb, for example "Edit" giving "Edit Special Ability".
	 */
	private DecisionVC_EditSpecialAbility(String actionName)
	{
		super(actionName + " Special Ability");
	}

	/**
	 * Must be called before buildContent_Body, and ability must be non-null because its name is
	 * read at once.
	 */
	protected void init(AbstractApp app, long ctrUIN, SpecialAbility ability, String errorMessage)
	{
		_app = app;
		_ctrUIN = ctrUIN;
		_ability = ability;
		this._originalName = this._ability.getName();
		this.errorMessage = errorMessage;
	}

	@Override
	protected JComponent buildContent_Body()
	{
		JComponent content = PanelFactory.newClearPanel();

		// The blocker wraps the content and is returned as the body, so error messages overlay the
		// whole dialog.
		blocker = D20LF.Spcl.blocker(content);

		// This decision is passed as the effect provider and again as the body replacer, with the
		// flag set to false.
		abilityView = new EditSpecialAbilityView(
				blocker,
				this._ability,
				this,
				useAsActionListener(),
				this,
				false);

		content.add(buildBannerView(), "North");
		content.add(abilityView, "Center");

		content.setBorder(D20LF.Brdr.padded(2));
		// Shares the 280 by 160 size with the use-ability dialog.
		content.setPreferredSize(DecisionVC_UseSpecialAbility.defineSize());

		// With a null message showError does nothing, which is the case for the shorter factories.
		this.abilityView.showError(this.errorMessage);

		return this.blocker;
	}

	public static DecisionVC_EditSpecialAbility add(AbstractApp app, long ctrUIN)
	{
		// Starts from a new, blank SpecialAbility with no error message.
		return add(app, ctrUIN, new SpecialAbility(), null);
	}

	public static DecisionVC_EditSpecialAbility add(AbstractApp app, long ctrUIN, SpecialAbility ability, String errorMessage)
	{
		CreateMode vc = new CreateMode();
		vc.init(app, ctrUIN, ability, errorMessage);
		return vc;
	}

	public static DecisionVC_EditSpecialAbility edit(AbstractApp app, long ctrUIN, SpecialAbility ability)
	{
		return edit(app, ctrUIN, ability, null);
	}

	public static DecisionVC_EditSpecialAbility edit(AbstractApp app, long ctrUIN, SpecialAbility ability, String errorMessage)
	{
		DecisionVC_EditSpecialAbility.EditMode vc = new EditMode();
		// A deep copy is what gets edited, so this class never changes the caller's ability
		// object; only the copy reaches the app on commit.
		ability = (SpecialAbility) ObjectLibrary.deepCloneUsingSerialization(ability);
		vc.init(app, ctrUIN, ability, errorMessage);
		return vc;
	}

	private JComponent buildBannerView()
	{
		return new ActorBannerView(_app, _ctrUIN);
	}

	@Override
	protected JComponent declareInitialFocus()
	{
		return this.abilityView.declareInitialFocus();
	}

	@Override
	public void commit() throws UserVisibleException, UserCancelledException
	{
		// Order matters: the view writes the name, uses and mode into _ability first, and if it
		// throws, commitSpecialAbility is never reached.
		this.abilityView.commit();
		this.commitSpecialAbility();
	}

	protected abstract void commitSpecialAbility();

	@Override
	public void cleanup()
	{
	}

	public AbstractApp accessApp()
	{
		return this._app;
	}

	/**
	 * Returns a serialized deep copy that callers can change freely, whereas accessEffectModifiers
	 * returns the live object.
	 */
	public EffectModifiers copyEffectModifiers()
	{
		EffectModifiers value = this._ability.getEffect().getEffectModifiers();
		return (EffectModifiers) ObjectLibrary.deepCloneUsingSerialization(value);
	}

	public EffectModifiers accessEffectModifiers()
	{
		return this._ability.getEffect().getEffectModifiers();
	}

	public void assignEffectModifiers(EffectModifiers modifiers)
	{
		this._ability.getEffect().setEffectModifiers(modifiers);
	}

	public SpellEffectTemplate accessEffect()
	{
		return this._ability.getEffect();
	}

	public void resetEffect()
	{
		// Replaces the whole effect with a default template, not just its modifiers.
		this._ability.setEffect(SpellEffectTemplate.buildDefault());
	}

	private static class EditMode extends DecisionVC_EditSpecialAbility
	{

		private EditMode()
		{
			super("Edit");
		}

		@Override
		protected void commitSpecialAbility()
		{
			// The name from init is the key here, so renaming an ability during the edit still
			// modifies the right entry.
			this._app.modifySpecialAbility(this._ctrUIN, this._originalName, this._ability);
		}

	}

	private static class CreateMode extends DecisionVC_EditSpecialAbility
	{

		private CreateMode()
		{
			super("Add");
		}

		@Override
		protected void commitSpecialAbility()
		{
			this._app.addSpecialAbility(this._ctrUIN, this._ability);
		}

	}
}
