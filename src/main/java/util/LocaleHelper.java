/*
 * Returns the system's first preferred locale as a string such as en_GB, falling back to en_US
 * when that string is empty.
 */
package util;

import android.content.res.Resources;
import android.text.TextUtils;

public final class LocaleHelper {
    public static String getDefaultLocale() {
        String localeString = Resources.getSystem().getConfiguration()
                .getLocales().get(0).toString();

        return TextUtils.isEmpty(localeString) ? "en_US" : localeString;
    }
}
