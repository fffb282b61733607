/*
 * Accumulates an HTML fragment in one StringBuilder through chained calls, each appending a tag or
 * text and returning the same builder. Paired on/off methods open and close elements, so callers
 * must balance them; nothing here checks nesting. conclude hands out the text once, reset empties
 * the buffer and rearms conclude, and toString gives the current text at any time. Static helpers
 * escape text for HTML and turn a File into a URL string.
 */
package com.calsatro.lf;

import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.net.MalformedURLException;

import org.apache.commons.lang.StringEscapeUtils;

public class HTMLBuilder {

	/**
	 * Holds all markup written so far; every appending method writes here and only reset clears
	 * it.
	 */
	private final StringBuilder buffer = new StringBuilder();

	/**
	 * Set by conclude and cleared by reset; it guards only conclude, so appends after conclude
	 * still reach the buffer.
	 */
	private boolean concluded = false;

	public String conclude() {

		if (concluded)
			throw new UnsupportedOperationException("conclude may not be called repeatedly on the same tooltip");
		// A second call before reset throws; the returned String is a copy, so later appends or
		// reset do not change it.
		concluded = true;
		return new String(this.buffer);
	}

	public final boolean isEmpty() {
		return buffer.length() == 0;
	}

	public HTMLBuilder space() {
		buffer.append(' ');
		return this;
	}

	public HTMLBuilder htmlOn() {
		buffer.append("<HTML>");
		return this;
	}

	public HTMLBuilder htmlOff() {
		buffer.append("</HTML>");
		return this;
	}

	public HTMLBuilder headOn() {
		buffer.append("<head>\n");
		return this;
	}

	public HTMLBuilder headOff() {
		buffer.append("</head>\n");
		return this;
	}

	public HTMLBuilder stylesheet(final String url) {
		return append("<link href=\"").append(url).append("\" rel=\"stylesheet\"/>\n");
	}
	
	public HTMLBuilder append(final String in) {
		buffer.append(in);
		return this;
	}
	
	public HTMLBuilder append(final long in) {
		buffer.append(in);
		return this;
	}
	
	public HTMLBuilder append(final short in) {
		buffer.append(in);
		return this;
	}

	public HTMLBuilder append(final char in) {
		buffer.append(in);
		return this;
	}
	
	public HTMLBuilder boldOn() {
		buffer.append("<B>");
		return this;
	}

	public HTMLBuilder boldOff() {
		buffer.append("</B>");
		return this;
	}

	public HTMLBuilder bold(final String in) {
		boldOn();
		buffer.append(in);
		boldOff();
		return this;
	}

	public HTMLBuilder bold(final int in) {
		boldOn();
		buffer.append(in);
		boldOff();
		return this;
	}

	public HTMLBuilder italic(final String in) {
		buffer.append("<I>");
		buffer.append(in);
		buffer.append("</I>");
		return this;
	}

	public HTMLBuilder p() {
		buffer.append("<P>");
		return this;
	}

	public HTMLBuilder br() {
		buffer.append("<BR>");
		return this;
	}

	public HTMLBuilder br(final int lines) {
		// Counts down from lines, so br(3) writes three <BR> tags and a zero or negative count
		// writes none.
		for (int i = lines; i-- > 0;)
			br();
		return this;
	}

	public HTMLBuilder onCenter() {
		buffer.append("<CENTER>");
		return this;
	}

	public HTMLBuilder offCenter() {
		buffer.append("</CENTER>");
		return this;
	}

	public HTMLBuilder onDL() {
		buffer.append("<DL>");
		return this;
	}

	public HTMLBuilder offDL() {
		buffer.append("</DL>");
		return this;
	}

	public HTMLBuilder div(final String cssClass, final String content) {
		return onDiv(cssClass).append(content).offDiv();
	}

	public HTMLBuilder div(final String content) {
		return onDiv().append(content).offDiv();
	}

	public HTMLBuilder onDiv(final String className) {
		// A null class falls back to a bare <div>, which also covers div(null, content).
		if (null == className)
			return onDiv();
		return append("<div" + " class=\"").append(className).append("\">\n");
	}

	public HTMLBuilder onDiv() {
		return append("<div>\n");
	}

	public HTMLBuilder onDivRow() {
		return onDiv("row");
	}

	public HTMLBuilder offDiv() {
		buffer.append("</div>\n");
		return this;
	}
	
	public HTMLBuilder img(final String className, final String source, final String description) {
		return append("<img class=\"").append(className).append("\" src=\"").append(source).append("\" alt=\"")
				.append(description).append("\"/>");
	}

	@Deprecated
	public HTMLBuilder dd() {
		return this;
	}

	public HTMLBuilder dt() {
		buffer.append("<DT>");
		return this;
	}

	private HTMLBuilder openTag(final String tag) {
		buffer.append("<" + tag + ">");
		return this;
	}

	private HTMLBuilder closeTag(final String tag) {
		buffer.append("</" + tag + ">");
		return this;
	}

	public HTMLBuilder ulOn() {
		return openTag("UL");
	}

	public HTMLBuilder ulOff() {
		return closeTag("UL");
	}

	public HTMLBuilder olOn() {
		return openTag("OL");
	}

	public HTMLBuilder olOff() {
		return closeTag("OL");
	}

	public HTMLBuilder li() {
		return openTag("LI");
	}

	// Breaks the text into lines at the first space after every LINE_LIMIT characters.
	public HTMLBuilder fixWidth(final String TEXT) {
		final int LINE_LIMIT = 80;
		final String LINE_BREAK = "<br>";
		final String NO_LEADING_SPACE = "";
		final StringBuilder frag = new StringBuilder(128);
		// Newlines become <br> before measuring, so each one counts four characters toward the
		// limit.
		final String textFlattened = TEXT.replaceAll("\n", LINE_BREAK);
		if (textFlattened.length() > LINE_LIMIT) {
			// Text over the limit with no space at or after index 80 is kept on one line.
			int nextDelim = textFlattened.indexOf(' ', LINE_LIMIT);
			if (nextDelim < 0)
				frag.append(textFlattened);
			else {
				int offset = 0;
				final StringBuilder multiLine = new StringBuilder(256);
				while (nextDelim >= 0) {
					// Each segment runs from the previous break space up to the next one, so the
					// break space itself begins the following segment.
					final String segment = ObjectLibrary.trimTrailing(textFlattened.substring(offset, nextDelim), ObjectLibrary.WHITE_SPACE);
					if (segment.length() > 0) {
						multiLine.append(segment);
						multiLine.append(LINE_BREAK).append(NO_LEADING_SPACE).append(NO_LEADING_SPACE).append(NO_LEADING_SPACE);
					}
					offset = nextDelim;
					// The next break is the first space at least 81 characters past the last one;
					// e.g. for 100 characters with spaces at 85 and 95, the break is at 85, the
					// search then starts at 166 and finds none, so the output is the first 85
					// characters, <br>, then the last 15.
					nextDelim = textFlattened.indexOf(' ', offset + LINE_LIMIT + 1);
				}
				final String remainder = ObjectLibrary.trimTrailing(textFlattened.substring(offset), ObjectLibrary.WHITE_SPACE);
				if (remainder.length() > 0) {
					multiLine.append(remainder);
				}
				final String wrappedDesc = ObjectLibrary.trimTrailing(multiLine.toString(), ObjectLibrary.WHITE_SPACE);
				if (wrappedDesc.length() > 0)
					frag.append(wrappedDesc);
			}
		} else
			frag.append(textFlattened);
		buffer.append(frag.toString());
		return this;
	}

	public HTMLBuilder newLineToBR(final String text) {
		buffer.append( text.replaceAll("\n", "<br>") );
		return this;
	}
	
	public HTMLBuilder withPlus(final int value) {
		// Only positive values get a sign added: 3 gives +3, 0 gives 0, and -2 keeps its own
		// minus.
		if ( value > 0 ) {
			buffer.append('+');
		}
		buffer.append(value);
		return this;
	}
	
	public HTMLBuilder img(final String source ) {
		buffer.append("<img src=\"").append(source).append("\">");
		return this;
	}
	
	public void reset() {
		buffer.setLength(0);
		concluded = false;
	}

	@Override
	public String toString() {
		return buffer.toString();
	}


    public static String htmlize(String text) {
        // Null becomes an empty string instead of reaching the escaper.
        if (null == text)
            return "";
        // Every other method writes its arguments as given, so markup characters in them reach the
        // output unescaped.
        return StringEscapeUtils.escapeHtml(text);
    }

    public static String pathToFile(File in) throws UserVisibleException {
		try {
			// toURI then toURL yields a file: URL string; a MalformedURLException is rewrapped
			// with the absolute path so the message names the file.
			return in.toURI().toURL().toString();
		} catch (MalformedURLException e) {
			throw new UserVisibleException("Failed to determine path to: " + in.getAbsolutePath(), e);
		}
	}
}
