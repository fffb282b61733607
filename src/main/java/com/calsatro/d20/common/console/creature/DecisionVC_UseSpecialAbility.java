/*
 * Drives using a creature's special ability, casting a spell, or reviewing an ability already in
 * progress. Every path wraps its data in a SpecialAbilityInProgress, which holds the actor,
 * display name, action word, effect and targets. buildContent_Body shows the actor banner and
 * three labelled rows: the name, the effect and the targets. The effect and target sub-bodies
 * change that in-progress object through this class's EditEffectProvider and target methods.
 * Commit checks the name, stores it, and hands the in-progress object to the app.
 */
package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.creature.SpecialAbilityInProgress;
import com.calsatro.d20.common.decision.ActorBannerView;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.game.spell.SpellEffectTemplate;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextField;

public class DecisionVC_UseSpecialAbility extends DecisionVC implements EditEffectProvider
{
	private final AbstractApp app;

	/**
	 * Shared state: edits to the effect and targets go straight into this object, and commit then
	 * passes it on as a whole.
	 */
	private final SpecialAbilityInProgress inProgress;
	private final String actionWord;

	private JTextField nameField;

	private DecisionSubBody_EditEffect effectBody;
	private DecisionSubBody_SelectTargets targetsBody;

	private DecisionVC_UseSpecialAbility(AbstractApp app, long actorUIN, SpecialAbility ability, String title, String actionWord)
	{
		super(title);

		this.app = app;
		this.actionWord = actionWord;

		// The role comes from the app at build time and is stored alongside the ability's name,
		// effect and action word.
		this.inProgress = new SpecialAbilityInProgress(actorUIN, ability.getName(), actionWord, ability.getEffect(), this.app.accessRole());
	}

	public DecisionVC_UseSpecialAbility(AbstractApp app, SpecialAbilityInProgress inProgress)
	{
		// This public constructor reuses an in-progress object built elsewhere and takes its
		// action word from it rather than from a factory.
		super("Review " + inProgress.getOwner() + " Effect");

		this.app = app;
		this.actionWord = inProgress.getActionWord();
		this.inProgress = inProgress;
	}

	public static DecisionVC_UseSpecialAbility buildSpecialAbility(AbstractApp app, long actorUIN, SpecialAbility ability)
	{
		return new DecisionVC_UseSpecialAbility(app, actorUIN, ability, "Use Special Ability", "uses");
	}

	public static DecisionVC_UseSpecialAbility buildSpellCast(AbstractApp app, SpellBeingCast spellBeingCast)
	{
		// The caster is found in the current game, and the spell is wrapped as a SpecialAbility so
		// that it can reuse the ability flow.
		DecisionVC_UseSpecialAbility useVC = new DecisionVC_UseSpecialAbility(app, spellBeingCast.accessCaster(app.accessGame()).getUIN(), new SpecialAbility(spellBeingCast), "Cast Spell", "casts");

		useVC.inProgress.setSpellBeingCast(spellBeingCast);

		return useVC;
	}

	protected final SpecialAbilityInProgress getInProgress() {
		return inProgress;
	}

	@Override
	protected JComponent buildContent_Body()
	{
		JComponent content = PanelFactory.newClearPanel(new BorderLayout(0, 2));

		content.add(new ActorBannerView(this.app, this.inProgress.getActorUIN()), "North");

		// The first label is the action word, such as "uses" or "casts", which sits beside the
		// name field.
		String[] labels = new String[]{this.actionWord, "effect", "target"};
		JComponent[] labelComponents = new JComponent[labels.length];
		for (int loop = 0; loop < labels.length; loop++)
		{
			labelComponents[loop] = D20LF.L.labelCommon(labels[loop]);
			// A fixed width of 50 keeps the three rows' fields lined up.
			PanelFactory.fixWidth(labelComponents[loop], 50);
		}

		this.effectBody = new DecisionSubBody_EditEffect(this, this, false);

		this.targetsBody = new DecisionSubBody_SelectTargets(this);

		this.nameField = D20LF.T.field(this.inProgress.getDisplayName(), 18);
		// Placing the caret at 0 keeps the start of a long name visible in the 18-column field.
		nameField.setCaretPosition(0);

		// Only the collapsed views are placed here, and the sub-bodies open their full editors
		// when they are demanded.
		JComponent[] configComponents = new JComponent[]{this.nameField, this.effectBody.buildCollapsedView(), this.targetsBody.buildCollapsedView()};

		JComponent config = D20LF.Pnl.labeled(labelComponents, configComponents);

		JComponent body = PanelFactory.newClearPanel(new BorderLayout(0, 6));
		body.setBorder(D20LF.Brdr.padded(2));
		body.add(content, "North");
		body.add(config, "Center");

		body.setPreferredSize(defineSize());

		return body;
	}

	/**
	 * The edit-ability dialog also uses this size.
	 */
	public static final Dimension defineSize()
	{
		return new Dimension(280, 160);
	}

	@Override
	public void initialize()
	{
	}

	@Override
	protected void recognizeTitlePressed()
	{
	}

	@Override
	public void commit() throws UserVisibleException, UserCancelledException
	{
		// Trimming means a name of only spaces, such as "   ", becomes "" and is rejected; focus
		// then returns to the field and nothing is sent to the app.
		String name = this.nameField.getText().trim();
		if (name.length() < 1)
		{
			this.nameField.requestFocus();
			throw new UserVisibleException("Please enter a name");
		}

		inProgress.setDisplayName(name);
		this.app.useSpecialAbility(inProgress);
	}

	/**
	 * A double click acts just like pressing the commit control.
	 */
	public void recognizeDoubleClick()
	{
		doClick_Commit();
	}

	@Override
	public void cleanup()
	{
	}

	public AbstractApp accessApp()
	{
		return this.app;
	}

	/**
	 * Returns a serialized deep copy, whereas accessEffectModifiers returns the live modifiers.
	 */
	public EffectModifiers copyEffectModifiers()
	{
		EffectModifiers value = this.inProgress.getEffect().getEffectModifiers();
		return (EffectModifiers) ObjectLibrary.deepCloneUsingSerialization(value);
	}

	public EffectModifiers accessEffectModifiers()
	{
		return this.inProgress.getEffect().getEffectModifiers();
	}

	public void assignEffectModifiers(EffectModifiers modifiers)
	{
		this.inProgress.getEffect().setEffectModifiers(modifiers);
	}

	public SpellEffectTemplate accessEffect()
	{
		return this.inProgress.getEffect();
	}

	public void resetEffect()
	{
		this.inProgress.setEffect(SpellEffectTemplate.buildDefault());
	}

	/**
	 * The targets sub-body passes a list of AbstractCreatureInPlay here, and the list goes to the
	 * in-progress object unchanged.
	 */
	public void assignTargets(@SuppressWarnings("rawtypes") List targets)
	{
		this.inProgress.assignTargets(targets);
	}

	public AbstractCreatureInPlay[] accessTargets()
	{
		// With no targets this returns an empty array rather than null, so callers can check
		// length and loop over it safely.
		if (this.inProgress.hasTargets())
			return this.inProgress.accessTargets(this.app);
		
		return new AbstractCreatureInPlay[0];
	}

	@Override
	public JComponent provideContent()
	{
		return null;
	}
}
