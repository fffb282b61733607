package com.lorbenix.jadvanced.modular;

/**
 * Marks a module whose frame the user cannot resize.
 */
public interface ModuleDefProperty_FixedSize {
}
