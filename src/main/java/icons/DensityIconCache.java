/*
 * Adds an in-memory layer over the file-backed IconStore that holds drawables for one density at a
 * time.
 */
package icons;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import configstore.ImageFileStore;
import launcherutil.UiUtils.Density;

import java.util.HashMap;
import java.util.Map;

// Keeps the drawables of the most recently read density in memory.
public class DensityIconCache extends IconStore {
	/**
	 * Density whose drawables fill drawableCache; null before the first read and UNKNOWN after a
	 * release, both meaning nothing is cached.
	 */
	private Density currentDensity;
	private Map<IconVariant, Drawable> drawableCache = new HashMap<>();

	public DensityIconCache(final ImageFileStore store) {
		super(store);
	}

	@Override
	public Drawable getDrawable(final Density density, final IconVariant variant) {
		if (density == currentDensity && drawableCache.containsKey(variant)) {
			return drawableCache.get(variant);
		}

		final Drawable drawable = super.getDrawable(density, variant);
		// A missing file is not cached, so the next call reads the store again.
		if (drawable == null) {
			return null;
		}

		// Moving to a new density empties the cache first, so the map never mixes entries of two
		// densities.
		if (currentDensity != density)
			releaseDensity(currentDensity);

		currentDensity = density;
		drawableCache.put(variant, drawable);
		return drawable;
	}

	@Override
	public boolean store(final Density density, final Bitmap original, final long timestamp) {
		// Drops cached drawables of this density before its files are rewritten, so later reads
		// see the new images.
		releaseDensity(density);
		return super.store(density, original, timestamp);
	}

	public void releaseDensity(final Density density) {
		if (density != currentDensity)
			return;

		currentDensity = Density.UNKNOWN;
		drawableCache.clear();
	}

	@Override
	public void remove(final Density density) {
		releaseDensity(density);
		super.remove(density);
	}
}
