/*
 * Saves a newly created map model to the library while a blocker view shows "Creating...". work
 * wraps the model in a StoredMapReference, adds it to dm and refreshes the library table if its
 * view is valid. It then concludes the MinPause and asks whether to open the map. A
 * UserVisibleException from any step is shown as an error dialog.
 */
package com.calsatro.d20.dm.console.mapeditor;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.StoredMapReference;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.MinPause;
import com.lorbenix.common.control.exception.UserVisibleException;

public class CreateMapTask extends BlockerControl {
	private final DM dm;
	private final DMMapModel model;
	private final BlockerView view;

	public CreateMapTask(DM dm, DMMapModel model, BlockerView view) {
		super("CreateMapTask", "Creating...", view, false);
		this.dm = dm;
		this.model = model;
		this.view = view;

		// Called last, so all fields are assigned before work can run.
		startThread();
	}

	protected void work() {
		try {
			MinPause blendPause = MinPause.quick();

			StoredMapReference object = new StoredMapReference(this.model);
			this.dm.addStoredMap(object);

			Console_MapLibrary mapLib = Console_MapLibrary.peek(this.dm);
			if (mapLib.isViewValid()) {
				mapLib.updateTable();
			}

			// Concluded after the save and table update and before the dialog, so the pause spans
			// the saving steps.
			blendPause.conclude();

			boolean yes = D20LF.Dlg.showConfirmation(this.view, "Your Map was successfully saved to the Library.\nOpen this Map now?");

			if (yes) {
				Console_MapLibrary.showMap(this.dm, object, this.view);
			}
		} catch (UserVisibleException e) {
			D20LF.Dlg.showError(this.view, e);
		}
	}
}
