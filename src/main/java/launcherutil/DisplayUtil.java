/*
 * Converts dp to pixels at the display's density.
 */
package launcherutil;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtil {
	/**
	 * Converts density-independent pixels to pixels.
	 */
	public static float dpToPx(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// 160 dpi gives scale 1; at 480 dpi, 10 dp becomes 30 px.
		float scale = metrics.densityDpi / 160.0F;
		return (dp * scale);
	}
}
