/*
 * Maps each density to the timestamp of its stored icons and writes the whole map back through
 * LauncherConfig after every put or remove.
 */
package icons;

import com.solmetro.launcher.config.LauncherConfig;

import launcherutil.UiUtils.Density;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IconTimestamps {
	final private Map<Density, Long> entries = new HashMap<>();
	public IconTimestamps(final Map<String, Long> map) {
		if (map != null) {
			for (final Map.Entry<String, Long> entry : map.entrySet()) {
				// Keys are density names parsed back to Density; a null map yields an empty set.
				entries.put(Density.parse(entry.getKey()), entry.getValue());
			}
		}
	}

	private void save() {
		LauncherConfig.saveCustomizationCacheIcons(this);
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	public void put(final Density density, final Long timestamp) {
		entries.put(density, timestamp);
		save();
	}

	public void remove(final Density density) {
		entries.remove(density);
		save();
	}

	public Map<String, Long> toMap() {
		final Map<String, Long> map = new HashMap<>();
		for (final Map.Entry<Density, Long> entry : entries.entrySet()) {
			map.put(entry.getKey().name(), entry.getValue());
		}
		return Collections.unmodifiableMap(map);
	}

	public boolean isOutdated(final Density densityName, final Long timestamp) {
		// A missing density is always outdated; otherwise only a strictly newer timestamp is.
		// Example: stored 100 gives false for 100 and true for 101.
		return !contains(densityName) || (entries.get(densityName) < timestamp);
	}

	public boolean contains(final Density density) {
		return entries.containsKey(density);
	}

	/**
	 * Returns the live key set, so it changes with later puts and removes.
	 */
	Set<Density> keys() {
		return entries.keySet();
	}
}
