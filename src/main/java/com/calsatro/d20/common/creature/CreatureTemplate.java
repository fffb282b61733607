/*
 * Holds one creature's full game record: identity, hit points, ability scores, saves, armor class,
 * money, attacks, skills, feats, items, classes, statuses, map labels and feature traits. Most
 * members are plain accessors; the real logic lies in hit point handling, where hurt drains
 * temporary HP before base hp and heal caps at hpMax unless rollover is allowed, and in lazy
 * getters that create missing containers on first use. mimic overwrites this object with a
 * serialized deep copy of another creature, and makePublic builds a pared-down template for
 * displays seen by players. The trait methods merge held and custom traits with copies of library
 * traits matched to the creature's classes.
 */
package com.calsatro.d20.common.creature;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.D20;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.attack.CreatureAttack;
import com.calsatro.d20.common.creature.capability.CreatureCapability_FreeformCaster;
import com.calsatro.d20.common.creature.capability.CreatureCapability_SpellCaster;
import com.calsatro.d20.common.game.creatureclass.CreatureClassBinder;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.ralvavia.temp_extraction.plugin.feature.model.behavior.LocalBehaviorsContainer;
import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.CreaturePoolContainer;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.ralvavia.temp_extraction.plugin.feature.service.pool.CreatureFeatureTriggersManager;
import com.calsatro.util.CryptUtil;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Dimension;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CreatureTemplate implements Cloneable, Serializable, CryptUtil.Encryptable {
	/**
	 * Sentinel kept in initOverride when no initiative override is set; the no-argument
	 * constructor starts every creature with it.
	 */
	public static final short NO_INIT_OVERRIDE = -127;

	public static final String DEFAULT_MODULE_NAME = "My Creatures";

	private static final long serialVersionUID = -4836081211119603990L;

	/**
	 * Gives every field a usable default, so a new creature can be edited and saved at once:
	 * abilities of 10 with zero modifiers, zero saves, AC entries and coins, a 1x1 face with reach
	 * 1, legacy speed 30 and HP of 1 out of 1. The arrays are sized from the D20Rules name tables,
	 * so the byte indexes later passed to getAbility, getSave, accessAC and getMoney must come
	 * from those same tables.
	 */
	public CreatureTemplate() {
		setName("?");
		setModuleName(DEFAULT_MODULE_NAME);
		setType("");
		setSize(D20Rules.Size.MEDIUM);
		// setHP also records hpPrior and sets stabilized, which comes out true here because 1 is
		// not negative.
		setHP((short) 1);
		setHitDice("");

		// setHPMax rejects values below 1, so this default must be at least 1.
		setHPMax((short) 1);
		setHPTemp((short) 0);

		abilities = new byte[D20Rules.Ability.NAMES.length];
		abilityMods = new byte[D20Rules.Ability.NAMES.length];
		for (int a = 0; a < abilities.length; a++) {
			abilities[a] = 10;
			abilityMods[a] = 0;
		}
		saves = new byte[D20Rules.Save.NAMES.length];
		for (int a = 0; a < saves.length; a++) {
			saves[a] = 0;
		}
		ac = new byte[D20Rules.AC.NAMES.length];
		for (int a = 0; a < ac.length; a++) {
			ac[a] = 0;
		}

		setFace(new Dimension(1, 1));
		setReach((byte) 1);
		speed = 30;

		setImageID((short) 0);

		description = "";
		notes = "";
		background = "";
		errorLog = "";
		abilitiesNotesLog = "";
		quickNotes = "";

		attacks = new ArrayList<CreatureAttack>();

		stabilized = true;
		skills = new CreatureTemplate_Skills();
		feats = new CreatureTemplate_Feats();
		items = new CreatureTemplate_Items();
		classes = new CreatureTemplate_Classes();

		specialAbilities = new CreatureTemplate_Abilities();

		statuses = new ArrayList<String>();

		// Damage reduction starts as null while elemental resistance gets an empty object, so
		// callers of getDR must handle null.
		dr = null;
		er = new CreatureElementalResistance();
		fastHeal = 0;
		regenerates = false;
		maxDexBonus = -1;
		initOverride = NO_INIT_OVERRIDE;
		coins = new int[D20Rules.Money.NAMES.length];
		for (int a = 0; a < coins.length; a++) {
			coins[a] = 0;
		}
		spellResistance = 0;
		freeformCasting = new CreatureCapability_FreeformCaster();
		customDefense = createDefaultCustomDefense();

		gameSystem = "";

		// Stamps the creature with the running program's version string; mimic later overwrites it
		// with the other creature's stamp.
		version = D20.VERSION;

		overrideBAB = null;

		facing = 0;

		alignment = "";
		experiencePoints = "0";

		encrypted = false;

		bottomLabel = new CreatureLabel();
		topLabel = new CreatureLabel();
	}

	@Deprecated
	public void setStatus(ArrayList<String> a) {
		statuses = a;
	}

	@Deprecated
	public ArrayList<String> getStatus() {
		return statuses;
	}

	/**
	 * Keeps the status list free of duplicates: a status that is already present is only logged as
	 * a warning, so adding the same status twice leaves a single entry.
	 */
	public void addStatus(String status) {
		if (hasStatus(status))
			LoggingManager.warn(CreatureTemplate.class,
					"Ignored attempt to add existing status: " + status);
		else
			statuses.add(status);
	}

	/**
	 * Removes the first equal entry; a status that is absent is logged and not treated as an
	 * error.
	 */
	public void removeCreatureStatus(String s) {
		if (hasStatus(s))
			statuses.remove(s);
		else
			LoggingManager.warn(CreatureTemplate.class,
					"Ignored attempt to delete nonexistent status: " + s);
	}

	public boolean hasStatus(String s) {
		return statuses.contains(s);
	}

	/**
	 * Read-only view that reflects later addStatus and removeCreatureStatus calls; it returns an
	 * empty list when statuses is null, as it is after the three-argument constructor.
	 */
	public List<String> accessStatusList() {
		if (null == statuses)
			return Collections.emptyList();
		return Collections.unmodifiableList(statuses);
	}

	/**
	 * Three zeroes; setCustomDefense falls back to this array for any input that is null or not
	 * exactly three long.
	 */
	private static short[] createDefaultCustomDefense() {
		return new short[] { 0, 0, 0 };
	}

	/**
	 * Returns the stored array itself, so writing into it changes this creature.
	 */
	public short[] getCustomDefense() {
		return customDefense;
	}

	@Deprecated
	public void setCustomDefense(short[] def) {
		// A null or wrongly sized array, for example one of length 2, is replaced by the
		// three-zero default instead of being rejected.
		if (null == def || def.length != 3)
			def = createDefaultCustomDefense();
		this.customDefense = def;
	}

	public String getAlignment() {
		return alignment;
	}

	public void setAlignment(String alignment) {
		this.alignment = alignment;
	}

	public String getExperiencePoints() {
		return experiencePoints;
	}

	public void setExperiencePoints(String s) {
		experiencePoints = s;
	}

	// --------------------------------
	// SPELL RESISTANCE

	public short getSpellResistance() {
		return spellResistance;
	}

	public void setSpellResistance(short sr) {
		spellResistance = sr;
	}

	public String getGameSystem() {
		return gameSystem;
	}

	public void setGameSystem(String gameSystem) {
		this.gameSystem = gameSystem;
	}

	/**
	 * m indexes coins, which is sized by D20Rules.Money.NAMES; an index outside that range throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int getMoney(byte m) {
		return coins[m];
	}

	public void setMoney(byte m, int i) {
		this.coins[m] = i;
	}

	public short getMaxDexBonus() {
		return maxDexBonus;
	}

	public void setMaxDexBonus(short s) {
		this.maxDexBonus = s;
	}

	public short getInitOverride() {
		return initOverride;
	}

	public void setInitOverride(short i) {
		this.initOverride = i;
	}

	public int getFastHeal() {
		return fastHeal;
	}

	public void setFastHeal(int fastHeal) {
		this.fastHeal = fastHeal;
	}

	public CreatureDamageReduction getDR() {
		return dr;
	}

	public CreatureElementalResistance getER() {
		return er;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setModuleName(String module) {
		this.moduleName = module;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	/**
	 * "" when none was set.
	 */
	public String getSubType() {
		return null == subType ? "" : subType;
	}

	public void setHitDice(String hitDice) {
		this.hitDice = hitDice;
	}

	public String getHitDice() {
		return hitDice;
	}

	public void setSize(byte size) {
		this.size = size;
	}

	public byte getSize() {
		return size;
	}

	/**
	 * @return includes temp HP
	 */
	public short getHP() {
		// Adds temporary HP to base HP, so hp 10 with 5 temp reads 15, and the sum is cast back to
		// short; hurt and heal return base hp without the temp part.
		return (short) (this.hp + this.hpTemp);
	}

	public void setHP(short hp) {
		// Saves the previous base HP before replacing it, then marks the creature stabilized
		// exactly when the new value is zero or more; -3 leaves it unstabilized. Temporary HP is
		// not touched.
		this.hpPrior = this.hp;
		this.hp = hp;

		if (this.hp >= 0)
			this.stabilized = true;
		else
			this.stabilized = false;
	}

	public short getHPPrior() {
		return hpPrior;
	}

	public short getHPMax() {
		return hpMax;
	}

	public void setHPMax(short hpMax) {
		// Any value below 1 throws, so hpMax set through here is at least 1; hideDamageExtent and
		// makePublic assign 1 directly.
		if (hpMax < 1)
			throw new IllegalArgumentException("HP Max must be >= 1.");
		this.hpMax = hpMax;
	}

	/**
	 * @return temp HP
	 */
	public short getHPTemp() {
		return hpTemp;
	}

	/**
	 * Public calls should use {@link CreatureTemplate#applyNewHPTemp(short)}
	 * instead of this method.
	 */
	public void setHPTemp(short hpTemp) {
		this.hpTemp = hpTemp;
	}

	/**
	 * Temp HP does not stack, so only replace if the new amount is greater
	 * than the amount already present.
	 */
	public void applyNewHPTemp(short newHPTemp) {
		// With 5 temp HP, applying 3 keeps 5 and applying 7 raises it to 7; the amounts never add
		// up.
		if (newHPTemp > hpTemp)
			hpTemp = newHPTemp;
	}

	public byte getAbility(byte a) {
		return abilities[a];
	}

	public void setAbility(byte a, byte score) {
		abilities[a] = score;
	}

	public byte getAbilityMods(byte a) {
		return abilityMods[a];
	}

	public void setAbilityMods(byte a, byte mod) {
		abilityMods[a] = mod;
	}

	public int accessAbilityMod(byte a) {
		// Returns D20Rules.Ability.getMod of the score plus its extra modifier; a score equal to
		// NO_ABILITY yields 0, so a creature lacking the ability contributes nothing, and the
		// extra modifier is then ignored.
		final byte score = getAbility(a);
		if (score == NO_ABILITY)
			return 0;

		return D20Rules.Ability.getMod(score + getAbilityMods(a));
	}

	public byte getSave(byte s) {
		return saves[s];
	}

	public void setSave(byte s, byte mod) {
		saves[s] = mod;
	}

	@Deprecated
	public void setSpeeds(CreatureSpeeds speeds) {
		this.speeds = speeds;
	}

	@Deprecated
	public CreatureSpeeds getSpeeds() {
		return speeds;
	}

	public CreatureSpeeds accessSpeeds() {
		// A creature that has only the deprecated feet-based speed gets a CreatureSpeeds on first
		// access, converted to squares by CreatureSpeeds.feetToSquares and then kept, so the
		// conversion and its log line happen once per object. After that, changes to the legacy
		// speed no longer reach the returned speeds.
		if (null == speeds) {
			speeds = new CreatureSpeeds();
			LoggingManager.info(CreatureTemplate.class,
					"Converting legacy speed from feet to squares: " + speed);
			int legacyInSquares = CreatureSpeeds.feetToSquares(speed);
			speeds.assignLegacySpeed(legacyInSquares);
		}
		return speeds;
	}

	@Deprecated
	public void setSpeed(byte speed) {
		this.speed = speed;
	}

	@Deprecated
	public byte getSpeed() {
		return speed;
	}

	public byte accessAC(byte acType) {
		return ac[acType];
	}

	public void assignAC(byte acType, byte value) {
		ac[acType] = value;
	}

	public Dimension getFace() {
		// Builds a fresh Dimension on each call, so changing the returned object does not change
		// the creature; use setFace instead.
		return new Dimension(faceWidth, faceHeight);
	}

	public void setFace(Dimension face) {
		// Each side is narrowed to byte before the check, so out-of-range input wraps first: a
		// width of 200 becomes -56 and is then reset to 1, just as 0 or a negative width would be;
		// every reset is logged.
		faceWidth = (byte) face.width;
		if (faceWidth < 1) {
			faceWidth = 1;
			LoggingManager.warn(CreatureTemplate.class,
					"Recovering from invalid width: " + face.width);
		}
		faceHeight = (byte) face.height;
		if (faceHeight < 1) {
			faceHeight = 1;
			LoggingManager.warn(CreatureTemplate.class,
					"Recovering from invalid height: " + face.height);
		}
	}

	public byte getReach() {
		return reach;
	}

	public void setReach(byte reach) {
		this.reach = reach;
	}

	public void setSkills(CreatureTemplate_Skills skills) {
		this.skills = skills;
	}

	public CreatureTemplate_Skills getSkills() {
		return skills;
	}

	public void setFeats(CreatureTemplate_Feats feats) {
		this.feats = feats;
	}

	public CreatureTemplate_Feats getFeats() {
		return feats;
	}

	public void setItems(CreatureTemplate_Items items) {
		this.items = items;
	}

	public CreatureTemplate_Items getItems() {
		return items;
	}

	public void setClasses(CreatureTemplate_Classes classes) {
		this.classes = classes;
	}

	public CreatureTemplate_Classes getClasses() {
		return classes;
	}

	public short getImageID() {
		return imageId;
	}

	public void setImageID(short imageId) {
		this.imageId = imageId;
	}

	public byte getTeam() {
		return this.team;
	}

	public void setTeam(byte team) {
		this.team = team;
	}

	public void setAttacks(ArrayList<CreatureAttack> attacks) {
		this.attacks = attacks;
	}

	public ArrayList<CreatureAttack> getAttacks() {
		return attacks;
	}

	public void setStablized(boolean stabilized) {
		this.stabilized = stabilized;
	}

	public boolean isStabilized() {
		return stabilized;
	}

	public boolean getInspiration() {
		return inspiration;
	}

	public void setInspiration(boolean inspiration) {
		this.inspiration = inspiration;
	}

	public String toString() {
		// Renders the name followed by the ability scores in index order, such as the name and
		// then [ 10, 10, ... ] for a default creature; the bracket part is left out when abilities
		// is null.
		StringBuffer buf = new StringBuffer(name);
		if (this.abilities != null) {
			buf.append("; [ ");
			for (int a = 0; a < this.abilities.length; a++) {
				if (a != 0)
					buf.append(", ");
				buf.append(this.abilities[a]);
			}
			buf.append(" ]");
		}

		return buf.toString();
	}

	public Object clone() {
		try {
			// Shallow copy from Object.clone: arrays, lists, labels and the skill, feat, item and
			// class containers stay shared with the original, so changes made through either
			// object show in both. mimic uses ObjectLibrary.deepCloneUsingSerialization where a
			// copy must not share them.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			/*
			 * There is really no valid reason this would happen, since
			 * CreatureTemplate is Cloneable.
			 */
			return null;
		}
	}

	public int hurt(int dmg) {
		// Temporary HP absorbs damage first and only the rest comes off base hp, which may go
		// below zero. Example: 5 temp HP and 8 damage leaves 0 temp and takes 3 from hp; 5 temp
		// and 4 damage leaves 1 temp and hp unchanged. hpPrior is saved first, but stabilized is
		// not updated here, unlike in setHP. Returns base hp without temp.
		if (dmg < 0)
			throw new IllegalArgumentException(
					"Aborted attempt to apply negative damage, use heal() instead");

		updatePriorHP();

		if (hpTemp > 0)
			if (hpTemp >= dmg) {
				hpTemp -= dmg;
				dmg = 0;

			} else {
				dmg -= hpTemp;
				hpTemp = 0;
			}

		hp -= dmg;
		return hp;
	}

	public void updatePriorHP() {
		// Called by hurt and heal before they change hp, so hpPrior holds the value from just
		// before the latest change.
		hpPrior = hp;
	}

	public int heal(int hp, boolean canRollover) {
		// Adds to base hp only and leaves temporary HP alone. Unless canRollover is true the
		// result is capped at hpMax: hp 8, hpMax 10 and healing 5 gives 10, or 13 with rollover. A
		// creature already above hpMax is pulled down to hpMax by any non-rollover heal, even a
		// heal of 0.
		if (hp < 0)
			throw new IllegalArgumentException(
					"Aborted attempt to apply negative healing, use hurt() instead");

		updatePriorHP();

		this.hp += hp;

		if (!canRollover && this.hp > this.hpMax)
			this.hp = this.hpMax;

		return this.hp;
	}

	public int resolveGrappleModifier(AbstractApp app) {
		// Sums the base attack bonus resolved by the class container, the Strength modifier from
		// accessAbilityMod (0 for a creature without Strength) and the grapple modifier for the
		// current size.
		int mod = this.classes.resolveBAB(app, this)
				+ this.accessAbilityMod(D20Rules.Ability.STR)
				+ D20Rules.Size.accessGrappleMod(this.size);

		// TODO Account for other modifiers

		return mod;
	}

	/**
	 * This method will substitute the content of this creature with that of the
	 * other creature.
	 * 
	 * @param other
	 *            the other creature to absorb
	 */
	public void mimic(CreatureTemplate other, CreatureClassBinder caBinder) {
		/*
		 * Deep clone other to ensure other may still be modified at a later
		 * time.
		 */
		other = (CreatureTemplate) ObjectLibrary.deepCloneUsingSerialization(other);

		/*
		 * Substitute Fields first
		 */
		abilities = other.abilities;
		// Because other is now a private deep copy, taking its arrays, lists and containers by
		// reference leaves the caller's creature unaffected by later edits here. Fields missing
		// from this list, such as the pool container, trigger manager, local behaviors and both
		// applied-behavior lists, keep this creature's current objects. The closing
		// restoreTransientReferences call goes through other, but classes is the same object by
		// then, so this creature's classes are rebound too.
		abilityMods = other.abilityMods;
		abilitiesNotesLog = other.abilitiesNotesLog;
		ac = other.ac;
		alignment = other.alignment;
		attacks = other.attacks;
		background = other.background;
		classes = other.classes;
		coins = other.coins;
		customDefense = other.customDefense;
		dr = other.dr;
		description = other.description;
		er = other.er;
		encrypted = other.encrypted;
		experiencePoints = other.experiencePoints;
		errorLog = other.errorLog;
		facing = other.facing;
		fastHeal = other.fastHeal;
		feats = other.feats;
		freeformCasting = other.freeformCasting;
		gameSystem = other.gameSystem;
		faceHeight = other.faceHeight;
		hitDice = other.hitDice;
		hp = other.hp;
		hpMax = other.hpMax;
		// hpPrior is transient and so is not carried through the serialization copy; this takes
		// the deserialized value of 0.
		hpPrior = other.hpPrior;
		hpTemp = other.hpTemp;
		imageId = other.imageId;
		team = other.team;
		initOverride = other.initOverride;
		stabilized = other.stabilized;
		inspiration = other.inspiration;
		items = other.items;
		maxDexBonus = other.maxDexBonus;
		moduleName = other.moduleName;
		name = other.name;
		notes = other.notes;
		overrideBAB = other.overrideBAB;
		quickNotes = other.quickNotes;
		reach = other.reach;
		regenerates = other.regenerates;
		saves = other.saves;
		size = other.size;
		skills = other.skills;
		specialAbilities = other.specialAbilities;
		speed = other.speed;
		speeds = other.speeds;
		spellResistance = other.spellResistance;
		statuses = other.statuses;
		type = other.type;
		subType = other.subType;
		version = other.version;
		faceWidth = other.faceWidth;
		topLabel = other.topLabel;
		bottomLabel = other.bottomLabel;
		traits = other.traits;
		customTraits = other.customTraits;

		/*
		 * Then apply logic on current Fields (carefully!)
		 */
		other.restoreTransientReferences(caBinder);
	}

	/**
	 * Hides the true extent of damage, leaving only whether HP is negative.
	 */
	public void hideDamageExtent() {
		// hp 7 of 30 becomes 1 of 1 and hp -4 becomes -1 of 1, so viewers learn only whether hp is
		// negative, and hpPrior of 1 hides the size of the last change. Temporary HP is left
		// alone, so getHP still adds it.
		if (hp >= 0)
			hp = 1;
		else
			hp = -1;

		hpPrior = 1;
		hpMax = 1;
	}

	/**
	 * This method will build a simpler copy of this CreatureTemplate which is
	 * suited for appearing on the VWID and in a VTT on a monitor viewable by
	 * players.
	 * 
	 * @return a new CreatureTemplate containing only information considered
	 *         public for play.
	 */
	public CreatureTemplate makePublic(boolean showFullHP) {
		// Starts from a default template, so every field not copied below keeps its default, such
		// as empty notes, no attacks and default abilities.
		CreatureTemplate tmplt_public = new CreatureTemplate();

		// A creature whose team is unknown shows a placeholder name, image 0, a fixed description
		// and 1 of 1 HP, with no statuses; otherwise name, image, description, reach and statuses
		// are copied, the status list being shared by reference rather than copied.
		if (D20LF.Team.isUnknown(team) == false) {
			tmplt_public.name = name;
			tmplt_public.imageId = imageId;
			tmplt_public.description = description;

			if (showFullHP) {
				tmplt_public.hp = hp;
				// Setting hpPrior to the current hp keeps the previous value from showing.
				tmplt_public.hpPrior = tmplt_public.hp;
				tmplt_public.hpMax = hpMax;

			} else
				tmplt_public.hideDamageExtent();

			tmplt_public.reach = reach;
			tmplt_public.statuses = statuses;

		} else {
			tmplt_public.name = "Unknown";
			tmplt_public.imageId = 0;
			tmplt_public.description = "No information is known about this creature.";
			tmplt_public.hp = 1;
			tmplt_public.hpPrior = tmplt_public.hp;
			tmplt_public.hpMax = 1;
			tmplt_public.reach = 0;
		}

		// Copied in both branches, so even an unknown creature keeps its team, footprint, size and
		// orientation.
		tmplt_public.team = team;
		tmplt_public.faceWidth = faceWidth;
		tmplt_public.faceHeight = faceHeight;
		tmplt_public.size = size;
		tmplt_public.facing = this.facing;

		// A label is passed on, by reference, only when its mode's makePublic flag is set;
		// otherwise the public copy keeps the fresh default label from the constructor.
		if (topLabel.getMode().makePublic)
			tmplt_public.topLabel = topLabel;
		if (bottomLabel.getMode().makePublic)
			tmplt_public.bottomLabel = bottomLabel;

		return tmplt_public;
	}

	/**
	 * Create a CreatureTemplate object with minimal properties.
	 */
	public CreatureTemplate(String name, short imageId, byte team) {
		// Unlike the no-argument constructor, this sets only these three fields; arrays, lists and
		// strings stay null and numbers zero, so getAbilities returns null while accessStatusList
		// returns an empty list.
		this.name = name;
		this.imageId = imageId;
		this.team = team;
	}

	@Deprecated
	public int[] getCoins() {
		return coins;
	}

	@Deprecated
	public void setCoins(int[] coins) {
		this.coins = coins;
	}

	@Deprecated
	public byte[] getMoney() {
		// Always returns null; money is read per coin through getMoney(byte).
		return null;
	}

	@Deprecated
	public void setMoney(byte[] money) {
	}

	public byte[] getAbilities() {
		return abilities;
	}

	@Deprecated
	public void setAbilities(byte[] abilities) {
		this.abilities = abilities;
	}

	public byte[] getAbilitiesMods() {
		return abilityMods;
	}

	@Deprecated
	public void setAbilitiesMods(byte[] abilityMods) {
		this.abilityMods = abilityMods;
	}

	public byte[] getSaves() {
		return saves;
	}

	public void setSaves(byte[] saves) {
		this.saves = saves;
	}

	public byte[] getAC() {
		return ac;
	}

	public void setAC(byte[] ac) {
		this.ac = ac;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void addToDescription(String s) {
		// Every addition starts with a newline, so one addition to an empty description yields a
		// leading line break; addToNotes, addToErrorLog, addToBackground and
		// addToAbilitiesNotesLog build their texts the same way.
		description = description + "\n" + s;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void addToNotes(String s) {
		notes = notes + "\n" + s;
	}

	public void addToErrorLog(String s) {
		errorLog = errorLog + "\n" + s;
	}

	public void addToErrorLog(Exception e) {
		// The exception is flattened to text by ObjectLibrary.buildCollapsedExceptionMessage; the
		// two-argument form first wraps its message and cause in a new Exception.
		addToErrorLog(ObjectLibrary.buildCollapsedExceptionMessage(e));
	}

	public void addToErrorLog(String s, Exception e) {
		addToErrorLog(new Exception(s, e));
	}

	public void addToBackground(String s) {
		background = background + "\n" + s;
	}

	public void addToAbilitiesNotesLog(String s) {
		abilitiesNotesLog = abilitiesNotesLog + "\n" + s;
	}

	/**
	 * Appends background, special abilities and the importer error log to the
	 * notes, then discards those logs.
	 */
	public void buildFullNotes() {
		// Each non-empty log becomes its own headed section, and since the addTo methods start
		// every entry with a newline, the first entry begins on the line after its heading. The
		// three logs are then set to null, so this belongs after every addition to them and runs
		// once.
		if (background.length() > 0)
			notes = notes + "\n\nBackground:" + background;
		if (abilitiesNotesLog.length() > 0)
			notes = notes + "\n\nSpecial Abilities:" + abilitiesNotesLog;
		if (errorLog.length() > 0)
			notes = notes + "\n\nImporter Error Log:" + errorLog;

		background = null;
		abilitiesNotesLog = null;
		errorLog = null;
	}

	public void setDR(CreatureDamageReduction dr) {
		this.dr = dr;
	}

	public void setER(CreatureElementalResistance er) {
		this.er = er;
	}

	public void restoreTransientReferences(CreatureClassBinder caBinder) {
		// Rebinding after deserialization or copying is done only for the class container, which
		// receives the binder.
		classes.restoreTransientReferences(caBinder);
	}

	public CreatureCapability_SpellCaster extractSpellCasting(String className) {
		// Returns the spellcasting of the first spellcasting class whose name matches className
		// ignoring case, or null when none matches, including when the matching class is not a
		// spellcaster.
		for (GenericCreatureClass creatureClass : getClasses().accessClasses()) {
			if (creatureClass.isSpellcaster() && creatureClass.getName().equalsIgnoreCase(className))
				return creatureClass.getSpellcasting();
		}
		return null;
	}

	public ArrayList<GenericCreatureClass> extractSpellCastingClasses() {
		// A new list is built on each call, in the order accessClasses gives, so callers may
		// change it without affecting the creature.
		ArrayList<GenericCreatureClass> casters = new ArrayList<GenericCreatureClass>();
		for (GenericCreatureClass creatureClass : getClasses().accessClasses()) {
			if (creatureClass.isSpellcaster())
				casters.add(creatureClass);
		}
		return casters;
	}

	public boolean isRegenerates() {
		return regenerates;
	}

	public void setRegenerates(boolean regenerates) {
		this.regenerates = regenerates;
	}

	public CreatureCapability_FreeformCaster getFreeformCasting() {
		return freeformCasting;
	}

	public void setFreeformCasting(CreatureCapability_FreeformCaster freeformCasting) {
		this.freeformCasting = freeformCasting;
	}

	public CreatureTemplate_Abilities getSpecialAbilities() {
		return specialAbilities;
	}

	public void setSpecialAbilities(CreatureTemplate_Abilities specialAbilities) {
		this.specialAbilities = specialAbilities;
	}

	/*
	 * Features: the creature's traits (keyed by GenericTrait.makeKey), its own pools and behaviors,
	 * and the feature behaviors applied to it. Creatures stored before these existed get them empty
	 * on first use.
	 */

	public Map<String, GenericTrait> getTraits() {
		// Created on first access as a LinkedHashMap, so iteration follows insertion order.
		if (null == traits)
			traits = new LinkedHashMap<>();
		return traits;
	}

	public void setTraits(Map<String, GenericTrait> traits) {
		this.traits = traits;
	}

	public void clearTraits() {
		getTraits().clear();
	}

	/**
	 * Traits the creature has that come from no library or class.
	 */
	public Map<String, GenericTrait> getCustomTraits() {
		if (null == customTraits)
			customTraits = new LinkedHashMap<>();
		return customTraits;
	}

	/**
	 * Copies of the enabled library traits listed under one of the creature's classes (the trait's
	 * tab is the class name) up to its level in that class.
	 */
	private Map<String, GenericTrait> findClassTraits(AbstractApp<?> app) {
		// For each class, each enabled library trigger that is a GenericTrait, whose tab equals
		// the class name ignoring case and whose level is at most the class level, is copied and
		// keyed by GenericTrait.makeKey. A level 3 class takes traits of level 3 and below but not
		// 4. When two classes give the same key, the later copy replaces the value while the entry
		// keeps its first position.
		Map<String, GenericTrait> found = new LinkedHashMap<>();
		for (GenericCreatureClass creatureClass : getClasses().accessClasses())
			for (FeatureTrigger trigger : app.accessFeatureTriggerLibrary().getEnabledFeatureTriggers())
				if (trigger instanceof GenericTrait && creatureClass.getName().equalsIgnoreCase(trigger.getTab()) && trigger.getLevel() <= creatureClass.getLevel()) {
					GenericTrait copy = ((GenericTrait) trigger).makeCopy();
					found.put(GenericTrait.makeKey(copy), copy);
				}
		return found;
	}

	/**
	 * The creature's traits, its custom traits and its classes' traits that it does not hold yet.
	 */
	public Map<String, GenericTrait> getAllAvailTraits(AbstractApp<?> app) {
		// The order of putAll sets precedence on equal keys: a held trait beats a custom trait,
		// which beats a fresh class copy, so held traits keep their own state.
		Map<String, GenericTrait> available = findClassTraits(app);
		available.putAll(getCustomTraits());
		available.putAll(getTraits());
		return available;
	}

	/**
	 * Replaces the creature's traits with its classes' traits.
	 */
	public Map<String, GenericTrait> resetClassTraits(AbstractApp<?> app) {
		// Discards every held trait, however it was gained, and installs fresh copies from the
		// classes; custom traits live in their own map and are not touched.
		this.traits = findClassTraits(app);
		return this.traits;
	}

	public CreaturePoolContainer getCreaturePoolContainer() {
		// Created on first use and given a reference to this creature; the trigger manager below
		// is built the same way.
		if (null == creaturePoolContainer)
			creaturePoolContainer = new CreaturePoolContainer(this);
		return creaturePoolContainer;
	}

	public CreatureFeatureTriggersManager getFeatureTriggersManager() {
		if (null == featureTriggersManager)
			featureTriggersManager = new CreatureFeatureTriggersManager(this);
		return featureTriggersManager;
	}

	public LocalBehaviorsContainer getLocalBehaviorsContainer() {
		if (null == localBehaviorsContainer)
			localBehaviorsContainer = new LocalBehaviorsContainer();
		return localBehaviorsContainer;
	}

	/**
	 * The applied behaviors that equipped traits and items keep on the creature.
	 */
	public ArrayList<AppliedFeatureBehavior> getStashForEquippedEffects() {
		if (null == stashForEquippedEffects)
			stashForEquippedEffects = new ArrayList<>();
		return stashForEquippedEffects;
	}

	public void setStashForEquippedEffects(ArrayList<AppliedFeatureBehavior> stashForEquippedEffects) {
		this.stashForEquippedEffects = stashForEquippedEffects;
	}

	public ArrayList<AppliedFeatureBehavior> getAppliedFeatureBehaviorList() {
		if (null == appliedFeatureBehaviorList)
			appliedFeatureBehaviorList = new ArrayList<>();
		return appliedFeatureBehaviorList;
	}

	public void setAppliedFeatureBehaviorList(ArrayList<AppliedFeatureBehavior> appliedFeatureBehaviorList) {
		this.appliedFeatureBehaviorList = appliedFeatureBehaviorList;
	}

	public String getQuickNotes() {
		return quickNotes;
	}

	public void setQuickNotes(String quickNotes) {
		this.quickNotes = quickNotes;
	}

	public void restSpells() {
		// Rests the spellcasting of each spellcasting class, then the freeform casting capability.
		for (GenericCreatureClass creatureClass : getClasses().accessClasses()) {
			if (creatureClass.isSpellcaster())
				creatureClass.getSpellcasting().rest();
		}
		getFreeformCasting().rest();
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean hasOverrideBAB() {
		// A null overrideBAB means no override; the no-argument constructor starts with null.
		return null != overrideBAB;
	}

	public Integer getOverrideBAB() {
		return overrideBAB;
	}

	public void setOverrideBAB(Integer overrideBAB) {
		this.overrideBAB = overrideBAB;
	}

	public int getFacing() {
		return facing;
	}

	public void setFacing(int facing) {
		// Brings the angle into 0..359 degrees: 370 becomes 10, 360 becomes 0 and -90 becomes 270.
		if (facing > 359)
			facing %= 360;
		else if (facing < 0)
			facing = 360 + facing;
		this.facing = facing;
	}

	public void rotate(int degrees) {
		// Turning 20 degrees from 350 passes 370 to setFacing, which stores 10.
		setFacing(facing + degrees);
	}

	public boolean shouldBeEncrypted() {
		// Reports the same flag as isEncrypted.
		return encrypted;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public CreatureLabel getBottomLabel() {
		return bottomLabel;
	}

	public void setBottomLabel(CreatureLabel bottomLabel) {
		this.bottomLabel = bottomLabel;
	}

	public CreatureLabel getTopLabel() {
		return topLabel;
	}

	public void setTopLabel(CreatureLabel topLabel) {
		this.topLabel = topLabel;
	}

	private String name;

	private String moduleName;

	private byte size;

	private String type;

	private String subType;

	private String hitDice;

	private short hp;

	private short hpMax;

	/**
	 * Transient, so it is not written when the creature is serialized and reads 0 after
	 * deserialization until hp changes.
	 */
	private transient short hpPrior;

	private short hpTemp;

	private String alignment;

	private String experiencePoints;

    /**
	 * @deprecated Replaced by {@link CreatureTemplate#speeds}
	 */
	@Deprecated
	private byte speed;

	/**
	 * Null for creatures that have only the legacy speed until accessSpeeds fills it.
	 */
	private CreatureSpeeds speeds;

	private byte faceWidth;
	private byte faceHeight;

	private byte reach;

	private byte[] saves;

	/**
	 * Ability score sentinel for a missing ability; accessAbilityMod turns it into a modifier of
	 * 0.
	 */
	public static final byte NO_ABILITY = -127;
	public static final String NO_ABILITY_TXT = "-";
	private byte[] abilities;

	private byte[] abilityMods;

	private byte[] ac;

	private short maxDexBonus;

	private short initOverride;

	private ArrayList<CreatureAttack> attacks;

	private int fastHeal;

	private boolean regenerates;

	/**
	 * One amount for each entry of D20Rules.Money.NAMES.
	 */
	private int[] coins;

	private boolean stabilized;

	private boolean inspiration;

	private CreatureTemplate_Skills skills;

	private CreatureTemplate_Feats feats;

	private CreatureTemplate_Items items;

	private CreatureTemplate_Classes classes;

	private CreatureTemplate_Abilities specialAbilities;

	private ArrayList<String> statuses;

	private CreatureDamageReduction dr;
	private CreatureElementalResistance er;

	private CreatureCapability_FreeformCaster freeformCasting;

	private short[] customDefense;

	private short spellResistance;

	private short imageId;

	private byte team;

	private String description;
	private String notes;
	private String quickNotes;

	private String errorLog;
	private String abilitiesNotesLog;
	private String background;

	private String gameSystem;

	private String version;

	private Integer overrideBAB;

	/**
	 * Degrees, kept within 0..359 when set through setFacing or rotate.
	 */
	private int facing;

	private boolean encrypted;

	private CreatureLabel bottomLabel;
	private CreatureLabel topLabel;

	/**
	 * Keyed by GenericTrait.makeKey; null until getTraits or getCustomTraits creates the map.
	 */
	private Map<String, GenericTrait> traits;
	private Map<String, GenericTrait> customTraits;
	/**
	 * These containers and lists stay null until their getters create them on first request.
	 */
	private CreaturePoolContainer creaturePoolContainer;
	private CreatureFeatureTriggersManager featureTriggersManager;
	private LocalBehaviorsContainer localBehaviorsContainer;
	private ArrayList<AppliedFeatureBehavior> stashForEquippedEffects;
	private ArrayList<AppliedFeatureBehavior> appliedFeatureBehaviorList;
}
