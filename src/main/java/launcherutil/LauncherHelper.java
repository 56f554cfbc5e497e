/*
 * Static helpers that move the launcher's web app list, icons and a few settings in and out of
 * LauncherStorage. Items are stored as JSON by wrapping the list in a WebAppsResponse and
 * serialising it with WebAppsResponseConverter; loadItems reverses this and keeps only the web app
 * list. Icons arrive as encoded strings and become bitmaps through ImageUtils.loadBitmap, either
 * to save in an ImageFileStore or to build a drawable. recordStartupTime and getTimeSinceStartup
 * share the stored startup time.
 */
package launcherutil;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.widget.Toast;

import com.solmetro.launcher.storage.LauncherStorage;

import java.util.Collections;
import java.util.List;

import configstore.ImageFileStore;
import resourceids.ColorIds;
import com.solmetro.launcher.LauncherConfig;
import converters.WebAppsResponseConverter;
import webapps.WebApp;
import webapps.WebAppIcon;
import webapps.WebAppsResponse;

public class LauncherHelper {

    public static void recordStartupTime() {
        LauncherStorage.saveStartupTime(System.currentTimeMillis());
    }

    public static void saveItems(List<WebApp> items) {
        final String json = serializeItems(items);
        LauncherStorage.saveItems(json);
    }

    private static String serializeItems(List<WebApp> items) {
        // Only the item list matters here; the other response fields get empty or zero values and
        // are dropped again when loadItems reads getWebApps back.
        final WebAppsResponse response = new WebAppsResponse("", "", items, 0);
        return new WebAppsResponseConverter().serialize(response);
    }

    public static void setStoredIndex(int index) {
        LauncherStorage.saveIndex(index);
    }

    public static void setStoredString(String string) {
        LauncherStorage.saveString(string);
    }

    public static void setPreference(int value) {
        LauncherStorage.savePreference(value);
    }

    public static void showResultToast(boolean isSuccess) {
        final Context context = LauncherConfig.getInstance().getContext();
        // Picks one of two string resources by outcome and shows it as a long toast on the context
        // held by LauncherConfig.
        int stringRes = isSuccess ? ColorIds.ENABLED_MESSAGE: ColorIds.DISABLED_MESSAGE;
        Toast.makeText(context, stringRes, Toast.LENGTH_LONG).show();
    }

    public static void saveIcons(ImageFileStore imageFileStore, List<WebAppIcon> images) {
        for (WebAppIcon image : images) {
            final String value = image.getEncodedImage();
            // Icons with a null or empty encoded image are skipped, so no image is saved for their
            // id.
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            Bitmap bitmap = ImageUtils.loadBitmap(value);
            imageFileStore.saveImage(image.getId(), bitmap);
        }
    }

    public static List<WebApp> loadItems() {
        String json = LauncherStorage.loadItemsJson();
        // A missing or empty stored value yields an immutable empty list instead of a parse
        // attempt.
        if (json == null || json.isEmpty()) {
            return Collections.emptyList();
        }
        return parseItems(json);
    }

    private static List<WebApp> parseItems(String json) {
        return new WebAppsResponseConverter().deserialize(json).getWebApps();
    }

    private static WebApp findItemById(String id, List<WebApp> items) {
        for (WebApp item : items) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the encoded image of the first icon whose id equals key; icons with a null id never
     * match, and an empty or unmatched list gives null.
     */
    private static String findValue(String key, List<WebAppIcon> extras) {
        if (extras.isEmpty()) {
            return null;
        }
        for (WebAppIcon extra : extras) {
            if (key.equals(extra.getId())) {
                return extra.getEncodedImage();
            }
        }
        return null;
    }

    /**
     * Matches a web app when the stored list holds an item with the same id and an equal icon
     * change key, that is, its icon is unchanged.
     */
    public static class SameItemPredicate implements CollectionUtils.Predicate<WebApp> {
        private final List<WebApp> items;

        public SameItemPredicate(List<WebApp> items) {
            this.items = items;
        }

        @Override
        public Boolean apply(WebApp webApp) {
            WebApp item = findItemById(webApp.getId(), items);
            return item != null && item.getIconChangeKey().equals(webApp.getIconChangeKey());
        }
    }

    public static class IdExtractor implements CollectionUtils.Mapper<WebApp, String> {
        @Override
        public String apply(WebApp webApp) {
            return webApp.getId();
        }
    }

    /**
     * An encoded image in extras for the item's id wins over the bitmap already in the store; with
     * neither, null is returned. The store is read before the choice, even when the encoded image
     * is used.
     */
    public static BitmapDrawable getIconDrawable(WebApp item, List<WebAppIcon> extras, ImageFileStore imageFileStore) {
        final String base64 = findValue(item.getId(), extras);
        final Bitmap existingBitmap = imageFileStore.readBitmap(item.getId());

        final LauncherConfig sdk = LauncherConfig.getInstance();
        Resources res = sdk.getContext().getResources();
        if (!TextUtils.isEmpty(base64)){
            Bitmap bitmap = ImageUtils.loadBitmap(base64);
            return new BitmapDrawable(res, bitmap);
        } else {
            if (existingBitmap != null){
               return new BitmapDrawable(res, existingBitmap);
            }
        }
        return null;
    }

    /**
     * Milliseconds since the time last saved by recordStartupTime.
     */
    public static long getTimeSinceStartup() {
        return System.currentTimeMillis() - LauncherStorage.getStartupTime();
    }

}
