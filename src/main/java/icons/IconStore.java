/*
 * Persists custom icons per density as two PNG files, an active image and a half-opacity idle
 * copy, and records a timestamp for each stored density in IconTimestamps. The timestamp map
 * decides whether a density exists, is stale or is known, while image files are only read, written
 * or deleted by name.
 */
package icons;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.solmetro.launcher.config.LauncherConfig;

import configstore.ImageFileStore;
import launcherutil.BitmapUtils;
import launcherutil.UiUtils.Density;
import launcherutil.GdLogger;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class IconStore {
	private ImageFileStore imageStore;
	private IconTimestamps timestamps;

	public enum IconVariant {
		ACTIVE, IDLE
	}

	public IconStore(final ImageFileStore store) {
		imageStore = store;
		timestamps = LauncherConfig.getCustomizationCacheIcons();
	}

	private static String fileName(final Density density, final IconVariant variant) {
		// Locale.ROOT keeps the lowercased names identical under every device locale; the result
		// has the form icon_<density>_active.png.
		return String.format(Locale.ROOT, "icon_%s_%s.png", density.name().toLowerCase(Locale.ROOT), variant.name().toLowerCase(Locale.ROOT));
	}

	public Set<Density> getKnownDensities() {
		return Collections.unmodifiableSet(timestamps.keys());
	}

	public Drawable getDrawable(final Density density, final IconVariant variant) {
		return imageStore.readDrawable(fileName(density, variant));
	}

	// Writes the active icon and an idle variant derived from it; the timestamp is kept only if both succeed.
	public boolean store(final Density density, final Bitmap original, final long timestamp) {
		// Both written bitmaps are derived from an ARGB_8888 copy of the input.
		final Bitmap activeBitmap = original.copy(Bitmap.Config.ARGB_8888, false);
		final Bitmap idleBitmap = BitmapUtils.halfOpacityCopy(activeBitmap);
		final boolean activeStored = imageStore.saveImage(fileName(density, IconVariant.ACTIVE), activeBitmap);
		final boolean idleStored = imageStore.saveImage(fileName(density, IconVariant.IDLE), idleBitmap);

		// Without both files the timestamp is not updated, so a density that was fetched because
		// it was stale stays stale and a later round downloads it again.
		if (activeStored && idleStored) {
			GdLogger.logWarningTagged(this, "Customization Service", "Storing icon for " + density + " result : succeeded");
			timestamps.put(density, timestamp);
			return true;
		}

		GdLogger.logWarningTagged(this, "Customization Service", "Storing icon for " + density + " result : failed");
		return false;
	}

	public boolean isStale(final Density density, final long version) {
		// UNKNOWN is never reported stale, so descriptors with an unrecognised density are never
		// requested.
		if (density == Density.UNKNOWN) {
			GdLogger.logDebugTagged(this, "Customization Service", "Unknown icon resolution");
			return false;
		}

		return timestamps.isOutdated(density, version);
	}

	public void removeAll(final Collection<Density> removedResolutions) {
		for (final Density removedResolution : removedResolutions) {
			remove(removedResolution);
		}
	}

	public void remove(final Density density) {
		GdLogger.logWarningTagged(this, "Customization Service", "Clear customization icons for " + density);
		timestamps.remove(density);
		imageStore.deleteImage(fileName(density, IconVariant.ACTIVE));
		imageStore.deleteImage(fileName(density, IconVariant.IDLE));
	}

	public boolean isEmpty() {
		return timestamps.isEmpty();
	}

	public boolean hasVersion(final Density density) {
		return timestamps.contains(density);
	}

	public void clearAll() {
		// Iterating a copy is required because remove changes the timestamp map that
		// getKnownDensities views, which would break iteration over the view itself.
		removeAll(new HashSet<>(getKnownDensities()));
	}
}
