package com.calsatro.lf;

import com.calsatro.common.FileLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;

public class HTMLBundleWithTextInjector {

	private final ArrayList<String> rows = new ArrayList<String>();
	
	private String html;
	
	/**
	 * Reads row1.html, row2.html and so on from the zip and wraps them in html/body tags. The
	 * first row that fails to read ends the sequence.
	 */
	public void load(final File source) {
		// Cleared first, so a source that is not a file or has no row1 leaves accessHTML returning
		// null.
		html = null;
		rows.clear();
		
		if (!source.isFile()) {
			return;
		}
		
		rows.add("<html><body>");
		
		int i = 1;
		while(true) {
			try {
				final String row = new String(FileLibrary.ZipUtil.extractFileBytesFromArchive(source, "row" + i + ".html"));
				rows.add(row);
			} catch (ZipException e) {
				LoggingManager.debug(HTMLBundleWithTextInjector.class, "Row: " + i, e);
				if (i == 1)
					return; // do not use this resource
				else
					break;
			} catch (Exception e) {
				// Any other failure also ends the sequence, keeping the rows read so far.
				LoggingManager.warn(HTMLBundleWithTextInjector.class, "Bad row: " + i, e);
				if (i == 1)
					return; // do not use this resource
				else
					break;
			}
			i++;
		}
		
		rows.add("</body></html>");
		
		html = joinRows(rows);
	}
	
	private static String joinRows(List<String> in) {
		StringBuilder buffer = new StringBuilder();
		for(String row: in)
			buffer.append(row);
		return new String(buffer);
	}
	
	public String accessHTML() {
		return html;
	}

}
