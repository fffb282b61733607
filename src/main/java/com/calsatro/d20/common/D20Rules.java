/*
 * Groups d20 rule tables and conversions into stateless nested classes. Byte ids serve as array
 * indexes into the name tables, so each constant must match its array position. An id outside the
 * array fails with ArrayIndexOutOfBoundsException. Parsing by name throws IllegalArgumentException
 * when nothing matches.
 */
package com.calsatro.d20.common;

import com.calsatro.d20.common.rules.Constants_ArmorClass;

import javax.swing.KeyStroke;

/** * Container of useful constants related to d20 rules. */
public class D20Rules
{

        private D20Rules(){
                /* prevent instantiation */
        }

        public static enum PowerAttack{
                ThreeFive("3.5"), Pathfinder("Pathfinder");
                public final String name;
                PowerAttack(String name){
                        this.name = name;
                }
                /**
                 * Returns the display label, such as "3.5", rather than the constant name.
                 */
                @Override
                public String toString() {
                        return this.name;
                }
                private final static PowerAttack[] ORDERED = {
                        ThreeFive, Pathfinder
                };
        }

        /**
         * Unit labels for effect durations; round counts are the common currency between them.
         */
        public static class Duration{
                public static final String INSTANT = "instant";
                public static final String ROUND = "round(s)";
                public static final String MINUTE = "minute(s)";
                public static final String HOUR = "hour(s)";
                public static final String DAY = "day(s)";
                public static final String INFINITE = "infinite";

                public static final String[] ALL = {
                        INSTANT, ROUND, MINUTE, HOUR, DAY, INFINITE
                };

                /**
                 * Ten rounds per minute gives 600 per hour and 14400 per day.
                 */
                private static final int ROUNDS_PER_MINUTE = 10;
                private static final int ROUNDS_PER_HOUR = ROUNDS_PER_MINUTE * 60;
                private static final int ROUNDS_PER_DAY = ROUNDS_PER_HOUR * 24;

                /**
                 * Multiplies the count by the unit's round total, so 3 with HOUR gives 1800.
                 * INSTANT, null and unknown labels all throw.
                 */
                public static int convertToRounds(int count, String duration){
                        if( ROUND.equals(duration) )
                                return count;

                        if( MINUTE.equals(duration) )
                                return count * ROUNDS_PER_MINUTE;

                        if( HOUR.equals(duration) )
                                return count * ROUNDS_PER_HOUR;

                        if( DAY.equals(duration) )
                                return count * ROUNDS_PER_DAY;

                        // Integer.MAX_VALUE marks an unending duration, and formatRounds maps it
                        // back to "infinite".
                        if( INFINITE.equals(duration) )
                                return Integer.MAX_VALUE;

                        throw new IllegalArgumentException("unsupported mode: "+duration);
                }

                /**
                 * Splits the total greedily into days, hours, minutes and leftover rounds,
                 * skipping zero parts. Example: 14425 gives 1 day (14400), then 0 hours, 2 minutes
                 * (20) and 5 rounds, so "1 day 2 minutes 5 rounds". Zero or negative totals give
                 * "instant".
                 */
                public static String formatRounds(int remaining_rounds){
                        if( remaining_rounds < 1 )
                                return INSTANT;

                        if( remaining_rounds == Integer.MAX_VALUE )
                                return INFINITE;

                        StringBuffer sb = new StringBuffer();

                        // Tracks whether a part was written, so a space goes only between parts.
                        boolean appendedPrior = false;
                        int days = remaining_rounds / ROUNDS_PER_DAY;
                        if( days > 0 ){
                                sb.append(days).append(" day");
                                if( days > 1 ) sb.append('s');
                                remaining_rounds -= days * ROUNDS_PER_DAY;
                                appendedPrior = true;
                        }

                        int hours = remaining_rounds / ROUNDS_PER_HOUR;
                        if( hours > 0 ){
                                if( appendedPrior ) sb.append(' ');
                                sb.append(hours).append(" hour");
                                if( hours > 1 ) sb.append('s');
                                remaining_rounds -= hours * ROUNDS_PER_HOUR;
                                appendedPrior = true;
                        }

                        int minutes = remaining_rounds / ROUNDS_PER_MINUTE;
                        if( minutes > 0 ){
                                if( appendedPrior ) sb.append(' ');
                                sb.append(minutes).append(" minute");
                                if( minutes > 1 ) sb.append('s');
                                remaining_rounds -= minutes * ROUNDS_PER_MINUTE;
                                appendedPrior = true;
                        }

                        if( remaining_rounds > 0 ){
                                if( appendedPrior ) sb.append(' ');
                                sb.append(remaining_rounds).append(" round");
                                if( remaining_rounds > 1 ) sb.append('s');
                        }

                        return new String(sb);
                }
        }

        public static class Spell{

                public static final byte MAX_SPELL_LEVEL = 9;

                /**
                 * Computes (ability - 2*(level-1) - 12) / 8 + 1 when the base is non-negative.
                 * Examples: level 3 with ability 20 gives 4/8+1 = 1, and level 1 with ability 28
                 * gives 16/8+1 = 3. Spell levels outside 1 to 9 give 0.
                 */
                public static final int getBonusSpells(int level, int abil) {
                        if (level < 1 || level > MAX_SPELL_LEVEL)
                                return 0;
                        int test = abil - ( (level - 1) * 2) - 12;
                        if (test < 0)
                                return 0;
                        return (test / 8) + 1;
                }
        }

        public static class CreatureClass{
                public static final byte MAX_CLASS_LEVEL = 20;
        }

        public static class Type{

                /**
                 * Index 0 is "Unknown", so a real type's index starts at 1.
                 */
                public static final String[] NAMES = {
                        "Unknown", "Aberration", 
                        "Animal", "Construct", "Dragon", "Elemental",
                        "Fey", "Giant", "Humanoid", "Magical Beast",
                        "M. Humanoid", "Ooze", "Outsider", "Plant",
                        "Undead", "Vermin"
                };

        }

        public static class Money{
                /**
                 * Each id is the index into both NAMES and FULL_NAMES.
                 */
                public static final byte PP = 0, GP = 1, SP = 2, CP = 3;
                public static final String[] NAMES = {
                        "PP", "GP", "SP", "CP"
                };

                public static final String[] FULL_NAMES = {
                        "Platinum", "Gold", "Silver", "Copper"
                };

                public static String getName(byte id){
                        return NAMES[id];
                }

                public static String getFullName(byte id){
                        return FULL_NAMES[id];
                }
        }

        public static class Save{
                public static final byte FORT = 0, REF = 1, WILL = 2;
                public static final byte[] IDS = {FORT, REF, WILL};
                public static final String[] NAMES = {
                        "Fort", "Ref", "Will"
                };
                public static final String[] FULL_NAMES = {
                        "Fortitude", "Reflex", "Will"
                };

                public static final String NEGATES = "negates", HALF = "half",
                PARTIAL = "partial";
                /**
                 * PARTIAL is defined but left out of this list.
                 */
                public static final String[] IF_SAVED = {NEGATES, HALF};

                public static final String FAIL = "fail", SAVE = "save", IMMUNE = "immune";
                public static final String[] STATUS_CODES = {
                        FAIL, SAVE, IMMUNE
                };

                public static String getName(byte id){
                        return NAMES[id];
                }

                public static String getFullName(byte id){
                        return FULL_NAMES[id];
                }

                /**
                 * Maps each save id to its creature hotkey; any other id throws.
                 */
                public static KeyStroke getHotKey(byte id){
                        switch (id) {
                        case FORT:
                                return CommonHotKeys.Creature.SAVE_FORT;
                        case REF:
                                return CommonHotKeys.Creature.SAVE_REF;
                        case WILL:
                                return CommonHotKeys.Creature.SAVE_WILL;
                        default:
                                throw new UnsupportedOperationException(
                                        "Unknown save: " + id);
                        }
                }

                /**
                 * Matches only the short names, ignoring case, so "fort" gives FORT while
                 * "Fortitude" throws.
                 */
                public static byte getID(String name){
                        for( byte i = 0; i < NAMES.length; i++ ){
                                if( NAMES[i].equalsIgnoreCase(name) )
                                        return i;
                        }

                        throw new IllegalArgumentException(name
                                + " not a valid Save ID");
                }

                /**
                 * Takes any object and is true only for a string equal to "negates"; null gives
                 * false.
                 */
                public static boolean isNegates(Object dmg){
                        return NEGATES.equals(dmg);
                }
        }

        public static class Ability{
                public static final byte STR = 0, DEX = 1, CON = 2, INT = 3,
                WIS = 4, CHA = 5;
                /**
                 * NONE lies outside IDS and the name arrays, so getName and getFullName test for
                 * it before indexing.
                 */
                public static final byte NONE = 127;
                public static final byte[] IDS = {STR, DEX, CON, INT, WIS, CHA};
                public static final String[] NAMES = {
                        "STR", "DEX", "CON", "INT", "WIS", "CHA"
                };
                public static final String[] FULL_NAMES = {
                        "Strength", "Dexterity", "Constitution", "Intelligence",
                        "Wisdom", "Charisma"
                };

                public static String getName(byte id){
                        if( id == NONE ) return "None";
                        return NAMES[id];
                }

                public static String getFullName(byte id){
                        if( id == NONE ) return "None";
                        return FULL_NAMES[id];
                }

                public static byte getID(String name){
                        for( byte i = 0; i < NAMES.length; i++ ){
                                if( NAMES[i].equalsIgnoreCase(name) )
                                        return i;
                        }

                        throw new IllegalArgumentException(name
                                + " not a valid Ability");
                }

                /**
                 * Java integer division truncates toward zero, which yields the floor for both
                 * branches. Examples: 15 gives 2, 9 gives 2/-2 = -1, and 8 gives 3/-2 = -1.
                 */
                public static int getMod(int score){
                        /* SPECIAL DND RULE: SCORE OF 11 RESULTS IN ZERO */
                        if( score >= 10 )
                                return (score - 10) / 2;
                        else
                        /* AND THEN WE SWITCH DIRECTION TOO */
                        // TEST CASE: SCORE: 7 => -2 == ( 11 - 7 = 4 / -2 = -2
                        return (11 - score) / -2;
                }

                /**
                 * Only the upper bound is tested, so scores below 3 also cost 0.
                 */
                public static int getPoints(int score){
                        /* 3 - 8 = 0 points */
                        if( score <= 8 )
                                return 0;

                        /* 9 - 14 = 1 point per point */
                        if( score <= 14 )
                                return score - 8;

                        /* 15 = 8 points, 16 = 10 points */
                        /* 17 = 13 points, 18 = 16 points */

                        if( score == 15 )
                                return 8;

                        if( score == 16 )
                                return 10;

                        if( score == 17 )
                                return 13;

                        if( score == 18 )
                                return 16;

                        /* TESTCASE: 25 => 16 + ((25-18 =7) * 4 = 28) == 44 */
                        return 16 + ( (score - 18) * 4);
                }
        }

        public static class Size{

                public static final byte FINE = 0, DIMINUTIVE = 1, TINY = 2,
                SMALL = 3, MEDIUM = 4, LARGE = 5, HUGE = 6, 
                GARGANTUAN = 7, COLOSSAL = 8, COLOSSAL_PLUS = 9;

                public static final String[] NAMES = {
                        "Fine", "Diminutive", "Tiny", 
                        "Small", "Medium", "Large", "Huge",
                        "Gargantuan", "Colossal", "Colossal+"
                };

                /**
                 * Indexed by size id: the modifier is 0 at MEDIUM and grows by doubling toward the
                 * extremes.
                 */
                private static byte[] MODS = {
                        8, 4, 2, 1, 0, -1, -2, -4, -8, -12
                };

                /**
                 * Unlike Save and Ability, the match here is case-sensitive.
                 */
                public static byte getID(String name){
                        for( byte i = 0; i < NAMES.length; i++ )
                                if( NAMES[i].equals(name) )
                                        return i;

                        throw new IllegalArgumentException(name
                                + " not a valid Size");
                }

                public static String getName(byte id){
                        return NAMES[id];
                }

                public static byte getMod(byte id){
                        return MODS[id];
                }

                /**
                 * MEDIUM and smaller take 1; each step larger adds 1, so LARGE gives 2 and
                 * COLOSSAL gives 5.
                 */
                public static int resolveSpace(byte size){
                        if( size <= MEDIUM )
                                return 1;

                        return size - MEDIUM + 1;
                }

                /**
                 * Four per step from MEDIUM, so SMALL gives -4 and HUGE gives +8.
                 */
                public static int accessGrappleMod(byte id){
                        return 4 * (id - MEDIUM);
                }
        }

        /**
         * NAMES comes from Constants_ArmorClass; ids index it directly.
         */
        public static class AC implements Constants_ArmorClass{
                public static String getName(byte id){
                        return NAMES[id];
                }

                /**
                 * Exact, case-sensitive match against the inherited names.
                 */
                public static byte getID(String name){
                        for( byte i = 0; i < NAMES.length; i++ )
                                if( NAMES[i].equals(name) )
                                        return i;

                        throw new IllegalArgumentException(name
                                + " not a valid AC Mod");
                }
        }

}
