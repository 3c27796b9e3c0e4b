/*
 * Image-loader memory cache that recycles every Bitmap dropped through remove or clear, freeing
 * its pixel memory at once.
 */
package com.talrerio.health.patient.local;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;

import java.util.Collection;

public class SafeUsingFreqLimitedMemoryCache extends UsingFreqLimitedMemoryCache {

	public SafeUsingFreqLimitedMemoryCache(int sizeLimit) {
		super(sizeLimit);
	}
	
	@Override
	public Bitmap remove(String key) {
		final Bitmap bitmap = super.remove(key);
		if (bitmap != null) {
			bitmap.recycle();
		}
		return null;
	}
	
	@Override
	public void clear() {
		// Removing key by key sends each entry through the recycling remove before the parent
		// clears its own bookkeeping.
		final Collection<String> keys = keys();
		if (keys != null) {
			for (String key : keys) {
				remove(key);
			}
		}
		super.clear();
	}
	
	@Override
	protected Bitmap removeNext() {
		final Bitmap bitmap = super.removeNext();
		return bitmap;
	}

}
