/*
 * Checks that an item decoded from its pipe-separated text keeps its d12 damage, and still keeps
 * it after another round of encode and decode.
 */
package com.calsatro.d20.common.item;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ItemTemplateTest {

	@Test
	void aDecodedItemKeepsItsDamage() {
		ItemTemplate axe = ItemTemplate.decode("name=Greataxe|dmg=d12");
		assertEquals("d12", axe.accessDamage().toString());
		assertEquals("d12", ItemTemplate.decode(axe.encode()).accessDamage().toString());
	}
}
