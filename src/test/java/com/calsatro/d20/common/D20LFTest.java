package com.calsatro.d20.common;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class D20LFTest {

	@Test
	void theContrastingColorOfADullRedIsADullCyan() {
		Color contrast = D20LF.C.getContrastingColor(new Color(128, 64, 64));
		assertTrue(contrast.getGreen() > contrast.getRed() && contrast.getBlue() > contrast.getRed(), contrast.toString());
	}
}
