/*
 * A page view whose PageView hooks for zoom, reset, release, coordinate mapping and focus are all
 * final and do nothing, with toPageCoordinates returning null and handleFocus returning false.
 */
package com.prirelix.tablisto.reader.pdf.pageview;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;

import unnamed.PageViewYouTubeListener;

public class YouTubePageView extends PageView {

    public YouTubePageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public YouTubePageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubePageView(Context context) {
        super(context);
    }

    @Override
    public final void zoomTo(float x, float y, float factor) { }
    @Override
    public final void reset() { }
    @Override
    public final void release() { }
    @Override
    public final Point toPageCoordinates(float pX, float pY, float viewTotalScale) { return null; }
    @Override
    public final boolean handleFocus(boolean focus) { return false; }

    /**
     * Accepts a listener but neither stores nor calls it.
     */
    public void setPageViewYouTubeListener(PageViewYouTubeListener listener) {}
}
