/*
 * Stand-in for TuioFX's CoordinatesMapping (TuioFX is not to be had): maps table coordinates onto
 * the screen. Without a touch table there is nothing to map.
 */
package org.tuiofx.internal.base;

public final class CoordinatesMapping {
}
