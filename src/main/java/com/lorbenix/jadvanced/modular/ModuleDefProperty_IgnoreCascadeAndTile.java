package com.lorbenix.jadvanced.modular;

/**
 * Marks a module whose frame cascading and tiling leave where it is.
 */
public interface ModuleDefProperty_IgnoreCascadeAndTile {
}
