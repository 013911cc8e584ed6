package unnamed;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * Spinning ring segment for progress of unknown length, centred in its bounds.
 */
public final class IndeterminateDrawable extends Drawable implements Animatable {

	private static final float SWEEP_ANGLE = 270f;
	private final float borderWidth;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private final ValueAnimator rotation = ValueAnimator.ofFloat(0f, 360f);
	private float angle;

	public IndeterminateDrawable(int color, float borderWidth) {
		this.borderWidth = borderWidth;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(borderWidth);
		paint.setColor(color);
		rotation.setDuration(2000L);
		rotation.setInterpolator(new LinearInterpolator());
		rotation.setRepeatCount(ValueAnimator.INFINITE);
		rotation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				angle = (Float) animator.getAnimatedValue();
				invalidateSelf();
			}
		});
	}

	@Override
	public void draw(Canvas canvas) {
		float side = Math.min(getBounds().width(), getBounds().height()) - borderWidth;
		float left = getBounds().exactCenterX() - side / 2f;
		float top = getBounds().exactCenterY() - side / 2f;
		rect.set(left, top, left + side, top + side);
		canvas.drawArc(rect, angle, SWEEP_ANGLE, false, paint);
	}

	@Override
	public void start() {
		if (!rotation.isRunning()) {
			rotation.start();
		}
	}

	@Override
	public void stop() {
		rotation.cancel();
	}

	@Override
	public boolean isRunning() {
		return rotation.isRunning();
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
