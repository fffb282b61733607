/*
 * Memory-bounded cache of images produced by a subclass's provideImage, keyed by a
 * category-plus-ID string. Each key maps to a one-element array holding a SoftReference. The same
 * array sits in a concurrent map used for lookups and in an access-ordered LinkedHashMap used to
 * total estimated sizes and evict the eldest keys when the budget is exceeded. The budget is the
 * maximum heap minus 200 MB, and creating the LRU map throws if that leaves less than 100 MB.
 * Loads are locked per key, so only one thread calls provideImage for a given key at a time.
 */
package com.calsatro.res;

import com.lorbenix.common.format.MemoryFormatter;
import com.calsatro.util.CryptUtil;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JLabel;

public abstract class RESImageCache<A> {
	/**
	 * Any ImageObserver works for reading dimensions; a JLabel serves as that observer.
	 */
	private static final ImageObserver _imageObserver = new JLabel();

	private final static AtomicLong _cacheSize = new AtomicLong(0);
	/**
	 * Static, so each new cache instance recomputes it in the LRU constructor for all instances.
	 */
	private static long _maxCacheSize;
	/**
	 * Example: a 1024 MB heap gives a budget of 824 MB; a 256 MB heap gives 56 MB, below the 100
	 * MB minimum, so construction fails.
	 */
	private static final long _thresholdBytes = 200 * 1024 * 1024;
	private static final long _minimumBytes = 100 * 1024 * 1024;

	@SuppressWarnings("unchecked")
	private final Map<String, SoftReference<Immy>[]> _lruCache = Collections
			.synchronizedMap(new LRU());

	@SuppressWarnings("unchecked")
	private final ConcurrentHashMap<String, SoftReference[]> _referenceCache = new ConcurrentHashMap<String, SoftReference[]>(
			2048);

	private class LRU extends
			LinkedHashMap<String, SoftReference<Immy>[]> {
		private LRU() {
			// Access order is on, but only put is used on this map here, so the order follows when
			// each key was last loaded.
			super(2048, 0.75f, true);

			long max = Runtime.getRuntime().maxMemory();
			// Clamped at zero when the heap is smaller than the threshold.
			_maxCacheSize = Math.max(0, max - _thresholdBytes);
			String report = "Max avail for image cache: "
					+ MemoryFormatter.parse(_maxCacheSize)
					+ ", Minimum needed: "
					+ MemoryFormatter.parse(_minimumBytes)
					+ ", Theshold: "
					+ MemoryFormatter.parse(_thresholdBytes)
					+ ", Max memory: "
					+ MemoryFormatter.parse(max);
			if (_maxCacheSize < _minimumBytes) {
				throw new RuntimeException("Not enough memory for loading images ("
						+ report + "). Please increase max heap and try again");
			}
			LoggingManager.info(RESImageCache.class, report);
		}

		private long totalSize(Set<Map.Entry<String, SoftReference<Immy>[]>> set) {
			long size = 0;
			for (Iterator<Map.Entry<String, SoftReference<Immy>[]>> iter = set.iterator(); iter
					.hasNext();) {
				Map.Entry<String, SoftReference<Immy>[]> e = iter.next();
				// Entries with no reference or a cleared one are removed from both maps while
				// summing, so the total counts live images only.
				boolean abort = true;

				SoftReference<Immy>[] entry = e.getValue();
				if (entry[0] != null) {
					Immy immy = entry[0].get();
					if (null != immy) {
						size += immy._size;
						abort = false;
					}
				}
				if (abort) {
					iter.remove();
					_referenceCache.remove(e.getKey());
					LoggingManager.info(RESImageCache.class,
							"##SoftRef cache miss for Immy: " + e.getKey());
				}
			}
			// The recomputed total is published for the log line in getCachedImage.
			_cacheSize.set(size);
			return size;
		}

		@Override
		protected final boolean removeEldestEntry(
				Map.Entry<String, SoftReference<Immy>[]> eldest) {
			// Keys are copied first because the loop removes from this map, and the total is
			// recomputed on each pass. Example: at 900 MB against an 824 MB budget, eldest keys
			// are removed one by one until the total is at or below 824 MB or the keys run out.
			Iterator<String> iter = new ArrayList<String>(keySet()).iterator();
			long size = 0;
			boolean removed = false;
			while (iter.hasNext() && (size = totalSize(entrySet())) > _maxCacheSize) {
				String key = iter.next();
				LoggingManager.info(RESImageCache.class, "cacheSize: "
						+ MemoryFormatter.parse(size) + " over limit "
						+ MemoryFormatter.parse(_maxCacheSize)
						+ ". Removing eldest image: " + key);
				remove(key);
				_referenceCache.remove(key);
				removed = true;
			}
			if (removed) {
				LoggingManager.info(RESImageCache.class, "cacheSize after removals: "
						+ MemoryFormatter.parse(size));
			}
			// Eviction is done above, so LinkedHashMap is told not to remove anything more.
			return false;
		}
	};

	private static class Immy {
		private final Image _image;
		private final long _size;

		private Immy(Image image) {
			_image = image;
			// Estimates four bytes per pixel: 1000 by 800 gives 3,200,000 bytes.
			_size = image.getWidth(_imageObserver)
					* image.getHeight(_imageObserver) * 4;
		}

		private Image getImage() {
			return _image;
		}
	}

	protected abstract Image provideImage(A argument);

	public final void flushCache() {
		LoggingManager.info(RESImageCache.class, "Flushing image cache.  Flushing "
				+ _lruCache.size() + " images.");
		synchronized (_lruCache) {
			_lruCache.clear();
			_referenceCache.clear();
		}
	}

	/**
	 * Category and ID are joined with no separator, so "map" and 12 give "map12"; category must
	 * not be null, since its length is read.
	 */
	static public String buildKey(String category, short id) {
		final StringBuilder stringBuilder = new StringBuilder(category.length() + 4
				+ 1 + 1);
		stringBuilder.append(category);
		stringBuilder.append(id);
		return stringBuilder.toString();
	}

	private final Image getCachedImage(String key, A argument, boolean loadIfMissing) {
		// Lock-free first look; the holder is created only when loading is allowed.
		SoftReference<Immy>[] entry = _referenceCache.get(key);

		if (entry == null) {
			if (loadIfMissing) {
				synchronized (_lruCache) {
					// Rechecked under the lock so that concurrent callers for a new key share one
					// holder array.
					if ((entry = _referenceCache.get(key)) == null) {
						entry = new SoftReference[1];
						_referenceCache.put(key, entry);
					}
				}
			} else {
				return null;
			}
		}
		boolean missed = false;
		if (entry[0] != null) {
			Immy immy = entry[0].get();
			if (immy != null) {
				return immy.getImage();
			}
			missed = true;
			LoggingManager.info(RESImageCache.class, "##SoftRef cache miss for key: "
					+ key);
		}
		// In lookup-only mode a cleared reference gives null without reloading.
		if (!loadIfMissing) {
			return null;
		}
		Immy immy = null;
		Image img = null;

		boolean cached = false;
		// Per-key lock: a second caller waits, then finds the image the first one stored and
		// reuses it.
		synchronized (entry) {
			if (entry[0] != null) {
				immy = entry[0].get();
				if (immy != null) {
					img = immy.getImage();
				} else if (!missed) {
					LoggingManager.info(RESImageCache.class,
							"##SoftRef cache miss for key: " + key);
				}
			}

			if (img == null) {
				img = provideImage(argument);
				immy = new Immy(img);
				entry[0] = new SoftReference<Immy>(immy);
				// The put triggers removeEldestEntry, which recomputes the total and may evict.
				_lruCache.put(key, entry);
				cached = true;
			}
		}
		if (cached) {
			// The total as last computed by an eviction check, normally the one triggered by the
			// put above.
			long cacheSize = _cacheSize.get();
			LoggingManager.info(Immy.class, "Cached Image for " + key
					+ ", imgSize: " + MemoryFormatter.parse(immy._size)
					+ ", cacheSize: " + MemoryFormatter.parse(cacheSize)
					+ ", roomLeft: "
					+ MemoryFormatter.parse(_maxCacheSize - cacheSize)
					+ ", maxCacheSize: " + MemoryFormatter.parse(_maxCacheSize));
		}
		return img;
	}

	public final Image getCachedImageOrNull(String category, short id,
			A argument) {
		// Never calls provideImage; returns null unless a live image is cached.
		return getCachedImage(buildKey(category, id), argument, false);
	}

	/**
	 * The key must match buildKey's form for the lookup-only variant to find the same entry.
	 */
	public final Image getCachedImageForceLoad(String key, A argument) {
		return getCachedImage(key, argument, true);
	}

	public final Image getCachedImageForceLoad(String category, short id,
			A argument) {
		return getCachedImageForceLoad(buildKey(category, id), argument);
	}

	static public byte[] loadFile(File source, String key) throws IOException {
		LoggingManager.debug(RESImageCache.class, "Loading file: " + source
				+ " with decryptKey: " + (key != null ? "****" : null));
		// With a key, the file is decrypted; the key is masked as **** in the log.
		return (key != null) ? CryptUtil.decrypt(source, key)
				: FileLibrary.getBytesFromSmallFile(source);
	}

	/**
	 * toString uses buildKey, so a CatId prints the same string the cache uses as its key.
	 */
	static public class CatId {
		final public String category;
		final public short id;

		public CatId(String category, short id) {
			this.category = category;
			this.id = id;
		}

		@Override
		public String toString() {
			return buildKey(category, id);
		}
	}
}
