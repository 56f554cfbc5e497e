package location;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Location helper methods.
 */
public final class LocationUtils {

    private static boolean equalsNullable(String a, String b) {
        return (a == b) || (a != null && a.equals(b));
    }

    /**
     * Location filtering. Decides whether the new location is better than the cached one
     *
     * @param location new location
     * @param oldLocation cached location
     * @return result
     */
    public static boolean isBetterLocation(Location location, Location oldLocation) {
        // With no cached fix, any new fix wins.
        if (oldLocation == null) {
            return true;
        }
        // Times are in milliseconds, so 120000 is 2 minutes. A fix 3 minutes newer wins outright,
        // and one 3 minutes older loses, whatever their accuracy.
        final long timeDelta = location.getTime() - oldLocation.getTime();
        final boolean isSignificantlyNewer = timeDelta > 120000L;
        final boolean isSignificantlyOlder = timeDelta < -120000L;
        final boolean isNewer = timeDelta > 0;
        // check if the time difference is greater than 2 minutes; if that is the case, the new fix is definitely better
        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            // if the delta is not positive, but significantly negative, then the new location is most likely worse
            return false;
        }
        // check the accuracy difference as well
        final int accuracyDelta = (int) (location.getAccuracy() - oldLocation.getAccuracy());
        final boolean isLessAccurate = accuracyDelta > 0;
        final boolean isMoreAccurate = accuracyDelta < 0;
        final boolean isVeryInaccurate = accuracyDelta > 200;

        final boolean isFromSameProvider = equalsNullable(location.getProvider(), oldLocation.getProvider());
        // if the accuracy is better or the accuracy is a little worse and the location is more recent, return true
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else {
            // A newer but less accurate fix wins only if it comes from the same provider and is at
            // most 200 worse.
            return isNewer && !isVeryInaccurate && isFromSameProvider;
        }
    }

    /**
     * Return UTC offset in format (+/-)"HH:mm".
     *
     * @return utc offset
     */
    public static String getUtcOffset() {
        // SimpleDateFormat uses the default time zone, not the calendar's, so this is the device
        // zone's current offset.
        final Calendar mCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        final SimpleDateFormat mFormat= new SimpleDateFormat("Z", Locale.getDefault());
        final String time = mFormat.format(mCal.getTime());
        // "Z" yields sign, hours and minutes without a colon, e.g. "+0530" becomes "+05:30".
        return time.substring(0, 3) + ":" + time.substring(3, 5);
    }

}
