/*
 * Edits a dice expression laid out as count "d" sides "+" modifier, each in a text field with its
 * own tumbler. Typing goes through the shared TextFieldCapture, which parses all three fields into
 * the held Dice and notifies change listeners only when every field parses. Tumbler clicks go the
 * other way: the Dice is adjusted first and, if it accepts the step, its new value is written back
 * into the field; a refused step beeps. resolveDice hands out a copy, so callers never hold the
 * panel's working Dice.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.dice.Dice;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;
import com.lorbenix.jadvanced.panel.ChangeEventPanel;

import java.awt.Font;
import java.awt.Toolkit;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class DicePanel_Simple extends ChangeEventPanel {
   private Dice dice;
   private D20TextFieldWithTumbler numField;
   private D20TextFieldWithTumbler sidesField;
   private D20TextFieldWithTumbler modField;
   private JLabel dLabel;
   private JLabel plusLabel;

   public DicePanel_Simple() {
      this( new Dice( 1, 6 ) );
   }

   public DicePanel_Simple( Dice dice ) {
      this( dice, true );
   }

   public DicePanel_Simple( Dice dice, boolean newInstance ) {
      // With newInstance true the panel edits its own copy and the caller's Dice stays untouched;
      // false makes edits land on the caller's object.
      this.dice = newInstance ? new Dice( dice ) : dice;
      this.buildContent();
   }

   protected void buildContent() {
      int fontSize = 16;
      // One listener instance is attached to all three fields, so an edit in any field re-reads
      // all of them.
      TextFieldCapture textFieldCapture = new TextFieldCapture();
      JTextField numText = this.buildContent_Text( Integer.toString( this.dice.getNum() ), fontSize, textFieldCapture, false );
      this.numField = new D20TextFieldWithTumbler( numText, 1, new NumTumbler() );
      JTextField sidesText = this.buildContent_Text( Integer.toString( this.dice.getSides() ), fontSize, textFieldCapture, false );
      this.sidesField = new D20TextFieldWithTumbler( sidesText, 1, new SidesTumbler() );
      // Only the modifier field accepts negative values; count and sides use the non-negative
      // field.
      JTextField modText = this.buildContent_Text( Integer.toString( this.dice.getMod() ), fontSize, textFieldCapture, true );
      this.modField = new D20TextFieldWithTumbler( modText, 1, new ModTumbler() );
      this.dLabel = D20LF.L.labelCommon( "d", fontSize );
      this.plusLabel = D20LF.L.labelCommon( "+", fontSize );
      this.setOpaque( false );
      this.setLayout( new BoxLayout( this, BoxLayout.X_AXIS ) );
      this.add( this.numField );
      this.add( this.dLabel );
      this.add( this.sidesField );
      this.add( this.plusLabel );
      this.add( this.modField );
   }

   public Dice resolveDice() {
      return new Dice( this.dice );
   }

   /**
    * Parses the current text; empty or non-numeric text becomes a UserVisibleException carrying a
    * message meant for the user.
    */
   public int accessNum() throws UserVisibleException {
      try {
         return Integer.parseInt( this.numField.getText() );
      } catch( NumberFormatException e ) {
         throw new UserVisibleException( "Number of dice must have a valid value." );
      }
   }

   /**
    * Writes the value into the field and notifies listeners directly, without re-reading the other
    * fields.
    */
   public void updateNum( int num ) {
      this.numField.setText( Integer.toString( num ) );
      this.notifyChangeListeners();
   }

   public int accessSides() throws UserVisibleException {
      try {
         return Integer.parseInt( this.sidesField.getText() );
      } catch( NumberFormatException e ) {
         throw new UserVisibleException( "Sides of dice must have a valid value." );
      }
   }

   public void updateSides( int sides ) {
      this.sidesField.setText( Integer.toString( sides ) );
      this.notifyChangeListeners();
   }

   public int accessMod() throws UserVisibleException {
      int value;
      try {
         value = Integer.parseInt( this.modField.getText() );
      } catch( NumberFormatException e ) {
         throw new UserVisibleException( "Modifer must have a valid value." );
      }

      return value;
   }

   public void updateMod( int mod ) {
      this.modField.setText( Integer.toString( mod ) );
      this.notifyChangeListeners();
   }

   protected JTextField buildContent_Text( String text, int fontSize, TextFieldCapture capture, boolean signed ) {
      JTextField field = signed ? D20LF.T.fieldAnyInt( text, fontSize ) : D20LF.T.fieldNonNegInt( text, fontSize );
      field.setColumns( 2 );
      field.setHorizontalAlignment( JTextField.RIGHT );
      field.getDocument().addDocumentListener( capture );
      return field;
   }

   public void setFont( Font font ) {
      super.setFont( font );
      // Guards calls that arrive before buildContent has created the fields and labels.
      if( this.numField != null ) {
         this.numField.setFont( font );
         this.sidesField.setFont( font );
         this.modField.setFont( font );
         this.dLabel.setFont( font );
         this.plusLabel.setFont( font );
      }

   }

   public void setEnabled( boolean newValue ) {
      super.setEnabled( newValue );
      if( this.numField != null ) {
         this.numField.setEnabled( newValue );
         this.sidesField.setEnabled( newValue );
         this.modField.setEnabled( newValue );
      }

   }

   public void requestFocus() {
      this.numField.requestFocus();
   }

   /**
    * True only when all three fields parse as integers; it applies no range check of its own.
    */
   public boolean willResolve() {
      try {
         this.accessNum();
         this.accessSides();
         this.accessMod();
         return true;
      } catch( UserVisibleException e ) {
         return false;
      }
   }

   private class ModTumbler implements D20TumblerListener {
      public void recognizeTumblerDelta( int delta ) {
         // changeMod decides whether the step is allowed; on success the field shows the Dice's
         // value rather than old text plus delta, keeping field and Dice in step.
         if( DicePanel_Simple.this.dice.changeMod( delta ) ) {
            DicePanel_Simple.this.updateMod( DicePanel_Simple.this.dice.getMod() );
            DicePanel_Simple.this.modField.recognizeTumblerActivity();
         } else {
            Toolkit.getDefaultToolkit().beep();
         }

      }
   }

   private class SidesTumbler implements D20TumblerListener {
      public void recognizeTumblerDelta( int delta ) {
         if( DicePanel_Simple.this.dice.changeSides( delta ) ) {
            DicePanel_Simple.this.updateSides( DicePanel_Simple.this.dice.getSides() );
            DicePanel_Simple.this.sidesField.recognizeTumblerActivity();
         } else {
            Toolkit.getDefaultToolkit().beep();
         }

      }
   }

   private class NumTumbler implements D20TumblerListener {
      public void recognizeTumblerDelta( int delta ) {
         if( DicePanel_Simple.this.dice.changeNum( delta ) ) {
            DicePanel_Simple.this.updateNum( DicePanel_Simple.this.dice.getNum() );
            DicePanel_Simple.this.numField.recognizeTumblerActivity();
         } else {
            Toolkit.getDefaultToolkit().beep();
         }

      }
   }

   private class TextFieldCapture extends ContentChangedAdapter {
      /**
       * Each field is applied independently, so a valid count is stored in the Dice even when
       * sides or modifier fail to parse; failures are only logged. Listeners hear of the change
       * only if all three succeed.
       */
      protected void recognizeChange() {
         boolean contentsGood = true;

         try {
            DicePanel_Simple.this.dice.setNum( DicePanel_Simple.this.accessNum() );
         } catch( UserVisibleException e ) {
            contentsGood = false;
            LoggingManager.info( TextFieldCapture.class, e.getMessage() );
         }

         try {
            DicePanel_Simple.this.dice.setSides( DicePanel_Simple.this.accessSides() );
         } catch( UserVisibleException e ) {
            contentsGood = false;
            LoggingManager.info( TextFieldCapture.class, e.getMessage() );
         }

         try {
            DicePanel_Simple.this.dice.setMod( DicePanel_Simple.this.accessMod() );
         } catch( UserVisibleException e ) {
            contentsGood = false;
            LoggingManager.info( TextFieldCapture.class, e.getMessage() );
         }

         if( contentsGood )
            DicePanel_Simple.this.notifyChangeListeners();

      }
   }
}
