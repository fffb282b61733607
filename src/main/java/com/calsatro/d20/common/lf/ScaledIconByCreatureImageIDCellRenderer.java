/*
 * Renders creature templates in table cells as scaled images. provideImage fetches the creature
 * image by the template's image ID for the shared base renderer. The static buildIcon overloads
 * draw the image stretched to a given size, with an optional 4-pixel border tinted by the team
 * color.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.util.ImageProvider;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import javax.swing.ImageIcon;

public class ScaledIconByCreatureImageIDCellRenderer extends AbstractScaledIconImageIDCellRenderer<CreatureTemplate>
{
	public ScaledIconByCreatureImageIDCellRenderer(final ImageProvider imageProvider)
	{
		super(imageProvider);
	}

	public static ImageIcon buildIcon(final CreatureTemplate t, final Dimension dim, final ImageProvider imageProvider, final ImageObserver io)
	{
		return buildIcon(t, dim, imageProvider, io, true);
	}

	/**
	 * Allocates a new ARGB buffer of the requested size for each call.
	 */
	public static ImageIcon buildIcon(final CreatureTemplate t, final Dimension dim, final ImageProvider imageProvider, final ImageObserver io, final boolean drawBorder)
	{
		final BufferedImage resized = JAdvImageFactory.newImageARGB(dim.width, dim.height);
		return buildIcon(t, dim, resized, imageProvider, io, drawBorder);
	}

	/**
	 * Draws into the supplied buffer, which must be at least dim in size. The returned icon wraps
	 * that same buffer.
	 */
	public static ImageIcon buildIcon(final CreatureTemplate t, final Dimension dim, final BufferedImage toScaleTo, final ImageProvider imageProvider, final ImageObserver io, final boolean drawBorder)
	{
		// The buffer is passed through washImage before any drawing.
		JAdvImageFactory.washImage(toScaleTo);

		final Graphics2D graphics = (Graphics2D) toScaleTo.getGraphics();

		// bX and bY are the coordinates of the last pixel. For a 32x32 target, both are 31.
		final int bX = dim.width - 1, bY = dim.height - 1;

		// paint scaled image
		final Image base = imageProvider.getCreatureImage(t.getImageID());
		final int bX2 = base.getWidth(io) - 1, bY2 = base.getHeight(io) - 1;
		// Maps the whole source image onto the whole target by corner coordinates, which stretches
		// it. A 64x48 image drawn to 32x32 uses source corners (0,0)-(64,48) and destination
		// corners (0,0)-(32,32). The observer io must report the image's size, or the source
		// corners are wrong.
		graphics.drawImage(base, 0, 0, bX + 1, bY + 1, 0, 0, bX2 + 1, bY2 + 1, io);

		if(drawBorder)
		{
			// paint decorative border
			graphics.setColor(D20LF.C.withAlpha(D20LF.Team.color(t.getTeam()), 170));

			// outer wall
			graphics.drawRect(0, 0, bX, bY);
			graphics.drawRect(1, 1, bX - 2, bY - 2);

			// inner wall
			graphics.drawRect(2, 2, bX - 4, bY - 4);
			graphics.drawRect(3, 3, bX - 6, bY - 6);
		}

		return new ImageIcon(toScaleTo);
	}

	@Override
	protected Image provideImage(final CreatureTemplate template, final ImageProvider imageProvider)
	{
		return imageProvider.getCreatureImage(template.getImageID());
	}
}
