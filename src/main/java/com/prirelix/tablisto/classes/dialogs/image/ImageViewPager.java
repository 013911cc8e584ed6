package com.prirelix.tablisto.classes.dialogs.image;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * 
 * ViewPager that lets a TouchImageView take horizontal drags while it can still pan.
 * 
 */
public class ImageViewPager extends ViewPager {

    /**
     * Instantiates a new image view pager.
     *
     * @param context the context
     * @param attrs the AttributeSet
     */
    public ImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Instantiates a new image view pager.
     *
     * @param context the context
     */
    public ImageViewPager(Context context) {
        super(context);
    }

    /* (non-Javadoc)
     * @see android.support.v4.view.ViewPager#canScroll(android.view.View, boolean, int, int, int)
     */
    @Override
    protected final boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // A TouchImageView answers for itself whether it can still pan instead of going through
        // the default child scan.
        if (v instanceof TouchImageView) {
            // dx is the finger's movement, so the content moves the opposite way. While the image
            // can still pan, true leaves the drag to it and the pager doesn't turn the page.
            return v.canScrollHorizontally(-dx);
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }
}
