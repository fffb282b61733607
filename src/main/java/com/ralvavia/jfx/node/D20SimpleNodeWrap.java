package com.ralvavia.jfx.node;

import javafx.scene.Node;

/**
 * A D20AbstractNodeWrap of any node type.
 */
public abstract class D20SimpleNodeWrap extends D20AbstractNodeWrap<Node>
{
}
