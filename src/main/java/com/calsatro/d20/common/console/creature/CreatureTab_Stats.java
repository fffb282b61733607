/*
 * Renders a creature's Stats tab. When the app supplies an HTML stats template, refresh fills it
 * through a chain of string replacements of $-prefixed keys: notes tokens, hit points, AC,
 * abilities, saves, size, movement, BAB, quick notes and custom defenses. It then shows the result
 * in a read-only editor pane that is built once. Without a template it shows a mergeable-data
 * component for the creature instead. requestContent must run before refresh, because refresh adds
 * to the panel that requestContent creates. Each key that has Raw or Buff variants has those
 * variants replaced before its bare form, so the shorter key does not consume the longer one.
 */
package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.effect.EffectModifierAC;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.effect.EffectScoreModifier;
import com.calsatro.d20.common.rules.ArmorClassModifiers;
import com.calsatro.d20.dm.creature.merge.data.MergeableData;
import com.calsatro.lf.HTMLBundleWithTextInjector;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;

public class CreatureTab_Stats extends CreatureTab_Abstract {
    private static final Logger LOG = Logger.getLogger(CreatureTab_Stats.class);

	/**
	 * Suffixes appended to a base key to select the unmodified value or the difference between the
	 * modified and unmodified values, e.g. "$touchAC" + RAW.
	 */
	private static final String RAW = "Raw";
	private static final String BUFF = "Buff";

	private final AbstractApp app;
	/**
	 * Created on the first refresh that has a template and reused afterwards, so its caret
	 * position carries over between refreshes.
	 */
	private JEditorPane htmlPane;
	private final HTMLBundleWithTextInjector statsHTML;
	/**
	 * Last scroll pane built in the no-template branch; its viewport position is copied into the
	 * next one, so rebuilding the view keeps the reader's place.
	 */
	private JScrollPane scrollPane;

	public CreatureTab_Stats(final AbstractApp app) {
		this.app = app;
		this.statsHTML = app.accessStatsHTML();
	}

	@Override
	public String declareName() {
		return "Stats";
	}

	/**
	 * Set by requestContent and filled by refresh; it is null until requestContent has run.
	 */
	private JPanel contentPanel;

	@Override
	public JComponent requestContent() {
		this.contentPanel = LAF.Area.clear();
		return this.contentPanel;
	}

	/**
	 * Adds "<signed mod> <label>" to the list only for non-zero modifiers; 2 and "Dex" give "+2
	 * Dex", -1 and "size" give "-1 size", and 0 adds nothing.
	 */
	private static void addModifierToken(int mod, final ArrayList<String> list, final String label) {
		if (mod != 0) {
			final StringBuffer sbMod = new StringBuffer();
			if (mod > 0)
				sbMod.append('+');
			sbMod.append(mod);
			sbMod.append(' ');
			sbMod.append(label);
			final String sMod = new String(sbMod);
			list.add(sMod);
		}
	}

	@Override
	public void refresh() {
		String html = this.statsHTML.accessHTML();

		JComponent cmpnt = null;

		if (null != html) {

			// The pane and its scroll wrapper are added to the content panel only once; later
			// refreshes just replace the text.
			if (null == this.htmlPane) {
				this.htmlPane = new JEditorPane("text/html", "");
				this.htmlPane.setOpaque(false);
				this.htmlPane.setEditable(false);
				this.htmlPane.setBorder(D20LF.Brdr.padded(2));
				PanelFactory.fixWidth(this.htmlPane, 228);

				final JScrollPane pane = LAF.Area.sPane(this.htmlPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

				this.contentPanel.add(pane, "Center");

				this.contentPanel.validate();
				this.contentPanel.repaint();
			}

			// The caret is remembered and restored after setText so the scroll position survives.
			// The restore is clamped with min because the new document may be shorter than the old
			// position.
			final int pos = this.htmlPane.getCaretPosition();

			final String template = this.fillTemplate(html);
			this.htmlPane.setText(template);

			this.htmlPane.setCaretPosition(Math.min(pos, this.htmlPane.getDocument().getLength()));
		} else {
			// Without a template the whole panel content is rebuilt on every refresh. A
			// UserVisibleException is logged, and its message is shown as a label in place of the
			// data.
			try {
				final GenericCreatureModel model = this.accessCreature();
				final JComponent mergeable = MergeableData.buildForCreature(this.app, model.getTemplate(), (AbstractCreatureInPlay)model);
				final JScrollPane pane = LAF.Area.sPaneVertical(mergeable);

				// Copies the previous viewport position so the rebuilt view does not jump back to
				// the top.
				if (null != this.scrollPane)
					pane.getViewport().setViewPosition(this.scrollPane.getViewport().getViewPosition());

				this.scrollPane = pane;

				cmpnt = pane;

			} catch (final UserVisibleException e) {
                LOG.error("Failed to build for creature", e);
				cmpnt = LAF.Label.common(e.getMessage());
			}

			// Clears the previous view or error label before adding the new one.
			this.contentPanel.removeAll();
			this.contentPanel.add(cmpnt, "Center");

			this.contentPanel.validate();
			this.contentPanel.repaint();
		}

		String text = null != html ? this.fillTemplate(html) : this.accessCreature().declareConsole(this.accessApp());

	}

	/**
	 * The current creature must be an AbstractCreatureInPlay. Notes tokens are substituted first,
	 * so a value defined in the notes may itself contain later keys such as $bab, which the
	 * following steps then fill in.
	 */
	private String fillTemplate(final String html_Template) {
		final AbstractCreatureInPlay play = (AbstractCreatureInPlay)this.accessCreature();
		final CreatureTemplate creature = play.getTemplate();

		final EffectModifierAC acModifiers = EffectModifiers.getFinalACModifiers(play);
		final ArmorClassModifiers acStats = new ArmorClassModifiers(creature, acModifiers);

		final String html_Merged0 = this.replaceNotesTokens(html_Template, creature.getNotes());
		final String html_Merged = html_Merged0.replace("$currentHP", Short.toString(creature.getHP())).replace("$maxHP",
				Short.toString(creature.getHPMax()));

		// Required from below
		final String str = "str";
		final String dex = "dex";
		final String con = "con";
		final String int_ = "int";
		final String wis = "wis";
		final String cha = "cha";

		// The innermost call runs first: $acMods, then normal, touch and flat AC, each with its
		// own Raw and Buff keys.
		final String html_Merged2 =
				// Armor Class
				this.replaceArmorClass(
						this.replaceArmorClass(
								this.replaceArmorClass(this.replaceAcMods(html_Merged, acStats), "normal",
										acStats.resolveNormal_Modified(), acStats.resolveNormal_Raw()), "touch",
								acStats.resolveTouch_Modified(), acStats.resolveTouch_Raw()),
						"flat", acStats.resolveFlat_Modified(), acStats.resolveFlat_Raw());
		final String html_Merged3 =
				// Abilities
				this.replaceAbility(
						this.replaceAbility(
								this.replaceAbility(
										this.replaceAbility(
												this.replaceAbility(
														this.replaceAbility(html_Merged2, creature, str, D20Rules.Ability.STR),
														creature, dex, D20Rules.Ability.DEX), creature, con, D20Rules.Ability.CON), creature,
										int_, D20Rules.Ability.INT), creature, wis, D20Rules.Ability.WIS), creature, cha, D20Rules.Ability.CHA);
		final String html_Merged4 =
				// Save Scores
				this.replaceSaves(html_Merged3, creature.getSaves());

		final String html_Merged6 = html_Merged4
				// Size
				.replace("$size",
						D20Rules.Size.getName(creature.getSize()))
				.replace("$movement", this.app.formatUnits(creature.accessSpeeds().accessLegacySpeed()))
				// BAB
				.replace("$bab",
						Integer.toString(creature.getClasses().resolveBAB(this.app, creature)));

		return this.replaceCustomDefense(
				this.replaceQuickNotes(html_Merged6, creature.getQuickNotes()), this.app.accessCustomDefense(),
				creature.getCustomDefense(), acModifiers);
	}

	/**
	 * A null quick-notes value is shown as "...".
	 */
	private String replaceQuickNotes(final String rawText, final String quickNotes) {
		return rawText.replace("$quickNotes",
				null != quickNotes ? quickNotes : "..."
		);
	}

	/**
	 * Maps save index b to the key "$save" + (b + 1); for saves {2, -1, 0} it writes "+2", "-1"
	 * and "0" into $save1, $save2 and $save3.
	 */
	private String replaceSaves(String text, final byte[] sve) {
		for (int b = 0; b < sve.length; b++) {
			final String key = "$save" + Integer.toString(b + 1);
			final String value = formatSigned(sve[b]);
			text = text.replace(key, value);
		}

		return text;
	}

	/**
	 * Notes alternate between plain text and key/value tokens, separated by FREEFORM_DELIM. Each
	 * token's key (the text before its first space) is replaced in the template by the rest of the
	 * token.
	 */
	private String replaceNotesTokens(String text, final String notes) {
		// Ensure that there are NOT two consecutive occurrences of the delimiter
		final String slickNotes = notes.replace("<><>", "<> <>");

		// Empty segments are skipped. The space inserted above keeps a segment there so
		// the alternation is not shifted.
		final String[] segments = slickNotes.split(Pattern.quote(FREEFORM_DELIM));

		// Notes that open with the delimiter start on a token; otherwise the first segment is
		// plain text. For "Intro<>$hp 30<>tail" the segments are "Intro" (skipped), "$hp 30" (key
		// "$hp", value "30") and "tail" (skipped). For "<>$hp 30" the leading empty segment is
		// skipped without flipping, so "$hp 30" is still read as a token.
		boolean laserFocus = notes.startsWith(FREEFORM_DELIM);

		for (final String token : segments) {
			if (token.isEmpty())
				continue;

			if (laserFocus) {

				// Only the first space splits key from value, so the value may contain further
				// spaces. Tokens with no space, or with a space at either end, are logged and not
				// applied.
				final int lookupSpace = token.indexOf(' ');
				if (lookupSpace == -1) {
					LoggingManager.warn(CreatureTab_Stats.class,
							"Malformed token needs a space between key and value: " + token);
				} else if (lookupSpace == 0) {
					LoggingManager.warn(CreatureTab_Stats.class,
							"Malformed token cannot begin with a space: " + token);
				} else if (lookupSpace == token.length() - 1) {
					LoggingManager.warn(CreatureTab_Stats.class,
							"Malformed token cannot end with a space: " + token);
				} else {

					final String key = token.substring(0, lookupSpace);
					final String value = token.substring(lookupSpace + 1);

					text = text.replace(key, value);
				}
			}

			// Flips after every non-empty segment, so plain text and tokens alternate.
			laserFocus = !laserFocus;
		}

		return text;
	}

	/**
	 * Returns the text untouched when names is null. Otherwise it fills three custom defenses from
	 * the first three entries of raw and of the AC custom modifiers. With raw 12 and a buff of 2,
	 * $customD1Raw becomes "12", $customD1Buff "2" and $customD1 "*14".
	 */
	private String replaceCustomDefense(String text, final String[] names, final short[] raw, final EffectModifierAC acModifiers) {
		if (null == names) {
			return text;
		}

		final EffectScoreModifier[] buffs = acModifiers.getCustomModifier();
		for (int dfe = 0; dfe < 3; dfe++) {
			final String baseKey = "$customD" + Integer.toString(dfe + 1);

			final StringBuilder final_ = new StringBuilder();

			final int original = raw[dfe];
			final int modified = (original + buffs[dfe].getModifier());
			final boolean has_Change = modified != original;
			final_.append(formatModified(modified, has_Change));

			// Suffixed keys first, so the base key does not swallow them
			text = text
					.replace(baseKey + RAW, Integer.toString(original))
					.replace(baseKey + BUFF, Integer.toString(modified - original))
					.replace(baseKey, final_.toString());
		}

		return text;
	}

	/**
	 * For resolutionName "normal" the keys are $normalACRaw, $normalACBuff and $normalAC. With
	 * modified 17 and raw 15 they become "15", "2" and "*17"; the Buff value carries no plus sign.
	 */
	private String replaceArmorClass(String text, final String resolutionName, final int modified, final int raw) {
		final String key = "$" + resolutionName + "AC";

		text = text
				.replace(key + RAW, Integer.toString(raw))
				.replace(key + BUFF, Integer.toString(modified - raw));

		final StringBuilder ac = new StringBuilder();
		final boolean has_Change = modified != raw;
		ac.append(formatModified(modified, has_Change));

		return text.replace(key, ac.toString());
	}

	/**
	 * Lists each non-zero AC component in a fixed order: size, Dex, deflection, dodge, armor,
	 * shield, natural, luck, unnamed. It puts that list into $acMods, or "no modifiers" when every
	 * component is zero.
	 */
	private String replaceAcMods(final String text, final ArmorClassModifiers f) {
		final ArrayList<String> mod = new ArrayList<>();

		f.resolveNormal_Modified();

		addModifierToken(f.accessSize(), mod, "size");
		addModifierToken(f.accessDex(), mod, "Dex");
		addModifierToken(f.accessDeflection(), mod, "deflection");
		addModifierToken(f.accessDodge(), mod, "dodge");
		addModifierToken(f.accessArmor(), mod, "armor");
		addModifierToken(f.accessShield(), mod, "shield");
		addModifierToken(f.accessNatural(), mod, "natural");
		addModifierToken(f.accessLuck(), mod, "luck");
		addModifierToken(f.accessNoname(), mod, "unnamed");

		final String modList = mod.isEmpty() ? "no modifiers" : ObjectLibrary.formatList(mod, ", ");
		return text.replace("$acMods", modList);
	}

	/**
	 * Keys are "$" + ability + "Score" and "$" + ability + "Mod". With raw 14 and adjustment 2,
	 * $strScoreRaw becomes "14", $strScoreBuff "2" and $strScore "*16", while $strMod gets the
	 * signed modifier that D20Rules gives for 16.
	 */
	private String replaceAbility(String text, final CreatureTemplate creature, final String ability, final byte aid) {
		final String score = "$" + ability + "Score";
		final String mod = "$" + ability + "Mod";

		String scoreValue, modValue;

		byte raw = creature.getAbility(aid);
		// -127 marks an unset ability score
		if (raw != -127) {
			final byte adjustment = creature.getAbilityMods(aid);
			final int modified = raw + adjustment;

			scoreValue = formatModified(modified, adjustment != 0);
			text = text
					.replace(score + RAW, Short.toString(raw))
					.replace(score + BUFF, Short.toString(adjustment))
					.replace(score, scoreValue);
			modValue = formatSigned(D20Rules.Ability.getMod(modified));

		} else // Unset
		{
			// An unset score puts "-" into all four keys, so none of them is left as raw text in
			// the page.
			final String value = "-";
			scoreValue = value;
			modValue = value;

			text = text
					.replace(score + RAW, value)
					.replace(score + BUFF, value)
					.replace(score, value);
		}

		return text.replace(mod, modValue);
	}

	/**
	 * Marks a value that differs from its base with a leading '*'; 17 with the flag set gives
	 * "*17".
	 */
	private static String formatModified(final int value, final boolean tiffified) {
		String ac = Integer.toString(value);
		if (tiffified)
			ac = '*' + ac;

		return ac;
	}

	/**
	 * Adds '+' only for positive values; 0 stays "0" and -2 stays "-2".
	 */
	private static String formatSigned(final int value) {
		String formatted = Integer.toString(value);
		if (value > 0) {
			formatted = "+" + formatted;
		}
		return formatted;
	}

	/**
	 * Delimiter that separates plain text from key/value tokens in creature notes.
	 */
	public static final String FREEFORM_DELIM = "<>";
}
