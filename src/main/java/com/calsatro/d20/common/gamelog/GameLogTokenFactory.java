/*
 * Builds game-log entries and tokens for a d20 tabletop game: chat and tells, system notices, dice
 * and check rolls, movement, effects, dialog and item actions. Each public builder gathers tokens
 * (plain or coloured text, creature tokens, dice and icon tokens) into a GameLogEntry tagged with
 * a category string such as "System", "Game Events" or "Skills and Abilities". Prose is usually
 * split into one text token per word by buildMultiple_Text, and creature references go through
 * buildCtr, which falls back to a placeholder token if construction throws. DiceRolls supplies the
 * token sequence shared by the skill, save, ability, touch-attack and grapple builders. No fields
 * are held and every method is static.
 */
package com.calsatro.d20.common.gamelog;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.SpecialAbilityInProgress;
import com.calsatro.d20.common.dice.AbilityRoll;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.SavingThrow;
import com.calsatro.d20.common.dice.TouchAttack;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.GenericEffectModel;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.spell.SpellEffectTemplate;
import com.calsatro.d20.common.transport.LogonID;
import com.calsatro.d20.dm.Time;
import com.calsatro.d20.dm.console.creature.EffectImpactHPDeltaDue;
import com.calsatro.transport.server.ConnectionToClient;
import com.lorbenix.common.logging.LoggingManager;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class GameLogTokenFactory {
	/**
	 * Private so the class serves only as a holder for static builders.
	 */
	private GameLogTokenFactory() {
	}

	public static GameLogEntryToken_Text buildText(String text) {
		// Scale 1.0f is the normal text size; buildTextSmall uses 0.75f for the same token type.
		return new GameLogEntryToken_Text(text, 1.0f);
	}

	public static GameLogEntryToken_Text buildText(String text, GameLogColors color) {
		GameLogEntryToken_Text token = buildText(text);
		// A null color leaves the token's default color untouched, which is how
		// buildTellPlayerMessage would behave if no color were chosen.
		if (null != color)
			token.setTextColor(color);
		return token;
	}

	public static GameLogEntryToken_Text buildComma() {
		return buildText(", ");
	}

	public static GameLogEntryToken_Text buildTextSmall(String text) {
		return new GameLogEntryToken_Text(text, 0.75f);
	}

	public static GameLogEntryToken_Abstract buildJudge(String clientName) {
		return buildText("Judge [" + clientName + "]");
	}

	public static GameLogEntryToken_Abstract buildPlayer(ConnectionToClient.ClientKey key) {
		// The client ID is cast to LogonID, so this only works for keys whose ID is a LogonID; the
		// username becomes the bracketed display name.
		String clientName = ((LogonID) key.getClientID()).getUsername();
		return buildText("Player [" + clientName + "]");
	}

	public static GameLogEntry buildSystemMessage(String text) {
		GameLogEntryToken[] tokens = { buildText(text, GameLogColors.SYSTEM) };
		return new GameLogEntry(tokens, "System");
	}

	public static GameLogEntry buildTellPlayerMessage(String msg, String speaker, String recipient) {
		GameLogColors color = null;
		// Case-insensitive match, so "DM", "Judge" and "dm" all pick the JUDGE color; any other
		// speaker gets TELL. A null speaker throws here.
		boolean isJudge = speaker.toLowerCase().equals("dm") || speaker.toLowerCase().equals("judge");
		if (isJudge)
			color = GameLogColors.JUDGE;
		else
			color = GameLogColors.TELL;

		// Two tokens in the same color: the "[speaker] tells [recipient]: " prefix and the message
		// itself.
		GameLogEntryToken[] tokens = { buildText("[" + speaker + "] tells [" + recipient + "]: ", color),
				buildText(msg, color) };
		return new GameLogEntry(tokens, "Tells");
	}

	public static GameLogEntry buildChatErrorMessage(String text) {
		GameLogEntryToken[] tokens = { buildText(text, GameLogColors.TELL_ERROR) };
		return new GameLogEntry(tokens, "Tells");
	}

	public static GameLogEntry buildChatToAllMessage(String msg, String speaker) {
		GameLogEntryToken[] tokens = { buildText("[" + speaker + "] says: ", GameLogColors.OOC),
				buildText(msg, GameLogColors.OOC) };
		return new GameLogEntry(tokens, "OOC");
	}

	public static GameLogEntry buildErrorMessage(String text) {
		// Error messages share the info message's SYSTEM color and "System" category, so they look
		// identical in the log.
		return buildInfoMessage(text);
	}

	public static GameLogEntryToken_Creature buildCtr(AbstractCreatureInPlay creature) {
		// Any exception from the creature token constructor is logged as severe and swallowed, so
		// a log line is still produced.
		try {
			return new GameLogEntryToken_Creature(creature);
		} catch (Exception e) {
			LoggingManager.severe(GameLogTokenFactory.class, "Unexpected error building creature token", e);
			// Placeholder token with id 0 and the name "Unknown" stands in for the creature.
			return new GameLogEntryToken_Creature((short) 0, "Unknown");
		}
	}

	public static GameLogEntry buildCtr(AbstractCreatureInPlay creature, String msg) {
		GameLogEntryToken[] tokens = { buildCtr(creature),
				buildText(msg) };
		return new GameLogEntry(tokens, "Game Events");
	}

	public static GameLogEntryToken_ImageIcon buildCtrIcon(final short imageID) {
		return new GameLogEntryToken_ImageIcon("CTR", imageID);
	}

	public static GameLogEntryToken_ImageIcon buildItem(final short imageID) {
		return new GameLogEntryToken_ImageIcon("ITEM", imageID);
	}

	/**
	 * Splits a phrase into one text token per word while keeping word spacing. For " has joined
	 * the Game." the leading space sets lastSpace, and the result is " has ", "joined ", "the ",
	 * "Game.". Runs of spaces collapse because StringTokenizer skips repeated delimiters. An empty
	 * or all-space string yields an empty list, and str must not be null.
	 */
	public static ArrayList<GameLogEntryToken> buildMultiple_Text(String str) {
		final ArrayList<GameLogEntryToken> list = new ArrayList<GameLogEntryToken>();

		boolean lastSpace = false;
		boolean nextSpace = false;

		// A leading space is kept by prefixing it to the first word only; lastSpace is cleared
		// once used.
		if (str.startsWith(" "))
			lastSpace = true;

		if (str.endsWith(" "))
			nextSpace = true;

		final StringTokenizer tokenizer = new StringTokenizer(str, " ");

		while (tokenizer.hasMoreTokens()) {
			String tokenStr = tokenizer.nextToken().trim();
			if (tokenStr.length() > 0) {
				if (lastSpace) {
					tokenStr = " " + tokenStr;
					lastSpace = false;
				}
				// Every word except the last gets one trailing space so the tokens read as the
				// original text when laid end to end.
				if (tokenizer.hasMoreTokens())
					tokenStr += " ";

				// A trailing space on the input is kept on the final word only.
				if (nextSpace && !tokenizer.hasMoreTokens())
					tokenStr += " ";

				GameLogEntryToken token = buildText(tokenStr);
				list.add(token);
			}

		}

		return list;
	}

	/**
	 * Produces "<token> rolls a <dice> for a <total>" and, when the result carries per-die values,
	 * "  =>  " followed by each die value separated by three spaces, then ".". The total and the
	 * individual dice are both dice tokens, told apart by their third constructor flag; privy is
	 * passed to each.
	 */
	public static GameLogEntry buildDice(GameLogEntryToken_Abstract token, Dice.RollResult results, boolean privy) {
		List<GameLogEntryToken> tokens = new ArrayList<GameLogEntryToken>();

		tokens.add(token);

		tokens.add(buildText(" rolls a " + results.getDice().toString() + " for a "));

		tokens.add(new GameLogEntryToken_Dice(results.total(), privy, false));

		if (results.hasIndividualRolls()) {
			tokens.add(buildText("  =>  "));

			List<Integer> rollList = results.getIndividualRolls();
			// Raw iterator with a cast to Integer; iter.hasNext() is checked after adding each
			// value so no separator follows the last die.
			for (Iterator iter = rollList.iterator(); iter.hasNext();) {
				Integer value = (Integer) iter.next();

				tokens.add(new GameLogEntryToken_Dice(value.intValue(), privy, true));
				if (iter.hasNext())
					tokens.add(buildText("   "));
			}
		}

		tokens.add(buildText("."));
		return new GameLogEntry(tokens, "Dice Rolls");
	}

	public static GameLogEntry buildMovement(AbstractApp app, AbstractCreatureInPlay movingCtr, int distanceInFeetInQuantum) {
		GameLogEntryToken[] tokens = { buildCtr(movingCtr), buildText(" moves "),
				buildText(app.formatUnits(distanceInFeetInQuantum) + ".") };
		return new GameLogEntry(tokens, "Game Events");
	}

	public static GameLogEntry buildMovementCancel(AbstractCreatureInPlay cancellingCreature) {
		GameLogEntryToken[] tokens = { buildCtr(cancellingCreature),
				buildText(" cancels its move.") };
		return new GameLogEntry(tokens, "Game Events");
	}

	public static GameLogEntry buildLogon(ConnectionToClient.ClientKey key) {
		ArrayList<GameLogEntryToken> buffer = new ArrayList<GameLogEntryToken>();
		buffer.add(buildPlayer(key));
		List<GameLogEntryToken> tokens = buildMultiple_Text(" has joined the Game.");
		buffer.addAll(tokens);
		// Color is applied to the whole buffer, so the player token and every word token all take
		// INFO.
		GameLogColors.INFO.applyColor(buffer);

		return new GameLogEntry(buffer, "System");
	}

	public static GameLogEntry buildLogoff(ConnectionToClient.ClientKey key) {
		ArrayList<GameLogEntryToken> buffer = new ArrayList<GameLogEntryToken>();
		buffer.add(buildPlayer(key));
		List<GameLogEntryToken> tokens = buildMultiple_Text(" has left the Game.");
		buffer.addAll(tokens);
		GameLogColors.INFO.applyColor(buffer);

		return new GameLogEntry(buffer, "System");
	}

	public static GameLogEntry buildNewRound(int newRound) {
		// The round banner is split into word tokens so INFO can be applied to each token
		// afterwards.
		ArrayList<GameLogEntryToken> tokens = buildMultiple_Text("[== Round " + newRound + " begins. ==]");
		GameLogColors.INFO.applyColor(tokens);

		return new GameLogEntry(tokens, "Game Events");
	}

	public static GameLogEntry buildNextUpInInitiative(AbstractCreatureInPlay nextCtr) {
		// Reuses the creature-plus-message layout of buildCtr(creature, msg) and then sets the
		// category on the returned entry.
		GameLogEntry entry = buildCtr(nextCtr, " is next up in initiative.");
		entry.setType("Game Events");
		return entry;
	}

	/**
	 * Appends ", targeting " and the targets with English list punctuation. Two targets give "A
	 * and B"; three give "A, B, and C" because ", " is added only when more than two remain and
	 * the final "and " drops its leading space in that case. The prefix is added even for an empty
	 * list, so callers check isEmpty first.
	 */
	private static void appendTargets(List<AbstractCreatureInPlay> targets, ArrayList<GameLogEntryToken> tokens) {
		final int targetCount = targets.size();
		tokens.add(buildText(", targeting "));
		final Iterator<AbstractCreatureInPlay> iter = targets.iterator();
		while (iter.hasNext()) {
			final AbstractCreatureInPlay target = iter.next();

			if (!iter.hasNext() && targetCount > 1)
				tokens.add(buildText(targetCount > 2 ? "and " : " and "));

			tokens.add(buildCtr(target));

			if (iter.hasNext() && targetCount > 2)
				tokens.add(buildText(", "));

		}
	}

	/**
	 * Builds "<actor> <actionWord> <name> on T1, T2." or, without targets, "<actor> <actionWord>
	 * <name>.". A null actor is shown as "Judge". Each target token is annotated with its HP
	 * change looked up in hpDeltaDueEntries.
	 */
	public static GameLogEntry buildAppliedEffect(AbstractApp app, SpecialAbilityInProgress sai, @SuppressWarnings("rawtypes") Map hpDeltaDueEntries) {
		final AbstractCreatureInPlay actor = app.accessCreature(sai.getActorUIN());

		final boolean hasTargets = sai.hasTargets();
		// Targets are only resolved when the ability reports it has them, so the array is null on
		// the no-target path and only read inside the hasTargets branch.
		final AbstractCreatureInPlay[] targets = hasTargets ? sai.accessTargets(app) : null;

		final ArrayList<GameLogEntryToken> tokens = new ArrayList<GameLogEntryToken>();

		if (null != actor)
			tokens.add(buildCtr(actor));
		else
			tokens.add(buildText("Judge"));

		StringBuffer buffer = new StringBuffer();
		// The leading space separates the words from the actor token; buildMultiple_Text keeps it
		// on the first word.
		buffer.append(' ').append(sai.getActionWord()).append(" ").append(sai.getDisplayName());
		if (hasTargets) {
			buffer.append(" on ");

			final List<GameLogEntryToken> subTokens = buildMultiple_Text(buffer.toString());
			tokens.addAll(subTokens);

			for (int i = 0; i < targets.length; i++) {
				if (i != 0)
					tokens.add(buildText(", "));

				final AbstractCreatureInPlay target = targets[i];
				if (null == target)
					continue;

				final GameLogEntryToken_Creature ctr = buildCtr(target);

				// The map is raw-typed, and the target's UIN is boxed to a Long key for the
				// lookup.
				final int hpDeltaDue = EffectImpactHPDeltaDue.resolveHPDeltaDue(hpDeltaDueEntries, new Long(target.getUIN()));
				ctr.showHPDelta(hpDeltaDue);

				tokens.add(ctr);
			}
		} else
			tokens.addAll(buildMultiple_Text(buffer.toString()));

		tokens.add(buildText("."));

		return new GameLogEntry(tokens, "Game Events");
	}

	/**
	 * As buildAppliedEffect, for a feature: "caster uses Name on A, B." with each affected
	 * creature's HP change.
	 */
	public static GameLogEntry buildAppliedFeatureEffect(AbstractApp app, FeatureBehaviorInProgress inProgress, List<AbstractCreatureInPlay> affected) {
		final AbstractCreatureInPlay actor = app.accessCreature(inProgress.getCasterUIN());
		final ArrayList<GameLogEntryToken> tokens = new ArrayList<GameLogEntryToken>();
		if (null != actor)
			tokens.add(buildCtr(actor));
		else
			tokens.add(buildText("Judge"));

		String text = ' ' + inProgress.getActionWord() + ' ' + inProgress.getDisplayName();
		// " on " is appended only when there is at least one affected creature, so an empty list
		// ends with the display name and ".".
		tokens.addAll(buildMultiple_Text(affected.isEmpty() ? text : text + " on "));
		for (int i = 0; i < affected.size(); i++) {
			if (i != 0)
				tokens.add(buildText(", "));
			final AbstractCreatureInPlay target = affected.get(i);
			final GameLogEntryToken_Creature ctr = buildCtr(target);
			// Impact data is keyed by creature UIN; a creature with no entry is shown with an HP
			// change of 0.
			final CreaturesFeatureImpactData impact = inProgress.getImpactDataMap().get(target.getUIN());
			ctr.showHPDelta(null == impact ? 0 : impact.getHpDelta());
			tokens.add(ctr);
		}
		tokens.add(buildText("."));

		return new GameLogEntry(tokens, "Game Events");
	}

	public static GameLogEntry buildSkill(AbstractCreatureInPlay creature, GenericSkill skill, boolean privy) {
		final int bonus = skill.getCurrentBonus(creature);
		// Dice.d20() supplies the natural roll and the skill's current bonus for this creature is
		// added inside DiceRolls.d20 to form the shown result.
		final List<GameLogEntryToken> tokens = DiceRolls.d20(Dice.d20(), bonus, skill.getName() + " skill check", creature, privy);
		return new GameLogEntry(tokens, "Skills and Abilities");
	}

	public static GameLogEntry buildSave(AbstractCreatureInPlay creature, SavingThrow save, boolean privy) {
		final String name = save.getName() + " save";
		// Uses the save's own modifier with a fresh d20 roll, labelled "<save name> save".
		final List<GameLogEntryToken> tokens = DiceRolls.d20(Dice.d20(), save.getModifier(), name, creature, privy);
		return new GameLogEntry(tokens, "Skills and Abilities");
	}

	public static GameLogEntry buildAbilityRoll(AbstractCreatureInPlay creature, AbilityRoll roll, boolean privy) {
		// Starts at 0 so a creature without effects uses its plain template score when computing
		// the ability modifier.
		int modifier = 0;

		final byte id = roll.getId();
		// When the creature has any effects, the final ability-score modifier for this ability id
		// is added to the score once; the break ends the loop after its first pass.
		if (creature.hasEffects()) {
			Iterator<GenericEffectModel> iter = creature.getEffects().iterator();
			while (iter.hasNext()) {
				final GenericEffectModel next = iter.next();

				modifier += EffectModifiers.getFinalAbilityScoreModifiers(creature).accessModifier(id).getModifier();
				break;
			}
		}

		// The raw score comes from the creature template; the effect adjustment is added to the
		// score before converting it to a modifier, e.g. a score of 14 with +2 from effects is
		// converted from 16.
		final byte score = creature.getTemplate().getAbility(id);
		// -127 marks a missing ability score
		if (score != -127)
			modifier = D20Rules.Ability.getMod(score + modifier);

		String name = D20Rules.Ability.getFullName(id) + " check";
		final List<GameLogEntryToken> tokens = DiceRolls.d20(Dice.d20(), modifier, name, creature, privy);
		return new GameLogEntry(tokens, "Skills and Abilities");
	}

	public static GameLogEntry buildTouchAttack(AbstractApp app, AbstractCreatureInPlay creature, TouchAttack attack, boolean privy) {
		final CreatureTemplate template = creature.getTemplate();
		// Touch bonus is base attack bonus from the creature's classes plus the modifier of the
		// attack's ability plus the size modifier; for example BAB 3, ability +2 and size +1 give
		// +4.
		int bonus = template.getClasses().resolveBAB(app, template) + template.accessAbilityMod(attack.getAbility()) + D20Rules.Size.getMod(template.getSize());
		final List<GameLogEntryToken> tokens = DiceRolls.d20(Dice.d20(), bonus, attack.getName() + " touch", creature, privy);
		return new GameLogEntry(tokens, "Attacks");
	}

	public static GameLogEntry buildGrapple(AbstractApp app, AbstractCreatureInPlay creature, boolean privy) {
		final CreatureTemplate template = creature.getTemplate();
		// Starts from the template's grapple modifier; effects can add to it below.
		int modifier = template.resolveGrappleModifier(app);

		// When the creature has any effects, the final grapple attack modifier is added once; the
		// break ends the loop after its first pass.
		if (creature.hasEffects()) {
			Iterator<GenericEffectModel> iter = creature.getEffects().iterator();
			while (iter.hasNext()) {
				final GenericEffectModel next = iter.next();

				next.getEffectModifiers();
				modifier += EffectModifiers.getFinalAttackModifiers(creature).getGrappleModifier().getModifier();
				break;
			}
		}

		final List<GameLogEntryToken> tokens = DiceRolls.d20(Dice.d20(), modifier, "grapple", creature, privy);
		return new GameLogEntry(tokens, "Attacks");
	}

	public static GameLogEntry buildNewSession() {
		// The current wall-clock time is formatted by D20LF and embedded in the banner.
		final String timestamp = D20LF.formatDate(System.currentTimeMillis());
		final GameLogEntryToken_Text token = GameLogTokenFactory.buildText("[==== New session: " + timestamp + " ====]",
				GameLogColors.SYSTEM);
		return new GameLogEntry(token, "System");
	}

	public static GameLogEntry buildLoggedCleared() {
		final String timestamp = D20LF.formatDate(System.currentTimeMillis());
		final GameLogEntryToken_Text token = GameLogTokenFactory.buildText("[==== Log cleared: " + timestamp + " ====]",
				GameLogColors.SYSTEM);
		return new GameLogEntry(token, "System");
	}

	/**
	 * A negative advancement is worded "rolled back" and a zero or positive one "advances"; the
	 * value itself is passed unchanged to Time.formatRawTime.
	 */
	public static GameLogEntry gameTimeUpdate(final long advancement) {
		final StringBuilder builder = new StringBuilder("Game time ");
		if (advancement < 0) {
			builder.append("rolled back ");
		} else
			builder.append("advances ");
		builder.append(Time.formatRawTime(advancement));
		builder.append(".");
		final List<GameLogEntryToken> entries = new ArrayList<GameLogEntryToken>();
		entries.addAll(buildMultiple_Text(builder.toString()));
		return new GameLogEntry(entries, "Game Events");
	}

	public static GameLogEntry buildInfoMessage(String text) {
		GameLogEntryToken[] tokens = { buildText(text, GameLogColors.SYSTEM) };
		return new GameLogEntry(tokens, "System");
	}

	public static class Target {
		/**
		 * Pairs the acting token with a fixed suffix; the suffix carries its own leading space.
		 */
		private static GameLogEntry buildTargetEntry(GameLogEntryToken_Abstract target, String actionSuffix) {
			GameLogEntryToken_Abstract[] tokens = { target,
					buildText(actionSuffix) };
			return new GameLogEntry(tokens, "Game Events");
		}

		public static GameLogEntry buildClear(GameLogEntryToken_Abstract target) {
			return buildTargetEntry(target, " clears target from map.");
		}

		public static GameLogEntry buildClearAll(GameLogEntryToken_Abstract target) {
			return buildTargetEntry(target, " clears all targets from map.");
		}
	}

	public static class Move {
		public static GameLogEntry buildNotAllowed(AbstractCreatureInPlay creature) {
			GameLogEntryToken[] tokens = { buildCtr(creature),
					buildText(" move is not allowed.") };
			return new GameLogEntry(tokens, "Game Events");
		}

		public static GameLogEntry buildCancelled(AbstractCreatureInPlay creature) {
			GameLogEntryToken[] tokens = { buildCtr(creature),
					buildText(" move was cancelled.") };
			return new GameLogEntry(tokens, "Game Events");
		}

		public static GameLogEntry buildElevationChange(AbstractCreatureInPlay creature) {
			StringBuffer buffer = new StringBuffer(" changes elevation to ");
			// Elevation is multiplied by 5 and truncated to an int before the foot mark is
			// appended, so 2.0 shows as 10' and 1.5 as 7'.
			buffer.append((int) (creature.getElevation() * 5.0f));
			buffer.append("'.");
			GameLogEntryToken[] tokens = { buildCtr(creature),
					buildText(new String(buffer)) };
			return new GameLogEntry(tokens, "Game Events");
		}
	}

	public static class Dialog {
		/**
		 * Builds " <verb> \"<text>\"" and splits it into word tokens, so " says \"hello there\""
		 * becomes " says ", "\"hello ", "there\"". Returns a raw ArrayList.
		 */
		private static ArrayList buildQuotedSpeech(String verb, String text) {
			final StringBuffer buffer = new StringBuffer(" ");
			buffer.append(verb);
			buffer.append(" \"");
			buffer.append(text);
			buffer.append("\"");
			return buildMultiple_Text(buffer.toString());
		}

		public static GameLogEntry buildSay(AbstractCreatureInPlay creature, String text) {
			final ArrayList entries = new ArrayList();
			entries.add(buildCtr(creature));
			entries.addAll(buildQuotedSpeech("says", text));
			return new GameLogEntry(entries, "Creature Chat");
		}

		public static GameLogEntry buildWhisper(AbstractCreatureInPlay creature, String text) {
			final ArrayList entries = new ArrayList();
			entries.add(buildCtr(creature));
			entries.addAll(buildQuotedSpeech("whispers", text));
			return new GameLogEntry(entries, "Creature Chat");
		}

		public static GameLogEntry buildYell(AbstractCreatureInPlay creature, String text) {
			final ArrayList entries = new ArrayList();
			entries.add(buildCtr(creature));
			entries.addAll(buildQuotedSpeech("yells", text));
			return new GameLogEntry(entries, "Creature Chat");
		}

		public static GameLogEntry buildDo(AbstractCreatureInPlay creature, String text) {
			final ArrayList entries = new ArrayList();
			entries.add(buildCtr(creature));

			// The leading space separates the action text from the creature token.
			final StringBuffer buffer = new StringBuffer(" ");
			buffer.append(text);
			entries.addAll(buildMultiple_Text(buffer.toString()));

			return new GameLogEntry(entries, "Creature Chat");
		}

		public static GameLogEntry buildEmote(AbstractCreatureInPlay creature, String text) {
			final ArrayList entries = new ArrayList();
			entries.add(buildCtr(creature));

			final StringBuffer buffer = new StringBuffer(" ");
			// The text is wrapped in asterisks, so the first word carries the opening "*" and the
			// last word the closing one.
			buffer.append("*");
			buffer.append(text);
			buffer.append("*");
			entries.addAll(buildMultiple_Text(buffer.toString()));

			return new GameLogEntry(entries, "Creature Chat");
		}
	}

	public static class Creature {
		public static GameLogEntry rests(AbstractCreatureInPlay creature) {
			return new GameLogEntry(new GameLogEntryToken_Abstract[] { buildCtr(creature), buildText(" rests.") }, "Game Events");
		}
	}

	public static class Effect {
		/**
		 * Builds "The effect <name> is created", then ", targeting ..." through appendTargets when
		 * targets is not empty, then ".". targets is a raw List and is expected to hold
		 * AbstractCreatureInPlay values.
		 */
		public static GameLogEntry create(SpellEffectTemplate effect, List targets) {
			final ArrayList tokens = new ArrayList();

			final StringBuffer buffer = new StringBuffer("The effect ");
			buffer.append(effect.getName()).append(" is created");
			tokens.addAll(buildMultiple_Text(buffer.toString()));

			if (!targets.isEmpty())
				appendTargets(targets, tokens);

			tokens.add(buildText("."));

			return new GameLogEntry(tokens, "Game Events");
		}

		public static GameLogEntry elapsed(GenericEffectModel effect) {
			final ArrayList tokens = new ArrayList();

			final StringBuffer buffer = new StringBuffer("The effect ");
			buffer.append(effect.getName()).append(" is gone.");
			// Unlike create, the whole sentence is one text token rather than one token per word.
			tokens.add(buildText(buffer.toString()));

			return new GameLogEntry(tokens, "Game Events");
		}
	}

	public static class DiceRolls
	{
		/**
		 * A roller-less roll: the roller passed on is null, so the token's UIN is -1.
		 */
		@SuppressWarnings("unchecked")
		public static GameLogEntryToken d20(int roll, boolean privy) {
			return d20(roll, null, privy);
		}

		public static GameLogEntryToken d20(int roll, AbstractCreatureInPlay roller, boolean privy) {

			GameLogEntryToken token;
			final ArrayList<GameLogEntryToken> tokens = new ArrayList<GameLogEntryToken>();

			// -1 marks a roll with no roller.
			final long uin = roller != null ? roller.getUIN() : -1;
			token = new GameLogEntryToken_D20(Integer.toString(roll),uin, privy);
			tokens.add(token);

			// The single d20 token is wrapped in a composite token so callers receive one token.
			return new GameLogEntryToken_Composite(tokens);

		}

		/**
		 * Produces "<roller> rolls <d20> for a <label> and gets <result>." The d20 token shows the
		 * natural roll and the result token shows baseRoll + modifiedBonus, e.g. 14 with +3 shows
		 * 17. The label is the check name built by callers, such as "grapple".
		 */
		public static ArrayList<GameLogEntryToken> d20(int baseRoll, int modifiedBonus, String exceptionDie,
				AbstractCreatureInPlay roller, boolean privy) {
			GameLogEntryToken token;

			final ArrayList<GameLogEntryToken> tokens = new ArrayList<GameLogEntryToken>();

			final long uin = roller != null ? roller.getUIN() : -1;

			tokens.add(buildCtr(roller));
			tokens.add(buildText(" rolls "));
			token = new GameLogEntryToken_D20(Integer.toString(baseRoll),uin, privy);
			tokens.add(token);

			tokens.addAll(buildMultiple_Text(" for a " + exceptionDie + " and gets"));
			// A separate space token is added because buildMultiple_Text leaves no trailing space
			// on "gets" when the phrase ends without one.
			tokens.add(buildText(" "));

			// The result token carries the roller creature as well as the summed value and the
			// privy flag.
			token = new GameLogEntryToken_CreatureRollResult(roller,Integer.toString(baseRoll + modifiedBonus), privy);
			tokens.add(token);

			tokens.add(buildText("."));

			return tokens;
		}
	}

	public static class Item {

		public static GameLogEntry buildTakeItem(AbstractCreatureInPlay creature, PublicItemInPlay item) {
			// Item name is embedded in a single text token together with the verb and the final
			// period.
			return new GameLogEntry(new GameLogEntryToken_Abstract[] { buildCtr(creature), buildText(" takes " + item.getName() + ".") }, "Game Events");
		}

		public static GameLogEntry buildDropItem(AbstractCreatureInPlay creature, PublicItemInPlay item) {
			return new GameLogEntry(new GameLogEntryToken_Abstract[] { buildCtr(creature), buildText(" drops " + item.getName() + ".") }, "Game Events");
		}

	}
}
