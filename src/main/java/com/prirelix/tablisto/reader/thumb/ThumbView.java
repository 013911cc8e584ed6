/*
 * Image view that shows one page thumbnail and receives that page's bitmap as a PageImageTarget.
 * setPage assigns the page and clears the image, and the view is hidden when the page is null.
 * setPageImage later installs the bitmap and hides the loading spinner that sits beside the view
 * in the parent layout. The first unlocked bitmap with positive size is recorded in static
 * defaults that every instance shares. onMeasure then uses those defaults as a minimum size.
 * onDraw can lay a translucent gray overlay over the drawn thumbnail.
 */
package com.prirelix.tablisto.reader.thumb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.prirelix.tablisto.reader.document.YMPage;

import unnamed.R;
import unnamed.DimensionUtils;
import unnamed.PageImageTarget;

public class ThumbView extends ImageView implements PageImageTarget {
    /**
     * A value of 1 means no size has been recorded yet. Both statics are shared across all
     * ThumbView instances until resetDefaultSize.
     */
    public static int defaultWidth = 1;
    public static int defaultHeight = 1;
    private Paint overlayPaint;
    private boolean sizeLocked;
    private YMPage page;
    private boolean hasMinimumSize = true;
    private boolean drawDarkOverlay = false;

    /**
     * Reused by every onDraw call and reset before each draw, so these starting bounds are never
     * drawn.
     */
    private final Rect overlayRect = new Rect(0, 0, 100, 100);

    /**
     * Each call also turns the overlay off and rebuilds the gray fill paint at alpha 120 of 255.
     * onDraw depends on that paint.
     */
    public final void setPage(YMPage page, final boolean sizeLocked) {
        setImageResource(android.R.color.transparent);
        this.sizeLocked = sizeLocked;
        this.page = page;
        this.drawDarkOverlay = false;

        if (page != null) {
            updateLoadingIcon();
            this.setVisibility(View.VISIBLE);
        } else {
            hideLoadingIcon();
            this.setVisibility(View.GONE);
        }

        this.overlayPaint = new Paint();
        this.overlayPaint.setColor(Color.GRAY);
        this.overlayPaint.setStyle(Style.FILL);
        this.overlayPaint.setAlpha(120);
    }

    public void setDrawDarkOverlay(boolean drawDarkOverlay) {
        this.drawDarkOverlay = drawDarkOverlay;
    }


    @Override
    public void setPageImage(final Bitmap bitmap, final boolean cached) {
        hideLoadingIcon();
        setImageBitmap(bitmap);
        // The bitmap's pixel size goes through dpToPixels before it is offered as the shared
        // default size.
        updateDefaultSize((int) DimensionUtils.dpToPixels(getContext(), bitmap.getWidth()), (int) DimensionUtils.dpToPixels(getContext(), bitmap.getHeight()));
    }

    private void updateDefaultSize(int width, int height) {
        if (!sizeLocked) {
            // Records a size only while at least one default is still 1. Example: defaults 1x1 and
            // an incoming 120x160 give defaults of 120x160. A later 100x90 is then ignored until
            // resetDefaultSize runs.
            if (((defaultWidth == 1) || (defaultHeight == 1)) && (width > 0) && (height > 0)) {
                defaultWidth = width;
                defaultHeight = height;
            }
        }
    }

    public static void resetDefaultSize() {
        defaultWidth = 1;
        defaultHeight = 1;
    }

    @Override
    public YMPage getYmPage() {
        return page;
    }

    private void updateLoadingIcon() {
        final ProgressBar progressBar = getLoadingIcon();

        if (progressBar != null) {
            // The spinner shows only while a page is set and its image is not yet loaded.
            if ((page == null) || page.isImageLoaded())
                progressBar.setVisibility(View.GONE);
            else
                progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoadingIcon() {
        final ProgressBar progressBar = getLoadingIcon();

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    // the progress bar is looked up only inside one of the two known slider thumb layouts
    private ProgressBar getLoadingIcon() {
        final ViewGroup parent = (ViewGroup) getParent();
        ProgressBar loadingIcon = null;

        // The spinner is looked up by parent id. Under any other parent this returns null, and
        // both callers then skip it.
        if (parent != null && parent.getId() == R.id.SliderThumbLayout1) {
            loadingIcon = (ProgressBar) parent.findViewById(R.id.main_slider_thumb_progress_bar_1);
        } else if (parent != null && parent.getId() == R.id.SliderThumbLayout2) {
            loadingIcon = (ProgressBar) parent.findViewById(R.id.main_slider_thumb_progress_bar_2);
        }
        return loadingIcon;
    }

    public ThumbView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public ThumbView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ThumbView(final Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawDarkOverlay) {
            if (page != null && page.image != null) {
                // Clips the overlay to the smaller of the view and image sizes. Example: a 200x300
                // view with a 180x320 image gives a 180x300 rectangle.
                overlayRect.set(0, 0, Math.min(getWidth(), page.getImageWidth()), Math.min(getHeight(), page.getImageHeight()));
            } else {
                overlayRect.set(0, 0, getWidth(), getHeight());
            }
            canvas.drawRect(overlayRect, overlayPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        if (getDrawable() != null) {
            width = getDrawable().getIntrinsicWidth();
            height = getDrawable().getIntrinsicHeight();


            // Drawables with no intrinsic size report -1, such as the transparent color set by
            // setPage. They are clamped to 1 here.
            width = Math.max(width, 1);
            height = Math.max(height, 1);
        }

        // Two extra pixels are added in each dimension before the minimum and the measure spec are
        // applied.
        width += 2;
        height += 2;

        width = Math.max(width, getSuggestedMinimumWidth());
        height = Math.max(height, getSuggestedMinimumHeight());
        width = resolveSizeAndState(width, widthMeasureSpec, 0);
        height = resolveSizeAndState(height, heightMeasureSpec, 0);

        // Applied after resolveSizeAndState, so the shared default can exceed what the parent
        // allowed. Example: a resolved width of 50 with defaultWidth 120 is measured as 120.
        width = (hasMinimumSize && width < defaultWidth) ? defaultWidth : width;
        height = (hasMinimumSize && height < defaultHeight) ? defaultHeight : height;
        setMeasuredDimension(width, height);
    }


    /**
     * Turning this off lets the measured size fall below the shared defaults.
     */
    public void setHasMinumumSize(boolean hasMinimumSize) {
        this.hasMinimumSize = hasMinimumSize;
    }
}
