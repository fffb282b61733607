package com.lorbenix.jadvanced.document;

import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A document that only holds a number: digits, with a leading minus sign and one decimal point
 * where allowed, and at most maxLength characters in all. Edits that would break this are
 * dropped.
 */
public class NumericDocument extends PlainDocument {
	private final int maxLength;
	private final Pattern pattern;

	/**
	 * Any length, no sign.
	 */
	public NumericDocument(boolean allowDecimal) {
		this(Integer.MAX_VALUE, false, allowDecimal);
	}

	public NumericDocument(int maxLength, boolean allowNegative, boolean allowDecimal) {
		this.maxLength = maxLength;
		// Partial entries such as "-" or "." pass, so the user can type on.
		this.pattern = Pattern.compile((allowNegative ? "-?" : "") + "[0-9]*" + (allowDecimal ? "(\\.[0-9]*)?" : ""));
	}

	@Override
	public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
		if (str == null || str.isEmpty())
			return;
		String current = getText(0, getLength());
		String proposed = current.substring(0, offset) + str + current.substring(offset);
		if (accepts(proposed))
			super.insertString(offset, str, a);
	}

	@Override
	public void remove(int offset, int length) throws BadLocationException {
		String current = getText(0, getLength());
		String proposed = current.substring(0, offset) + current.substring(offset + length);
		if (accepts(proposed))
			super.remove(offset, length);
	}

	private boolean accepts(String text) {
		return text.length() <= maxLength && pattern.matcher(text).matches();
	}
}
