/*
 * Keeps scaled ARGB copies of images keyed by a short image ID in an LRU cache bounded by the
 * constructor's capacity. All cached copies share one width and height, and a request for another
 * size empties the cache first.
 */
package com.calsatro.d20.common.util;

import com.lorbenix.common.util.SimpleLRUCache;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

public class ZoomedImageCache{

	private SimpleLRUCache lru;

	private int width,height;


	public ZoomedImageCache(final int maxCapacity) {
		lru = new SimpleLRUCache(0,maxCapacity);
		flush();
	}

	public Image cache(short imageID, Image im, int w, int h, ImageObserver observer){
		BufferedImage out = JAdvImageFactory.newImageARGB(w,h);
		
		Graphics2D g2 = (Graphics2D)out.getGraphics();
		g2.drawImage(im, 0, 0, w, h, 0, 0, im.getWidth(observer), im.getHeight(observer),observer);
		g2.dispose();
		
		// Scaling happens before the size check, so the new copy survives the flush as the first
		// entry of the new size.
		if( (width != w) || (height != h) )
			flush();
		
		lru.put(nl(imageID),out);
		
		width = w;height = h;
		
		return out;
	}

	public boolean isCached(short imageID, int w, int h) {
		// A query for another size also flushes but leaves width and height at -1, so the next
		// cache call flushes again before storing.
		if( (width != w) || (height != h) )
			flush();
		
		return lru.containsKey(nl(imageID));
	}

	public Image fetch(short imageID) {
		return (Image)lru.get(nl(imageID));
	}

	public void flush() {
		lru.clear();
		
		// -1 matches no positive size, so the first call after a flush always records a new size.
		width=-1;height=-1;
	}

	private Short nl(short id){
		return new Short(id);
	}

}
