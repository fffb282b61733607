/*
 * Holds an item's properties in an insertion-ordered map keyed by the Keys constants. Typed
 * accessors return defaults when a key is missing, and setters remove a key instead of storing its
 * default value. Every write through putValue is limited to keys listed in KEYS; refused keys are
 * logged. encode writes the map as key=value pairs joined by '|', and decode with applyProperty
 * parses each pair back into the typed value for its key. The ammunition type is kept outside the
 * map, so encode, decode and equals all ignore it.
 */
package com.calsatro.d20.common.item;

import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceFormatException;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This class represents an item template. Its properties are
 * stored by key and can be encoded to and decoded from a single
 * string. Only keys listed in KEYS are accepted directly.
 */
public class ItemTemplate extends FeatureTrigger {

    /**
     * The value the class had before it became a feature trigger, so that stored items still read.
     */
    private static final long serialVersionUID = -7743433006999825066L;

    private static final int VERSION = 1;

    /**
     * The ways an item can be used (held), beside "none".
     */
    public static final List<String> AMMO_TYPES = Collections.unmodifiableList(Arrays.asList("1-hand", "2-hand"));

    /**
     * Null until assigned. It is not part of properties, so it does not survive encode and decode.
     */
    private String ammunitionType;

    /**
     * The only keys putValue stores. SIZE, USES, CRIT, RANGE, WTYPE and AMMO from Keys are not
     * listed, so putValue refuses them.
     */
    public static final String[] KEYS = {Keys.IMAGE_ID, Keys.NAME, Keys.TAGS, Keys.INFO, Keys.WIDTH, Keys.HEIGHT, Keys.WEIGHT, Keys.QUANTITY, Keys.DMG};

    /**
     * Maps key strings to a String, Short, Float, Dice or TagSet, depending on the key. Insertion
     * order decides the order of the encoded pairs.
     */
    private Map properties;

    /**
     * Separates the encoded properties.
     */
    private static final String PROPERTY_SEPARATOR = "|";

    /**
     * Name is the only property set here; every other key starts absent and reads back as its
     * default.
     */
    public ItemTemplate() {
        super(TYPE_ITEM);
        this.properties = new LinkedHashMap();
        putValue(Keys.NAME, "Unknown Item");
    }

    /**
     * Each entry goes through applyProperty, so typed keys are parsed and unknown keys are
     * refused. A bad image ID or weight throws out of this constructor, whereas decode catches the
     * failure and skips that one pair.
     */
    public ItemTemplate(Properties properties) {
        this();
        Iterator entries = properties.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            applyProperty(new String(entry.getKey().toString()), new String(entry.getValue().toString()), this);
        }
    }

    /**
     * Does not call this(), so the name is not seeded; properties come only from the source's map,
     * copied by a serialization round trip.
     */
    public ItemTemplate(ItemTemplate clone) {
        super(TYPE_ITEM);
        this.ammunitionType = clone.ammunitionType;
        try {
            // Deep copy through serialization.
            this.properties = (Map) ObjectLibrary.deepCloneUsingSerialization((Serializable) clone.properties);
        } catch (Exception e) {
            LoggingManager.severe(ItemTemplate.class, "Failed to clone properties", e);
        }
    }

    /**
     * Linear, case-sensitive scan over KEYS; content is not consulted. For example, "quantity" is
     * refused while "Quantity" is accepted.
     */
    private boolean isKnownKey(String name, Object content) {
        for (int i = 0; i < KEYS.length; i++)
            if (KEYS[i].equals(name))
                return true;
        return false;
    }

    /**
     * @return image ID number if known or zero (0)
     */
    public short accessImageID() {
        Short value = (Short) getValue(Keys.IMAGE_ID);
        if (value == null) {
            LoggingManager.debug(ItemTemplate.class, "Image " + this.toString() + " is not assigned an image ID");
            return 0;
        } else
            return value.shortValue();
    }

    /**
     * Zero means unset and removes the key, so it never appears in the encoding and reads back as
     * 0 anyway.
     */
    public void assignImageID(short value) {
        if (value == 0)
            removeValue(Keys.IMAGE_ID);
        else
            putValue(Keys.IMAGE_ID, new Short(value));
    }

    public String accessName() {
        String value = (String) getValue(Keys.NAME);
        if (value == null)
            return "Unknown Item";
        else
            return value;
    }

    public void assignName(String value) {
        putValue(Keys.NAME, value);
    }

    /**
     * The library name is the item's name.
     */
    @Override
    public String getName() {
        return accessName();
    }

    @Override
    public void setName(String name) {
        assignName(name);
    }

    /**
     * Items stored before items were feature triggers have no type of their own.
     */
    @Override
    public String getType() {
        // Returns the item type constant whatever the superclass holds.
        return TYPE_ITEM;
    }

    /**
     * One of AMMO_TYPES, or empty when none is set.
     */
    public String accessAmmunitionType() {
        return null == this.ammunitionType ? "" : this.ammunitionType;
    }

    public void assignAmmunitionType(String value) {
        this.ammunitionType = value;
    }

    public String accessInfo() {
        String value = (String) getValue(Keys.INFO);
        if (value == null)
            return "";
        else
            return value;
    }

    public String accessQuantity() {
        String value = (String) getValue(Keys.QUANTITY);
        if (value == null)
            return "";
        else
            return value;
    }

    /**
     * Unlike accessQuantity, this parses the text for arithmetic and gives 1 when it is absent.
     * Text "3" gives 3. Text "x3" fails to parse, the key is removed and 1 is returned, so a read
     * can change the item and its encoding.
     */
    public int resolveQuantity() {
        String value = (String) getValue(Keys.QUANTITY);
        if (null == value)
            return 1;
        try {
            return Integer.parseInt(value);
        } catch (final NumberFormatException failedParsing) {
            // Erase whatever was entered because its not meaningful.
            removeValue(Keys.QUANTITY);
            return 1;
        }
    }

    public void assignQuantity(String value) {
        putValue(Keys.QUANTITY, value);
    }

    public void assignInfo(String value) {
        putValue(Keys.INFO, value);
    }

    public float accessWeight() {
        Float value = (Float) getValue(Keys.WEIGHT);
        if (value == null)
            return 0;
        else
            return value.floatValue();
    }

    public void assignWeight(float value) {
        // Exactly 0 removes the key, so encode never writes weight=0.0.
        if (value == 0)
            removeValue(Keys.WEIGHT);
        else {
            putValue(Keys.WEIGHT, new Float(value));
        }
    }

    public Dice accessDamage() {
        final Dice item = (Dice) getValue(Keys.DMG);
        // Missing damage reads as one six-sided die, built fresh on each call.
        return item != null ? item : new Dice(1, 6);
    }

    public void assignDamage(final Dice item) {
        // A Dice whose text is "d6" is treated as the default and removed, which keeps it out of
        // the encoding.
        if (item.toString().equals("d6"))
            removeValue(Keys.DMG);
        else
            putValue(Keys.DMG, item);
    }

    public boolean hasTag(String tag) {
        Set tags = (Set) getValue(Keys.TAGS);
        return tags != null ? tags.contains(tag) : false;
    }

    public TagSet accessTags() {
        TagSet tags = (TagSet) getValue(Keys.TAGS);
        return tags != null ? tags : new TagSet();
    }

    public void addFlag(String tag) {
        Set tags = (Set) getValue(Keys.TAGS);
        // The set is created on first use and stored by reference, so the add below changes the
        // map's copy directly.
        if (tags == null) {
            tags = new TagSet();
            putValue(Keys.TAGS, tags);
        }

        tags.add(tag);
    }

    public void removeFlag(String tag) {
        Set tags = (Set) getValue(Keys.TAGS);
        // Removing the last tag leaves an empty set stored. It encodes as "tags=", and decoding
        // that stores no tags entry because parseTags returns null for empty text.
        if (tags != null) {
            tags.remove(tag);
        }
    }

    public final boolean isWeapon() {
        // True when either the melee tag "mw" or the ranged tag "rw" is present.
        return hasTag(Tags.WEAPON_MELEE) || hasTag(Tags.WEAPON_RANGE);
    }

    public final boolean isAmmo() {
        return hasValue(Keys.AMMO);
    }

    private Object getValue(String key) {
        return properties.get(key);
    }

    private void removeValue(String key) {
        properties.remove(key);
    }

    private void putValue(String key, Object value) {
        if (isKnownKey(key, value))
            properties.put(key, value);
        else
            LoggingManager.info(ItemTemplate.class, "Property refused: " + key + " | " + value.toString());
    }

    private boolean hasValue(String key) {
        return properties.containsKey(key);
    }

    /**
     * Writes key=value for each map entry in order and puts '|' only between pairs. For example,
     * name Sword and weight 2.5 give "name=Sword|weight=2.5".
     */
    public String encode() {
        StringBuffer encoded = new StringBuffer();
        Iterator iterator = properties.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry prop = (Map.Entry) iterator.next();
            encoded.append((String) prop.getKey());
            encoded.append("=");
            encoded.append(prop.getValue().toString());
            if (iterator.hasNext())
                encoded.append(PROPERTY_SEPARATOR);
        }

        return encoded.toString();
    }

    public static ItemTemplate decode(String fields) {
        ItemTemplate item = new ItemTemplate();
        // StringTokenizer skips empty tokens, so "||" between pairs adds nothing.
        StringTokenizer stream = new StringTokenizer(fields, PROPERTY_SEPARATOR);
        while (stream.hasMoreTokens()) {
            String holdProp = stream.nextToken();
            try {
                // Only the first '=' splits, so "info=a=b" keeps "a=b" as the value. A pair with
                // no '=' gives -1, substring(0, -1) throws, and the catch logs that pair and skips
                // it.
                int left = holdProp.indexOf("=");
                String key = holdProp.substring(0, left);
                String value = holdProp.substring(left + 1);
                applyProperty(key, value, item);
            } catch (Exception e) {
                LoggingManager.warn(ItemTemplate.class, "Ignoring bad Item property: " + holdProp);
            }
        }

        return item;
    }

    /**
     * Image ID, weight, tags and damage are parsed into typed values. Every other key is stored as
     * text, and putValue refuses it unless it is in KEYS. Parse failures of image ID or weight
     * propagate to the caller.
     */
    private static void applyProperty(String key, String value, ItemTemplate item) {
        if (Keys.IMAGE_ID.equals(key))
            item.assignImageID(Short.parseShort(value));
        else if (Keys.WEIGHT.equals(key))
            item.assignWeight(Float.parseFloat(value));
        else if (Keys.TAGS.equals(key)) {
            TagSet tags = TagSet.parseTags(value);
            // Empty tag text yields null and is skipped rather than stored as an empty set.
            if (tags != null)
                item.putValue(Keys.TAGS, tags);
        } else if (Keys.DMG.equals(key))
            item.assignDamage(parseDice(value));
        else
            item.putValue(new String(key), new String(value));
    }

    private static Dice parseDice(final String item) {
        try {
            return new Dice(item);
        } catch (final DiceFormatException e) {
            // Unparseable damage text falls back to one six-sided die, the same value accessDamage
            // gives when none is stored.
            return new Dice(1, 6);
        }
    }

    public String toString() {
        return accessName();
    }

    @Override
    public int compareTo(FeatureTrigger arg0) {
        // Anything that is not an item sorts as equal; items are ordered by case-sensitive natural
        // order of their names.
        if (!(arg0 instanceof ItemTemplate))
            return 0;
        String check = ((ItemTemplate) arg0).accessName();
        return accessName().compareTo(check);
    }

    public boolean equals(Object arg0) {
        if (!(arg0 instanceof ItemTemplate))
            return false;

        final ItemTemplate item = (ItemTemplate) arg0;

        // Compares the defaulted accessor values, so a missing key equals its default. Tags
        // compare by sorted text, so insertion order does not matter.
        return accessName().equals(item.accessName())//
                && accessInfo().equals(item.accessInfo())//
                && accessImageID() == item.accessImageID()//
                && accessQuantity().equals(item.accessQuantity())//
                && accessWeight() == item.accessWeight()//
                && accessDamage().equals(item.accessDamage())//
                && accessTags().toString().equals(item.accessTags().toString());
    }

    public int hashCode() {
        // Uses the name only, which equal items always share.
        return accessName().hashCode();
    }

    private static class TagSet extends HashSet {

        private static final String TAG_SEPARATOR = ",";

        /**
         * Sorted, comma-joined text such as "mw,rw"; encode and equals both rely on it.
         */
        public String toString() {
            List tags = new ArrayList(this);
            Collections.sort(tags);
            StringBuffer separated = new StringBuffer();
            Iterator all = tags.iterator();
            while (all.hasNext()) {
                String tag = all.next().toString();
                separated.append(tag);
                if (all.hasNext())
                    separated.append(TAG_SEPARATOR);
            }

            return separated.toString();
        }

        /**
         * Splits on commas and trims each tag, so " mw , rw" gives {mw, rw}. Returns null when
         * there is no token at all, as with "" or ",,".
         */
        private static TagSet parseTags(String items) {
            StringTokenizer stream = new StringTokenizer(items, TAG_SEPARATOR);
            if (stream.hasMoreTokens()) {
                TagSet tags = new TagSet();
                while (stream.hasMoreTokens()) {
                    String tag = new String(stream.nextToken().trim());
                    tags.add(tag);
                }

                return tags;
            } else
                return null;
        }

    }

    /**
     * Sums weight times resolved quantity and returns 0 for an empty list. For example, weight 2.5
     * with quantity "4" plus weight 1 with no quantity gives 11. Bad quantity text is removed from
     * items as a side effect.
     */
    public static float calculateEncumbrance(final List<ItemTemplate> inventory) {
        float encumb = 0;
        for (final ItemTemplate item : inventory)
            encumb += item.accessWeight() * item.resolveQuantity();
        return encumb;
    }

    @Deprecated
    public Map getProperties() {
        // Returns the live map, so changes made by the caller bypass the KEYS check.
        return properties;
    }

    @Deprecated
    public void setProperties(Map value) {
        // Replaces the map as given; later reads cast its values by key.
        this.properties = value;
    }

    public static class Keys {
        public static final String IMAGE_ID = "imageid";
        public static final String NAME = "name";
        public static final String INFO = "info";
        public static final String TAGS = "tags";
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";

        public static final String WEIGHT = "weight";
        public static final String SIZE = "size";
        public static final String USES = "uses";
        /**
         * Capitalised, unlike the other keys, and matching is exact.
         */
        public static final String QUANTITY = "Quantity";
        public static final String DMG = "dmg";
        public static final String CRIT = "crit";
        public static final String RANGE = "range";
        public static final String WTYPE = "wtype";

        public static final String AMMO = "ammo";
    }

    public static class Tags {
        public static final String WEAPON_MELEE = "mw";
        public static final String WEAPON_RANGE = "rw";
    }
}
