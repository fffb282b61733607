package com.lorbenix.jadvanced.modular.control;

import com.lorbenix.jadvanced.modular.ModuleContainerPanel;

import javax.swing.JInternalFrame;

/**
 * Decides how the module frames of a ModuleContainerPanel are sized and placed. The panel keeps
 * the active controller told of its size and of the modules added, demanded and deleted.
 */
public interface ModuleBehaviorController {
	/**
	 * The key the controller is installed under.
	 */
	String getMapKey();

	/**
	 * The panel was shown or resized.
	 */
	void recognizeView(ModuleContainerPanel panel);

	void addModule(String mapKey, JInternalFrame frame);

	void demandModule(String mapKey);

	void deleteModule(String mapKey);

	/**
	 * The controller is being replaced: forget the frames and saved sizes.
	 */
	void recognizeReset();
}
