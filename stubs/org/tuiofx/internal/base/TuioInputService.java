/*
 * Stand-in for TuioFX's TuioInputService (TuioFX is not to be had). A TUIO touch table is a device
 * the stand-in does not drive: it keeps the tangible listeners, connects to no table and so tells
 * them nothing; the screen's own touches reach JavaFX directly.
 */
package org.tuiofx.internal.base;

import java.util.ArrayList;
import java.util.List;

import org.tuiofx.Configuration;
import org.tuiofx.TangibleListener;

public final class TuioInputService {
	private final List<TangibleListener> listeners = new ArrayList<TangibleListener>();

	public TuioInputService(CoordinatesMapping mapping, TouchHandler touchHandler, Configuration config) {
	}

	public void disconnectTUIO() {
	}

	public void addTangibleListener(TangibleListener listener) {
		this.listeners.add(listener);
	}

	public void removeTangibleListener(TangibleListener listener) {
		this.listeners.remove(listener);
	}

	public void removeAllTangibleListener() {
		this.listeners.clear();
	}
}
