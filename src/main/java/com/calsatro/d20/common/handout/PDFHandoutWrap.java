/*
 * Renders a PDF handout from a byte array with a PdfDecoderFX inside a pannable scroll pane, under
 * a bar of page and scale controls. buildNode creates every control before it calls openPDF,
 * because openPDF fills the page list and opens page 1 through openPage, which reads the scale box
 * and sets both page buttons. Page changes go through the page combo box: the arrow buttons and
 * typed input change its selection, and its action handler calls openPage. If decoding fails, the
 * controls are disabled and a label takes the place of the view.
 */
package com.calsatro.d20.common.handout;

import com.ralvavia.jfx.node.D20AbstractNodeWrap;
import com.evrenix.jfx.JFXCommon;
import com.evrenix.jfx.layout.JFXLayout;
import com.evrenix.jfx.thread.JFXThread;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.util.StringConverter;

import org.apache.log4j.Logger;
import org.jpedal.PdfDecoderFX;
import org.jpedal.examples.viewer.OpenViewerFX;

public class PDFHandoutWrap extends D20AbstractNodeWrap<Parent> {
	private static final Logger lg = Logger.getLogger( PDFHandoutWrap.class );
	
	private final byte[] _data;
	
	private final PdfDecoderFX _decoder;
	
	private Group _group;
    private BorderPane _pane;    
	
    /**
     * _pageNum is 1-based and stays 0 until a page opens, and _numPages stays 0 until the document
     * decodes.
     */
    private int _pageNum;
    private int _numPages;
    private ChoiceBox<Double> _choiceScale;
    private ComboBox<Integer> _choicePage;
    private Button _buttonUp;
    private Button _buttonDown;
    
	public PDFHandoutWrap( byte[] data ){
		_data=data;
		_decoder=new PdfDecoderFX();
		_numPages=0;
		_pageNum=0;
	}

	@Override
	protected Parent buildNode() {
		_group=new Group(_decoder);
		final ScrollPane scrollPane = new ScrollPane(_group);
		scrollPane.setPannable(true);
		scrollPane.setHbarPolicy( ScrollPane.ScrollBarPolicy.AS_NEEDED );
		scrollPane.setVbarPolicy( ScrollPane.ScrollBarPolicy.AS_NEEDED );
		// Re-centres the page each time the visible area of the scroll pane changes.
		scrollPane.viewportBoundsProperty().addListener(new ChangeListener<Bounds>() {
			@Override
			public void changed(ObservableValue<? extends Bounds> ov,
					Bounds ob, Bounds nb) {
				adjustPagePosition( nb );
			}
		});
		
		_buttonUp=new Button("<");
		_buttonUp.setTooltip( new Tooltip( "Page Down" ));
		_buttonUp.setOnAction( event -> {
			// Combo items are page numbers stored at index page-1, so when page 3 is open, index 1
			// selects page 2.
			if( _pageNum > 1 )
				_choicePage.getSelectionModel().select( _pageNum - 2 );
		});
		
		_choicePage = new ComboBox<>();
		_choicePage.setEditable( true );
		_choicePage.setConverter(new StringConverter<Integer>() {
			@Override
			public String toString(Integer object) {
				return null != object ? object.toString() : "";
			}

			@Override
			public Integer fromString(String string) {
				try{
					int page = Integer.parseInt(string);
					// Typed numbers are clamped into 1.._numPages, so 0 becomes 1 and 99 in a
					// 12-page document becomes 12, while text that is not a number falls back to
					// page 1.
					if (page < 1)
						page = 1;
					if (page > _numPages)
						page = _numPages;
					return page;
				}catch(final Exception e){
					lg.warn( "Ignoring invalid input: "+string );
					return 1;
				}
			}
		});
		_choicePage.setMaxWidth( 70d );
		
		_buttonDown=new Button(">");
		_buttonDown.setTooltip( new Tooltip( "Page Up" ));
		_buttonDown.setOnAction( event -> {
			if( _pageNum < _numPages )
				_choicePage.getSelectionModel().select( _pageNum );
		});
		
		_choiceScale = new ChoiceBox<>();
		ObservableList<Double> scaleItems = _choiceScale.getItems();
		// Quarter steps are exact in binary, so the loop yields 20 values from 0.25 to 5.0 without
		// rounding drift, and 1.0 can be selected by equality.
		double s = 0.25d;
		while (s <= 5.0d) {
			scaleItems.add( Double.valueOf( s ));
			s += 0.25d;
		}
		_choiceScale.getSelectionModel().select(Double.valueOf(1.0d));
		_choiceScale.setOnAction( event -> {
				float scale = peekScale();
				// A scale change keeps the current page and lets the decoder resize to the new
				// scale.
				_decoder.setPageParameters( scale, _pageNum );
				_decoder.autosize();
		} );
		
		FlowPane controls=JFXCommon.style( new FlowPane(
				_buttonUp,
				_choicePage,
				_buttonDown,
				new Label( " Scale: " ),
				_choiceScale
		), "pane-pdf-controls" );
		
		_pane = new BorderPane(scrollPane);
		
		_pane.setTop( controls );
		
		final boolean success=openPDF();
		if(!success)
			controls.setDisable( true );
		
		return _pane;
	}

	private float peekScale() {
		return _choiceScale.getSelectionModel().getSelectedItem().floatValue();
	}

	private boolean openPDF() {
		try {
			lg.debug( "Decoding..." );
			_decoder.openPdfArray( _data );
			lg.debug( "Decoded." );
		} catch (Exception e) {
			lg.error( "Failed to decode", e );

			_pane.setCenter(new Label("Unable to open PDF"));
			return false;
		}

		_numPages = _decoder.getPageCount();
		lg.debug("Number of pages: " + _numPages);
		
		final List<Integer> pages=new ArrayList<Integer>( _numPages );
		for( int p=1; p <= _numPages; p++ ){
			pages.add( Integer.valueOf( p ) );
		}
		_choicePage.getItems().setAll( pages );
		_choicePage.getSelectionModel().selectFirst();
		
		// The handler is attached after selectFirst, so that selection does not open a page, and
		// the call below opens page 1 once.
		_choicePage.setOnAction( event -> openPage( _choicePage.getSelectionModel().getSelectedItem().intValue() ));

		openPage(1);
		

		return true;
	}

	private class PDFRegion extends BorderPane{
		private final OpenViewerFX _viewer=new OpenViewerFX( this, null );
		
		PDFRegion(){
			_viewer.setupViewer();
			
			JFXThread.runSafeLater( () -> {
				try {
					_viewer.executeCommand(10, new Object[]{new FileInputStream( "C:/Users/player/Desktop/handout.pdf")});
				} catch (Exception e) {
					lg.error( "nut", e );
				}
			});
		}
		
		@Override
		protected void layoutChildren(){
			final double width=getWidth();
			final double height=getHeight();
			
			JFXLayout.layoutInArea( _viewer.getRoot(), width, height );
		}
		
	}
	
	private void openPage(int pageNum) {
		float scale=peekScale();

		_decoder.setPageParameters( scale, pageNum );
		
		lg.debug("Page params set");
		long time = System.currentTimeMillis();
		// The wait blocks the calling thread until the page is decoded, and the elapsed time is
		// logged.
		_decoder.decodePage( pageNum );
        
		lg.debug("Waiting for decoding...");
		_decoder.waitForDecodingToFinish();
		lg.debug("Finished waiting (" + (System.currentTimeMillis() - time) + "ms).");
		
		_decoder.setPageParameters( scale, pageNum );
		
		_pageNum = pageNum;
		// The buttons at the ends of the document are disabled, so a one-page file disables both.
		_buttonUp.setDisable( _pageNum == 1 );
		_buttonDown.setDisable( _pageNum == _decoder.getPageCount() );
		
		JFXThread.runSafeLater( () -> _decoder.setPageParameters( scale, pageNum ) );
	}

	private void adjustPagePosition(Bounds nb) {
		// Half of the spare width: an 800-wide viewport and a 600-wide page give 100, and a page
		// wider than the viewport stays at 0 so its left edge can still be reached.
		double adjustment = nb.getWidth() / 2 - _group.getBoundsInLocal().getWidth() / 2;
		if( adjustment < 0 ){
			adjustment = 0;
		}
		
		_group.setTranslateX( adjustment );
	}
}
