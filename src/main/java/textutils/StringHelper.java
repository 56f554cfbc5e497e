package textutils;

import kotlin.text.StringsKt;

/**
 * Static facade over the Kotlin text functions (kotlin.text.StringsKt): behaviour on null, empty
 * or out-of-range input is whatever those functions do. In the forms with a trailing int and
 * Object, the int is the default-argument mask: a set bit stands for an omitted argument, which
 * then takes its default (ignoreCase false, startIndex 0); the Object is unused.
 */
public final class StringHelper extends StringHelperBase {
    public static String replaceString(String str, String str2, String str3, int i, Object obj) { return StringsKt.replace(str, str2, str3, false); }
    public static boolean startsWithOption(String str, String str2, boolean z, int i, Object obj) { return StringsKt.startsWith(str, str2, (i & 4) == 0 && z); }
    public static String replaceChar(String str, char oldChar, String newVal, int i, Object input) {return StringsKt.replace(str, String.valueOf(oldChar), newVal, false);}
    public static int indexOfChar(CharSequence text, char target, int startIndex, boolean ignoreCase, int i, Object input) { return StringsKt.indexOf(text, target, (i & 4) == 0 ? startIndex : 0, (i & 8) == 0 && ignoreCase); }
    public static int indexOfString(CharSequence text, String target, int startIndex, boolean ignoreCase, int i, Object input) { return StringsKt.indexOf(text, target, (i & 4) == 0 ? startIndex : 0, (i & 8) == 0 && ignoreCase); }
    public static String replaceCharWith(String text, char oldValue, String replacement, int limit, Object input) { return StringsKt.replace(text, String.valueOf(oldValue), replacement, false); }
    public static boolean startsWithFlag(String text, String prefix, boolean ignoreCase) { return StringsKt.startsWith(text, prefix, ignoreCase); }
    public static String replaceStringWith(String text, String oldValue, String replacement, int limit, Object input) { return StringsKt.replace(text, oldValue, replacement, false); }
    public static Long parseLong(String text) { return StringsKt.toLongOrNull(text); }
    public static CharSequence trimSequence(CharSequence input) { return StringsKt.trim(input); }

}
