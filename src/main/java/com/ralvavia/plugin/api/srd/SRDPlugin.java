package com.ralvavia.plugin.api.srd;

import javafx.collections.ObservableList;

import javax.swing.JComponent;

/**
 * A rules reference (System Reference Document) shown in the Reference gump. A campaign chooses
 * one by its class name.
 */
public interface SRDPlugin {
	String peekName();

	JComponent buildContent(SRDServices services);

	void searchSRD(String searchTerm);

	ObservableList<String> peekKnownCreatures();
}
