package com.ralvavia.temp_extraction.feature.library.ui.fx.trigger;

import com.ralvavia.temp_extraction.feature.library.ui.TableUpdateRequiredListener;
import com.ralvavia.temp_extraction.feature.library.ui.fx.FxReplaceableSceneParent;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.Pane;

/**
 * The editor of one kind of trait or item: it builds its pane for a trigger, shows the trigger's
 * values in it and saves them back, telling the listeners.
 */
public abstract class FeatureTriggerEditorPanel {
	protected final List<TableUpdateRequiredListener> listeners = new ArrayList<TableUpdateRequiredListener>();

	/**
	 * The console the editor is shown in, blocked while a chooser it opened is busy.
	 */
	protected FxReplaceableSceneParent parent;

	public abstract Pane buildPane(FeatureTrigger trigger);

	public abstract void loadData(FeatureTrigger trigger);

	public abstract void saveData(FeatureTrigger trigger);

	protected void notifyListeners(FeatureTrigger trigger) {
		for (TableUpdateRequiredListener listener : this.listeners)
			listener.update(trigger);
	}
}
