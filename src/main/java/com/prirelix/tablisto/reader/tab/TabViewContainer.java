/*
 * Holds one rotated TabView per adapter page on one side of the pager and turns taps and
 * horizontal drags on those tabs into page changes on the TabPager. Acting as each tab's click and
 * touch listener, onTouch starts a page switch on ACTION_DOWN and feeds the dragged tab's edge to
 * onPageScrolled while it moves. On release or fling it animates the tab out or back and tells the
 * pager to complete or abandon the switch. updateSelection runs as pages are entered and reveals
 * or hides tabs, so the left container shows pages before the current one and the right container
 * shows pages after it. The drag flags are shared by onTouch, onClick and the animation listener,
 * which clears dragging when a tab animation ends.
 */
package com.prirelix.tablisto.reader.tab;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Locale;

import unnamed.DimensionUtils;

public class TabViewContainer extends LinearLayout implements View.OnClickListener, View.OnTouchListener {

    /**
     * Fed every touch event of the tabs; its listener reports only fast horizontal flings.
     */
    private final GestureDetector gestureDetector = new GestureDetector(getContext(), new SwipeGestureListener());
    /**
     * A single listener attached to every tab animation; when one ends, a new drag may begin.
     */
    private final TabAnimationListener animationListener = new TabAnimationListener();

    private TabPager tabPager;
    private TabPagerAdapter adapter;
    private int currentPage;
    /**
     * 0 for the left container, any other value for the right one.
     */
    private int viewPosition;
    private int pressedPosition;
    private float downX;
    private float touchOffset;
    /**
     * Set once the finger has travelled more than 10 dp from downX; while true, onTouch consumes
     * the event so the tab's click does not fire.
     */
    boolean hasMoved = false;
    private boolean dragging = false;
    private boolean swiped = false;
    private boolean initialized = false;

    public TabViewContainer(Context context) {
        super(context);
        init();
    }

    public TabViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TabViewContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        requestDisallowInterceptTouchEvent(true);
        // Lets tabs translated past the container's bounds still be drawn while they slide.
        setClipChildren(false);
        setOrientation(LinearLayout.VERTICAL);
        TypedValue tv = new TypedValue();

        // Tabs start below the action bar when the theme defines its height.
        if (getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            setPadding(0, actionBarHeight, 0, 0);
        }
    }

    /**
     * Rebuilds all tabs at once. The selection update it schedules reads tabPager, so setTabPager
     * has to be called before that posted runnable runs.
     */
    public void setAdapter(TabPagerAdapter adapter) {
        this.adapter = adapter;
        populateTabs();
    }

    public void setTabPager(TabPager tabPager) {
        this.tabPager = tabPager;
    }

	/*
     * ### Gesture handling ###
	 */

    @Override
    public void onClick(View v) {
        // A fling has already finished the switch in onTouch, so the click that follows it is
        // ignored.
        if (swiped || !(v instanceof TabView)) {
            return;
        }

        TabView view = (TabView) v;
        // Only the tab that received the latest ACTION_DOWN acts; pressedPosition is set there.
        if (view.getPosition() == pressedPosition) {
            // A left tab before the current page hides itself and every later tab in this
            // container. A right tab after it hides itself and every earlier one, since all of
            // them fall behind the new page.
            if (view.getPosition() < currentPage && view.getParentPosition() == 0) {
                for (int i = view.getPosition(); i < getChildCount(); i++) {
                    hideTab(i);
                }
            } else if (view.getPosition() > currentPage && view.getParentPosition() == 1) {
                for (int i = 0; i <= view.getPosition(); i++) {
                    hideTab(i);
                }
            }

            tabPager.animatePageTo(view.getPosition(), true);
        }
    }

    @Override @SuppressLint("NewApi")
    public boolean onTouch(View v, MotionEvent event) {
        // Dragging needs the pager, so a missing pager is reported rather than ignored.
        if (tabPager == null) {
            throw new IllegalArgumentException("TabPager is not set.");
        }

        if (!(v instanceof TabView)) {
            return false;
        }

        TabView view = (TabView) v;

        float x = event.getRawX();

        // calc min and max translation x for current view (for right one might be left of the screen)
        float min, max;
        // Left tabs may slide right up to the container's width. Right tabs may slide left until
        // they sit one tab width past the left edge. Example: a 400 px container with a 40 px tab
        // gives a right-tab range of -40 to 360.
        if (view.getParentPosition() == 0) {
            max = getWidth();
            min = 0;
        } else {
            max = getWidth() - view.getWidth();
            min = 0 - view.getWidth();
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // A new drag is refused while one is running or the pager is still animating.
            if (dragging || tabPager.transitioning) {
                return false;
            }

            dragging = true;
            pressedPosition = view.getPosition();
            tabPager.switchToPage(pressedPosition);

            hasMoved = false;
            downX = x;

            /*
             * normally the view position is below the finger,
			 * so we hold the difference to the view in mind
			 * and maintain for touches while the animation is running
			 */

            touchOffset = downX - view.getX();

            // Reset on each ACTION_DOWN, so a fling blocks only the rest of its own gesture.
            swiped = false;
        }

        // a fling on the pressed tab completes the page switch
        if (gestureDetector.onTouchEvent(event) && dragging && tabPager.transitioning && view.getPosition() == pressedPosition) {
            // we will tell the view pager, that the touched page has been selected
            if (view.getParentPosition() == 0) {
                // Left tabs slide to the far edge and right tabs move a full container width left;
                // the listener clears dragging when the slide ends.
                view.animate().translationX(max).setListener(animationListener);
            } else {
                view.animate().translationX(-getWidth()).setListener(animationListener);
            }
            tabPager.animatePageTo(view.getPosition(), true);

            swiped = true;
            return false;
        }

        // After a fling, the remaining moves and the release of this gesture are ignored.
        if (swiped) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Another tab touched mid-drag is snapped back to its layout position.
                if (view.getPosition() != pressedPosition) {
                    view.animate().translationX(0).setListener(animationListener);
                    return false;
                }

                // Restarts the page switch if an animation ended the drag while the finger is
                // still down.
                if (!dragging || !tabPager.transitioning) {
                    dragging = true;
                    tabPager.switchToPage(pressedPosition);
                }

                // Subtracting touchOffset keeps the tab at the same spot under the finger.
                // Example: downX 120 with the tab at x 100 gives an offset of 20, so a move to 250
                // places the tab at 230 before clamping to min and max.
                x -= touchOffset;
                x = x < min ? min : x;
                x = x > max ? max : x;

                // Cancels any running slide so it does not overwrite the position set next.
                view.animate().cancel();
                view.setX(x);

                // The pager receives the tab's unclamped left edge for left tabs and its right
                // edge for right tabs.
                if (view.getParentPosition() == 0) {
                    tabPager.onPageScrolled(view.getPosition(), event.getRawX() - touchOffset);
                } else {
                    tabPager.onPageScrolled(view.getPosition(), event.getRawX() - touchOffset + view.getWidth());
                }

                int threshold = (int) DimensionUtils.dpToPixels(getContext(), 10);
                if (Math.abs(downX - event.getRawX()) > threshold) {
                    hasMoved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A release on a tab other than the pressed one is consumed without effect.
                if (view.getPosition() != pressedPosition) {
                    return true;
                }

                // finish the transition depending on the half of the screen where the finger was released
                if (hasMoved) {
                    // True when released in the right half. There a left tab slides fully out and
                    // the switch completes, while a right tab slides back and the switch is
                    // abandoned; the left half does the opposite.
                    if (event.getRawX() > getWidth() - event.getRawX()) {
                        if (view.getParentPosition() == 0) {
                            view.animate().translationX(max).setListener(animationListener);
                            tabPager.animatePageTo(view.getPosition(), true);
                        } else {
                            view.animate().translationX(0).setListener(animationListener);
                            tabPager.animatePageTo(view.getPosition(), false);
                        }
                    } else {
                        if (view.getParentPosition() == 0) {
                            view.animate().translationX(0).setListener(animationListener);
                            tabPager.animatePageTo(view.getPosition(), false);
                        } else {
                            view.animate().translationX(-getWidth()).setListener(animationListener);
                            tabPager.animatePageTo(view.getPosition(), true);
                        }
                    }
                } else {
                    // A tap without movement starts no animation to clear the flag, so it is
                    // cleared here, and returning false lets the tab's click handling run.
                    dragging = false;
                }
                break;
            default:
                return false;
        }

        // Consuming gestures that moved keeps the tab's own click from firing after a drag.
        if (hasMoved) {
            return true;
        }

        return false;
    }

    /** Sets the orientation of the container, that is mainly responsible for tab alignment. */
    public void setViewPosition(int position) {
        // Aligns the tabs to the left edge for 0 and to the right edge otherwise.
        viewPosition = position;
        if (viewPosition == 0) {
            setGravity(Gravity.LEFT);
        } else {
            setGravity(Gravity.RIGHT);
        }
    }

    public int getViewPosition() {
        return viewPosition;
    }

    /** Update tab visibility when the tab pager enters a page. */

    public final void updateSelection(int position) {
        // On the first call, the previous page is taken as the first page for the left container
        // and the last page for the right one. Example: with 5 pages and a first call with 2, the
        // left container shows tabs 0 and 1 and the right one shows tabs 3 and 4.
        if (!initialized) {
            currentPage = (viewPosition == 0 || adapter.getCount() <= 0) ? 0 : adapter.getCount() - 1;
            initialized = true;
        }

        int oldIndex = currentPage;
        currentPage = position;

        // Moving forward, the left container shows every tab before the new page and the right
        // container hides the tabs passed over. An unchanged position alters no tab.
        if (position > oldIndex) { // --->
            if (viewPosition == 0) {
                for (int i = 0; i < position; i++) {
                    showTab(i);
                }
            }
            if (viewPosition == 1) {
                for (int i = oldIndex + 1; i <= position; i++) {
                    hideTab(i);
                }
            }
        } else if (position < oldIndex) { // <---
            // Moving back, the left container hides the tabs from the new page up to the old one,
            // and the right container shows every tab after the new page.
            if (viewPosition == 0) {
                for (int i = position; i < oldIndex; i++) {
                    hideTab(i);
                }
            }
            if (viewPosition == 1) {
                for (int i = position + 1; i < adapter.getCount(); i++) {
                    showTab(i);
                }
            }
        }
    }

    private void addTab(int position) {
        // Built with this container's side so background and rotation match.
        TabView tabView = new TabView(getContext(), viewPosition);
        tabView.setPosition(position);
        tabView.setOnClickListener(this);
        tabView.setOnTouchListener(this);
        // The page title is cast to String and uppercased with the English locale.
        tabView.setText(((String) adapter.getPageTitle(position)).toUpperCase(Locale.ENGLISH));

        // Pages for which isNotBrowserTab is false get a tab that stays GONE and measures zero.
        if (!adapter.isNotBrowserTab(position)) {
            tabView.setVisibility(View.GONE);
        }

        addView(tabView);
    }

    private void hideTab(int position) {
        TabView tabView = (TabView) getChildAt(position);
        // INVISIBLE keeps the tab's slot in the layout so the other tabs do not shift.
        if (!adapter.isNotBrowserTab(position)) {
            tabView.setVisibility(View.GONE);
        } else {
            tabView.setVisibility(View.INVISIBLE);
        }
    }

    private void showTab(int position) {
        TabView tabView = (TabView) getChildAt(position);
        if (!adapter.isNotBrowserTab(position)) {
            tabView.setVisibility(View.GONE);
        } else {
            // Only a tab that is not yet visible is animated; showing a visible tab again does
            // nothing.
            if (tabView.getVisibility() != VISIBLE) {
                // Starts just off its own side, so it slides inward while fading in.
                if (tabView.getParentPosition() == 0) {
                    tabView.setX(-tabView.getWidth());
                } else {
                    tabView.setX(getWidth());
                }

                tabView.setVisibility(View.VISIBLE);
                tabView.setAlpha(0);
                try {
                    // withLayer is used only where the API level offers it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        tabView.animate().alpha(1).withLayer().translationX(0);
                    } else {
                        tabView.animate().alpha(1).translationX(0);
                    }
                } catch (Exception e) { // if the animation fails, show the tab fully opaque
                    tabView.setAlpha(1);
                }
            }
        }
    }

    private void populateTabs() {
        removeAllViews();

        // Tabs are removed first, so this exception leaves the container empty.
        if (adapter == null || adapter.getCount() == 0) {
            throw new IllegalArgumentException("TabPagerAdapter is not set or is empty. null ? " + (adapter == null));
        }

        for (int i = 0; i < adapter.getCount(); i++) {
            addTab(i);
        }

        // Deferred to the message queue, so it runs after the caller has finished wiring the
        // pager.
        post(new Runnable() {
            @Override
            public final void run() {
                updateSelection(tabPager.getCurrentPage());
            }
        });
    }

    /*
     * ### Sub Classes ###
     */

    final class TabAnimationListener implements Animator.AnimatorListener {

        @Override
        public final void onAnimationStart(Animator animation) {
        }

        @Override
        public final void onAnimationEnd(Animator animation) {
            // Ending any tab animation ends the drag, which lets ACTION_DOWN start a new one.
            dragging = false;
        }

        @Override
        public final void onAnimationCancel(Animator animation) {
        }

        @Override
        public final void onAnimationRepeat(Animator animation) {
        }
    }

    final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null) {
                return false;
            }

            // True for a fling whose horizontal speed, in its direction of travel, exceeds half
            // the container width per second. Example: a 400 px width needs more than 200 px/s,
            // and the half uses integer division.
            return (e1.getRawX() < e2.getRawX() && velocityX > getWidth() / 2) || (e1.getRawX() > e2.getRawX() && velocityX < -getWidth() / 2);
        }
    }
}
