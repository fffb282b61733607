/*
 * Turns a Swing component into a drop target that accepts dragged file lists and passes them to a
 * subclass's handleDrop. During a drag it offers the copy action only when a Java file-list flavor
 * is present, and it rejects every other drag. On drop it accepts, extracts the list and calls
 * handleDrop. Any exception from extraction or handling marks the drop as failed and shows an
 * error dialog over the component.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.common.D20LF;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;

public abstract class FileDropper implements DropTargetListener
{
	private final JComponent component;

	public FileDropper(final JComponent component)
	{
		this.component = component;

		// The DropTarget constructor installs itself on the component with this object as its
		// listener.
		new DropTarget(component, this);
	}

	protected abstract void handleDrop(final List<File> files)
			throws Exception;

	@Override
	public void dropActionChanged(final DropTargetDragEvent dtde)
	{
		// Do nothing.
	}

	@Override
	public void drop(final DropTargetDropEvent dtde)
	{
		// Only the first offered file-list flavor is handled.
		for(final DataFlavor flavor : dtde.getCurrentDataFlavorsAsList())
		{
			if(flavor.isFlavorJavaFileListType())
			{
				try
				{
					// The drop has to be accepted before the transfer data is read.
					dtde.acceptDrop(DnDConstants.ACTION_COPY);

					@SuppressWarnings({"unchecked"})
					final List<File> files = (List<File>) dtde.getTransferable().getTransferData(flavor);

					handleDrop(files);
					dtde.dropComplete(true);
				}
				catch(final Exception e)
				{
					// Reports failure to the drag source, then shows the exception to the user
					// over the component.
					dtde.dropComplete(false);
					D20LF.Dlg.showError(this.component, "Unable to accept drop", e);
				}
				return;
			}
		}

		// Reached only when no offered flavor is a file list.
		dtde.rejectDrop();
	}

	@Override
	public void dragOver(final DropTargetDragEvent dtde)
	{
		for(final DataFlavor flavor : dtde.getCurrentDataFlavorsAsList())
		{
			if(flavor.isFlavorJavaFileListType())
			{
				dtde.acceptDrag(DnDConstants.ACTION_COPY);
				return;
			}
		}

		dtde.rejectDrag();
	}

	@Override
	public void dragExit(final DropTargetEvent dte)
	{
		// Do nothing.
	}

	@Override
	public void dragEnter(final DropTargetDragEvent dtde)
	{
		// Do nothing.
	}
}
