package com.calsatro.d20.common.decision;

import java.awt.Color;

/**
 * Look of decision views.
 */
public final class DecisionLAF {

	private DecisionLAF() {
	}

	public static final class C {
		/**
		 * Faint backdrop of a box inside a decision, such as one target in a list.
		 */
		public static final Color SUBTLE_BOX = new Color(0, 0, 0, 24);

		private C() {
		}
	}
}
