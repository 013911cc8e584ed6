package com.prirelix.tablisto.reader.article;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.prirelix.tablisto.reader.epub.fluid.EpubFluidCustomScrollingWebView;

/**
 * A CustomScrollingWebView for use in the Article View. Overrides the edge detection code and forces scroll
 * snapping.
 */
public class ArticleCustomScrollingWebView extends EpubFluidCustomScrollingWebView {

    public ArticleCustomScrollingWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ArticleCustomScrollingWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticleCustomScrollingWebView(Context context) {
        super(context);
    }

    @Override
    public final void setupScrollPoller() {
        // Set before the super call so the poller setup inherited from the base class already runs
        // with snapping enabled.
        scrollSnapEnabled = true;
        super.setupScrollPoller();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With touch disabled the event is reported as not consumed, so it is left for the parent
        // views.
        if (touchEnabled) {
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }

    /**
     * Update the edge flags.
     *
     * @param vPos No. of pixels scrolled.
     * @param hPos No. of pixels scrolled (ignored)
     * @return always true when snapping while scrolling vertically, otherwise the result of the default handling.
     */
    @Override
    public final boolean updateEdgeFlags(int vPos, int hPos) {
        boolean shouldUpdateFlag = true;
        // While snapping vertically, vPos is not looked at: both edges count as reached and both
        // are notified on every update.
        if (scrollSnapEnabled && verticalScrollingEnabled) {
            // Mark both edges as reached and notify for each of them
            atStartEdge = true;
            atEndEdge = true;
            notifyEdgeReached(false);
            notifyEdgeReached(true);
        } else {
            shouldUpdateFlag = super.updateEdgeFlags(vPos, hPos);
        }
        return shouldUpdateFlag;
    }

    @Override
    public final void onScrollStopped() {
        // In vertical mode the base stop handling is skipped entirely.
        if (verticalScrollingEnabled) {
            return;
        }
        super.onScrollStopped();
    }
}
