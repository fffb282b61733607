/*
 * Lists the mergeable item classes for the creature merge view as one flat array, in order. It
 * holds three kinds of entry: Class objects, the group titles "Abilities" and "Saving Throws"
 * placed just before their members, and null markers between groups. How each kind becomes view
 * content is up to the caller.
 */
package com.calsatro.d20.dm.creature.merge.data;

public final class CatalogOfMergeables {

	/**
	 * A new array is built on each call, so a caller may change it without affecting the next one.
	 * Moving a class within the array moves it among the groups that the null markers delimit.
	 */
	public static Object[] build() {
		return new Object[] {MergeableImageID.class, MergeableName.class, MergeableModuleName.class, MergeableAlignment.class, MergeableTeam.class, MergeableStatus.class, null,
				MergeableHP.class, MergeableHitDice.class, MergeableSpeed.class, MergeableSize.class, MergeableSpaceAndReach.class, MergeableType.class,
				MergeableXP.class, null,
				"Abilities", MergeableAbility.Str.class, MergeableAbility.Dex.class, MergeableAbility.Con.class, MergeableAbility.Int.class, MergeableAbility.Wis.class, MergeableAbility.Cha.class, null,
				MergeableArmorClass.Summary.class, MergeableArmorClass.Armor.class, MergeableArmorClass.Shield.class, MergeableArmorClass.Dex.class, MergeableArmorClass.Size.class, MergeableArmorClass.Natural.class, MergeableArmorClass.Deflect.class, MergeableArmorClass.Dodge.class, MergeableArmorClass.Unnamed.class, MergeableMaxDex.class, MergeableCustomDefense.Custom1.class, MergeableCustomDefense.Custom2.class, MergeableCustomDefense.Custom3.class,
				null,
				"Saving Throws", MergeableSave.Fort.class, MergeableSave.Ref.class, MergeableSave.Will.class,
				MergeableDR.class, MergeableER.class,
				MergeableClasses.class,
				MergeableBABOverride.class, MergeableInitOverride.class,
				MergeableFastHealOrRegen.class,
				MergeableAttacks.class,
				MergeableItems.class,
				MergeableMoney.class,
				MergeableSkills.class,
				MergeableFeats.class,
				MergeableSpecial.class,
				MergeableFreeformCaster.class,
				null,
				MergeableDescription.class,
				MergeableCreatureLabel.TopLabel.class,
				MergeableCreatureLabel.BottomLabel.class,
				MergeableNotes.class,
				MergeableQuickNotes.class,
			};
	}
}
