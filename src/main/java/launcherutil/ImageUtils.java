package launcherutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * Bitmap helpers for the icons the server sends base64-encoded.
 */
public class ImageUtils {

    /** Decodes a base64-encoded image; null when the text or the image cannot be decoded. */
    public static Bitmap loadBitmap(String base64) {
        byte[] bytes;
        try {
            bytes = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
