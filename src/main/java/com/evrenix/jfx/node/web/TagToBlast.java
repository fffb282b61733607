package com.evrenix.jfx.node.web;

/**
 * Elements to remove from a loaded page: those with this tag and an attribute equal to clazz.
 */
public final class TagToBlast
{
	private final String _tag;
	private final String _clazz;

	public TagToBlast(final String tag, final String clazz)
	{
		_tag = tag;
		_clazz = clazz;
	}

	public String getTag() { return _tag; }

	public String getClazz() { return _clazz; }
}
