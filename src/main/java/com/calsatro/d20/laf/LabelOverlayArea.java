/*
 * Stacks a message label over a content component in a layered pane, and gives both the pane's
 * full bounds on every layout. EmptyTextMonitor builds such a pane around a text component. It
 * listens to the document, shows a placeholder message while the text is empty and hides it once
 * there is text. It then runs a caller-supplied callback after each change.
 */
package com.calsatro.d20.laf;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;

import java.awt.Color;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.text.JTextComponent;

public class LabelOverlayArea<C extends JComponent> extends JLayeredPane {
	private final C content;
	private final JLabel label;

	public LabelOverlayArea(C content) {
		this(content, buildRedItalic());
	}

	
	public LabelOverlayArea(C content, JLabel label) {
		this.content = content;
		this.label = label;
		
		// POPUP_LAYER sits above DEFAULT_LAYER, so the label paints over the content rather than
		// beside it.
		add(this.label, JLayeredPane.POPUP_LAYER);
		add(content, JLayeredPane.DEFAULT_LAYER);
		// The preferred size is copied once here, so later changes to the content's preferred size
		// are not reflected.
		setPreferredSize(content.getPreferredSize());
	}
	
	public C peekContent() {
		return this.content;
	}
	
	public boolean isLabelShown() {
		return this.label.isVisible();
	}
	
	public void showLabel(String message) {
		this.label.setText(message);
		
		// The text is updated every time, but validation and repaint happen only when the label
		// turns from hidden to visible.
		if(!isLabelShown()) {
			this.label.setVisible(true);
			this.validate();
			this.repaint();
		}
	}
	
	public void hideLabel() {
		if(isLabelShown()) {
			this.label.setVisible(false);
			this.validate();
			this.repaint();
		}
	}
	
	public static JLabel buildRedItalic() {
		JLabel label = LAF.Label.left("");
		label.setForeground(Color.RED);
		label.setBorder(BorderFactory.createEmptyBorder(0, 4, 1, 0));
		label = D20LF.F.goItalic(label);
		return label;
	}

	@Override
	public void doLayout() {
		super.doLayout();
		
		// Both children get the same full-size rectangle, so the label covers the content rather
		// than taking space from it.
		Rectangle rect = new Rectangle(this.getSize());
		
		this.content.setBounds(rect);
		this.label.setBounds(rect);
	}
	
	public static class EmptyTextMonitor {
		private final LabelOverlayArea<JTextComponent> area;
		private final String emptyText;
		
		private EmptyTextMonitor(LabelOverlayArea<JTextComponent> area, String emptyText) {
			this.area = area;
			this.emptyText = emptyText;
			
			// This runs once at construction so the label matches whatever text the component
			// already holds.
			refresh();
		}
		
		public static LabelOverlayArea<JTextComponent> build(JTextComponent text, String emptyText, final Runnable callback) {
	    	LabelOverlayArea<JTextComponent> area = new LabelOverlayArea<>(text);
			
	    	final EmptyTextMonitor monitor = new EmptyTextMonitor(area, emptyText);
			text.getDocument().addDocumentListener(new ContentChangedAdapter() {
				protected void recognizeChange() {
					// Text that is exactly one space is wiped with a beep. The wipe is deferred
					// because a document cannot be changed from inside its own listener
					// notification. The later setText("") fires another change, and that change
					// refreshes the label and runs the callback.
					if(text.getText().equals(" ")) {
						SwingSafe.runLater(new SafeRunnable("delay wipeout") {
							protected void safeRun() {
								D20Sound.beep();
								text.setText("");
							}
						});
						return;
					}
					
					monitor.refresh();
					callback.run();
				}
			});
			
	    	return area;
		}
		
		private void refresh() {
			if(area.peekContent().getText().equals(""))
				area.showLabel(emptyText);
			else
				area.hideLabel();
		}
	}
}
