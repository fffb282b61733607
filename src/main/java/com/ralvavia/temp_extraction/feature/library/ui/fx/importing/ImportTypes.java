package com.ralvavia.temp_extraction.feature.library.ui.fx.importing;

/**
 * How imported entries meet the library's entries of the same name: replace all of them, replace
 * the enabled ones, keep the library's enabled ones (importing disabled), or disable the
 * library's ones (importing enabled).
 */
public enum ImportTypes {
	MergeAll("Merge all"),
	MergeEnabled("Merge enabled"),
	PreserveEnabled("Preserve enabled"),
	PreserveDisabled("Preserve disabled");

	private final String name;

	ImportTypes(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}
}
