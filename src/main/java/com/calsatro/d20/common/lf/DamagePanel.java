/*
 * Paints a creature's damage as a coloured band rising from the bottom, then overlays one status
 * icon chosen from its death condition. paint delegates to the static paintDamage and paintStatus,
 * which other code can also call with any graphics and bounds; both resolve the condition through
 * the app's additional rules. A creature must be assigned before painting while paintEnabled is
 * true, because both painters read its template.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.rules.DeathConditionRule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class DamagePanel extends JComponent {
   private AbstractCreatureInPlay creature;
   /**
    * Read on each paint; when false only the component's own children are painted.
    */
   private volatile boolean paintEnabled;
   private final AbstractApp<?> app;

   public DamagePanel( AbstractApp<?> app ) {
      this.app = app;
      this.setLayout( new BorderLayout() );
      this.paintEnabled = true;
   }

   public int accessHP() {
      return this.creature.getTemplate().getHP();
   }

   public int accessHPMax() {
      return this.creature.getTemplate().getHPMax();
   }

   protected DamagePanel( AbstractApp<?> app, boolean paint ) {
      this( app );
      this.paintEnabled = paint;
   }

   public void setPaintAlpha( boolean alpha ) {
      this.paintEnabled = alpha;
   }

   public void assignCreature( AbstractCreatureInPlay creature ) {
      this.creature = creature;
      this.repaint();
   }

   public void paint( Graphics g ) {
      super.paint( g );
      if( this.paintEnabled ) {
         Dimension dim = this.getSize();
         paintDamage( g, dim.width, dim.height, this.creature, this.app );
         paintStatus( (Graphics2D)g, this.creature, new Rectangle( 0, 0, dim.width, dim.height ), this.app );
      }

   }

   public static void paintDamage( Graphics g, int width, int height, AbstractCreatureInPlay aciip, AbstractApp<?> app ) {
      paintDamage( g, 0, 0, width, height, aciip, app );
   }

   /**
    * damagePer is the filled fraction of the height. Full health returns without drawing; hp at or
    * below zero that is not Dead fills the whole height in the damaged colour, and Dead fills it
    * in the dying colour. Example: hpMax 20, hp 15 and height 40 give damagePer 0.25,
    * heightDamaged 30, and a 10-pixel band at the bottom.
    */
   public static void paintDamage( Graphics g, int x, int y, int width, int height, AbstractCreatureInPlay aciip, AbstractApp<?> app ) {
      CreatureTemplate creature = aciip.getTemplate();
      short hp = creature.getHP();
      short hpMax = creature.getHPMax();
      float damagePer = 1.0F;
      if( app.getAdditionalRules().getDeathCondition().resolve( app, hp, creature ) != DeathConditionRule.DeathCondition.Dead ) {
         g.setColor( D20LF.C.Creature.damaged() );
         if( hp > 0 ) {
            if( hp >= hpMax ) {
               return;
            }

            damagePer = (float)(hpMax - hp) / (float)hpMax;
         }
      } else {
         g.setColor( D20LF.C.Creature.dying() );
      }

      int heightDamaged = height - (int)((float)height * damagePer);
      g.fillRect( x, y + heightDamaged, width, height - heightDamaged );
   }

   public static void paintStatus( Graphics2D g, AbstractCreatureInPlay aciip, Rectangle dim, AbstractApp<?> app ) {
      CreatureTemplate ct = aciip.getTemplate();
      DeathConditionRule.DeathCondition condition = app.getAdditionalRules().getDeathCondition().resolve( app, ct.getHP(), ct );
      Image statusIcon = null;
      // The order sets priority: Dead, then Dying, then immobilized, then Disabled, so an
      // immobilized creature shows that icon even when also Disabled. No match draws nothing.
      if( condition == DeathConditionRule.DeathCondition.Dead )
         statusIcon = LAF.Icons.Status.DEAD;
      else if( condition == DeathConditionRule.DeathCondition.Dying )
         statusIcon = LAF.Icons.Status.DYING;
      else if( aciip.isImmobilized() )
         statusIcon = LAF.Icons.Status.IMMOBILIZED;
      else if( condition == DeathConditionRule.DeathCondition.Disabled )
         statusIcon = LAF.Icons.Status.DISABLED;

      if( statusIcon != null )
         g.drawImage( statusIcon, dim.x, dim.y, dim.width, dim.height, new JLabel() );

   }
}
