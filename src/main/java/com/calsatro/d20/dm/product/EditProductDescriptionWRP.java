/*
 * A dialog panel for editing a product description as Markdown, with a second tab that renders it
 * to HTML in a JavaFX WebView. Typing in the text area sets a dirty flag, and the cancel handler
 * uses it to ask before edits are discarded. Switching to the preview tab reads the trimmed text
 * on the Swing thread, converts it on the JavaFX thread and loads the result. Any conversion error
 * is sent back to Swing and shown as a dialog. A layered pane floats a help button over the tabs,
 * and the button opens a non-modal Markdown cheat sheet.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.net.CookieHandler;
import java.net.CookieManager;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebView;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class EditProductDescriptionWRP extends D20OKCancelReadyPanel {

	/**
	 * The editor and the help text share this font so that Markdown columns line up.
	 */
	private static final Font MONOSPACE_FONT;
	
	static{
		MONOSPACE_FONT = new Font("monospaced", Font.PLAIN, 12);
	}
	
	private final JTextArea descriptionArea;
	
	private WebView preview;
	
	private boolean dirty;
	
	EditProductDescriptionWRP(String cachedMarkdown){
		descriptionArea = LAF.Text.area(); 
		
		descriptionArea.setFont( MONOSPACE_FONT );
		// The text is set before the listener is attached, so loading the cached Markdown does not
		// mark the panel dirty.
		descriptionArea.setText(cachedMarkdown);
		this.dirty = false;
		descriptionArea.getDocument().addDocumentListener(new ContentChangedAdapter(){
			@Override
			protected void recognizeChange() {
				dirty = true;
			}
		});
		
		final JFXPanel jfx = new JFXPanel();
		// The WebView must be built on the JavaFX thread, so preview stays null until this runs.
		// Runnables posted with runLater run in the order they were posted, so later preview loads
		// queue behind this one.
		Platform.runLater( new Runnable(){
			@Override
			public void run() {
				// This keeps the JavaFX runtime alive when its last window closes, so the embedded
				// panel can still be used afterwards.
				Platform.setImplicitExit(false);
				CookieHandler.setDefault(new CookieManager());
				preview = new WebView();
				preview.setContextMenuEnabled( false );
			      
				jfx.setScene(new Scene(preview));
			}
        });
		
		final JTabbedPane tabs = D20LF.Spcl.tabs();
		tabs.addTab("Edit Markdown", LAF.Area.sPane(descriptionArea));
		tabs.addTab("Preview HTML", jfx);
		tabs.addChangeListener( new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Index 1 is the preview tab, the second one added. Returning to the edit tab
				// triggers nothing.
				if( tabs.getSelectedIndex() == 1 ){
					final String markdown = peekDescription();
					Platform.runLater( new Runnable(){
						@Override
						public void run() {
							String html;
							try{
								html = ProductPublisherWRP.markdownToHTML( markdown );
							}catch( final UserVisibleException uve ){
								SwingUtilities.invokeLater( new Runnable(){
									@Override
									public void run() {
										D20LF.Dlg.showError(EditProductDescriptionWRP.this, uve);
									}
								});
								// When conversion fails, the error is shown on the Swing thread
								// and the preview is cleared by loading empty content.
								html = "";
							}
							preview.getEngine().loadContent( html );
						}
			        });
				}
			}
		} );
		
		setLayout(new BorderLayout());
		setBorder(D20LF.Brdr.padded(2));
		add(new Floater( tabs ),BorderLayout.CENTER);
	
		setPreferredSize(new Dimension(750,600));
		setResizable(true);
		
		setInitialFocusComponent(descriptionArea);
	}

	/**
	 * It is non-modal, so the sample Markdown can stay open beside the editor.
	 */
	private class MarkdownHelpWRP extends D20OKReadyPanel{
		
		MarkdownHelpWRP(){
			StringBuilder md = new StringBuilder();
			md.append("Heading\n=======");
			md.append("\n\nSub-heading\n-----------");
			md.append("\n\n### Another deeper heading");
			md.append("\n\nParagraphs are separated\nby a blank line.");
			md.append("\n\nText attributes *italic*, **bold**, `monospace`.");
			md.append("\n\nA [link](http://example.com).\n<<<   No space between ] and (  >>>");
			md.append("\n\nUnordered list:\n\n  * apples\n  * oranges\n  * pears");
			md.append("\n\nNumbered list:\n\n  1. apples\n  2. oranges\n  3. pears");
			
			JTextArea area = LAF.Text.area();
			area.setText( md.toString() );
			area.setFont( MONOSPACE_FONT );
			area.setName( "PopupDialogText");
			
			setLayout(new BorderLayout());
			add(area,BorderLayout.CENTER);
			
			setPreferredSize(new Dimension(400,500));
			
			setModal(false);
		}
		
		@Override
		public String getTitle() {
			return "Markdown Help";
		}
	}
	
	/**
	 * The text is trimmed, and the preview uses the same method, so leading and trailing
	 * whitespace never reaches the converter.
	 */
	String peekDescription(){
		return descriptionArea.getText().trim();
	}

	@Override
	public String getTitle() {
		return "Edit Product Description";
	}
	
	
	/**
	 * The help button sits on PALETTE_LAYER above the tabs on DEFAULT_LAYER, so it overlays the
	 * tab strip without taking layout space.
	 */
	private class Floater extends JLayeredPane{
		
		private final JComponent content;
		
		private final JButton helpButton;
		
		Floater( JComponent content ){
			this.content = content;
	    	add( content, DEFAULT_LAYER );
	    	
	    	helpButton = LAF.Button.commonSmall(new AbstractAction("Markdown Help") {
				
				@Override
				public void actionPerformed(ActionEvent ae) {
					new MarkdownHelpWRP().showDialog(EditProductDescriptionWRP.this);
				}
			});
	    	add( helpButton, PALETTE_LAYER );
		}
		
		@Override
	    public void doLayout(){
	    	// The tabs fill the whole pane, and the button keeps its preferred size pinned to the
	    	// top-right corner. For example, a width of 750 and a 110-wide button give x = 640.
	    	Dimension size = getSize();
	        content.setBounds( 0, 0, size.width, size.height );
	        
	        Dimension helpButtonSize = helpButton.getPreferredSize();
	        helpButton.setBounds(size.width - helpButtonSize.width, 0, helpButtonSize.width, helpButtonSize.height);
	    }
	}

	@Override
	protected void recognizePressedCancel() throws Exception {
		// Cancel goes ahead when nothing has changed or the user confirms; otherwise the dialog
		// stays open.
		if( dirty && ! D20LF.Dlg.showConfirmation(this, "The Description has unsaved changes that will be discarded if you cancel. Are you sure you want to cancel?") ){
			haltCancelRecognition();
		}
	}
}
