package com.ralvavia.temp_extraction.feature.library.ui;

/**
 * Told when an entry shown in a table (a trait, an item, a pool, a class template) was changed
 * elsewhere, for instance in an editor window, so that the table shows it anew.
 */
public interface TableUpdateRequiredListener {
	void update(Object changed);
}
