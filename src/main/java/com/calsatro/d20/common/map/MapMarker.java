/*
 * A named, typed marker at a map location with a radius, colour, style, optional icon, description
 * and two creature labels. It paints itself, hit-tests against its footprint and builds an HTML
 * tooltip. Painting turns (x, y) into a pixel point through the map view, then draws an icon or a
 * filled shape whose top-left sits on that point, matching footprint(). A player owns a marker
 * when its type is PLAYER_TYPE_PREFIX followed by that player's name.
 */
package com.calsatro.d20.common.map;

import com.calsatro.d20.common.ZippedImageBinder;
import com.calsatro.d20.common.creature.CreatureLabel;
import com.calsatro.lf.HTMLTooltip;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.io.Serializable;

import javax.swing.ImageIcon;

public final class MapMarker
	implements Comparable<MapMarker>, Serializable
{
	/**
	 * Map-unit location of the marker's top-left corner; painting and footprint both extend right
	 * and down from here.
	 */
	private float x, y;
	private String name, type;
	private String description;
	private Color color = Color.RED;
	private boolean visible = true;
	@Deprecated
	private boolean descriptionVisible;
	/**
	 * Half the diameter in cells; the default MEDIUM gives 0.5, one cell across.
	 */
	private float radius = Size.MEDIUM.radius;
	/**
	 * Holds a Style id, not the enum; any value other than the ICON, SQUARE or TRIANGLE ids is
	 * painted as a circle.
	 */
	private int style = Style.ICON.id;
	private String icon = null;
	private boolean locked = false;
	private Layer layer = Layer.Above;

	/**
	 * Painted only when cells are wider than 14 pixels.
	 */
	private CreatureLabel topLabel = new CreatureLabel();
	private CreatureLabel bottomLabel = new CreatureLabel();

	/**
	 * The key copies the current name and type, so renaming or retyping the marker later makes the
	 * key stop matching it.
	 */
	public MarkerKey buildKey() {
		return new MarkerKey(this);
	}
	
	public static final String PLAYER_TYPE_PREFIX = "Player:";
	
	/**
	 * Strips the prefix, e.g. "Player:Ana" gives "Ana"; callers check startsWith first.
	 */
	private static String playerNameOf(String type) {
		final int len = PLAYER_TYPE_PREFIX.length();
		return type.substring(len);
	}
	
	public boolean ownedBy(String name) {
		return type.startsWith(PLAYER_TYPE_PREFIX) && name.equals(playerNameOf(this.type));
	}
	
	/**
	 * A hidden marker is still visible when no player name is given or the player owns it, e.g.
	 * hidden "Player:Ana" shows to "Ana" but not to "Ben".
	 */
	public boolean isVisibleTo(String playerName) {
		if(this.visible)
			return true;
		
		if(null == playerName)
			return true;
		
		if(ownedBy(playerName))
			return true;
		
		return false;
	}

	public static enum Style {
		CIRCLE("Circle"),
		TRIANGLE("Triangle"),
		SQUARE("Square"),
		ICON("Icon"),
		;
		
		public final String name;
		public final int id;
		
		private Style(String name) {
			this.name = name;
			// Ids come from the shared styleCount counter in declaration order: CIRCLE 0, TRIANGLE
			// 1, SQUARE 2, ICON 3. Reordering the constants changes what stored style ints mean.
			this.id = styleCount++;
		}
		
		@Override
		public String toString() {
			return this.name;
		}
	}
	
	public static enum Size {
		FINE("Fine", 1f / 16f),
		DIM("Diminutive", 1f / 8f),
		TINY("Tiny", 1f / 4f),
		SMALL("Small", 1f / 2f),
		MEDIUM("Medium", 1),
		LARGE("Large", 2),
		HUGE("Huge", 3),
		GARG("Gargantuan", 4),
		COL("Colossal", 5);
		
		public final String name;
		public final float radius;
		
		/**
		 * The argument is a diameter in cells and is halved, so MEDIUM's 1 gives radius 0.5 and
		 * FINE's 1/16 gives 1/32.
		 */
		private Size(String name, float diameter) {
			this.name = name;
			this.radius = diameter / 2;
		}

		@Override
		public String toString() {
			return this.name;
		}
	}
	
	public static class MarkerKey
		implements Serializable
	{
		private final String name, type;

		public MarkerKey(MapMarker marker) {
			this.name = marker.name;
			this.type = marker.type;
		}
		
		/**
		 * Compares with equals, so this key's name and type must be non-null.
		 */
		public boolean matches(MapMarker marker) {
			return this.name.equals(marker.name) && this.type.equals(marker.type);
		}
		
		public boolean ownedBy(String name) {
			return type.startsWith(PLAYER_TYPE_PREFIX) && name.equals(playerNameOf(this.type));
		}
		
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer(name);
			
			sb.append(" | ").append(type);
			
			return sb.toString();
		}
	}
	
	public static enum Layer {
		Above,
		Below,
		;
	}

	/**
	 * Next style id to assign
	 */
	private static int styleCount = 0;
	
	public String getDescription()
	{
		return this.description;
	}

	@Deprecated
	public boolean isDescVisible()
	{
		return descriptionVisible;
	}

	public String getName()
	{
		return this.name;
	}

	public String getType()
	{
		return this.type;
	}

	public boolean isVisible()
	{
		return this.visible;
	}

	public float getRadius()
	{
		return this.radius;
	}

	public void setRadius(float radius)
	{
		this.radius = radius;
	}

	public float getX()
	{
		return this.x;
	}

	public float getY()
	{
		return this.y;
	}

	/**
	 * Null or empty text is stored as null, so declareTooltip leaves out the description block.
	 */
	public void assignDescription(String description)
	{
		if(description==null || description.length()<=0)
		{
			this.description=null;
			return;
		}

		this.description=description;
	}
	
	@Deprecated
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	@Deprecated
	public void setDescVisible(boolean status)
	{
		this.descriptionVisible = status;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}
	
	public void toggleVisibility()
	{
		this.visible = !this.visible;
	}
	
	public void setX(float x)
	{
		this.x = x;
	}

	public void setY(float y)
	{
		this.y = y;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer(this.name);
		
		sb.append(" | ").append(this.type);
		
		return sb.toString();
	}

	public void paintImmediate(Graphics2D g, GenericMapView map)
	{
		int tileSize = map.accessState().getPixelsPerCell();

		Point2D.Float loc = new Point2D.Float(x, y);
		Point locPoint = map.resolvePixelLocationFromMapLocation(loc);
		
		paintImmediate(g, locPoint, tileSize, radius, isVisible(), map.accessApp().accessBinder_MapMarkers(), map);
	}

	public void paintImmediate(Graphics2D g2, Point locPoint, int tileSize, float radius, boolean visible,
							   ZippedImageBinder binder, ImageObserver map)
	{
		// Works on a copy so antialiasing, translucency and stroke changes end with the dispose
		// below.
		Graphics2D g = (Graphics2D) g2.create();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			// Hidden markers are still drawn, at 0.55 opacity.
			if(!visible)
				GenericMapView.goTranslucent(g, .55f);
		
			Rectangle boundingRect;
			if(style == Style.ICON.id)
			{
				// Cell size times radius, truncated, then doubled; e.g. 32-pixel cells and radius
				// 0.5 give 16 * 2 = 32.
				int size = ((int)(tileSize * radius)) * 2;
				
				//draw the image
				ImageIcon icon = binder.accessIcon(this.icon);
				Image image = icon.getImage();
				
				int mx = locPoint.x;
				int my = locPoint.y;
				
				g.drawImage(image, mx, my, mx+size, my+size, 0, 0, icon.getIconWidth(), icon.getIconHeight(), map);

				boundingRect = new Rectangle(mx, my, size, size);
			}
			else //not icon
			{
				// At least 1 pixel, so tiny sizes on small cells still show.
				int drawRadius = Math.max((int) (tileSize * radius), 1);
				int stroke = Math.max((int) (tileSize * radius * 0.5f), 1);
				g.setStroke(new BasicStroke(stroke));
				
				Shape shape;
				
				if(style == Style.SQUARE.id)
				{
					shape = new Rectangle(locPoint.x - drawRadius, locPoint.y - drawRadius, 2 * drawRadius,
										  2 * drawRadius);
				}
				else if(style == Style.TRIANGLE.id)
				{
					int[] xCoords = {locPoint.x,
									 locPoint.x + drawRadius,
									 locPoint.x - drawRadius};
					int[] yCoords = {locPoint.y - drawRadius,
									 locPoint.y + drawRadius,
									 locPoint.y + drawRadius};
					
					shape = new Polygon(xCoords, yCoords, 3);
				}
				else
				{
					shape = new Ellipse2D.Float(locPoint.x - drawRadius, locPoint.y - drawRadius, 2 * drawRadius,
												2 * drawRadius);
				}


				// Shapes are built centred on the point, then shifted so their top-left lands on
				// it like the icon; e.g. a 32-pixel square at (100, 100) spans 84 to 116, then 100
				// to 132.
				shape = AffineTransform.getTranslateInstance(drawRadius, drawRadius).createTransformedShape(shape);
				g.setColor(this.color);
				g.fill(shape);

				boundingRect = shape.getBounds();
			}
			
			if(tileSize > 14) {
				CreatureLabel.paintLabels(g, boundingRect, tileSize, color, topLabel, bottomLabel, name);
			}
		
		g.dispose();
	}

	public boolean isBeneath(Point2D.Float loc)
	{
		return footprint().contains(loc);
	}

	/**
	 * A square of side radius * 2 with its top-left at (x, y), for every style; e.g. (3, 4) at
	 * MEDIUM spans 3 to 4 and 4 to 5.
	 */
	public Shape footprint()
	{
		float diameter = radius * 2f;
		return new Rectangle2D.Float(x, y, diameter, diameter);
	}

	public Color getColor()
	{
		return this.color;
	}

	public void setColor(Color color)
	{
		this.color = color;
	}
	
	/**
	 * Name in bold, then the type in italics if set, then the description after two line breaks if
	 * set.
	 */
	public String declareTooltip()
	{
		HTMLTooltip tip = new HTMLTooltip();
		
		tip.bold(this.name);
		
		if(null != this.type)
		{
			tip.append(' ');
			tip.italic(this.type);
		}
		
		if(null != this.description)
		{
			tip.br().br();
			tip.fixWidth(this.description);
		}
		
		return tip.conclude();
	}

	/**
	 * Orders by name alone, so same-named markers compare as equal whatever their type; names must
	 * be non-null.
	 */
	public int compareTo(MapMarker o)
	{
		return this.name.compareTo(o.name);
	}

	public void setStyle(int style)
	{
		this.style = style;
	}

	public int getStyle()
	{
		return this.style;
	}

	public String getIcon()
	{
		return icon;
	}

	public void setIcon(String icon)
	{
		this.icon = icon;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public Layer getLayer()
	{
		return layer;
	}

	public void setLayer(Layer layer)
	{
		this.layer = layer;
	}

	public CreatureLabel getTopLabel() {
		return topLabel;
	}

	public void setTopLabel(CreatureLabel label) {
		this.topLabel = label;
	}

	public CreatureLabel getBottomLabel() {
		return bottomLabel;
	}

	public void setBottomLabel(CreatureLabel label) {
		this.bottomLabel = label;
	}
}
