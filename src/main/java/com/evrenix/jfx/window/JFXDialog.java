/*
 * Shows modal alerts owned by the window of an anchor node. Each one goes through a shared
 * showModal, which builds the Alert inside a Runnable handed to JFXThread.runSafeWait and then
 * reads the button result back. info, warn and error differ only in type, title and detail text.
 * confirm turns the result into a boolean.
 */
package com.evrenix.jfx.window;

import com.evrenix.common.ObjectCommon;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadSafe;

import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.log4j.Logger;

/**
 * Thread-safe GUI messaging.
 */
public final class JFXDialog
{
	private final static Logger lg = Logger.getLogger(JFXDialog.class);
	
	private JFXDialog() {}
	
	/**
	 * @throws NullPointerException  If the anchor has no scene or window.
	 */
	public static Window findWindow(final Node anchor)
	{
		final Scene scene = anchor.getScene();
		// Checked separately so the message says whether the scene or the window was missing.
		if (null == scene) throw new NullPointerException("Scene not found for: " + anchor);
		final Window window = scene.getWindow();
		if (null == window) throw new NullPointerException("Window not found for: " + anchor);
		return window;
	}
	
	// --- Simple messages to user follow --- //
	
	@JFXThreadSafe
	public static void info(final Node anchor, final String message) {
		showModal(anchor, Alert.AlertType.INFORMATION, "Info", message, null);
	}
	
	@JFXThreadSafe
	public static void warn(final Node anchor, final String message) {
		showModal(anchor, Alert.AlertType.WARNING, "Warning", message, null);
	}
	
	@JFXThreadSafe
	public static void error(final Node anchor, final String message, final Throwable t) {
		// The dialog is shown before the message and throwable are logged.
		showModal(anchor, Alert.AlertType.ERROR, "Error", message, ObjectCommon.summarizeException(t));
		lg.error(message, t);
	}
	
	/** @return  Whether the user clicked "OK" */
	@JFXThreadSafe
	public static boolean confirm(final Node anchor, final String header) {
		final Optional<ButtonType> result =
			showModal(anchor, Alert.AlertType.CONFIRMATION, "Confirmation", header, "Are you sure?");
		// An empty result, or any button but OK, such as CANCEL, yields false.
		if (result.isPresent()) {
			return result.get() == ButtonType.OK;
		}
		return false;
	}
	
	/**
	 * @return  The user action outcome
	 */
	@JFXThreadSafe
	private static Optional<ButtonType> showModal(
	    final Node anchor,
	    final Alert.AlertType type, final String title, final String header, final String context)
	{
		class ShowModalLogic implements Runnable
		{
			/**
			 * Held in a field because Runnable.run returns nothing, and read after runSafeWait
			 * returns.
			 */
			private Optional<ButtonType> _result;
			
			public void run()
			{
				final Alert alert = new Alert(type);
				// Owner lookup happens inside run, so findWindow's NullPointerException for a
				// detached anchor is raised there.
				alert.initOwner(findWindow(anchor));
				alert.setTitle(title);
				alert.setHeaderText(header);
				alert.setContentText(context);
				_result = alert.showAndWait();
			}
		}
		final ShowModalLogic logic = new ShowModalLogic();
		JFXThread.runSafeWait(logic);
		return logic._result;
	}
	
	/**
	 * Copies the icons of example onto stage.
	 * @param stage  To be initialized with example
	 * @param example  Contains previously configured icons
	 */
	public static void inheritIcons(final Stage stage, final Stage example)
	{
		// setAll replaces any icons stage already had with those of example.
		stage.getIcons().setAll(example.getIcons());
	}
}
