/*
 * Builds the DM's "Size" menu for creatures in play. It offers two triggers that shift size one
 * step (Reduce and Enlarge), then nine triggers that each set one fixed size. Every trigger walks
 * the selected creatures, casts each one to CreatureInPlay and changes its size. It then calls
 * refreshAfterSizeChange once, which tells the game its population changed and redraws the map
 * view. The triggers are inner classes, so they share accessDM() and that refresh helper with the
 * menu.
 */
package com.calsatro.d20.dm.creature.menu;

import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.menu.CreatureTrigger_Abstract;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.mac.MacHandler;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.d20.dm.game.CreatureInPlay;

import java.awt.Component;

public class JudgeMenu_Creature_Size extends JudgeMenu_Creature_Abstract {
    public JudgeMenu_Creature_Size( DM dm ) {
        super( dm );
    }

    @Override
    protected String declareName() {
        return "Size";
    }

    @Override
    protected Component[] buildItems() {
        // Array order is menu order: the two relative triggers, a null entry between the groups,
        // then the fixed sizes from smallest to largest.
        return new Component[]{
                //Reduce and Enlarge
                addTrigger( new CreatureTrigger_Reduce() ),
                addTrigger( new CreatureTrigger_Enlarge() ),
                null,

                //Sizes
                addTrigger( new CreatureTrigger_Fine() ),
                addTrigger( new CreatureTrigger_Diminutive() ),
                addTrigger( new CreatureTrigger_Tiny() ),
                addTrigger( new CreatureTrigger_Small() ),
                addTrigger( new CreatureTrigger_Medium() ),
                addTrigger( new CreatureTrigger_Large() ),
                addTrigger( new CreatureTrigger_Huge() ),
                addTrigger( new CreatureTrigger_Gargantuan() ),
                addTrigger( new CreatureTrigger_Colossal() ),
        };
    }

    private class CreatureTrigger_Reduce extends CreatureTrigger_Abstract {
        private CreatureTrigger_Reduce() {
            // Reduce takes its key from JudgeHotKeys; on any platform other than Mac the
            // accelerator is replaced with '{', while on Mac the JudgeHotKeys key stays.
            super( "Reduce", JudgeHotKeys.Creature.REDUCE, accessDM() );
            if ( !MacHandler.isMac() )
                overrideAccelerator( '{' );
            // Every trigger in this menu makes this same call after its key is settled, so all
            // size triggers share one target setting.
            assignMaxTargetsToCeiling();
        }

        @Override
        protected void trigger( AbstractCreatureInPlay[] plays ) {
            // Each element must be a CreatureInPlay or the cast throws; an empty array changes
            // nothing, but the refresh below still runs.
            for ( int i = 0; i < plays.length; i++ )
                ( (CreatureInPlay) plays[i] ).reduce();

            // The refresh runs once after the whole batch rather than once per creature.
            refreshAfterSizeChange();
        }
    }

    private class CreatureTrigger_Enlarge extends CreatureTrigger_Abstract {
        private CreatureTrigger_Enlarge() {
            // Same pattern as Reduce, with '}' as the accelerator outside Mac.
            super( "Enlarge", JudgeHotKeys.Creature.ENLARGE, accessDM() );
            if ( !MacHandler.isMac() )
                overrideAccelerator( '}' );
            assignMaxTargetsToCeiling();
        }

        @Override
        protected void trigger( AbstractCreatureInPlay[] plays ) {
            for ( int i = 0; i < plays.length; i++ )
                ( (CreatureInPlay) plays[i] ).enlarge();

            refreshAfterSizeChange();
        }
    }

    private class CreatureTrigger_Fine extends CreatureTrigger_Abstract {
        private CreatureTrigger_Fine() {
            // The fixed-size triggers pass -1 where Reduce and Enlarge pass a JudgeHotKeys
            // constant.
            super( "Fine", -1, accessDM() );
            assignMaxTargetsToCeiling();
        }

        @Override
        protected void trigger( AbstractCreatureInPlay[] plays ) {
            // Unlike reduce() and enlarge(), assignSize sets an absolute size whatever the
            // creature's current size is; the other fixed-size triggers differ only in the
            // constant.
            for ( int i = 0; i < plays.length; i++ )
                ( (CreatureInPlay) plays[i] ).assignSize( D20Rules.Size.FINE );

            refreshAfterSizeChange();
        }
    }

    private class CreatureTrigger_Diminutive extends CreatureTrigger_Abstract {
        private CreatureTrigger_Diminutive() {
            super( "Diminutive", -1, accessDM() );
            assignMaxTargetsToCeiling();
        }

        @Override
        protected void trigger( AbstractCreatureInPlay[] plays ) {
            for ( int i = 0; i < plays.length; i++ )
                ( (CreatureInPlay) plays[i] ).assignSize( D20Rules.Size.DIMINUTIVE );

            refreshAfterSizeChange();
        }
    }

    private class CreatureTrigger_Tiny extends CreatureTrigger_Abstract {
        private CreatureTrigger_Tiny() {
            super( "Tiny", -1, accessDM() );
            assignMaxTargetsToCeiling();
        }

        @Override
        protected void trigger( AbstractCreatureInPlay[] plays ) {
            for ( int i = 0; i < plays.length; i++ )
                ( (CreatureInPlay) plays[i] ).assignSize( D20Rules.Size.TINY );

            refreshAfterSizeChange();
        }
    }

    private class CreatureTrigger_Small extends CreatureTrigger_Abstract {
        private CreatureTrigger_Small() {
            super( "Small", -1, accessDM() );
            assignMaxTargetsToCeiling();
        }

        @Override
        protected void trigger( AbstractCreatureInPlay[] plays ) {
            for ( int i = 0; i < plays.length; i++ )
                ( (CreatureInPlay) plays[i] ).assignSize( D20Rules.Size.SMALL );

            refreshAfterSizeChange();
        }
    }

    private class CreatureTrigger_Medium extends CreatureTrigger_Abstract {
        private CreatureTrigger_Medium() {
            super( "Medium", -1, accessDM() );
            assignMaxTargetsToCeiling();
        }

        @Override
        protected void trigger( AbstractCreatureInPlay[] plays ) {
            for ( int i = 0; i < plays.length; i++ )
                ( (CreatureInPlay) plays[i] ).assignSize( D20Rules.Size.MEDIUM );

            refreshAfterSizeChange();
        }
    }

    private class CreatureTrigger_Large extends CreatureTrigger_Abstract {
        private CreatureTrigger_Large() {
            super( "Large", -1, accessDM() );
            assignMaxTargetsToCeiling();
        }

        @Override
        protected void trigger( AbstractCreatureInPlay[] plays ) {
            for ( int i = 0; i < plays.length; i++ )
                ( (CreatureInPlay) plays[i] ).assignSize( D20Rules.Size.LARGE );

            refreshAfterSizeChange();
        }
    }

    private class CreatureTrigger_Huge extends CreatureTrigger_Abstract {
        private CreatureTrigger_Huge() {
            super( "Huge", -1, accessDM() );
            assignMaxTargetsToCeiling();
        }

        @Override
        protected void trigger( AbstractCreatureInPlay[] plays ) {
            for ( int i = 0; i < plays.length; i++ )
                ( (CreatureInPlay) plays[i] ).assignSize( D20Rules.Size.HUGE );

            refreshAfterSizeChange();
        }
    }

    private class CreatureTrigger_Gargantuan extends CreatureTrigger_Abstract {
        private CreatureTrigger_Gargantuan() {
            super( "Gargantuan", -1, accessDM() );
            assignMaxTargetsToCeiling();
        }

        @Override
        protected void trigger( AbstractCreatureInPlay[] plays ) {
            for ( int i = 0; i < plays.length; i++ )
                ( (CreatureInPlay) plays[i] ).assignSize( D20Rules.Size.GARGANTUAN );

            refreshAfterSizeChange();
        }
    }

    private class CreatureTrigger_Colossal extends CreatureTrigger_Abstract {
        private CreatureTrigger_Colossal() {
            super( "Colossal", -1, accessDM() );
            assignMaxTargetsToCeiling();
        }

        @Override
        protected void trigger( AbstractCreatureInPlay[] plays ) {
            for ( int i = 0; i < plays.length; i++ )
                ( (CreatureInPlay) plays[i] ).assignSize( D20Rules.Size.COLOSSAL );

            refreshAfterSizeChange();
        }
    }

    /**
     * Shared by all eleven triggers: the population notice goes to the game first, then the map
     * view refreshes to show the new sizes.
     */
    private void refreshAfterSizeChange() {
        DM dm = accessDM();
        dm.accessGameNative().notifyPopulationChanged();
        dm.accessMapView().refresh();
    }


}
