package app.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * PackageManager lookups with int flags, for the API levels below 33 (TIRAMISU) that have no
 * ResolveInfoFlags overloads.
 */
public final class PackageManagerHelper {

    @SuppressWarnings("deprecation")
    public static ResolveInfo resolveActivityCompat(PackageManager pm, Intent intent, int flags) {
        return pm.resolveActivity(intent, flags);
    }

    @SuppressWarnings("deprecation")
    public static List<ResolveInfo> queryActivitiesCompat(PackageManager pm, Intent intent, int flags) {
        return pm.queryIntentActivities(intent, flags);
    }
}
