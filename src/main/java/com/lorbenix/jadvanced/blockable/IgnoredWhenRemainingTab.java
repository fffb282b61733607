package com.lorbenix.jadvanced.blockable;

/**
 * Marks a step that TabThruControl skips when it verifies the remaining tabs.
 */
public interface IgnoredWhenRemainingTab {
}
