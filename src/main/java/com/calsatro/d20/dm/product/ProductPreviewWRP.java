/*
 * Shows a web preview of a product's listing page in a resizable window. Construction starts
 * InitLogic in the background, which downloads an HTML template and builds a DescriptionPackage
 * for the blueprint. It then fills the template's placeholders and puts a JavaFX WebView showing
 * the result into the blocker area. descriptionLock guards description and windowClosed together:
 * closing the window before the package exists prevents it from being created, and closing
 * afterwards disposes it. A failure shows an error and closes the window; a cancel closes it
 * without one.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.D20;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.HTMLBuilder;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebView;

import org.apache.log4j.Logger;

final class ProductPreviewWRP extends D20OKReadyPanel {

	private static final String PREVIEW_TEMPLATE_URL = "https://www.marketplace-host.example/MarketplaceWeb/productPreviewTemplate.html";
	private static final Logger LOG = Logger.getLogger(ProductPreviewWRP.class);

	private final ProductPublisherWRP wrp;
	private final ProductBlueprintModel model;
	private final BlockerView blocker;
	private DescriptionPackage description;
	private final Object descriptionLock = new Object();
	private boolean windowClosed;

	ProductPreviewWRP(ProductPublisherWRP wrp, ProductBlueprintModel model) {
		this.wrp = wrp;
		this.model = model;

		setPreferredSize(new Dimension(780, 580));
		setResizable(true);

		// Everything is shown inside this blocker view, which first shows progress and later holds
		// the web view.
		blocker = LAF.Area.blocker(LAF.Area.clear());
		setLayout(new BorderLayout());
		add(blocker);

		this.description = null;

		// The background work starts as soon as InitLogic is constructed, since its constructor
		// calls startThread.
		new InitLogic();
	}

	@Override
	protected void recognizeWindowClosed(WindowEvent e) {
		synchronized (descriptionLock) {
			windowClosed = true;
			if (null != description) {
				description.dispose();
			}
		}
	}

	private String downloadTemplate() throws UserVisibleException {
		String template;

		template = ProductPublisherWRP.downloadFile("HTML Template", PREVIEW_TEMPLATE_URL);

		return template;
	}

	private static String replacePlaceholder(String htmlTemplate, String key, String value) {
		// Replaces every "<!-- KEY -->" marker with the value run through HTMLBuilder.htmlize; for
		// key PRODUCT_PRICE and price 50, "<!-- PRODUCT_PRICE -->" becomes the htmlized "50". A
		// template without the marker comes back unchanged.
		return htmlTemplate.replace("<!-- " + key + " -->", HTMLBuilder.htmlize(value));
	}

	private String buildHtml(String htmlTemplate, File descFile) throws UserVisibleException {
		String html;

		ProductHandle handle = this.model.getHandle();

		html = htmlTemplate;
		html = replacePlaceholder(html, "PRODUCT_TITLE", handle.getName());
		html = replacePlaceholder(html, "PRODUCT_PRICE", Integer.toString(handle.getPrice()));
		html = replacePlaceholder(html, "PRODUCT_PUBLISHER", this.wrp.peekModel().getCompany().getName());
		html = replacePlaceholder(html, "PRODUCT_VERSION", D20.VERSION);
		{
			File sourceFile = new File(this.model.getImagePath());
			File file;
			try {
				// The blueprint's image is copied to a temp file through createConstrainedTemp,
				// and a failure is rethrown with a message naming the description image.
				file = ProductPublisherWRP.createConstrainedTemp(sourceFile, this.wrp);
			} catch (UserVisibleException e) {
				throw new UserVisibleException("Failed to copy description image.", e);
			}

			html = replacePlaceholder(html, "PRODUCT_IMAGE", HTMLBuilder.pathToFile(file));
		}
		html = replacePlaceholder(html, "PRODUCT_DESC", HTMLBuilder.pathToFile(descFile));

		return html;
	}

	@Override
	public String getTitle() {
		return "Product Preview";
	}

	private class InitLogic extends BlockerControl {

		InitLogic() {
			super(ProductPreviewWRP.InitLogic.class, "Preparing preview...", ProductPreviewWRP.this.blocker);

			startThread();
		}

		@Override
		protected void work() {
			Stoppable stoppable = new Stoppable();
			// The blocker gets a cancel button tied to stoppable; a stop signalled through it
			// surfaces as Stoppable.DeathSignaledException in the catch below, which closes the
			// window.
			LAF.Button.introduceCancel(ProductPreviewWRP.this.blocker, stoppable);
			try {
				String htmlTemplate = downloadTemplate();
			
				synchronized (ProductPreviewWRP.this.descriptionLock) {
					// Checked under the lock, so no package is created for a window that has
					// already closed.
					if (ProductPreviewWRP.this.windowClosed)
						return;
					ProductPreviewWRP.this.description = new DescriptionPackage(ProductPreviewWRP.this.wrp);
				}
				ProductPreviewWRP.this.description.create(ProductPreviewWRP.this.model, true, ProductPreviewWRP.this.blocker, stoppable);
				String html = buildHtml(htmlTemplate, ProductPreviewWRP.this.description.peekDescFile());

				LOG.debug("HTML:\n" + html);

				SwingSafe.runWait(new SafeRunnable("load html") {
					@Override
					protected void safeRun() {
						// Runs on the Swing thread and waits there while the JFXPanel is made and
						// placed; the WebView itself is then built on the JavaFX thread.
						final JFXPanel jfx = new JFXPanel();
						blocker.setContent(jfx);

						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								// Keeps the JavaFX runtime running after its last window closes,
								// so later previews can still use it; the new CookieManager
								// replaces the JVM-wide default cookie handler each time.
								Platform.setImplicitExit(false);
								CookieHandler.setDefault(new CookieManager());
								
								final WebView webView = new WebView();
								webView.setContextMenuEnabled(false);
								webView.getEngine().loadContent(html);
								jfx.setScene(new Scene(webView));
							}
						});
					}
				});
			} catch (UserVisibleException e) {
				D20LF.Dlg.showError(ProductPreviewWRP.this, e);
				disposeWindow();
				return;
			} catch (Stoppable.DeathSignaledException e) {
				disposeWindow();
				return;
			} catch (Exception e) {
				D20LF.Dlg.showError(ProductPreviewWRP.this, "Unexpected exception preparing preview", e);
				disposeWindow();
				return;
			} finally {
				// Runs on every exit path, including the early return when the window was already
				// closed.
				blocker.removeCancelButton();
			}
		}
	}
}
