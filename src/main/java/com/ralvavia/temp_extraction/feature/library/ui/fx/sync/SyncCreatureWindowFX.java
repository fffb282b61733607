package com.ralvavia.temp_extraction.feature.library.ui.fx.sync;

import com.calsatro.d20.common.creature.GenericCreatureModel;

import java.util.LinkedHashSet;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

/**
 * Asks which creatures in play to bring up to date with a library entry, and whether to store the
 * entry and redraw the map as well.
 */
public class SyncCreatureWindowFX extends ChoiceWindow<GenericCreatureModel> {
	private final CheckBox updateLib = new CheckBox("Update library");
	private final CheckBox updateMap = new CheckBox("Update map");

	public SyncCreatureWindowFX(Set<GenericCreatureModel> creatures, Window owner) {
		super(creatures, owner);
		this.updateMap.setSelected(true);
	}

	@Override
	protected String title() {
		return "Sync creatures with library";
	}

	@Override
	protected boolean multiple() {
		return true;
	}

	@Override
	protected Node options() {
		return new HBox(8, this.updateLib, this.updateMap);
	}

	/**
	 * The creatures chosen.
	 */
	public Set<GenericCreatureModel> getSelected() {
		return new LinkedHashSet<GenericCreatureModel>(chosen());
	}

	public boolean isUpdateLib() {
		return this.updateLib.isSelected();
	}

	public boolean isUpdateMap() {
		return this.updateMap.isSelected();
	}
}
