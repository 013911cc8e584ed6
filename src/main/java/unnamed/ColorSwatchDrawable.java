/*
 * Draws a small color swatch: a rounded rectangle in the given color laid over a slightly larger,
 * mostly opaque white rounded rectangle that acts as its border. Both rectangles are fixed once in
 * the constructor and centered on the canvas origin. Their size comes from the theme's action bar
 * height when that attribute resolves.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public final class ColorSwatchDrawable extends Drawable {

    private final Paint colorPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final RectF innerBounds = new RectF();
    private final RectF outerBounds = new RectF();

    public ColorSwatchDrawable(Context context, int color) {
        borderPaint.setStrokeWidth(2f);
        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setAlpha(200);
        borderPaint.setAntiAlias(true);

        colorPaint.setColor(color);
        colorPaint.setStrokeWidth(2f);
        colorPaint.setStyle(Paint.Style.FILL);
        colorPaint.setAntiAlias(true);

        // Fallback size, used only when the theme has no action bar size attribute.
        int width = (int) DimensionUtils.dpToPixels(context, 30);
        int height = (int) DimensionUtils.dpToPixels(context, 20);

        /** set sizes according to actionbar size */
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
            // Example: a 56 px action bar gives width 36 (36.4 truncated) and height 19 (19.6
            // truncated).
            width = (int) (actionBarHeight * 0.65f);
            height = (int) (actionBarHeight * 0.35f);
        }

        // The rectangle is centered on (0, 0), and draw never reads getBounds(), so the swatch is
        // painted around the canvas origin; 36 by 19 gives -18, -9, 18, 10.
        innerBounds.left = (0 - width / 2);
        innerBounds.top = (0 - height / 2);
        innerBounds.right = (width + innerBounds.left);
        innerBounds.bottom = (innerBounds.top + height);

        // The border margin is a fifth of the height on every side: 19 / 5 = 3, giving -21, -12,
        // 21, 13.
        outerBounds.left = innerBounds.left - height / 5;
        outerBounds.top = innerBounds.top - height / 5;
        outerBounds.right = innerBounds.right + height / 5;
        outerBounds.bottom = innerBounds.bottom + height / 5;
    }

    @Override
    public void draw(Canvas canvas) {
        // The border is drawn first so that the colored rectangle sits on top of it.
        canvas.drawRoundRect(outerBounds, 10, 10, borderPaint);
        canvas.drawRoundRect(innerBounds, 8, 8, colorPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        // ignore
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // ignore
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

}
