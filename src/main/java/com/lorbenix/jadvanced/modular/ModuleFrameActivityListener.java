package com.lorbenix.jadvanced.modular;

/**
 * Told when a module's frame is demanded or activated, and when it is dismissed.
 */
public interface ModuleFrameActivityListener {
	void recognizeModuleFrameDemanded(String mapKey);

	void recognizeModuleFrameDismissed(String mapKey);
}
