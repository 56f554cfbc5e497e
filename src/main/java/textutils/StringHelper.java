package textutils;

/**
 * Static facade: each method forwards its arguments unchanged to StringOperations, StringPrefixes
 * or StringNumbers and returns that result, so behaviour on null, empty or out-of-range input is
 * whatever the target class does.
 */
public final class StringHelper extends StringHelperBase {
    public static String replaceString(String str, String str2, String str3, int i, Object obj) { return StringOperations.replaceString(str, str2, str3, i, obj); }
    public static boolean startsWithOption(String str, String str2, boolean z, int i, Object obj) { return StringPrefixes.startsWithOption(str, str2, z, i, obj); }
    public static String replaceChar(String str, char oldChar, String newVal, int i, Object input) {return StringOperations.replaceChar(str, oldChar, newVal, i, input);}
    public static int indexOfChar(CharSequence text, char target, int startIndex, boolean ignoreCase, int i, Object input) { return StringOperations.indexOfChar(text, target, startIndex, ignoreCase, i, input); }
    public static int indexOfString(CharSequence text, String target, int startIndex, boolean ignoreCase, int i, Object input) { return StringOperations.indexOfString(text, target, startIndex, ignoreCase, i, input); }
    public static String replaceCharWith(String text, char oldValue, String replacement, int limit, Object input) { return StringOperations.replaceCharWith(text, oldValue, replacement, limit, input); }
    public static boolean startsWithFlag(String text, String prefix, boolean ignoreCase) { return StringPrefixes.startsWithFlag(text, prefix, ignoreCase); }
    public static String replaceStringWith(String text, String oldValue, String replacement, int limit, Object input) { return StringOperations.replaceStringWith(text, oldValue, replacement, limit, input); }
    public static Long parseLong(String text) { return StringNumbers.parseLong(text); }
    public static CharSequence trimSequence(CharSequence input) { return StringOperations.trimSequence(input); }

}
