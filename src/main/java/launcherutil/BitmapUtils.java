/*
 * Bitmap helpers that each return a new bitmap: a half-transparent copy, a decode from Base64
 * text, and a circular crop drawn through CircleDrawable at the source's own size.
 */
package launcherutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Base64;

public class BitmapUtils {
    public static Bitmap halfOpacityCopy(Bitmap src) {
        Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        // 128 of 255 halves each pixel's alpha, so a pixel at alpha 200 ends up at about 100.
        paint.setAlpha(128);
        canvas.drawBitmap(src, 0, 0, paint);
        return output;
    }

    public static Bitmap decodeBase64Bitmap(String base64Encoded) {
        byte[] decodedString = Base64.decode(base64Encoded, Base64.DEFAULT);
        // Returns null if the decoded bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    public static Bitmap toCircle(Bitmap src) {
        CircleDrawable circleDrawable = new CircleDrawable(src);
        int width = circleDrawable.getIntrinsicWidth();
        int height = circleDrawable.getIntrinsicHeight();
        // Draw the drawable onto a new bitmap of the same size
        Bitmap circleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circleBitmap);
        // With CircleDrawable's default zero border the oval fills the whole bitmap, and the
        // corners outside it stay transparent.
        circleDrawable.setBounds(0, 0, width, height);
        circleDrawable.draw(canvas);
        return circleBitmap;
    }
}
