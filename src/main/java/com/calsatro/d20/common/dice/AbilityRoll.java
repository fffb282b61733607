/*
 * An immutable, serializable pairing of a byte id with an int modifier, both fixed at
 * construction.
 */
package com.calsatro.d20.common.dice;

import java.io.Serializable;

public class AbilityRoll implements Serializable {
    private final int modifier;
    private final byte id;

    public AbilityRoll(byte id, int modifier) {
        this.id = id;
        this.modifier = modifier;
    }

    public byte getId() {
        return this.id;
    }

    public final int getModifier() {
        return this.modifier;
    }
}
