package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.view.Content_AC;

/**
 * Each subclass is one AC component, indexed into the array from getAC. Rows built on Inert show
 * derived values and are display only.
 */
abstract class MergeableArmorClass extends MergeableLabeledValue<Byte> {
	
	static class Natural extends MergeableArmorClass {
		@Override protected byte id() {return 0;}
	}
	
	static class Armor extends MergeableArmorClass {
		@Override protected byte id() {return 1;}
	}
	
	static class Shield extends MergeableArmorClass {
		@Override protected byte id() {return 2;}
	}
	
	static class Deflect extends MergeableArmorClass {
		@Override protected byte id() {return 3;}
	}
	
	static class Unnamed extends MergeableArmorClass {
		@Override protected byte id() {return 4;}
	}
	
	static class Dodge extends MergeableArmorClass {
		@Override protected byte id() {return 5;}
	}
	
	static class Size extends Inert {
		@Override protected String peekLabelText() {return indent("Size");}
		
		@Override String peekData(CreatureTemplate template) {
			byte size = template.getSize();
			int sizeMod = D20Rules.Size.getMod(size);
			return Integer.toString(sizeMod);
		}
	}
	
	static class Dex extends Inert {
		@Override protected String peekLabelText() {return indent("Dex");}
		
		@Override String peekData(CreatureTemplate template) {
			// Ability index 1 is dexterity, the same index as MergeableAbility.Dex.
			byte dexterity = template.getAbility((byte) 1);
			return Content_AC.formatDex(dexterity);
		}
	}
	
	static class Summary extends Inert {
		@Override protected String peekLabelText() {return "Armor Class";}
		
		@Override String peekData(CreatureTemplate template) {
			byte[] armorClass = template.getAC();
			byte size = template.getSize();
			String maxStr = Content_AC.formatDex(template.getAbility((byte) 1));
			// The argument order differs from the AC index order: armor 1, deflect 3, dodge 5,
			// unnamed 4, natural 0, shield 2.
			return Content_AC.totalArmorClass(
					Integer.toString(armorClass[1]),
					Integer.toString(armorClass[3]),
					Integer.toString(armorClass[5]),
					Integer.toString(armorClass[4]),
					Integer.toString(armorClass[0]),
					Integer.toString(armorClass[2]),
					Integer.toString(D20Rules.Size.getMod(size)),
					maxStr,
					template.getMaxDexBonus());
		}
	}
	
	/**
	 * Two leading spaces set the component rows under the Armor Class summary heading.
	 */
	private static String indent(String text) {
		return "  "+text;
	}
	
	protected abstract byte id();
	
	@Override
	final Byte peekData(CreatureTemplate template) {
		return template.getAC()[id()];
	}
	
	@Override
	final void pokeData(CreatureTemplate template, Byte data) {
		// A null Byte throws on unboxing here.
		template.getAC()[id()] = data;
	}

	@Override
	protected String peekLabelText() {
		return indent(D20Rules.AC.getName(id()));
	}
	
	private static abstract class Inert extends MergeableLabeledValue<String> {
		/**
		 * Inert rows only show derived data, and writing one back always throws.
		 */
		@Override protected final boolean isInert() {return true;}

		@Override final void pokeData(CreatureTemplate template, String data) {throw new UnsupportedOperationException("does not poke");}
	}
}
