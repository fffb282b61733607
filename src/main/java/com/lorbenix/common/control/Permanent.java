package com.lorbenix.common.control;

/**
 * Marks something that is only hidden, never destroyed, when the user closes it.
 */
public interface Permanent {
}
