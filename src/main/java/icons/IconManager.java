/*
 * Singleton that keeps customized launcher icons in sync with the customization service and serves
 * them per density. onCustomization stores the enabled flag, deletes densities no longer offered
 * and queues stale ones by closeness to the requested density. Icons are then fetched one at a
 * time, each onIcon result being stored before fetchNextIcon runs. getIcon substitutes the nearest
 * stored density when the requested one is absent.
 */
package icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import com.solmetro.launcher.config.LauncherConfig;

import appinfo.AppInfo2;
import appinfo.AppInfoList;
import configstore.ImageFileStore;
import launcherutil.UiUtils.Density;
import launcherutil.EventBus;
import launcherutil.GdLogger;
import launcherutil.ServiceLauncher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class IconManager implements CustomizationFetcher.Callback, IconFetcher.Callback {

	// Orders densities by distance to the target (capped at two steps), then by descending enum order.
	private static class DensityComparator implements Comparator<Density> {
		private final Density target;
		public DensityComparator(final Density target) {
			this.target = target;
		}

		@Override
		public int compare(final Density a, final Density b) {
			// Enum compareTo yields the ordinal difference, so each side's distance is its
			// absolute offset capped at 2. Example with target at ordinal 2: ordinals 1 and 3 both
			// score 1 and the tie-break puts ordinal 3 first; ordinals 0 and 5 both score 2 and
			// ordinal 5 comes first.
			int res = Math.min(Math.abs(a.compareTo(target)), 2) - Math.min(Math.abs(b.compareTo(target)), 2);

			if (res == 0) {
				res = b.compareTo(a);
			}

			return res;
		}
	}

	private static class IconRequestComparator implements Comparator<AppInfo2> {
		private final DensityComparator densityComparator;

		public IconRequestComparator(final Density targetDensity) {
			densityComparator = new DensityComparator(targetDensity);
		}

		@Override
		public int compare(final AppInfo2 r1, final AppInfo2 r2) {
			return densityComparator.compare(r1.getDensity(), r2.getDensity());
		}
	}

	private IconStore iconStore;
	private CustomizationFetcher fetcher = new CustomizationFetcher(this);
	private IconFetcher iconFetcher = new IconFetcher(this);
	private boolean serviceEnabled;

	final private boolean enabledByConfig;
	private AppInfo2 currentIcon;
	private PriorityQueue<AppInfo2> pendingIcons;
	/**
	 * Last fallback choice as (requested density, substitute); cleared whenever the stored icons
	 * change.
	 */
	private Pair<Density, Density> lastFallback = null;
	private IconRequestComparator requestComparator = null;
	/**
	 * Set while a customization request or an icon download round is in progress.
	 */
	private AtomicBoolean updating = new AtomicBoolean(false);
	private boolean customizationReceived = false;

	private static IconManager INSTANCE = new IconManager();

	private IconManager() {
		final Context context = com.solmetro.launcher.LauncherConfig.getInstance().getContext();

		enabledByConfig = isConfigured();

		iconStore = new DensityIconCache(new ImageFileStore(context, "icons"));
		serviceEnabled = LauncherConfig.isCustomizationEnabled();

		// With no server configured for the service, the feature is switched off and persisted as
		// off, and any icons left on disk are deleted.
		if (!enabledByConfig) {
			GdLogger.logWarningTagged(this, "Customization Service", "Customization service not configured for this environment. Clear customization data if available");
			LauncherConfig.saveCustomizationEnabled(serviceEnabled = false);
			iconStore.clearAll();
		}
	}

	private boolean isConfigured() {
		return !ServiceLauncher.getServers("com.garrobex.gdservice.launcher-customization").isEmpty();
	}

	private Density findFallbackDensity(final Density targetDensity) {
		// Reuses the previous answer while the same density is asked for and the substitute is
		// still stored, avoiding a sort on every icon lookup.
		if (lastFallback != null && lastFallback.first == targetDensity) {
			Density previous = lastFallback.second;
			if (iconStore.hasVersion(previous)) {
				return previous;
			}
		}

		lastFallback = buildFallbackPair(targetDensity);

		return lastFallback == null ? Density.UNKNOWN : lastFallback.second;
	}

	private void startUpdate(final PriorityQueue<AppInfo2> requests) {
		if (requests.isEmpty()) {
			return;
		}

		updating.set(true);
		pendingIcons = requests;
		GdLogger.logWarningTagged(this, "Customization Service", "Icon set update started");
		fetchNextIcon();
	}

	private Pair<Density, Density> buildFallbackPair(final Density targetDensity) {
		if (iconStore.isEmpty()) {
			return null;
		}

		final List<Density> densities = new ArrayList<>(iconStore.getKnownDensities());

		Collections.sort(densities, new DensityComparator(targetDensity));

		return new Pair<>(targetDensity, densities.get(0));
	}

	private void fetchNextIcon() {
		if (pendingIcons.isEmpty()) {
			GdLogger.logWarningTagged(this, "Customization Service", "Icon set update finished");
			updating.set(false);
			return;
		}

		// Polling follows the queue comparator, so the density closest to the requested one is
		// downloaded first; the next poll happens only after onIcon handles this one.
		currentIcon = pendingIcons.poll();

		GdLogger.logWarningTagged(this, "Customization Service", "Start fetching icon " + currentIcon.getName());
		iconFetcher.fetch(currentIcon.getUri());
	}

	private void notifyIconsChanged() {
		// Dropping the cached fallback forces it to be recomputed against the new set of stored
		// densities.
		lastFallback = null;
		EventBus.postEvent(new EventBus.Event("customization_icon_update"));
	}

	public static IconManager getInstance() {
		return INSTANCE;
	}

	public boolean isAwaitingCustomization() {
		return enabledByConfig && !customizationReceived;
	}

	public Drawable getIcon(Density density, final IconStore.IconVariant iconState) {
		if (!iconStore.hasVersion(density)) {
			final Density fallbackDensity = findFallbackDensity(density);
			GdLogger.logWarningTagged(this, "Customization Service", "Icon with required density " + density + " doesn't exists, using " + fallbackDensity + " as fallback");

			density = fallbackDensity;
		}

		if (density == Density.UNKNOWN) {
			return null;
		}

		return iconStore.getDrawable(density, iconState);
	}

	public boolean isEnabled() {
		return enabledByConfig && serviceEnabled;
	}

	public synchronized void requestCustomization(final Density requestDensity) {
		// Skips while a round is running, after customization data has arrived once, or when no
		// server is configured.
		if (updating.get() || !isAwaitingCustomization()) {
			return;
		}

		updating.set(true);
		requestComparator = new IconRequestComparator(requestDensity);
		fetcher.fetch();
	}

	@Override
	public void onCustomization(final AppInfoList data) {
		// A failed fetch clears the flag without setting customizationReceived, so a later
		// requestCustomization tries again.
		if (data == null) {
			updating.set(false);
			return;
		}

		customizationReceived = true;

		final boolean wasEnabled = serviceEnabled;
		LauncherConfig.saveCustomizationEnabled(serviceEnabled = data.isEnabled());

		if (!serviceEnabled && wasEnabled) {
			GdLogger.logWarningTagged(this, "Customization Service", "Customization service disabled");
			EventBus.post(serviceEnabled, "customization_state_changed");
		}

		if (!serviceEnabled) {
			return;
		}

		// PriorityQueue rejects an initial capacity below 1, hence the floor for an empty list.
		final PriorityQueue<AppInfo2> requests = new PriorityQueue<>(Math.max(data.getInfos().size(), 1), requestComparator);
		// Starts with every stored density and strikes out each one the service still lists, and
		// what remains is deleted. Example: stored {A, B} and offered {B, C} leave {A} to remove,
		// and C is queued if isStale reports it.
		final Set<Density> removedResolutions = new HashSet<>(iconStore.getKnownDensities());
		GdLogger.logWarningTagged(this, "Customization Service", "Customization icon set update started");
		for (final AppInfo2 iconDescription : data.getInfos()) {
			removedResolutions.remove(iconDescription.getDensity());
			// Only densities with no stored version or an older timestamp are queued.
			if (iconStore.isStale(iconDescription.getDensity(), iconDescription.getTimeStamp())) {
				requests.add(iconDescription);
			}
		}

		GdLogger.logWarningTagged(this, "Customization Service", "Customization icon set update : added/updated " + requests.size() + "; removed " + removedResolutions.size() + ";");

		if (!removedResolutions.isEmpty()) {
			iconStore.removeAll(removedResolutions);
			notifyIconsChanged();
		}

		startUpdate(requests);
	}

	@Override
	public void onIcon(final AppInfo2 appInfo) {
		// A failed or imageless response skips this icon and moves on, so one bad icon does not
		// stop the round.
		if (appInfo == null || appInfo.getImage() == null) {
			GdLogger.logDebugTagged(this, "Customization Service", "Request for icon " + currentIcon.getName() + " failed");
			fetchNextIcon();
			return;
		}

		GdLogger.logWarningTagged(this, "Customization Service", "Request for icon " + currentIcon.getName() + " succeeded");
		// The image arrives as Base64-encoded bytes; decodeByteArray returns null when they are
		// not a decodable image.
		final byte[] bytes = android.util.Base64.decode(appInfo.getImage(), android.util.Base64.DEFAULT);
		final Bitmap decodedByte = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

		if (decodedByte == null) {
			GdLogger.logDebugTagged(this, "Customization Service", "Decoding from Base64 for " + currentIcon.getName() + " failed.");
		} else if (iconStore.store(appInfo.getDensity(), decodedByte, appInfo.getTimeStamp())) {
			notifyIconsChanged();
		} else {
			GdLogger.logDebugTagged(this, "Customization Service", "Storing icon " + currentIcon.getName() + " failed.");
		}

		fetchNextIcon();
	}
}
