/*
 * Draws a five-star rating and, once enableEditing has been called, lets a touch set a whole-star
 * rating. Stars are drawn left to right from the rating, which is clamped to 0 to 5: a full star
 * for each whole unit, a half star for any remaining fraction and outlines for the rest. The view
 * always measures five star widths by one star height.
 */
package com.prirelix.tablisto.classes.main.collections.details;

import android.support.v4.content.ContextCompat;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import unnamed.R;

public class RatingView extends View {

    Drawable emptyStarDrawable;
    Drawable halfStarDrawable;
    Drawable starDrawable;
    int maxWidth;
    int starWidth;
    int starHeight;

    /**
     * Kept within 0 to 5 by setRating.
     */
    double rating = 0;

    private boolean editable = false;

    public RatingView(Context context) {
        super(context);
        initDrawables(context);
    }

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawables(context);
    }

    public RatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDrawables(context);
    }

    private void initDrawables(Context context) {
        // Without this flag a plain View may skip onDraw.
        setWillNotDraw(false);
        int iconColor = ContextCompat.getColor(getContext(), R.color.LinkDefaultDark);
        starDrawable = createStarDrawable(context, R.drawable.ic_star, iconColor);
        emptyStarDrawable = createStarDrawable(context, R.drawable.ic_star_outline, iconColor);
        halfStarDrawable = createStarDrawable(context, R.drawable.ic_star_half, iconColor);
        // All three stars are drawn at one size, taken from the full star.
        starWidth = starDrawable.getIntrinsicWidth();
        maxWidth = 5 * starWidth;
        starHeight = starDrawable.getIntrinsicHeight();
    }

    private static Drawable createStarDrawable(Context context, int resId, int iconColor) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        // White means no tint; mutate comes before tinting so the color filter does not change
        // other drawables loaded from the same resource.
        if (iconColor != Color.WHITE) {
            drawable.mutate();
            drawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        }
        // Bounds start at 0,0; onDraw moves the canvas rather than the bounds to place each star.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

    public final void enableEditing() {
        // Swaps to untinted stars only on the first call; later calls just redraw.
        if (!editable) {
            starDrawable = createStarDrawable(getContext(), R.drawable.ic_star, Color.WHITE);
            emptyStarDrawable = createStarDrawable(getContext(), R.drawable.ic_star_outline, Color.WHITE);
            halfStarDrawable = createStarDrawable(getContext(), R.drawable.ic_star_half, Color.WHITE);
        }

        editable = true;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!editable) {
            return super.onTouchEvent(event);
        } else {
            // Maps the touch x position to a star count as index = 5 * x / width. Example: width
            // 200 and x 90 give a ratio of 2.22 and an index of 2.25, rounded up to 3 stars; x at
            // 0 gives 0, and an x beyond either edge is clamped by setRating.
            double width = event.getX();
            double viewWidth = getWidth();
            double ratio = viewWidth / width;
            double index = 5d / ratio;

            // Every touch event in editing mode sets the rating, so dragging updates it
            // continuously.
            setRating((float) Math.ceil(index));
            invalidate();
            return true;
        }
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
        if (this.rating > 5) {
            this.rating = 5;
        }
        if (this.rating < 0) {
            this.rating = 0;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();

        // Example: a rating of 3.5 draws three full stars, one half star and one outline; 3.2 also
        // draws a half star, since any fraction above zero counts.
        double localRating = this.rating;
        int index = 0;
        while (localRating > 0) {
            if (localRating >= 1) {
                starDrawable.draw(canvas);
            } else if (localRating > 0) {
                halfStarDrawable.draw(canvas);
            }
            canvas.translate(starWidth, 0);
            localRating-- ;
            index++;
        }

        while (index < 5) {
            emptyStarDrawable.draw(canvas);
            canvas.translate(starWidth, 0);
            index++;
        }

        // Restores the translation so later drawing starts at the origin.
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's constraints.
        setMeasuredDimension(maxWidth, starHeight);
    }

}
