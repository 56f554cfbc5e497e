/*
 * A Drawable that paints a bitmap clipped to an oval filling its bounds, optionally ringed by a
 * stroked circle. The bitmap feeds a clamped shader on imagePaint, so drawing the oval reveals the
 * image beneath it. onBoundsChange keeps imageRect and borderRect in step with the bounds and
 * border width, and draw only reads them, so bounds must be set before drawing.
 */
package launcherutil;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class CircleDrawable extends Drawable {
	private int borderColor;
	private float borderWidth;
	private final RectF imageRect = new RectF();
	private final RectF borderRect = new RectF();

	private final Paint imagePaint = new Paint();
	private final Paint borderPaint;

	private final int intrinsicWidth;
	private final int intrinsicHeight;

	/**
	 * Mirrors borderWidth > 0 and decides both whether the image is inset and whether the ring is
	 * drawn.
	 */
	private boolean hasBorder;

	public CircleDrawable(final Bitmap bitmap) {
		imagePaint.setAntiAlias(true);
		imagePaint.setDither(true);
		imagePaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP));

		this.borderPaint = new Paint();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(true);
		borderPaint.setDither(true);
		borderPaint.setStrokeJoin(Paint.Join.ROUND);

		setBorderWidth(0f);
		setBorderColor(Color.WHITE);

		intrinsicWidth = bitmap.getWidth();
		intrinsicHeight = bitmap.getHeight();
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawOval(imageRect, imagePaint);

		if (hasBorder) {
			// draw the border
			final float circleRadius = borderRect.width() / 2;
			final float strokeWidth = borderWidth;
			borderPaint.setStrokeWidth(strokeWidth);
			borderPaint.setColor(borderColor);
			// The stroke is centred on the path, so the radius is cut by half the width to keep
			// the ring inside borderRect; for a 100-pixel box and width 4 the radius is 50 - 2 =
			// 48.
			canvas.drawCircle(borderRect.centerX(), borderRect.centerY(),
					circleRadius - strokeWidth / 2, borderPaint);
		}
	}

	@Override
	public int getIntrinsicHeight() {
		return intrinsicHeight;
	}

	@Override
	public int getIntrinsicWidth() {
		return intrinsicWidth;
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	public void setBorderColor(final int borderColor) {
		this.borderColor = borderColor;
		borderPaint.setColor(borderColor);
	}

	public void setBorderWidth(final float borderWidth) {
		this.borderWidth = borderWidth;
		borderPaint.setStrokeWidth(borderWidth);
		hasBorder = borderWidth > 0;
		// Recomputes the rectangles so a width change takes effect without a new setBounds call.
		onBoundsChange(getBounds());
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);

		imageRect.set(bounds);
		if (hasBorder) {
			borderRect.set(bounds);
			// A border of 4 on a 100-pixel box leaves a 92-pixel image oval.
			imageRect.inset(borderWidth, borderWidth);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		if (imagePaint.getAlpha() != alpha) {
			imagePaint.setAlpha(alpha);
			invalidateSelf();
		}
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		imagePaint.setColorFilter(cf);
	}

	@Override
	public void setFilterBitmap(boolean filter) {
		imagePaint.setFilterBitmap(filter);
		invalidateSelf();
	}

}
