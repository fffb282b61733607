/*
 * Lets a decision edit free text in a scrolling text area. demand reloads the last committed text
 * into the area and focuses it, which discards uncommitted edits; commit stores the area's text
 * and refreshes the collapsed view. accessText returns the live area content, committed or not.
 */
package com.calsatro.d20.common.console;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.decision.DecisionVCSubBody;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class DecisionSubBody_TextArea extends DecisionVCSubBody {
	private final String title;

	private final JTextArea textArea;
	/**
	 * Last committed text; it starts as the constructor argument.
	 */
	private String text;

	public DecisionSubBody_TextArea(DecisionVC containingDecision, String title,
			String text) {
		super(containingDecision, containingDecision);
		this.title = title;
		this.text = text;

		this.textArea = D20LF.T.info(this.text, 20);
	}

	public String accessText() {
		return this.textArea.getText();
	}

	protected String defineTitle() {
		return this.title;
	}

	protected JComponent buildSubBody() {
		JScrollPane scroller = LAF.Area.sPane(this.textArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroller.setPreferredSize(new Dimension(200, 200));
		return scroller;
	}

	public void demand() {
		this.textArea.setText(this.text);
		this.textArea.requestFocus();
	}

	public void commit() throws UserVisibleException, UserCancelledException {
		this.text = this.textArea.getText();

		updateCollapsedView();
	}

	protected JComponent accessCollapsedView() {
		String string = this.textArea.getText();
		// An empty text shows a placeholder prompt, so the collapsed row never renders as blank.
		if (string.length() == 0) {
			string = "click to describe";
		}
		JComponent view = D20LF.L.labelCommon(string, 2, 14);
		view.setBorder(D20LF.Brdr.padded(0, 2, 0, 2));
		PanelFactory.fixWidth(view, 10);
		view.setToolTipText(string);
		return view;
	}
}
