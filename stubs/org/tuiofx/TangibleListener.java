/*
 * Stand-in for TuioFX's TangibleListener (TuioFX is not to be had): told of tangible objects put on
 * a touch table. The touch table is a device the stand-in does not drive, so none is ever told.
 */
package org.tuiofx;

public interface TangibleListener {
}
