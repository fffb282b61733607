package com.lorbenix.jadvanced.dnd;

import com.lorbenix.common.logging.LoggingManager;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.InvalidDnDOperationException;

/**
 * Starts a copy drag of what getTransferable returns when a drag gesture is recognized; a null
 * transferable starts no drag.
 */
public abstract class DnDDragAdapter extends DragSourceAdapter implements DragGestureListener {
	protected abstract Transferable getTransferable();

	public void dragGestureRecognized(DragGestureEvent dge) {
		Transferable transferable = getTransferable();
		if (transferable == null)
			return;
		try {
			dge.startDrag(DragSource.DefaultCopyDrop, transferable, this);
		} catch (InvalidDnDOperationException e) {
			// Another drag is still in progress.
			LoggingManager.info(DnDDragAdapter.class, "Drag not started: " + e.getMessage());
		}
	}
}
