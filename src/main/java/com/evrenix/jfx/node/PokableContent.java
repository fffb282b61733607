package com.evrenix.jfx.node;

import javafx.scene.Node;

/**
 * A generic marker interface for a mechanism that can containerize and display
 * another Node.
 *
 * This is for cases where a Node needs to be switched out.  Ex: foo pokes in
 * a Parent implementation that can provide multiple views for foo's contents.
 */
public interface PokableContent<N extends Node>
{
    /**
     * The given node is displayed in place of the one previously poked in.
     */
    void pokeContent(N node);
}
