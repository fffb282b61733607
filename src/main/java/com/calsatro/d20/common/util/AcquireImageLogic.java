/*
 * Runs an image provider once per instance and hands the resulting image to the subclass's
 * applyImage on the Swing event thread, showing failures in a dialog over the blocker view. The
 * constructor stores the view and provider, then calls startThread, so work() runs in the
 * BlockerControl lifecycle labelled "Acquiring image...". A user cancellation ends quietly, a
 * UserVisibleException is shown as it is, and any other Exception is shown under a generic
 * message. The nested ImageDropper is a drag-and-drop handler that accepts file lists and passes
 * the first dropped file to handleFile.
 */
package com.calsatro.d20.common.util;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.apache.log4j.Logger;

public abstract class AcquireImageLogic extends BlockerControl {
	private final AcquireImageProvider provider;
	private final BlockerView blockerView;

	public AcquireImageLogic(BlockerView view, AcquireImageProvider provider) {
		super(AcquireImageLogic.class, "Acquiring image...", view);

		this.blockerView = view;
		this.provider = provider;

		// Fields are assigned before this call so that work() can use the provider and view once
		// the thread starts.
		startThread();
	}

	@Override
	protected final void work() {
		try {
			final Image img = this.provider.provideImage();

			// The image is captured in a final local so the runnable can pass it to applyImage
			// later on the Swing thread.
			SwingSafe.runLater(new SafeRunnable("pass image") {
				@Override
				protected void safeRun() {
					applyImage(img);
				}
			});
		} catch (UserCancelledException uce) {
			// ignore
		} catch (UserVisibleException uve) {
			D20LF.Dlg.showError(this.blockerView, uve);
		} catch (Exception e) {
			D20LF.Dlg.showError(this.blockerView, "Failed to acquire image", e);
		}
	}

	protected abstract void applyImage(Image img);

	public static interface AcquireImageProvider {
		public abstract Image provideImage() throws UserVisibleException, UserCancelledException;
	}

	/**
	 * Drop handler that accepts any transfer offering a Java file list and delegates the first
	 * file to the subclass.
	 */
	public static abstract class ImageDropper extends TransferHandler {
		private static final Logger log = Logger.getLogger(ImageDropper.class);

		@Override
		public final boolean canImport(JComponent comp, DataFlavor[] flavors) {
			// A drop is allowed as soon as any one of the offered flavors is a file list; other
			// flavors are ignored.
			for (DataFlavor flavor : flavors) {
				if (flavor.isFlavorJavaFileListType())
					return true;
			}

			return false;
		}

		@SuppressWarnings("rawtypes")
		@Override
		public final boolean importData(JComponent c, Transferable t) {
			DataFlavor flavors[] = t.getTransferDataFlavors();
			try {
				// Only the first file-list flavor is used; the method returns inside this loop
				// once it is found.
				for (DataFlavor flavor : flavors) {
					if (flavor.isFlavorJavaFileListType()) {

						Object transferData = t.getTransferData(flavor);

						List callies = (List) transferData;
						log.debug("Dropped: " + callies);
						// Only the first dropped file is handled; an empty list makes get(0)
						// throw, which is caught below and yields false.
						File file = (File) callies.get(0);

						return handleFile(file);
					}
				}
			} catch (Exception e) {
				log.warn("Failed to get transfer data", e);

				return false;
			}

			return false;
		}

		protected abstract boolean handleFile(File file);
	}
}
