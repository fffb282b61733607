/*
 * Wraps content in a bordered box under a title row whose east side holds a small X button bound
 * to the given action. The constructor sets foreground and background before building the title
 * row, because buildContent_TitleAndToggle copies those colours into the label and its strip.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DeletableBinPanel extends JComponent {
   private JLabel titleLabel;

   public DeletableBinPanel( JComponent content, String title, Color foreground, Color background, Action toggleAction ) {
      this.setLayout( new BorderLayout( 4, 0 ) );
      // A 3-pixel border in the background colour frames the content in the same colour as the
      // title strip.
      this.setBorder( BorderFactory.createLineBorder( background, 3 ) );
      this.setForeground( foreground );
      this.setBackground( background );
      this.add( this.buildContent_TitleAndToggle( title, toggleAction ), "North" );
      this.add( content, "Center" );
   }

   protected JComponent buildContent_TitleAndToggle( String title, Action toggleAction ) {
      this.titleLabel = D20LF.T.labelCommon( title, 10 );
      this.titleLabel.setHorizontalAlignment( JLabel.LEFT );
      this.titleLabel.setForeground( this.getForeground() );
      JPanel pan = LAF.Area.color( this.getBackground() );
      pan.setBorder( BorderFactory.createEmptyBorder( 0, 0, 2, 0 ) );
      pan.add( this.titleLabel, "Center" );
      pan.add( LAF.Button.miniXInWrapper( toggleAction ), "East" );
      return pan;
   }

   public JLabel accessTitleLabel() {
      return this.titleLabel;
   }
}
