package com.lorbenix.jadvanced.modular;

/**
 * Marks a module whose frame is never maximized; it is centered at its own size instead.
 */
public interface ModuleDefProperty_IgnoreMaximize {
}
