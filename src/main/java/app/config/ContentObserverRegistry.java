/*
 * Registers and unregisters ContentObservers on the ContentResolver of the given context.
 */
package app.config;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;

public class ContentObserverRegistry {
    private final ContentResolver contentResolver;

    public ContentObserverRegistry(Context context) {
        this.contentResolver = context.getContentResolver();
    }

    public void unregisterObserver(ContentObserver contentObserver) {
        // Pass the same observer instance that was registered.
        contentResolver.unregisterContentObserver(contentObserver);
    }

    public void registerObserver(Uri uri, ContentObserver contentObserver) {
        // true means the observer is also notified of changes to any URI below uri, not only uri
        // itself.
        contentResolver.registerContentObserver(uri, true, contentObserver);
    }
}
