package launcherutil;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Pattern;

/** Semantic URL inspection -- predicates and manipulations. */
public class UrlUtils {
	
	private static Pattern emailPattern;
	
	/** Does it look like this is an HTTP(S) URL? */
	public static boolean isHttpUrl(final String url) {
		return (TextUtils.isEmpty(url)) ? false : _isHttpUrl(url.trim().toLowerCase(Locale.getDefault()));
	}
	private static boolean _isHttpUrl(final String url) {
		return url.startsWith("http://") || url.startsWith("https://");
	}
	
	/**
	 * Get the name of the item described at {@code url}:
	 * the last segment of its path.
	 * @return The name of a {url-shaped-thing}, or null if {@code url} is empty.
	 */
	public static String lastPathSegment(final String url) {
		// Also null when the parsed URI has no path segments.
		return (TextUtils.isEmpty(url)) ? null : Uri.parse(url).getLastPathSegment();
	}

	public static boolean isEmailAddress(final String any) {
		// Matches against the whole string, not a substring.
		return getEmailPattern().matcher(any).matches();
	}
	
	public static Pattern getEmailPattern() {
		if (null == emailPattern) {
			// COMMENTS ignores the whitespace in the pattern, so no spaces are allowed around @ or
			// the final dot. The last label must be 2 to 4 letters.
			emailPattern = Pattern.compile(
				  "[\\p{L}\\d._+-]+"									// "user" part of the email address
				+ " @ "													// at sign
				+ "[\\p{L}\\d.-]{2,}"									// domain name and maybe subdomains
				+ " \\. "												// dot
				+ "[A-Za-z]{2,4}"										// .com, .org, etc.
				, Pattern.CASE_INSENSITIVE | Pattern.COMMENTS);			// allows formatting and commenting
		}
		return emailPattern;
	}

}
