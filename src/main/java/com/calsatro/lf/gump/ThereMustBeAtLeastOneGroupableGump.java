package com.calsatro.lf.gump;

/**
 * Marks a groupable gump whose last tab in a frame cannot be closed.
 */
public interface ThereMustBeAtLeastOneGroupableGump extends GroupableGump {
}
