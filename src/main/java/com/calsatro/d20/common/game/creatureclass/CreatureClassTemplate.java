package com.calsatro.d20.common.game.creatureclass;

import com.calsatro.d20.common.creature.capability.CreatureCapabilityTemplate_SpellCaster;
import com.calsatro.d20.common.game.spell.SpellBinder;
import com.lorbenix.common.logging.LoggingManager;
import com.ralvavia.temp_extraction.plugin.feature.model.LibraryObject;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Class definition decoded from one CreatureClass block of the class file. Templates sort by name.
 * As an entry of the class template library it keeps that block as its raw source.
 */
public class CreatureClassTemplate extends LibraryObject
        implements Comparable {
    private static final long serialVersionUID = 8630058935616663528L;

    public static class Keys {
        public static final String CLASS_NAME = "CreatureClass";

        private static final String ATTACK_RATE = "AttackRate";
        private static final String GOOD_SAVES = "GoodSaves";

        private static final String SPELL_CASTER = "SpellCaster";
        private static final String SPELLS = "Spells";

        private static final String HIT_DIE = "HitDie";
        private static final String VARIANT_OF = "VariantOf";
        private static final String CLASS_SKILLS = "ClassSkills";
    }

    private String name;
    private float attackRate;
    private byte[] goodSaves;
    private String hitDie = "";
    private String variantOf = "";
    private String[] classSkills = {};
    private String rawSource;

    /**
     * Not serializable; a stored template has it again once it is decoded from its raw source.
     */
    private transient CreatureCapabilityTemplate_SpellCaster spellcasting;

    private CreatureClassTemplate(String name, float bab, byte goodSaves[]) {
        this.name = name;
        this.attackRate = bab;
        this.goodSaves = goodSaves;
    }

    /**
     * A template made in the library; variantOf names the class it varies, or is empty.
     */
    public CreatureClassTemplate(String name, float bab, byte goodSaves[], String hitDie, String variantOf, String[] classSkills) {
        this(name, bab, goodSaves);
        this.hitDie = hitDie;
        this.variantOf = variantOf;
        this.classSkills = classSkills;
    }

    public String accessName() {
        return this.name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    /**
     * The class this one is a variant of, or null.
     */
    public String accessVariantOfClass() {
        return null == this.variantOf || this.variantOf.isEmpty() ? null : this.variantOf;
    }

    /**
     * The class's "key=value" lines, as the class file holds them; null until decoded or encoded.
     */
    public String getRawSource() {
        return this.rawSource;
    }

    /**
     * Writes the raw source from the template's own values.
     */
    public void encode() {
        StringBuilder source = new StringBuilder();
        source.append(Keys.CLASS_NAME).append('=').append(this.name).append('\n');
        source.append(Keys.ATTACK_RATE).append('=').append(this.attackRate);
        if (null != this.hitDie && !this.hitDie.isEmpty())
            source.append('\n').append(Keys.HIT_DIE).append('=').append(this.hitDie);
        if (null != accessVariantOfClass())
            source.append('\n').append(Keys.VARIANT_OF).append('=').append(this.variantOf);
        if (null != this.classSkills && this.classSkills.length > 0)
            source.append('\n').append(Keys.CLASS_SKILLS).append('=').append(String.join(",", this.classSkills));
        this.rawSource = source.toString();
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
        template.hitDie = propertysoup.getProperty(Keys.HIT_DIE, "");
        template.variantOf = propertysoup.getProperty(Keys.VARIANT_OF, "");
        String skills = propertysoup.getProperty(Keys.CLASS_SKILLS, "");
        template.classSkills = skills.isEmpty() ? new String[0] : skills.split(",");
        template.rawSource = formatRawSource(propertysoup);

        if (propertysoup.containsKey(Keys.SPELL_CASTER)) {
            decodeSpellcasting(binder, template, propertysoup);
        }
        return template;
    }

    /**
     * The class name's line first, then the others by key.
     */
    private static String formatRawSource(Properties propertysoup) {
        StringBuilder source = new StringBuilder();
        source.append(Keys.CLASS_NAME).append('=').append(propertysoup.getProperty(Keys.CLASS_NAME));
        Map<String, String> others = new TreeMap<>();
        for (String key : propertysoup.stringPropertyNames())
            if (!Keys.CLASS_NAME.equals(key))
                others.put(key, propertysoup.getProperty(key));
        for (Map.Entry<String, String> entry : others.entrySet())
            source.append('\n').append(entry.getKey()).append('=').append(entry.getValue());
        return source.toString();
    }

    private static float parseAttackRate(String attackRateStr) {
        return Float.parseFloat(attackRateStr);
    }

    private static byte[] parseGoodSaves(String goodSaves) {
        return null;
    }

    /**
     * Errors are logged and the template is still returned. If instantiate or decode throws,
     * spellcasting is left unset, so isSpellcaster reports false.
     */
    private static void decodeSpellcasting(SpellBinder binder,
                                           CreatureClassTemplate template, Properties propertysoup) {
        try {
            template.spellcasting = CreatureCapabilityTemplate_SpellCaster.instantiate(binder, propertysoup);
            template.spellcasting.decode(template, propertysoup);
        } catch (Exception ex) {
            template.spellcasting = null;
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
