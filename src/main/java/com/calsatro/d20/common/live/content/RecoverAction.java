/*
 * Swing action that recovers products chosen by a ProductProvider. On a blocker thread it asks for
 * the products and a parent directory, then for each product downloads its master file to a
 * temporary zip and unpacks it into a "Recovered <name>" subdirectory through MyProductsArea. An
 * existing target directory is deleted after confirmation, or that product is skipped. A failure
 * on one product is shown and the loop moves on.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.FileChooserFactory;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.interfaces.CatalogServices;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.lf.MinPause;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;

public class RecoverAction extends AbstractAction {
	private final BlockerView blocker;
	private final ProductProvider provider;
	private final DLCCreatorServices svc;
	private final CatalogServices catalogServices;

	public RecoverAction(final ProductMetaData product, BlockerView view, DLCCreatorServices svc, CatalogServices catalogServices) {
		// Wraps a single product in a provider returning a one-element list.
		this(new ProductProvider() {
			@Override
			public List<ProductMetaData> provideProducts() {
				return Collections.singletonList(product);
			}
			
		}, view, svc, catalogServices);
	}
	
	public RecoverAction(ProductProvider provider, BlockerView blocker, DLCCreatorServices svc, CatalogServices catalogServices) {
		super("Recover...");
		this.provider = provider;
		this.blocker = blocker;
		this.svc = svc;
		this.catalogServices = catalogServices;
		putValue(SHORT_DESCRIPTION, "Downloads the original product to a new subdirectory of the target directory you choose");
	}
	
	private void runRecover() {
		class RecoverTask extends BlockerControl {
			RecoverTask() {
				super(RecoverTask.class, "Recovering...", blocker);
				startImmediately();
			}
			@Override
			protected void work() {
				final MinPause pause = MinPause.quick();

				try {
					final List<ProductMetaData> products = provider.provideProducts();
					final File parentDir = FileChooserFactory.showBasicOpenDirectoryChooser(blocker, null);
					// An invalid choice shows an error and starts a fresh RecoverTask; this task
					// then ends.
					if(!parentDir.isDirectory()) {
						D20LF.Dlg.showError(blocker, "Please choose a valid recovery Directory to unpack this product to.");
						runRecover();
					} else {
						for(final ProductMetaData product : products) {
							String rawProductName = product.getName();
							// The encoded name feeds both the temporary zip name ("Temp" prefix)
							// and the target directory.
							String productName = FileLibrary.encodeIllegalCharacters(rawProductName);
							File destinationZipFile = new File(parentDir, "Temp"+productName);
							final File targetDir = MyProductsArea.defineTargetDir(parentDir, productName);
							try {
								boolean proceed = true;
								// Only an existing directory prompts; declining skips this
								// product.
								if(targetDir.isDirectory()&&(targetDir.exists())) {
									if(D20LF.Dlg.showConfirmation(blocker, targetDir.getAbsolutePath()+" already exists. Overwrite?")) {
										try {
											FileLibrary.deleteEntireTreeOrThrow(targetDir);
										} catch (IOException e) {
											throw new UserVisibleException("Failed to delete obsolete target directory: "+targetDir.getAbsolutePath());
										}
									} else {
										proceed = false;
									}
								}
								
								if(proceed) {
									recoverInto(product, destinationZipFile, targetDir);
								}
							} catch (UserVisibleException e) {
								D20LF.Dlg.showError(blocker, e);
							}
						}
					}
					pause.conclude();
				} catch (UserVisibleException e) {
					D20LF.Dlg.showError(blocker, e);
				} catch (UserCancelledException e) {
					// Was Canceled
				}
			}
		}
		new RecoverTask();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		runRecover();
	}

	private void recoverInto(ProductMetaData product, File destinationZipFile, File targetDir) throws UserVisibleException {
		// Must run on a background thread, since the download and unpack block.
		SwingSafe.throwIfEventThread();
		
		final Stoppable stopLatch = new Stoppable();
		
		// The cancel button drives stopLatch, which recoverProduct polls; it is removed in finally
		// even on failure.
		blocker.setCancelButton(LAF.Button.stopperCancel(stopLatch));
		
		try {
			MyProductsArea.recoverProduct(svc, catalogServices, product, destinationZipFile, targetDir, blocker, stopLatch);
		} finally {
			blocker.removeCancelButton();
		}
	}

	/**
	 * A thrown UserVisibleException is shown by the task's outer handler and no product is
	 * recovered.
	 */
	public interface ProductProvider {
		public List<ProductMetaData> provideProducts() throws UserVisibleException;
	}
	
}
