/*
 * Base dialog fragment that adds page-wise scrolling of a container. Vertical flings and the page
 * keys move the scroll position by one visible height, clamped to the content. Subclasses call
 * setupScrolling with a view to focus and the scroll container, and may override onFlingDown and
 * onFlingUp. The key listener is installed only if getDialog returns a dialog at that time. When
 * the smooth-scroll resource flag is on, touch scrolling is left to the container and only the
 * keys page. When it is off, the container's touches feed a GestureDetector and drag moves are
 * consumed.
 */
package com.prirelix.tablisto.classes.dialogs;

import android.content.DialogInterface;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.prirelix.tablisto.classes.main.collections.browse.SearchSettingsDialogFragment;

import unnamed.R;

/**
 * helper-class to abstract swipe-scrolling, page-key handling
 * and scrolling-touch-behaviour of a dialog
 *
 */
public class ScrollControllingDialogFragment extends YMDialogFragment
        implements DialogInterface.OnKeyListener,
        View.OnTouchListener, SearchSettingsDialogFragment.CallbackListener {

    /**
     * Public so subclasses can reach it. When it is null, both paging methods do nothing.
     */
    public ViewGroup scrollContainer;
    private boolean smoothScrollEnabled;
    private GestureDetector gestureDetector;
    private float lastTouchY;

    public final void setupScrolling(final View view, final ViewGroup container) {
        scrollContainer = container;
        smoothScrollEnabled = getResources().getBoolean(R.bool.option_smooth_scroll_enabled);
        // The gesture detector exists only when smooth scrolling is off. onTouch uses it only
        // under the same flag, so the flag must not change after setup.
        if (!smoothScrollEnabled && scrollContainer != null) {
            scrollContainer.setOnTouchListener(this);
            gestureDetector = new GestureDetector(getActivity(), gestureListener);
        }
        view.requestFocus();
        if (getDialog() != null) {
            getDialog().setOnKeyListener(this);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        boolean wasHandled = false;
        if (!smoothScrollEnabled) {
            // Every event reaches the detector first, so flings are still recognized even though
            // moves are consumed below.
            gestureDetector.onTouchEvent(ev);
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchY = ev.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Consuming moves stops the container's own drag scrolling, which leaves
                    // paging to flings.
                    wasHandled = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    break;
                case MotionEvent.ACTION_UP:
                    float touchEnd = ev.getY();
                    // Example: a release 12 pixels from the press point exceeds the 5-pixel
                    // threshold, so the event is rewritten as a cancel. Because false is returned,
                    // the container's own handling then sees a cancel instead of a release.
                    long threshold = 5L;
                    if (Math.abs(touchEnd - lastTouchY) > threshold) {
                        // we have scrolled a lot - turn the release into a cancel
                        ev.setAction(MotionEvent.ACTION_CANCEL);
                    }
                    break;
            }
        }
        return wasHandled;
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener
            = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2,
                               final float velocityX, final float velocityY) {
            final boolean result;
            // A fling that is more horizontal than vertical is left unhandled. Velocities of 800
            // and -300, for example, count as a sideways swipe.
            final boolean wasSwipe = (Math.abs(velocityX) > Math.abs(velocityY));
            if (wasSwipe) {
                // ignore
                result = false;
            } else {
                // A positive velocityY is a downward finger motion, which pages up. An upward
                // fling pages down.
                if (velocityY > 0) {
                    onFlingUp();
                } else {
                    onFlingDown();
                }
                result = true;
            }
            return result;
        }
    };

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent ev) {
        return handleKeyEvent(ev);
    }

    public final boolean handleKeyEvent(KeyEvent ev) {
        // Only key-down events page, so a release is ignored and a held key pages again on each
        // repeated down event.
        if (ev.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        switch (ev.getKeyCode()) {
            // Both page keys scroll but still return false, so the event is not marked as
            // consumed.
            case KeyEvent.KEYCODE_PAGE_DOWN:
                injectDependencies();
                return false;
            case KeyEvent.KEYCODE_PAGE_UP:
                scrollUp();
                return false;
            default:
                return false;
        }
    }

    /**
     * override in sub-class
     */
    public void onFlingDown() {
        injectDependencies();
    }

    /**
     * override in sub-class
     */
    public void onFlingUp() {
        scrollUp();
    }

    public void injectDependencies() {
        // There is nothing to scroll without a container or a content child.
        if (scrollContainer == null || scrollContainer.getChildCount() <= 0) {
            return;
        }

        // Moves down one container height but never past the end of the content. Example: content
        // 2000, container 600 and scrollY 1000 give a target of 1600, which exceeds 1400, so the
        // scroll stops at 1400.
        final int scrollHeight = scrollContainer.getChildAt(0).getHeight();
        final int targetOffset = (scrollContainer.getScrollY() + scrollContainer.getHeight());
        int normalOffset = targetOffset > scrollHeight - scrollContainer.getHeight() ? scrollHeight
                - scrollContainer.getHeight() : targetOffset;

        scrollContainer.scrollTo(scrollContainer.getScrollX(), normalOffset);
    }

    public void scrollUp() {
        if (scrollContainer == null || scrollContainer.getChildCount() <= 0) {
            return;
        }

        // Moves up one container height and stops at the top. Example: scrollY 400 and height 600
        // give -200, which is clamped to 0.
        final int targetOffset = scrollContainer.getScrollY()
                - scrollContainer.getHeight();
        final int normalOffset = (targetOffset < 0 ? 0 : targetOffset);

        scrollContainer.scrollTo(scrollContainer.getScrollX(), normalOffset);
    }

    @Override
    public void onSearchSettingsChanged(String string, int i, String string1, int i1) {

    }

}
