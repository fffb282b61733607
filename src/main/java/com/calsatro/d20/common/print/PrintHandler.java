/*
 * Builds a printable HTML page for one creature and opens it in a browser. The template file is
 * chosen from the app's preferences, then read line by line, and every strategy key that a line
 * contains is replaced with that strategy's rendering of the creature. The lines are joined with
 * no separator added, written to a temporary .html file and opened through BrowserLauncher. A read
 * failure is logged and shown as an error dialog, and write or browser failures are shown as
 * dialogs.
 */
package com.calsatro.d20.common.print;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.options.D20PreferencesModel;
import com.calsatro.util.BrowserLauncher;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.JComponent;

public class PrintHandler {

	/**
	 * Creates a fresh PrinterContent on each call, so every key is rendered against the given
	 * template and app.
	 */
	public static void print(JComponent parent, AbstractApp app, CreatureTemplate template) {
		String msg_FileError = "", compiledData = "";
		File templateFile = templateFile(app);
		PrinterContent printHandler = new PrinterContent(app);

		try {
			String[] lines = FileLibrary.readLinesFromFile(templateFile, '#');
			for(String line : lines) {
				// Keys are applied in the HashMap's unspecified order, so a template key that
				// contained another key could be partly replaced by the shorter one first.
				for(Map.Entry<String, CreaturePrintStrategy> entry : printHandler.getStrategies().entrySet()) {
					if(line.contains(entry.getKey())) {
						String print = entry.getValue().parseValue(template);
						line = line.replace(entry.getKey(), print);
					}
				}
				compiledData += line;
			}
			// Runs only after every line has been substituted, so a read failure produces no
			// output file.
			writeAndOpen(compiledData, template.getName(), parent);
		}
		catch (IOException e) {
			msg_FileError = "Could not read the template file " + templateFile.getName() + ".";
			LoggingManager.warn(PrintHandler.class, msg_FileError + "\n" + e);
			D20LF.Dlg.showError(app.accessFrame(), msg_FileError);
		}
	}

	/**
	 * The preference "creature_print_tmpl" names a file under res/templates/print, a path that is
	 * relative to the working directory; an absent or empty value falls back to DEFAULT_TEMPLATE.
	 */
	private static File templateFile(final AbstractApp app) {

		String printTemplate = "";

		D20PreferencesModel prefs = app.accessPreferences();

		// The null check keeps printTemplate non-null so isEmpty below cannot throw; a non-String
		// value would fail the cast.
		if(null != prefs.accessObject("creature_print_tmpl"))
			printTemplate = (String)prefs.accessObject("creature_print_tmpl");

		if(!printTemplate.isEmpty())
			return new File("res/templates/print/" + printTemplate);

		return new File("res/templates/print/" + DEFAULT_TEMPLATE);
	}

	public static final String DEFAULT_TEMPLATE = "Basic.html";

	/**
	 * Logs the whole page at info level before writing it.
	 */
	private static void writeAndOpen(final String content, final String creaturename, final JComponent mainFrame) {
		try {
			LoggingManager.info(PrintHandler.class,content);

			String title = FileLibrary.encodeIllegalCharacters(creaturename);
			title = title.replace(' ', '_');

			// File.createTempFile rejects prefixes shorter than three characters, so "" becomes
			// "___", "A" becomes "A___" and "Ox" becomes "Ox_".
			File tempFile = File.createTempFile(title.length() < 2 ? title+"___" : title+"_", ".html");
			// getBytes() encodes with the platform default charset.
			byte[] data = content.getBytes();
			FileLibrary.writeDataToFile(data, tempFile);
			BrowserLauncher.openURL("file://"+tempFile.getAbsolutePath());
		}
		catch (IOException e) {
			D20LF.Dlg.showError(mainFrame, "Failed to write Creature data to HTML", e);
		}
		catch (UserVisibleException e) {
			D20LF.Dlg.showError(mainFrame, e);
		}
	}

}
