/*
 * Armor class rows for the merge view. Six subclasses each bind one slot of the template's AC byte
 * array by id, and read and write that slot in place. Three others extend Inert and show derived
 * text: the size modifier, the dexterity contribution and the total. These are recomputed from the
 * template and can't be written back. Component labels are indented two spaces under the
 * unindented "Armor Class" summary.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.view.Content_AC;

abstract class MergeableArmorClass extends MergeableLabeledValue<Byte> {
	
	static class Natural extends MergeableArmorClass {
		@Override protected byte id() {return D20Rules.AC.NATURAL;}
	}
	
	static class Armor extends MergeableArmorClass {
		@Override protected byte id() {return D20Rules.AC.ARMOR;}
	}
	
	static class Shield extends MergeableArmorClass {
		@Override protected byte id() {return D20Rules.AC.SHIELD;}
	}
	
	static class Deflect extends MergeableArmorClass {
		@Override protected byte id() {return D20Rules.AC.DEFLECTION;}
	}
	
	static class Unnamed extends MergeableArmorClass {
		@Override protected byte id() {return D20Rules.AC.UNNAMED;}
	}
	
	static class Dodge extends MergeableArmorClass {
		@Override protected byte id() {return D20Rules.AC.DODGE;}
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
			byte dexterity = template.getAbility(D20Rules.Ability.DEX);
			return Content_AC.formatDex(dexterity);
		}
	}
	
	static class Summary extends Inert {
		@Override protected String peekLabelText() {return "Armor Class";}
		
		/**
		 * Hands each AC slot as text, plus the size modifier, the dex text and the max dex bonus,
		 * to Content_AC, which builds the total.
		 */
		@Override String peekData(CreatureTemplate template) {
			byte[] armorClass = template.getAC();
			byte size = template.getSize();
			String maxStr = Content_AC.formatDex(template.getAbility(D20Rules.Ability.DEX));
			// The argument order differs from the AC index order.
			return Content_AC.totalArmorClass(
					Integer.toString(armorClass[D20Rules.AC.ARMOR]),
					Integer.toString(armorClass[D20Rules.AC.DEFLECTION]),
					Integer.toString(armorClass[D20Rules.AC.DODGE]),
					Integer.toString(armorClass[D20Rules.AC.UNNAMED]),
					Integer.toString(armorClass[D20Rules.AC.NATURAL]),
					Integer.toString(armorClass[D20Rules.AC.SHIELD]),
					Integer.toString(D20Rules.Size.getMod(size)),
					maxStr,
					template.getMaxDexBonus());
		}
	}
	
	private static String indent(String text) {
		return "  "+text;
	}
	
	protected abstract byte id();
	
	@Override
	final Byte peekData(CreatureTemplate template) {
		// Boxes the slot's byte; id() must be a valid index into the array getAC returns.
		return template.getAC()[id()];
	}
	
	@Override
	final void pokeData(CreatureTemplate template, Byte data) {
		// Assigns into the array returned by getAC, with no setter call, so the change reaches the
		// template only if that array is the template's own.
		template.getAC()[id()] = data;
	}

	@Override
	protected String peekLabelText() {
		return indent(D20Rules.AC.getName(id()));
	}
	
	private static abstract class Inert extends MergeableLabeledValue<String> {
		/**
		 * Inert rows report themselves inert, and poking one throws UnsupportedOperationException,
		 * so merge code must not write derived values.
		 */
		@Override protected final boolean isInert() {return true;}

		@Override final void pokeData(CreatureTemplate template, String data) {throw new UnsupportedOperationException("does not poke");}
	}
}
