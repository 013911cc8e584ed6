package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Progress ring of a fixed size drawn from the top-left of its bounds; sweepAngle (degrees,
 * clockwise from the top) is how much of it is filled.
 */
public final class DeterminateDrawable extends Drawable {

	public float sweepAngle;
	private final int size;
	private final int strokeWidth;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public DeterminateDrawable(int size, int strokeWidth, int strokeColor) {
		this.size = size;
		this.strokeWidth = strokeWidth;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(strokeColor);
	}

	@Override
	public void draw(Canvas canvas) {
		float inset = strokeWidth / 2f;
		rect.set(getBounds().left + inset, getBounds().top + inset, getBounds().left + size - inset, getBounds().top + size - inset);
		canvas.drawArc(rect, -90f, sweepAngle, false, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSPARENT;
	}
}
