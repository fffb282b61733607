package com.lorbenix.jadvanced.button;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JButton;

public final class ButtonFactory {
	private ButtonFactory() {
	}

	public static RepeaterButton createRepeaterButton(Icon icon) {
		return new RepeaterButton(icon);
	}

	public static JButton newTextButton(String text, Font font) {
		JButton button = new JButton(text);
		button.setFont(font);
		return button;
	}
}
