package com.telvovan.mobile.sa.fft;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Factory class that allows users
 * to get pre-cleared bitmaps for use drawing to.
 * 
 * Bitmap instances are managed automatically and
 * users should not maintain references between
 * calls.  Cleanup and resource usage are 
 * handled automatically.
 * 
 * A maximum number of bitmaps are stored and
 * are allocated based on the requested width and height.
 */
public class WaterfallBitmapFactory {
	
	// pixel size for width and height
	// of bitmaps.  All bitmaps will be
	// of the same size.
	protected int width = -1, height = -1;
	
	// the number of elements in the cache
	protected int size = 0;
	
	// the offset within the cache for the 
	// latest bitmap
	protected int current = 0;
	
	// storage for allocated bitmaps
	protected Bitmap[] cache = null;
	
	// lock for cache and current
	protected ReentrantLock currentLock = new ReentrantLock();
	
	/**
	 * Number of bitmaps in the ring. A bitmap handed out is cleared and handed out again after
	 * this many further calls. ARGB_8888 takes 4 bytes per pixel, so 1000x500 costs 2,000,000
	 * bytes each and 16,000,000 for all eight.
	 */
	protected int maxSize = 8;
	
	/**
	 * Initialize the bitmap cache
	 * for the current width and height.
	 */
	private void initCache()
	{
		int i;
		
		cache = new Bitmap[maxSize];
		// The ring counts as full from the start, so the size increment in
		// offsetToIndexAndIncrement does not fire after this.
		size = maxSize;
		current = 0;
		
		for(i = 0; i < cache.length; i++)
		{
			cache[i] = 
				Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			
		}
	}
	
	/**
	 * Get the next bitmap.
	 * Call to allocate a new, cleared bitmap.
	 * Caches are kept on a per-width/height basis;
	 * requesting a different size discards and
	 * re-creates the cache.
	 * 
	 * Note that the previous bitmap returned
	 * may or may not be valid.  Callers should
	 * not make assumptions about when data
	 * contained in a bitmap returned by this
	 * class will persist.  Data will persist
	 * for an unknown amount of time and the
	 * data may persist for as little as
	 * one call.
	 * 
	 * @param w the pixel width for the bitmap
	 * @param h the pixel height for the bitmap
	 * 
	 * @return a new (or reused) Bitmap instance of w x h size.
	 * 
	 */
	protected Bitmap getNext(int w, int h) 
	{
		Bitmap b;
		
		currentLock.lock();
		try {
			// A change in either dimension throws away every cached bitmap and allocates maxSize
			// new ones while the lock is held.
			if (cache == null
				|| width != w || height != h) {
				width = w; height = h; 
				initCache();
			}
			
			// Offset 1 yields current itself, which is always in range, and then advances current.
			// Successive calls cycle 0, 1, ... 7, 0.
			b = cache[offsetToIndexAndIncrement(1)];
			
			Canvas c = new Canvas(b);
			// CLEAR zeroes every pixel, alpha included, so a reused bitmap comes back fully
			// transparent.
			c.drawColor(0, PorterDuff.Mode.CLEAR);
	
		}
		finally {
			currentLock.unlock();
		}
		
		
		return b;
	}
	
	/**
	 * Set the width and height of the bitmaps
	 * that will be returned.
	 * 
	 * Will cause all bitmaps to be discarded
	 * and re-created.  Avoid calling this
	 * method unless absolutely necessary 
	 * to prevent allocation spikes.
	 * 
	 * @param w the new width for the bitmaps
	 * @param h the new height for the bitmaps
	 */
	public void setSize(float w, float h)
	{
		// The cast truncates toward zero, so 99.7 becomes 99.
		setSize((int)w, (int)h);
	}
	
	/**
	 * Set the width and height of the bitmaps
	 * that will be returned.
	 * 
	 * Will cause all bitmaps to be discarded
	 * and re-created.  Avoid calling this
	 * method unless absolutely necessary 
	 * to prevent allocation spikes.
	 * 
	 * @param w the new width for the bitmaps
	 * @param h the new height for the bitmaps
	 */
	public void setSize(int w, int h)
	{
		currentLock.lock();
		try {
			width = w;
			height = h;
			
			// Rebuilds unconditionally, even when w and h match the current size.
			initCache();
		}
		finally {
			currentLock.unlock();
		}
	}
	
	/**
	 * Get a bitmap with the specified width and height.
	 * 
	 * Convenience method calls the expanded version 
	 * of this same method.
	 * 
	 * @param w
	 * @param h
	 * @return a Bitmap of the specified width and height.
	 */
	public Bitmap createBitmap(float w, float h)
	{
		return createBitmap((int)w, (int)h);
	}
	
	/**
	 * Get a bitmap with the specified width and height.
	 * 
	 * @param w
	 * @param h
	 * @return a Bitmap of the specified width and height.
	 */
	public Bitmap createBitmap(int w, int h)
	{
		return getNext(w, h);
	}	
	
	/**
	 * Convert an offset relative to the current position
	 * into an index within the cache.
	 * 
	 * An offset of 0 refers to the most recent bitmap.
	 * 
	 * @param offset a value between 0 and the number of stored bitmaps
	 * @return index
	 */
	protected int offsetToIndex(int offset)
	{
		int actualIndex;
		currentLock.lock();
		try {
			// current already points past the bitmap handed out last, so offset 0 is current - 1.
			// With current 0 and 8 bitmaps, offset 0 gives -1 + 8 = 7.
			actualIndex = current + offset - 1;
			// fixup overflow
			if (actualIndex < 0) {
				// Only one wrap is applied, so the offset must stay within one cache length of
				// current.
				actualIndex += cache.length;
			}
			else if (actualIndex >= cache.length) {
				actualIndex -= cache.length;
			}
		
		} finally {
			currentLock.unlock();
		}
		return actualIndex;
	}
	
	/**
	 * Convert an offset relative to the current position
	 * into an index within the cache and increment
	 * the internal counters.
	 * 
	 * An offset of 0 refers to the most recent bitmap.
	 * 
	 * @param offset a value between 0 and the number of stored bitmaps
	 * @return index
	 */
	protected int offsetToIndexAndIncrement(int offset)
	{
		int actualIndex;
		currentLock.lock();
		try {
			actualIndex = current + offset - 1;
			// fixup overflow
			if (actualIndex < 0) {
				actualIndex += cache.length;
			}
			else if (actualIndex >= cache.length) {
				actualIndex = cache.length - actualIndex;
			}
		
			// adjust counters
			current++;
			// fixup current offset 
			if (current >= cache.length) {
				current = 0;
			}
			
			// keep track of the full cache size
			// so that if for some reason the size increases
			// caller can retrieve earlier bitmaps
			if (size < maxSize) {
				size++;
			}
			
		} finally {
			currentLock.unlock();
		}
		return actualIndex;
	}
	
	/**
	 * Offset 0 returns the most recently handed out bitmap, and 1 returns the oldest still in the
	 * ring.
	 */
	public Bitmap get(int i) {
		return cache[offsetToIndex(i)];
	}

}
