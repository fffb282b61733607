package com.ralvavia.temp_extraction.feature.library.ui.fx.elements;

import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

/**
 * A window showing an HTML text (a description), with an image above it when there is one. Build
 * it on the JavaFX thread.
 */
public class WebViewWindow extends Stage {

	public WebViewWindow(String html) {
		this(html, null);
	}

	public WebViewWindow(String html, Image image) {
		WebView view = new WebView();
		view.getEngine().loadContent(html == null ? "" : html);
		BorderPane root = new BorderPane(view);
		if (image != null)
			root.setTop(new ImageView(image));
		setScene(new Scene(root, 480, 360));
	}
}
