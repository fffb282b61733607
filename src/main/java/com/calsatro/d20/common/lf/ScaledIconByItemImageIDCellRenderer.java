/*
 * Renders item templates in table cells as square scaled icons. The base renderer receives the
 * image provider and a width-by-width size, and provideImage fetches the item image by the
 * template's image ID.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.util.ImageProvider;

import java.awt.Dimension;
import java.awt.Image;

public class ScaledIconByItemImageIDCellRenderer extends AbstractScaledIconImageIDCellRenderer<ItemTemplate>
{
	public ScaledIconByItemImageIDCellRenderer(final ImageProvider imageProvider, final int width)
	{
		// The single width is used for both sides, so the icon is always square.
		super(imageProvider, new Dimension(width, width));
	}

	@Override
	protected Image provideImage(final ItemTemplate template, final ImageProvider imageProvider)
	{
		return imageProvider.getItemImage(template.accessImageID());
	}
}
