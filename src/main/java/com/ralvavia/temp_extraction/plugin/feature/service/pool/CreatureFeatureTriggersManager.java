package com.ralvavia.temp_extraction.plugin.feature.service.pool;

import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.d20.common.item.ItemTemplate;
import com.teamdev.jxbrowser.js.JsAccessible;

import java.io.Serializable;
import java.util.Map;

@JsAccessible
public class CreatureFeatureTriggersManager implements Serializable {

    private CreatureTemplate owner;

    public CreatureFeatureTriggersManager (CreatureTemplate owner){
        this.owner = owner;
    }

    /**
     * Tries to consume the trigger, or fails with false if it can't.
     * - for an item, it is consumed from the owner's items.
     * - for a trait, it searches the owner's traits for one with the same id and removes it
     * - if we didn't find it, we didn't consume it
     * @param triggerToConsume the trigger to consume
     * @return true if the trigger was consumed
     */
    public boolean consumeTrigger (final FeatureTrigger triggerToConsume){
        // Items always report success; the result of consumeItem isn't checked.
        if(triggerToConsume instanceof ItemTemplate){
            owner.getItems().consumeItem((ItemTemplate) triggerToConsume);
            return true;
        }
        if(triggerToConsume instanceof GenericTrait){
            for (Map.Entry<String, GenericTrait> entry : owner.getTraits().entrySet()){
                // Traits are matched by id, not by map key, and only the first match is removed.
                if (entry.getValue().getId().equals(triggerToConsume.getId())){
                    // Returning right after the removal leaves the loop before it iterates the
                    // modified map again.
                    owner.getTraits().remove(entry.getKey());
                    return true;
                }
            }
        }
        // Other trigger types, or a trait with no matching id, return false and leave the owner
        // unchanged.
        return false;
    }

    public CreatureTemplate getOwner() {
        return owner;
    }

    public void setOwner(final CreatureTemplate owner) {
        this.owner = owner;
    }
}
