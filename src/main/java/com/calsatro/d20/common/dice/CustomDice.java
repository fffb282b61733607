/*
 * A serializable holder pairing a Dice with optional string tags and a name. The name is
 * transient, so it is null after deserialization until assignName sets it again.
 */
package com.calsatro.d20.common.dice;

import java.io.Serializable;

public class CustomDice
        implements Serializable {
    private Dice dice;
    private String[] tags;
    private transient String name;

    public CustomDice(Dice dice, String name) {
        this.dice = dice;
        this.tags = null;
        this.name = name;
    }

    /**
     * The no-argument constructor leaves dice, tags and name all null.
     */
    public CustomDice() {
    }

    public void assignName(String name) {
        this.name = name;
    }

    public String accessName() {
        return this.name;
    }

    public void setDice(Dice dice) {
        this.dice = dice;
    }

    public Dice getDice() {
        return this.dice;
    }

    public String[] getTags() {
        return this.tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }
}
