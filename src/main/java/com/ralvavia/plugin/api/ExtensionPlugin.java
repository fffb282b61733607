package com.ralvavia.plugin.api;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

/**
 * A plug-in shown in the Extensions gump. Its state is kept as bytes between sessions.
 */
public interface ExtensionPlugin {
	String getPluginName();

	/**
	 * @param state what closeExtension returned last time, or null.
	 */
	void openExtension(ExtensionServices services, byte[] state);

	/**
	 * @return the state to keep, or null to keep the last one.
	 */
	byte[] closeExtension();

	JComponent buildExtensionContent();

	/**
	 * @return the items of the plug-in's menu (null for a separator), or null for no menu.
	 */
	List<JMenuItem> buildExtensionContextMenu();
}
