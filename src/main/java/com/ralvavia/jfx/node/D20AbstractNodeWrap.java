package com.ralvavia.jfx.node;

import javafx.scene.Node;

/**
 * Builds a node of the given type once, when it is first asked for.
 */
public abstract class D20AbstractNodeWrap<T extends Node>
{
	private T _node;

	protected abstract T buildNode();

	public final T peekNode()
	{
		if (null == _node) {
			_node = buildNode();
		}
		return _node;
	}
}
