package com.evrenix.jfx.node.web;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * What JFXWebCommon changes in each page a web view loads: the elements it removes, and how
 * clicked links are redirected.
 */
public final class WebEngineOverride
{
	private final Optional<HyperlinkRedirect> _redirect;
	private final List<TagToBlast> _tagsToBlast;

	/**
	 * @param redirect  Null to leave links alone.
	 */
	public WebEngineOverride(final HyperlinkRedirect redirect, final TagToBlast... tagsToBlast)
	{
		_redirect = Optional.ofNullable(redirect);
		_tagsToBlast = new ArrayList<>(List.of(tagsToBlast));
	}

	public Optional<HyperlinkRedirect> getRedirect() { return _redirect; }

	public List<TagToBlast> getTagsToBlast() { return _tagsToBlast; }
}
