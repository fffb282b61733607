/*
 * Shows an image handout decoded from raw bytes, with a dim toggle in the top-left corner that
 * switches between a best-fit view and a full-size view that can be panned by dragging. Each built
 * node decodes the bytes into one Image, and both views wrap that same Image. The local StackPane
 * subclass owns the layout and the mode switch, and the toggle's action handler calls back into it
 * once it has been constructed.
 */
package com.calsatro.d20.common.handout;

import com.ralvavia.jfx.node.D20SimpleNodeWrap;
import com.evrenix.jfx.layout.JFXLayout;
import com.evrenix.jfx.node.ImageBestFitRegion;
import com.calsatro.d20.JFXLAF;

import java.io.ByteArrayInputStream;

import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

final class ImageHandoutWrap extends D20SimpleNodeWrap{
	private final byte[] _data;
	
	ImageHandoutWrap( byte[] data ){
		_data=data;
	}

	@Override
	protected Node buildNode() {
		final Image image=new Image( new ByteArrayInputStream(_data) );
		
		final ToggleButton buttonToggle=JFXLAF.TgglBttn.Sty.lock();
		
		buttonToggle.setTooltip( new Tooltip( "Toggle between best fit and full size" ));
		// Selected means best fit, so the node opens fitted, because the Floatz constructor reads
		// this state when it sets the first view.
		buttonToggle.setSelected( true );
		
		final BorderPane area=new BorderPane();
		
		final class Floatz extends StackPane{
			Floatz( ){
				getChildren().addAll( area, buttonToggle );

				pokeMode( buttonToggle.isSelected() );
			}
			
			@Override
			protected void layoutChildren(){
				final double w=getWidth();
				final double h=getHeight();

				JFXLayout.layoutInArea( area, w, h );
						
				// The button keeps its preferred size and sits 2 pixels in from the top-left
				// corner, drawn over the image area that fills the whole pane.
				final double bW=buttonToggle.prefWidth( 0 );
				final double bH=buttonToggle.prefHeight( 0 );
				
				JFXLayout.layoutInArea( buttonToggle,
						2, 2,
						bW, bH);
			}
			
			void pokeMode( boolean locked ){
				// Each switch builds a new view node and replaces the centre with it.
				area.setCenter( locked ? fitted() : buildLocked() );
			}
			
			private Node fitted(){
				return new ImageBestFitRegion(image);
			}
			
			private Node buildLocked(){
				ImageView imageView=new ImageView(image);
				ScrollPane sPane=new ScrollPane(imageView);
				sPane.setPannable( true );
				
				return sPane;
			}
		}
		
		final Floatz floatz=new Floatz();
		
		buttonToggle.setOnAction( event -> floatz.pokeMode( buttonToggle.isSelected() ));
		
		buttonToggle.setOnMouseEntered( event -> buttonToggle.setOpacity( 1 ) );
		buttonToggle.setOnMouseExited( event -> buttonToggle.setOpacity( .30 ) );
		
		buttonToggle.setOpacity( .30 );
		
		return floatz;
	}
}
