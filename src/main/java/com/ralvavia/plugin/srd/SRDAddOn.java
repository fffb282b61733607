package com.ralvavia.plugin.srd;

import com.lorbenix.common.logging.LoggingManager;
import com.ralvavia.plugin.Plugin;
import com.ralvavia.plugin.PluginAbout;
import com.ralvavia.plugin.api.srd.SRDPlugin;
import com.ralvavia.plugin.api.srd.SRDServices;

import java.util.List;
import java.util.TreeSet;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebView;

import javax.swing.JComponent;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * A rules reference shown from its web site: the Reference gump shows its home page, a search
 * finds the term in the page shown, and the known creatures are the entries of its creature
 * index, read once when first asked for.
 */
public abstract class SRDAddOn implements SRDPlugin, Plugin<SRDServices> {
	private final String name;
	private final String homeURL;
	private final String creatureIndexURL;
	private final ObservableList<String> knownCreatures = FXCollections.observableArrayList();
	private boolean creaturesRequested;
	private WebView view;

	protected SRDAddOn(String name, String homeURL, String creatureIndexURL) {
		this.name = name;
		this.homeURL = homeURL;
		this.creatureIndexURL = creatureIndexURL;
	}

	@Override
	public PluginAbout aboutPlugin() {
		return new PluginAbout(this.name, "1.0", "ralvavia");
	}

	@Override
	public String peekName() {
		return this.name;
	}

	@Override
	public JComponent buildContent(SRDServices services) {
		final JFXPanel panel = new JFXPanel();
		Platform.runLater(() -> {
			this.view = new WebView();
			this.view.getEngine().load(this.homeURL);
			panel.setScene(new Scene(this.view));
		});
		return panel;
	}

	/**
	 * Finds the next place of the term in the page shown; nothing happens before the content is
	 * built.
	 */
	@Override
	public void searchSRD(final String searchTerm) {
		if (searchTerm == null || searchTerm.isEmpty())
			return;
		final String quoted = "'" + searchTerm.replace("\\", "\\\\").replace("'", "\\'") + "'";
		Platform.runLater(() -> {
			if (this.view != null)
				this.view.getEngine().executeScript("window.find(" + quoted + ")");
		});
	}

	@Override
	public synchronized ObservableList<String> peekKnownCreatures() {
		if (!this.creaturesRequested) {
			this.creaturesRequested = true;
			Thread reader = new Thread(this::readCreatureIndex, this.name + " creatures");
			reader.setDaemon(true);
			reader.start();
		}
		return this.knownCreatures;
	}

	private void readCreatureIndex() {
		try {
			final TreeSet<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
			for (Element link : Jsoup.connect(this.creatureIndexURL).get().select("a[href]")) {
				String text = link.text().trim();
				if (!text.isEmpty())
					names.add(text);
			}
			final List<String> sorted = List.copyOf(names);
			Platform.runLater(() -> this.knownCreatures.setAll(sorted));
		} catch (Exception e) {
			LoggingManager.warn(SRDAddOn.class, "Failed to read the creature index of " + this.name, e);
		}
	}
}
