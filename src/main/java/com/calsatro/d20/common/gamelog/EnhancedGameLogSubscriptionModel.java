/*
 * Holds a display name and the set of channel names one log view shows; a new model subscribes to
 * every channel in CHANNELS. Being Serializable lets the edit form deep-copy it, and mimic copies
 * a model back. Lookups ignore case, while add and remove match exactly.
 */
package com.calsatro.d20.common.gamelog;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class EnhancedGameLogSubscriptionModel implements Serializable {
    private String name;
    private Set<String> subscribedChannels = new HashSet<String>();

    public EnhancedGameLogSubscriptionModel() {
        for (final String channel : GameLogEntry.Type.CHANNELS) {
            addChannel(channel);
        }
    }

    /**
     * The channel set is copied, so later changes to the other model's set do not reach this one.
     */
    public void mimic(final EnhancedGameLogSubscriptionModel other) {
        this.name = other.name;
        this.subscribedChannels = new HashSet<String>(other.subscribedChannels);
    }

    public void clearSubscriptions() {
        subscribedChannels.clear();
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    @Deprecated
    public Set<String> getSubscribedChannels() {
        return subscribedChannels;
    }

    @Deprecated
    public void setSubscribedChannels(final Set<String> subscribedChannels) {
        this.subscribedChannels = subscribedChannels;
    }

    public void addChannel(final String channel) {
        subscribedChannels.add(channel);
    }

    public void removeChannel(final String channel) {
        subscribedChannels.remove(channel);
    }

    public boolean isSubscribedToAny() {
        return !subscribedChannels.isEmpty();
    }

    /**
     * Scans the set comparing lower-cased names, so "Combat" matches a stored "combat"; a null
     * channel throws NullPointerException.
     */
    public boolean isSubscribedTo(final String channel) {
        final String lowercaseCurrent = channel.toLowerCase();
        for (final String current : subscribedChannels) {
            if (current.toLowerCase().equals(lowercaseCurrent)) {
                return true;
            }
        }
        return false;
    }
}
