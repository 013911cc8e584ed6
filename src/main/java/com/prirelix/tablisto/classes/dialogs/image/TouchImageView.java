package com.prirelix.tablisto.classes.dialogs.image;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its image into the view and lets the user zoom it with a pinch or a double
 * tap and pan the zoomed image. While the image can still pan horizontally, canScrollHorizontally
 * answers true, so an ImageViewPager leaves the drag to it.
 */
public class TouchImageView extends ImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    private final Matrix imageMatrix = new Matrix();
    private final float[] values = new float[9];
    private final PointF last = new PointF();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /** Zoom relative to the fitted image; 1 is the fitted size. */
    private float scale = 1f;
    private int viewWidth;
    private int viewHeight;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        super.setClickable(true);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoom((scale > MIN_SCALE ? MIN_SCALE : MAX_SCALE / 2) / scale, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        fitImage();
    }

    /**
     * Scales the image to fit the view and centers it; any zoom is reset.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        if (drawable == null || viewWidth == 0 || viewHeight == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float fit = Math.min((float) viewWidth / drawable.getIntrinsicWidth(), (float) viewHeight / drawable.getIntrinsicHeight());
        imageMatrix.setScale(fit, fit);
        imageMatrix.postTranslate((viewWidth - fit * drawable.getIntrinsicWidth()) / 2, (viewHeight - fit * drawable.getIntrinsicHeight()) / 2);
        scale = 1f;
        setImageMatrix(imageMatrix);
    }

    private void zoom(float factor, float focusX, float focusY) {
        float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
        factor = newScale / scale;
        scale = newScale;
        imageMatrix.postScale(factor, factor, focusX, focusY);
        fixTranslation();
        setImageMatrix(imageMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress()) {
                    imageMatrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    fixTranslation();
                    setImageMatrix(imageMatrix);
                }
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger continues the pan from where it is.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(index), event.getY(index));
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Keeps the image inside the view: a side smaller than the view is centered, a larger one
     * may not leave a gap at either edge.
     */
    private void fixTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        imageMatrix.getValues(values);
        float width = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
        float height = drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
        float dx = correction(values[Matrix.MTRANS_X], width, viewWidth);
        float dy = correction(values[Matrix.MTRANS_Y], height, viewHeight);
        imageMatrix.postTranslate(dx, dy);
    }

    private static float correction(float trans, float contentSize, float viewSize) {
        if (contentSize <= viewSize) {
            return (viewSize - contentSize) / 2 - trans;
        }
        if (trans > 0) {
            return -trans;
        }
        if (trans + contentSize < viewSize) {
            return viewSize - contentSize - trans;
        }
        return 0;
    }

    /**
     * True while the zoomed image can still move in the given direction (negative: towards its
     * left edge).
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        Drawable drawable = getDrawable();
        if (drawable == null || scale <= MIN_SCALE) {
            return false;
        }
        imageMatrix.getValues(values);
        float trans = values[Matrix.MTRANS_X];
        float width = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
        if (width <= viewWidth) {
            return false;
        }
        if (direction < 0) {
            return trans < -1;
        }
        return trans + width > viewWidth + 1;
    }
}
