package com.calsatro.d20.common.game.creatureclass;

import com.calsatro.d20.common.creature.capability.CreatureCapabilityTemplate_SpellCaster;
import com.calsatro.d20.common.game.spell.SpellBinder;
import com.lorbenix.common.logging.LoggingManager;

import java.util.Properties;

/**
 * Class definition decoded from one CreatureClass block of the class file. Templates sort by name.
 */
public class CreatureClassTemplate
        implements Comparable {
    private static final long serialVersionUID = 8630058935616663528L;

    public static class Keys {
        public static final String CLASS_NAME = "CreatureClass";

        private static final String ATTACK_RATE = "AttackRate";
        private static final String GOOD_SAVES = "GoodSaves";

        private static final String SPELL_CASTER = "SpellCaster";
        private static final String SPELLS = "Spells";
    }

    private String name;
    private float attackRate;
    private byte[] goodSaves;

    private CreatureCapabilityTemplate_SpellCaster spellcasting;

    private CreatureClassTemplate(String name, float bab, byte goodSaves[]) {
        this.name = name;
        this.attackRate = bab;
        this.goodSaves = goodSaves;
    }

    public String accessName() {
        return this.name;
    }

    public boolean isSpellcaster() {
        return this.spellcasting != null;
    }

    /**
     * The product is truncated toward zero. For example, level 5 at rate 0.75 gives (int) 3.75 =
     * 3.
     */
    public int resolveBAB(int level) {
        return (int) (level * this.attackRate);
    }

    public CreatureCapabilityTemplate_SpellCaster accessSpellcasting() {
        return this.spellcasting;
    }

    /**
     * AttackRate defaults to 1, which makes BAB equal to level. A malformed rate throws
     * NumberFormatException out of decode. Spellcasting is decoded only when a SpellCaster key is
     * present, and its value is not read here.
     */
    public static CreatureClassTemplate decode(SpellBinder binder, String className, Properties propertysoup) {
        float attackRate = parseAttackRate(propertysoup.getProperty(Keys.ATTACK_RATE, "1"));
        byte[] goodSaves = parseGoodSaves(propertysoup.getProperty(Keys.GOOD_SAVES));

        CreatureClassTemplate template = new CreatureClassTemplate(className, attackRate, goodSaves);

        if (propertysoup.containsKey(Keys.SPELL_CASTER)) {
            decodeSpellcasting(binder, template, propertysoup);
        }
        return template;
    }

    private static float parseAttackRate(String attackRateStr) {
        return Float.parseFloat(attackRateStr);
    }

    private static byte[] parseGoodSaves(String goodSaves) {
        return null;
    }

    /**
     * Errors are logged and the template is still returned. If instantiate succeeds but decode
     * throws, spellcasting stays set, so isSpellcaster reports true.
     */
    private static void decodeSpellcasting(SpellBinder binder,
                                           CreatureClassTemplate template, Properties propertysoup) {
        try {
            template.spellcasting = CreatureCapabilityTemplate_SpellCaster.instantiate(binder, propertysoup);
            template.spellcasting.decode(template, propertysoup);
        } catch (Exception ex) {
            LoggingManager.warn(CreatureClassTemplate.class, "Failed to decodeSpellCasting for " + template.accessName(),
                    ex);
        }
    }

    /**
     * A non-template argument compares as equal.
     */
    public int compareTo(Object other) {
        if (other instanceof CreatureClassTemplate) {
            return this.name.compareTo(((CreatureClassTemplate) other).name);
        }
        return 0;
    }

    public String toString() {
        return this.name;
    }
}
