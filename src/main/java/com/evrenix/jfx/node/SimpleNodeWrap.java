package com.evrenix.jfx.node;

import javafx.scene.Node;

/**
 * Builds a node once, when it is first asked for.
 */
public abstract class SimpleNodeWrap
{
	private Node _node;

	protected abstract Node buildNode();

	public final Node peekNode()
	{
		if (null == _node) {
			_node = buildNode();
		}
		return _node;
	}
}
