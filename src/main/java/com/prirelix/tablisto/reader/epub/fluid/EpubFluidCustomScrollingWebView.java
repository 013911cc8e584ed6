/*
 * Hosts paginated EPUB content in a WebView and drives paging itself instead of leaving scrolling
 * to the WebView. Touch events go through onTouchEvent, which hands them to the WebView, cancels
 * them, or on release asks the EpubFluidScroller to snap to a page boundary. applyLayout receives
 * the document and column sizes, and scroll positions are turned into percentages that are
 * reported to the jsController listener. Loading new data resets sizes, scroll position and the
 * scroller, and bumps a generation counter that stale deferred callbacks check. Vertical or
 * horizontal mode is chosen in setVerticalScrollingEnabled, and most methods branch on that flag.
 */
package com.prirelix.tablisto.reader.epub.fluid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.prirelix.tablisto.reader.app.ContentActivity;

import org.acra.ACRA;

import unnamed.AppPreferences;
import unnamed.R;
import unnamed.DimensionUtils;
import unnamed.EpubCssBuilder;
import unnamed.EpubFluidReaderListener;
import unnamed.EpubFluidScroller;
import unnamed.EpubWebClient;
import unnamed.ReaderListener;
import android.support.v4.view.GestureDetectorCompat;

/**
 * The handler, jsController, screenSize and touching members used throughout are inherited from
 * EpubFluidWebView. Delayed work posted to handler runs later on the handler's thread, so several
 * runnables re-check isDestroyed before touching the view.
 */
public class EpubFluidCustomScrollingWebView extends EpubFluidWebView {

    /**
     * Passed to each new scroller in resetPagingHelper. With snapping on, onScrollStopped aligns
     * to columnWidth, percentForScroll counts the visible screen and is capped, and page turns at
     * the limits fire notifyEdgeSwiped.
     */
    public boolean scrollSnapEnabled = false;

    // Width from Css
    private int contentWidth, contentHeight;
    // Column Width from Css correction
    private int columnCorrection;
    /**
     * Zero until applyLayout runs. While it is zero, onScrollStopped falls back to the screen
     * width as its alignment modulus.
     */
    private int columnWidth;

    /**
     * True from loadDataWithBaseURL until applyLayout. While set, touches are swallowed,
     * onScrollStopped returns early and updateEdgeFlags reports no edge.
     */
    private boolean contentLoading = false;
    /**
     * Set by scrollToItem so the next stop is treated as programmatic: snapping is not allowed, a
     * seek percent is reported, and onScrollStopped clears the flag once the position is
     * column-aligned.
     */
    private boolean scrollPending = false;
    /**
     * Set by restoreReadingState and scrollToRangyItem. It works like scrollPending, and also
     * selects scroller helper id 0 in onScrollStopped and suppresses the deferred reading-state
     * save.
     */
    private boolean restoringState = false;

    /**
     * Fallback percent used by scrollToRangyItem when the anchor is not found (target -1). It is
     * reset to 0 after one use.
     */
    private float rangyBackupPercentage = 0;
    /**
     * Set by updateEdgeFlags and cleared on every loadDataWithBaseURL, so a fresh document starts
     * with no edge reported.
     */
    public boolean atStartEdge = false;
    public boolean atEndEdge = false;

    /**
     * Set when a second pointer lands while touching. The vertical-mode listener then swallows
     * moves until ACTION_UP clears it.
     */
    private boolean multiTouch = false;
    private boolean smoothScrollEnabled;

    /**
     * Replaced on every resetPagingHelper call. Code that runs after a load must read this field
     * again rather than keep an older reference.
     */
    private EpubFluidScroller scroller;
    private GestureDetectorCompat gestureDetector;

    protected PageNumberView pageNumberView;

    /**
     * Incremented per loadDataWithBaseURL so runnables queued by scheduleDeferredCheck before a
     * load do nothing after it.
     */
    private long loadGeneration = 0;

    /**
     * -1 means no valid scroll position for this gesture. onFling sets scrollXOnDown to -1 after
     * turning a page, so the rest of that gesture is cancelled rather than snapped.
     */
    private float scrollXOnDown = -1;
    private float scrollYOnDown = -1;
    private float touchDownX = -1;
    private float touchDownY = -1;
    /**
     * Raw coordinates of the previous event. onTouchEvent compares them with the current event to
     * tell the drag direction.
     */
    private float lastTouchX = -1;
    private float lastTouchY = -1;

    /**
     * Change it through setVerticalScrollingEnabled so the scroll bars, the reset axis and the
     * touch listener stay consistent. The scroller only receives the new mode on the next
     * resetPagingHelper.
     */
    public boolean verticalScrollingEnabled = false;

    public EpubFluidCustomScrollingWebView(Context context) {
        super(context);
    }

    public EpubFluidCustomScrollingWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EpubFluidCustomScrollingWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    @SuppressLint("NewApi")
    public void setupScrollPoller() {
        // The superclass setup runs first; everything below adds to it.
        super.setupScrollPoller();

        // setAllowFileAccessFromFileURLs and setAllowUniversalAccessFromFileURLs exist only from
        // API 16, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getSettings().setAllowFileAccessFromFileURLs(false);
            getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        // Page scripts call back into this view under the name YMEpubFluidWebView.
        addJavascriptInterface(new EpubWebAppInterface(EpubFluidCustomScrollingWebView.this), "YMEpubFluidWebView");
        setWebViewClient(new ContentWebViewClient());

        // Fed every touch in onTouchEvent before any other handling, so taps and flings in
        // GestureHandler may already have turned a page by the time the rest of the method runs.
        gestureDetector = new GestureDetectorCompat(getContext(), new GestureHandler());

        boolean verticalEnabled = new AppPreferences(getContext()).isVerticalScrollingEnabled();
        boolean tinyMode = getResources().getBoolean(R.bool.reader_epub_fluid_tiny_mode);
        // Vertical mode needs both the user preference and the tiny-mode resource. If either is
        // false, horizontal paging is used.
        this.setVerticalScrollingEnabled(verticalEnabled && tinyMode);

        smoothScrollEnabled = getResources().getBoolean(R.bool.option_smooth_scroll_enabled);
        // Must follow setVerticalScrollingEnabled because the new scroller is built with the flag
        // values current at this moment.
        resetPagingHelper();
    }

    /**
     * Nulls the old scroller's webView before building a fresh scroller from the current mode and
     * snap flags. That way the old scroller no longer holds this view.
     */
    private void resetPagingHelper() {
        if (scroller != null) {
            scroller.webView = null;
        }
        scroller = new EpubFluidScroller(this, verticalScrollingEnabled, scrollSnapEnabled);
    }

    @Override
    public final void onViewportChanged(final int fromSize, final int toSize) {
        jsController.updateBackground(true);

        double percent = percentForScroll(getScrollX(), getScrollY());
        final int oldSize = fromSize;
        final int newSize = toSize;

        // Posted so the script call runs after this callback returns, on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadUrl("javascript:adjustFontSizeFromTo(" + oldSize + "," + newSize + ")");
            }
        });

        restoreScrollAfterLoad(percent);
    }

    /**
     * Open fonts need their CSS injected along with the family name. Other families are only set
     * by name. In both cases the position is restored afterwards from the percent captured
     * beforehand.
     */
    @Override
    public final void onContentReady(final String fontFamily) {
        jsController.updateBackground(true);

        double percent = percentForScroll(getScrollX(), getScrollY());
        if (EpubCssBuilder.isOpenFont(fontFamily)) {
            final String css = EpubCssBuilder.loadFontCss(getContext(), fontFamily);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadUrl("javascript:setOpenFont('" + css + "', '" + fontFamily + "')");
                }
            });
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadUrl("javascript:adjustFontFamily('" + fontFamily + "')");
                }
            });
        }

        restoreScrollAfterLoad(percent);
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The page indicator is refreshed on every scroll change, including programmatic ones.
        super.onScrollChanged(l, t, oldl, oldt);
        updatePageNumber(l, t);
    }

    /**
     * Converts raw scroll offsets to content-relative ones before passing them to the page
     * indicator. For example, with startOffset 100, l = 2100 gives a scrollX of 2000.
     */
    public final void updatePageNumber(int l, int t) {
        if (pageNumberView == null) {
            // The lookup is repeated on each call while the view is not found. Once found, the
            // reference is kept.
            pageNumberView = (PageNumberView) ((ViewGroup) getParent()).findViewById(R.id.EpubPageNumberView);
        }

        // The indicator is updated only while it is visible.
        if (pageNumberView != null && pageNumberView.getVisibility() == VISIBLE) {
            int scrollX = l - scroller.startOffset;
            int contentMinX = scroller.startOffset;
            int contentMaxX = scroller.maxScrollX;
            pageNumberView.setCustomScroll(scrollX, getContentWidthDefault(), contentMinX, contentMaxX,
                    t - scroller.verticalOffset, getContentHeightDefault());
        }
    }

    /**
     * Runs three timed steps. After 400 ms it asks the page for its document width; 400 ms later
     * it recomputes the scroll limits and scrolls to the saved percent; 250 ms after that it
     * clears the background overlay. The whole sequence takes about 1050 ms.
     */
    private void restoreScrollAfterLoad(final double bookmarkPercent) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the view was destroyed, the overlay is still cleared so it does not stay
                // shown.
                if (EpubFluidCustomScrollingWebView.this == null || isDestroyed() || scroller == null) {
                    jsController.updateBackground(false);
                    return;
                }

                // Requests the document width from the page script before the scroll limits are
                // recomputed in the next step.
                loadUrl("javascript:getDocWidth()");

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (EpubFluidCustomScrollingWebView.this != null && !isDestroyed() && scroller != null) {
                            resetPagingState();
                            // An entering index of -1 makes applyZoomScroll use bookmarkPercent as
                            // given, rather than deriving a percent from a page index.
                            applyZoomScroll(-1, bookmarkPercent, -1, false);
                        }

                        // Posted whether or not the scroll step ran, so the overlay is cleared in
                        // either case unless the view is destroyed.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (jsController != null && !isDestroyed()) {
                                    jsController.updateBackground(false);
                                }
                            }
                        }, 250);
                    }
                }, 400);
            }
        }, 400);

        invalidate();
    }

    /**
     * Stores the new layout sizes and recomputes the scroller limits from them, then shows the
     * view and ends the loading state. The setters must run before resetPagingState, because the
     * limits are derived from these sizes.
     */
    public final void applyLayout(int docWidth, int docHeight, int columnWidth, int columnCorrection) {
        setContentWidth(docWidth);
        setColumnWidth(columnWidth);
        setColumnCorrection(columnCorrection);
        setContentHeight(docHeight);

        resetPagingState();

        setVisibility(VISIBLE);
        contentLoading = false;
        // Asks the controller to reload the current page 250 ms later.
        notifyPageLoaded();
        invalidate();
    }

    /**
     * Recomputes all scroller sizes and limits from the current content sizes. Call it again
     * whenever contentWidth, contentHeight or columnWidth change.
     */
    public final void resetPagingState() {
        scroller.computeScrollSizes();
        scroller.computeLeftLimit();
        scroller.computeRightLimit();
        scroller.computeMaxOffsetX();
        scroller.computeMaxOffsetY();
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    public void scrollBy(int x, int y) {
        super.scrollBy(x, y);
    }

    /**
     * The WebView's own fling is disabled; horizontal flings turn pages through
     * GestureHandler.onFling instead.
     */
    @Override
    public void flingScroll(int vx, int vy) {
        // Ignore fling
    }

    public void setVerticalScrollingEnabled(boolean verticalScrollingEnabled) {
        this.verticalScrollingEnabled = verticalScrollingEnabled;
        // The bars are only switched when at least one is already enabled, so a view with both
        // bars off keeps them off.
        if (isVerticalScrollBarEnabled() ||isHorizontalScrollBarEnabled()){
            setVerticalScrollBarEnabled(this.verticalScrollingEnabled);
            setHorizontalScrollBarEnabled(!this.verticalScrollingEnabled);
        }

        // The axis not in use is reset to 0. The listener installed here rewrites coordinates on
        // that axis so drags cannot move it.
        if (this.verticalScrollingEnabled) {
            this.setScrollX(0);
            this.setOnTouchListener(horizontalTouchListener);
        } else {
            this.setScrollY(0);
            this.setOnTouchListener(verticalTouchListener);
        }
    }

    /**
     * Installed when vertical scrolling is off. It rewrites Y on move, up and cancel to the stored
     * touchDownY, so the WebView sees only horizontal motion. It shares touchDownX and touchDownY
     * with onTouchEvent, which runs after it for the same event.
     */
    final OnTouchListener verticalTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownY = event.getY();
                    break;
                // A second finger during an active touch switches to multi-touch mode. The pointer
                // event is consumed and never reaches onTouchEvent.
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (touching) {
                        multiTouch = true;
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_CANCEL:
                    event.setLocation(event.getX(), touchDownY);

                    // ACTION_UP ends multi-touch mode, so the up event itself is passed on.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        multiTouch = false;
                    }
                    if (multiTouch) {
                        return true;
                    }
                    break;
            }

            // Returning false lets the possibly rewritten event continue to onTouchEvent.
            return false;
        }
    };
    /**
     * Installed when vertical scrolling is on. It rewrites X on up, move and cancel to the stored
     * touchDownX, which keeps the motion on the Y axis.
     */
    final OnTouchListener horizontalTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = event.getX();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_CANCEL:
                    event.setLocation(touchDownX, event.getY());
                    break;
            }
            return false;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While loading, touches are swallowed and touching is cleared, so no drag state survives
        // into the new document.
        if (contentLoading) {
            touching = false;
            return true;
        }

        boolean handled = true;

        try {
            gestureDetector.onTouchEvent(ev);

            // In horizontal mode a running scroller animation blocks new input (see the else at
            // the end); vertical mode always proceeds.
            if (verticalScrollingEnabled || !scroller.scrolling) {
                // The down position is recorded in both scroll coordinates and raw screen
                // coordinates. Later events measure tap distance against these.
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    setScrollXOnDown(getScrollX());
                    setScrollYOnDown(getScrollY());
                    touchDownX = ev.getRawX();
                    touchDownY = ev.getRawY();
                }

                if (verticalScrollingEnabled) {
                    // This reads as (scrollYOnDown >= 0) == false: a negative stored position
                    // cancels the WebView's drag.
                    if (scrollYOnDown >= 0 == false) {

                        // no valid scroll position on down, cancel the movement
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);

                    } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                        // The cancel copy resets the gesture detector, which has already seen the
                        // real ACTION_UP above.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        gestureDetector.onTouchEvent(cancel);

                        // snap if it is not a tap
                        if (Math.abs(touchDownY - ev.getRawY()) < DimensionUtils.dpToPixels(getContext(), 10)) {
                            // Movement under 10 dp of raw Y counts as a tap (20 px at density 2)
                            // and is passed through unchanged. Anything longer is cancelled in the
                            // WebView and snapped by this class.
                            super.onTouchEvent(ev);
                        } else {
                            super.onTouchEvent(cancel);

                            // Clamps near the ends before snapping: a position at or above
                            // verticalOffset snaps to verticalOffset, and one near or past
                            // maxScrollY snaps to maxScrollY plus the page indicator height when
                            // the indicator exists.
                            int yValue = getScrollY();

                            if (yValue <= scroller.verticalOffset && EpubFluidScroller.isPositive(yValue)) {
                                yValue = scroller.verticalOffset;
                            } else if (yValue >= scroller.maxScrollY && scroller.isNearEnd(yValue)) {

                                yValue = scroller.maxScrollY;
                                if (pageNumberView != null) {
                                    yValue += pageNumberView.getHeight();
                                }
                            }

                            // Helper id 3 marks the vertical path. handleSnap reports progress
                            // unconditionally for that id.
                            handleSnap(true, getScrollX(), yValue, true, 3);
                        }

                        cancel.recycle();
                    } else if (smoothScrollEnabled) {
                        // Without smooth scrolling, moves in vertical mode are consumed without
                        // scrolling the WebView.
                        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                            // Equal raw Y values take this first branch. At the first or last page
                            // the drag is not passed on; the activity is told about the boundary
                            // instead.
                            if (lastTouchY <= ev.getRawY()) {
                                // scrolling up
                                if (getScrollY() > scroller.maxColumnOffset) {
                                    // not on first page
                                    handled = super.onTouchEvent(ev);
                                } else if (jsController.isFirstPage()) {
                                    ((ContentActivity) getContext()).onPageBoundary(true);
                                }
                            } else if (lastTouchY >= ev.getRawY()) {
                                // scrolling down
                                if (getScrollY() < scroller.getMaxScrollY()) {
                                    // not on last page
                                    handled = super.onTouchEvent(ev);
                                } else if (jsController.isLastPage()) {
                                    ((ContentActivity) getContext()).onPageBoundary(false);
                                }
                            }
                        } else {
                            handled = super.onTouchEvent(ev);
                        }
                    }
                } else { // horizontal paging

                    // a negative value means the scroll position on down was reset
                    if (scrollXOnDown >= 0) {
                        // Horizontal release works the same way as vertical, with a 10 dp raw X
                        // tap threshold and helper id 1. The current Y is kept when snapping.
                        if (ev.getAction() == MotionEvent.ACTION_UP) {
                            MotionEvent cancel = MotionEvent.obtain(ev);
                            cancel.setAction(MotionEvent.ACTION_CANCEL);
                            gestureDetector.onTouchEvent(cancel);

                            // snap if it is not a tap
                            if (Math.abs(touchDownX - ev.getRawX()) < DimensionUtils.dpToPixels(getContext(), 10)) {
                                super.onTouchEvent(ev);
                            } else {
                                super.onTouchEvent(cancel);
                                handleSnap(true, getScrollX(), getScrollY(), true, 1);
                            }

                            cancel.recycle();
                        } else if (smoothScrollEnabled) {
                            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                                // Equal raw X values take this first branch. Drags are passed to
                                // the WebView only between minColumnOffset and the scroller's max
                                // X; at the limits, a boundary or edge notification is sent
                                // instead.
                                if (lastTouchX <= ev.getRawX()) {
                                    // scrolling right
                                    if (getScrollX() > scroller.minColumnOffset) {
                                        // not on first page
                                        handled = super.onTouchEvent(ev);
                                    } else if (jsController.isFirstPage()) {
                                        ((ContentActivity) getContext()).onPageBoundary(true);
                                    } else if (getScrollX() <= scroller.minColumnOffset && scrollSnapEnabled) {
                                        // This branch and the one below run only with snap
                                        // enabled, when the view is at a column limit but the
                                        // controller does not report the first or last page.
                                        updateEdgeFlags(getScrollX(), getScrollY());
                                    }
                                } else if (lastTouchX >= ev.getRawX()) {
                                    // scrolling left
                                    if (getScrollX() < scroller.getMaxScrollX()) {
                                        // not on last page
                                        handled = super.onTouchEvent(ev);
                                    } else if (jsController.isLastPage()) {
                                        ((ContentActivity) getContext()).onPageBoundary(false);
                                    } else if (scrollSnapEnabled && getScrollX() >= scroller.getMaxScrollX()) {
                                        updateEdgeFlags(getScrollX(), getScrollY());
                                    }
                                }
                            } else {
                                handled = super.onTouchEvent(ev);
                            }
                        }
                    } else { // scrollX < 0
                        // cancel movement
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        // A negative scrollXOnDown, for example after a fling page turn, cancels
                        // the WebView's drag for the rest of the gesture.
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                    }
                }
            } else {
                // the scroller is busy, consume the event
                return true;
            }
        } catch (Exception exception) {
            // Any failure is reported through ACRA without a crash, and the event is consumed.
            ACRA.getErrorReporter().handleSilentException(exception);
            touching = false;
            handled = true;
        }

        // Updated on every path except the two early returns, so the direction test on the next
        // move compares against this event.
        lastTouchX = ev.getRawX();
        lastTouchY = ev.getRawY();

        return handled;
    }

    @Override
    public void onScrollStopped() {
        if (contentLoading || isDestroyed()) {
            return;
        }

        // orderly scroll
        boolean orderly;
        boolean columnCorrectScroll;

        if (verticalScrollingEnabled) {
            // Vertical stops count as orderly regardless of position; only whether the target Y
            // was reached matters.
            columnCorrectScroll = getScrollY() == scroller.targetY;
            orderly = true;
        } else {
            // scrolling horizontally, require column alignment
            int mod = scrollSnapEnabled && columnWidth > 0 ? columnWidth : screenSize.x;
            // For example, with snapping on and columnWidth 480, scrollX 960 is aligned and 1000
            // is not. With snapping off, the modulus is the screen width.
            orderly = (getScrollX() % mod == 0);
            columnCorrectScroll = getScrollX() == scroller.targetX;
        }

        // Programmatic scrolls and state restores are not user scrolls, so they skip snapping and
        // are excluded from the edge check below.
        boolean actuallyScrolled = !scrollPending && !restoringState;

        // Helper ids 1, 3 and 0 are passed through to the scroller's snap methods for horizontal,
        // vertical and restoring stops.
        int helperId = 1;

        if (verticalScrollingEnabled) {
            helperId = 3;
        } else if (restoringState) {
            helperId = 0;
        }

        handleSnap(!(scrollPending || restoringState), scroller.targetX, scroller.targetY, actuallyScrolled,
                helperId);

        // If a user scroll reached an edge, the edge notification replaces the normal completion
        // steps.
        if (!actuallyScrolled || !updateEdgeFlags(scroller.targetX, scroller.targetY)) {
            // scrollToOffset takes content-relative offsets, so the start and vertical offsets are
            // removed from the targets.
            if (!columnCorrectScroll) {
                // not yet at the target position
                scroller.scrollToOffset(scroller.targetX - scroller.startOffset, scroller.targetY - scroller.verticalOffset);
            } else if (orderly) {
                // The deferred reading-state save is skipped on ink-screen displays and during a
                // restore.
                if (!getResources().getBoolean(R.bool.reader_alter_display_for_ink_screen) && !restoringState) {
                    scheduleDeferredCheck();
                }

                // Only programmatic scrolls report a seek percent here; user scrolls were already
                // reported by handleSnap.
                if (scrollPending || restoringState) {
                    reportScrollPercent(getScrollX(), getScrollY());
                }
                scrollPending = false;
                restoringState = false;
                // Both flags are cleared first, so the controller sees a settled state.
                jsController.onScrollEnd(percentForScroll(getScrollX(), getScrollY()));
            }
        }
    }

    /**
     * Incremented by each scheduleDeferredCheck; only the newest queued check may run.
     */
    int scrollRequestId = 0;

    /**
     * Defers the reading-state save to the next handler turn and drops it if it has been
     * superseded. For example, two calls in a row yield ids 1 and 2; when the first runnable runs,
     * scrollRequestId is already 2, so only the second saves.
     */
    private void scheduleDeferredCheck() {
        scrollRequestId++;
        final int requestId = scrollRequestId;
        final long currentGen = loadGeneration;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The generation check also drops checks queued before a later
                // loadDataWithBaseURL.
                if (requestId == scrollRequestId && currentGen == loadGeneration) {
                    updateFromUserAgent();
                }
            }
        });
    }

    /**
     * Computes a flag from the WebView user agent, plus a column spacing and margin derived from
     * view size, orientation and mode, and passes them to the page script's save function.
     */
    private void updateFromUserAgent() {
        String userAgent = getSettings().getUserAgentString();
        boolean cleanSheet = false;

        try {
            if (userAgent != null) {
                // The major Chrome version is the text after "Chrome/" up to the first dot. A
                // missing token leaves the flag false.
                String[] chrome = userAgent.split("Chrome/");

                if (chrome.length > 1) {
                    String[] versions = chrome[1].split("\\.");

                    if (versions.length > 0) {
                        // The flag is true only for major version 40. Parse failures are swallowed
                        // and leave it false.
                        cleanSheet = Integer.parseInt(versions[0]) == 40;
                    }
                }
            }
        } catch (Exception exception) {
            // NOP
        }

        Resources resources = getResources();
        boolean isLandscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Column spacing depends on the view height, while the margin below depends on its width
        // and orientation.
        int columnSpacing = EpubCssBuilder.getColumnSpacing(
                resources.getBoolean(R.bool.reader_epub_fluid_tiny_mode),
                getHeight(),
                verticalScrollingEnabled
        );

        int maxMargin = EpubCssBuilder.getMarginSize(
                resources.getBoolean(R.bool.reader_epub_fluid_tiny_mode),
                getWidth(),
                isLandscape,
                verticalScrollingEnabled
        );

        saveReadingState(columnSpacing, maxMargin, cleanSheet);
    }

    /**
     * Sets the edge flags from a position and notifies the controller for each edge found; the
     * return value says whether any flag is set. In vertical mode the flags only ever go from
     * false to true here, and loadDataWithBaseURL clears them. In horizontal mode both are
     * recomputed on every call, and a notification is sent each time an edge holds.
     */
    public boolean updateEdgeFlags(int leftX, int topY) {
        // check content bounds
        if (verticalScrollingEnabled) {
            // Each vertical notification fires at most once per load, because it is guarded by its
            // own flag.
            if (!atStartEdge && !contentLoading && !scroller.isNearEnd(topY)) {
                atStartEdge = true;
                notifyEdgeReached(false);
            }

            if (!atEndEdge && !contentLoading && !EpubFluidScroller.isPositive(topY)) {
                atEndEdge = true;
                notifyEdgeReached(true);
            }
        } else {
            // While loading, both horizontal flags are cleared and nothing is notified.
            if (contentLoading || scroller.isPastEnd(leftX)) {
                atStartEdge = false;
            } else {
                notifyEdgeReached(false);
                atStartEdge = true;
            }

            if (contentLoading || scroller.isBeforeStart(leftX)) {
                atEndEdge = false;
            } else {
                notifyEdgeReached(true);
                atEndEdge = true;
            }
        }

        return atEndEdge || atStartEdge;
    }

    /**
     * Snaps to a page only when the target is not already a multiple of the screen size on the
     * active axis; for example, with a 1000 px screen, 2000 returns true at once while 2100 is
     * snapped. Progress is reported when the snapped position differs from the target. Vertical
     * helper id 3 always snaps and reports. Returns true only when no snap was attempted.
     */
    private boolean handleSnap(boolean allowSnap, int targetX, int targetY, boolean recover, int from) {
        if (verticalScrollingEnabled) {
            if (targetY % screenSize.y > 0 || from == 3) {
                int pageSnap = scroller.scrollToY(allowSnap, targetY, recover, from);
                if (pageSnap != targetY || from == 3) {
                    reportScrollPosition(scroller.targetX, scroller.targetY);
                }
            } else {
                return true;
            }
        } else if (targetX % screenSize.x > 0) {
            int pageSnap = scroller.scrollToX(allowSnap, targetX, recover, from);
            if (pageSnap != targetX) {
                reportScrollPosition(scroller.targetX, scroller.targetY);
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // Resets edge, size and scroll state before the superclass loads the data, so no touch,
        // scroll stop or edge check sees values from the previous document.
        contentLoading = true;
        atEndEdge = false;
        atStartEdge = false;

        setContentWidth(0);
        setContentHeight(0);
        setColumnWidth(0);
        setScrollX(0);
        setScrollY(0);
        scrollTo(0, 0);

        // A fresh scroller and a new generation discard scroller state and pending deferred checks
        // from the previous document.
        resetPagingHelper();
        loadGeneration++;

        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    public int getContentWidthInc() {
        return contentWidth;
    }

    /**
     * In horizontal mode this is the scrollable span: the start offset and one screen width are
     * removed. For example, 5000 - 100 - 1000 = 3900.
     */
    public int getContentWidthDefault() {
        if (verticalScrollingEnabled) {
            return contentWidth;
        } else {
            return getContentWidthInc() - scroller.startOffset - screenSize.x;
        }
    }

    public int getContentHeightInc() {
        return contentHeight;
    }

    /**
     * The vertical offset is removed twice, once at the top and once at the bottom. For example,
     * 10000 - 2 * 200 = 9600.
     */
    public int getContentHeightDefault() {
        return getContentHeightInc() - scroller.verticalOffset * 2;
    }

    public int getColumnCorrection() {
        return columnCorrection;
    }

    public void setColumnCorrection(int columnCorrection) {
        this.columnCorrection = columnCorrection;
    }

    public int getColumnWidth() {
        return columnWidth;
    }

    public final void scrollToPercent(int enteringPageIdx, double percent, int pageCount, boolean isSelf) {
        applyZoomScroll(enteringPageIdx, percent, pageCount, isSelf);
    }

    /**
     * Moves to a target page by passing the scroller the difference between the target page index
     * and getCurrentDisplayIndex. An entering index of -2 targets the last page. Otherwise the
     * page is derived from the percent, or from the entering index and page count when the percent
     * is not positive.
     */
    private void applyZoomScroll(int enteringPageIdx, double percent, int pageCount, boolean isSelf) {
        if (verticalScrollingEnabled) {
            if (enteringPageIdx == -2) {
                int insetHeight = screenSize.y;
                int totalHeight = getContentHeightDefault();
                // For example, a 9600 px span on an 800 px screen gives (9600 - 800) / 800 = 11 as
                // the last index.
                int maxPageIdx = (int) Math.floor((totalHeight - insetHeight) / screenSize.y);
                int previousScroll = scroller.targetY;

                // scroll to last page
                int toDepth = scroller.snapToColumn(false, maxPageIdx - getCurrentDisplayIndex());
                // Progress is reported only if the target actually changed.
                if (toDepth != previousScroll) {
                    reportScrollPosition(0, toDepth);
                }
            } else {
                if (percent <= 0 && enteringPageIdx >= 0) {
                    // Integer arithmetic: index 3 of 8 gives 100 * 2 / 8 = 25.
                    percent = 100 * (enteringPageIdx - 1) / pageCount;
                }

                int totalDepth = getContentHeightDefault();
                // The 0.1 bias moves a value just below a page boundary into that page. For
                // example, 9600 * 25 / 100 / 800 = 3, so page 3.
                int toColumn = (int) Math.floor(
                        totalDepth * percent / 100d / screenSize.y + 0.1
                );

                // scroll to the page of the percentage
                scroller.snapToColumn(isSelf && smoothScrollEnabled, toColumn - getCurrentDisplayIndex());
            }
        } else {
            if (enteringPageIdx == -2) {
                int areaWidth = screenSize.x;
                int totalWidth = getContentWidthDefault();
                // For example, with a 3900 px span and a 1000 px screen, (3900 - 1000) / 1000 = 2
                // as the last page index.
                int maxPageIdx = (int) Math.floor((totalWidth - areaWidth) / screenSize.x);
                int previousScroll = scroller.targetX;

                // scroll to last page
                int toOffset = scroller.scrollHorizontalBy(false, maxPageIdx - getCurrentDisplayIndex(), false);
                if (toOffset != previousScroll) {
                    reportScrollPosition(toOffset, 0);
                }
            } else {
                if (percent <= 0 && enteringPageIdx >= 0) {
                    percent = 100 * (enteringPageIdx - 1) / pageCount;
                }

                int totalWidth = getContentWidthDefault();

                // For example, 3900 * 25 / 100 / 1000 = 0.975; plus 0.1 gives 1.075, which floors
                // to page 1. Without the bias it would be page 0.
                int toColumn = (int) (Math.floor(
                        totalWidth * percent / 100d / screenSize.x + 0.1
                ));

                // scroll to the page of the percentage
                scroller.scrollHorizontalBy(isSelf && smoothScrollEnabled, toColumn - getCurrentDisplayIndex(), false);
            }
        }
    }

    /**
     * Stores the fallback percent first, because scrollToRangyItem may need it when the page
     * script cannot find the saved range.
     */
    public final void restoreReadingState(final String readingState, float fallBackPercent) {
        // Backup feature
        this.rangyBackupPercentage = fallBackPercent;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Set on the handler's thread right before the script call, so the following
                // scroll stop is treated as a restore.
                restoringState = true;
                loadUrl("javascript:ymRestoreDocumentReadingState('" + readingState + "');");
            }
        });
    }

    public final void navigateToAnchor(final String anchor) {
        // A null or empty anchor re-aligns to the current page instead of calling the script.
        if (anchor == null || anchor.isEmpty()) {
            scrollToCurrentPage(false);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the first "#" is removed before the anchor is passed to goToAnchor.
                    loadUrl("javascript:goToAnchor('" + anchor.replaceFirst("#", "") + "')");
                }
            });
        }
    }

    /**
     * Moves back one column with snapping. If the target did not change, the controller is asked
     * to leave the chapter on the first page; with snapping on at the left limit, an edge swipe is
     * signalled instead.
     */
    public final void pagePrevious(boolean smooth) {
        int old = scroller.targetX;

        int dest = scroller.scrollHorizontalBy(smooth, -1, true);
        if (dest != old) {
            // page scrolled
            reportScrollPosition(scroller.targetX, scroller.targetY);
        } else {
            if (jsController.isFirstPage()) {
                // already on first page
                ((ContentActivity) getContext()).onPageBoundary(true);
            } else if (dest == scroller.minColumnOffset && scrollSnapEnabled) {
                // notify left scroll
                notifyEdgeSwiped(true);
            }
        }
    }

    /**
     * Mirror of pagePrevious: forward one column. An unchanged target at the end leads to a
     * boundary call on the last page, or an edge swipe when snapping is on.
     */
    public final void pageNext(boolean smooth) {
        int old = scroller.targetX;

        int dest = scroller.scrollHorizontalBy(smooth, 1, true);
        if (dest != old) {
            // page scrolled
            reportScrollPosition(scroller.targetX, scroller.targetY);
        } else {
            if (jsController.isLastPage()) {
                // already on last page
                ((ContentActivity) getContext()).onPageBoundary(false);
            } else if (dest == scroller.maxScrollX && scrollSnapEnabled) {
                // notify right scroll
                notifyEdgeSwiped(false);
            }
        }
    }

    /**
     * Passes the negated current display index to the scroller, in the same target-minus-current
     * form applyZoomScroll uses, here with a target of 0. The returned position is then reported
     * as a seek percent.
     */
    public final void scrollToCurrentPage(boolean animate) {
        int y = 0;
        int x;
        if (verticalScrollingEnabled) {
            y = scroller.snapToColumn(animate && smoothScrollEnabled, 0 - getCurrentDisplayIndex());
            x = 0;
        } else {
            x = scroller.scrollHorizontalBy(animate && smoothScrollEnabled, 0 - getCurrentDisplayIndex(), false);
        }
        reportScrollPercent(x, y);
    }

    /**
     * Reports through onProgressChanged. reportScrollPercent below reports the same percent
     * through onSeekPercent.
     */
    private void reportScrollPosition(int scrollRefX, int scrollRefY) {
        double percent = percentForScroll(scrollRefX, scrollRefY);
        jsController.onProgressChanged(percent);
    }

    private void reportScrollPercent(int scrollRefX, int scrollRefY) {
        double percent = percentForScroll(scrollRefX, scrollRefY);
        jsController.onSeekPercent(percent);
    }

    /**
     * Turns a scroll position into a percent of the scrollable span; it is 0 at or before the
     * start offset. For example, horizontally with startOffset 100 and a 3900 px span, x = 2050
     * gives 100 / (3900 / 1950) = 50.
     */
    public final double percentForScroll(int i, int j) {
        double percent = 0d;

        if (verticalScrollingEnabled) {
            if(j - scroller.verticalOffset > 0) {
                percent = 100d / ((double) getContentHeightDefault() / (j - scroller.verticalOffset));
            }
        } else {
            if (i - scroller.startOffset > 0) {
                if (scrollSnapEnabled) {
                    // With snapping, one screen width is added so the visible page's far edge is
                    // counted. For example, (1950 + 1000) / 3900 gives about 75.6, and the result
                    // is capped at 99.99.
                    percent = Math.min(99.99, 100d / ((double) getContentWidthDefault() / (i - scroller.startOffset + screenSize.x)));
                } else {
                    percent = 100d / ((double) getContentWidthDefault() / (i - scroller.startOffset));
                }
            }
        }

        return percent;
    }

    /**
     * Delayed 250 ms; skipped if there is no controller by then.
     */
    private void notifyPageLoaded() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (jsController != null) {
                    jsController.reloadCurrentPage();
                }
            }
        }, 250);
    }

    public final void notifyEdgeReached(boolean atRightEdge) {
        jsController.goToAdjacentPage(atRightEdge);
    }

    private void notifyEdgeSwiped(boolean atRightEdge) {
        jsController.onPageTurnStarted(atRightEdge);
    }

    /**
     * Replaces the controller that the reporting methods and edge notifications use.
     */
    public void setWebviewPagerListener(EpubFluidReaderListener l) {
        this.jsController = l;
    }

    /**
     * Page index of the scroller target rather than of the current scroll position. For example,
     * targetX 2100, startOffset 100 and a 1000 px screen give 2000 / 1000 = 2.
     */
    public int getCurrentDisplayIndex() {
        if (verticalScrollingEnabled) {
            double currentPage = (scroller.targetY - scroller.verticalOffset) / screenSize.y;
            return (int) Math.floor(currentPage);
        } else {
            double currentPage = (scroller.targetX - scroller.startOffset) / screenSize.x;
            return (int) Math.floor(currentPage);
        }
    }

    /**
     * Uses the same target-relative quotient as getCurrentDisplayIndex, passed through Math.round.
     */
    public int getCurrentRoundedDisplayIndex() {
        if (verticalScrollingEnabled) {
            return Math.round((scroller.targetY - scroller.verticalOffset) / screenSize.y);
        } else {
            return Math.round((scroller.targetX - scroller.startOffset) / screenSize.x);
        }

    }

    public float getScrollXOnDown() {
        return scrollXOnDown;
    }

    public void setScrollXOnDown(float scrollXOnDown) {
        this.scrollXOnDown = scrollXOnDown;
    }

    public void setScrollYOnDown(float scrollYOnDown) {
        this.scrollYOnDown = scrollYOnDown;
    }

    public void setContentWidth(int scrollWidth) {
        this.contentWidth = scrollWidth;
    }

    public void setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
    }

    public void setContentHeight(int contentHeight) {
        this.contentHeight = contentHeight;
    }

    /**
     * Every scroll-change notification from the superclass also triggers an immediate
     * reading-state save, without the deferral in scheduleDeferredCheck.
     */
    @Override
    public final void notifyScrollChanged() {
        super.notifyScrollChanged();
        updateFromUserAgent();
    }

    /**
     * Booleans and ints are concatenated into the script call as JavaScript literals.
     */
    private void saveReadingState(int columnGap, int layoutWidth, boolean cleanSheet) {
        loadUrl("javascript:ymSaveDocumentReadingState(" + columnGap + ", " + layoutWidth + ", " + cleanSheet + ");");
    }

    /**
     * Only the anchor is forwarded to the controller.
     */
    public final void reportAnchorFor(String anchor) {
        Object[] parameters = new Object[]{
                anchor,
                scroller.targetX - scroller.startOffset,
                getScrollX(),
                scroller.targetY - scroller.verticalOffset,
                getScrollY()};
        jsController.onRangyChanged(anchor);
    }

    /**
     * Targets are content-relative and -1 means no target on that axis. The flag is set even when
     * no scroll is issued, so the next scroll stop is still treated as programmatic.
     */
    public final void scrollToItem(int targetX, int targetY) {
        scrollPending = true;
        if (verticalScrollingEnabled) {
            if (targetY != -1) {
                scroller.scrollToY(false, scroller.verticalOffset + targetY, false, 0);
            }
        } else {
            if (targetX != -1) {
                scroller.scrollToX(false, scroller.startOffset + targetX, false, 0);
            }
        }
    }

    /**
     * Like scrollToItem, but marks a restore. A -1 on the active axis falls back to the stored
     * backup percent of the span.
     */
    public final void scrollToRangyItem(int targetX, int targetY) {
        restoringState = true;

        if (verticalScrollingEnabled) {
            if (targetY == -1) {

                // RANGY not found. scrollToRangyItem fall back to rangyNotFound BackupPercentage
                new StringBuilder("RANGY not found. scrollToRangyItem fall back to rangyNotFoundBackupPercentage ").append(rangyBackupPercentage);
                // For example, a 9600 px span at 25 percent gives 2400.
                scroller.scrollToY(false, (int) ((getContentHeightDefault() * rangyBackupPercentage) / 100.0), false, 1);
                rangyBackupPercentage = 0;
            } else {
                // scroll to current item of rangy anchor
                scroller.scrollToY(false, scroller.verticalOffset + targetY, false, 0);
            }
        } else {
            if (targetX == -1) {

                // RANGY not found. scrollToRangyItem fall back to rangyNotFound BackupPercentage
                new StringBuilder("RANGY not found. scrollToRangyItem fall back to rangyNotFoundBackupPercentage ").append(rangyBackupPercentage);
                scroller.scrollToX(false, (int) ((getContentWidthDefault() * rangyBackupPercentage) / 100.0), false, 1);
                rangyBackupPercentage = 0;
            } else {
                // scroll to current item of rangy anchor
                scroller.scrollToX(false, scroller.startOffset + targetX, false, 0);
            }
        }
    }

    /**
     * Translates taps and flings into page turns; everything else is left to onTouchEvent.
     */
    final class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        @Override
        public final boolean onDown(MotionEvent e) {
            // Returning true from onDown is required for the detector to report the later tap and
            // fling callbacks.
            return true;
        }

        @Override
        public final boolean onSingleTapUp(MotionEvent e) {
            // In horizontal mode, with tap support enabled, taps within the margin width of the
            // left or right edge turn pages.
            if (!verticalScrollingEnabled && new AppPreferences(getContext()).isTapSupportEnabled()) {
                if (e.getX() < getContext().getResources().getDimensionPixelSize(R.dimen.single_tap_margin_epub)) {
                    pagePrevious(true);
                    return true;
                }
                if (e.getX() > getWidth() - getContext().getResources().getDimensionPixelSize(R.dimen.single_tap_margin_epub)) {
                    pageNext(true);
                    return true;
                }
            }
            // Any other tap toggles the toolbar, and its result decides whether the tap is
            // consumed.
            return ((ContentActivity) getContext()).toggleToolbar();
        }

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (verticalScrollingEnabled) {
                // no fling with vertical scrolling enabled
                return false;
            } else {
                // A forward fling needs negative velocity and a leftward move. A backward fling
                // only needs a rightward move.
                if (velocityX < 0 && e2.getRawX() < e1.getRawX()) {
                    // fling forward
                    pageNext(true);
                    // The sentinel makes onTouchEvent cancel the rest of this gesture rather than
                    // snap the page again.
                    setScrollXOnDown(-1);

                } else if (e2.getRawX() > e1.getRawX()) {
                    // fling backward
                    pagePrevious(true);
                    setScrollXOnDown(-1);
                }
            }
            return true;
        }
    }

    /**
     * Keeps all navigation inside the reader. Error and key callbacks are no-ops, and the
     * remaining overrides delegate to EpubWebClient.
     */
    final class ContentWebViewClient extends EpubWebClient {

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url.startsWith("content://")) {
                sendToController(url);
            } else if (isExternalUrl(url)) {
                ((ReaderListener)getContext()).onQueryChanged(url);
            }
            // Always true, so the WebView never navigates on its own, even for links matched by
            // neither branch.
            return true;
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            // NOP
        }

        @Override
        public final void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            // NOP
        }

        @Override
        public final boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            // Returning false lets the WebView handle every key itself.
            return false;
        }

        @Override
        public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // NOP
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

}
