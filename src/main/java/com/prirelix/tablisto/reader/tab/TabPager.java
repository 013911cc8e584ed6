package com.prirelix.tablisto.reader.tab;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.prirelix.tablisto.reader.tab.interfaces.TabFragment;

import unnamed.R;

/**
 * Shows one tab fragment at a time and slides between pages by moving fragment views horizontally.
 * Only one switch may run at once, guarded by transitioning.
 */
public class TabPager extends RelativeLayout {
    private OnPageChangeListener pageChangeListener;

    private TabPagerAdapter adapter;
    private int currentPage;
    private int targetPage;
    boolean transitioning;

    public TabPager(Context context) {
        super(context);
        setId(R.id.tabnavigation_pager);
    }

    public TabPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setId(R.id.tabnavigation_pager);
    }

    public TabPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setId(R.id.tabnavigation_pager);
    }

    public void setOnPageChangeListener(OnPageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    /**
     * Switches to the page of the given tab key.
     * @param tab The tab key.
     * @return Whether or not the switch was started.
     */
    public final boolean selectPosition(int tab) {
        // The tab must be enabled; otherwise indexOfTab yields a negative position.
        int position = getAdapter().indexOfTab(tab);
        return switchToPage(position);
    }

    /**
     * DO NOT CALL THIS DIRECTLY - Unless you know what you are doing.
     * @see #selectPosition(int)
     * @param position The position we want to switch to.
     * @return Whether or not the switch was started.
     */
    public final boolean switchToPage(int position) {
        // A second switch is refused while one runs. transitioning is cleared only in
        // finishTransition.
        if(transitioning){
            return false;
        }

        transitioning = true;
        targetPage = position;

        getAdapter().getFragment(getCurrentPage()).onShow();
        // pageChangeListener is used here without a null check, so it must be set before any
        // switch.
        pageChangeListener.onPageLeft(getCurrentPage());
        getAdapter().instantiateItem(this, position);
        // finishUpdate commits and executes at once, so the target fragment's view may already
        // exist for positioning below.
        getAdapter().finishUpdate(this);

        // first move new page to side off screen
        Fragment fragment = getAdapter().getFragment(position);
        if(fragment.getView() != null) {
            // On a 1080px-wide pager, a lower position starts at x = -1080 and a higher one at x =
            // +1080.
            int offset = position < getCurrentPage() ? -getWidth() : getWidth();
            fragment.getView().setX(offset);
        }
        return true;
    }

    public final void onPageScrolled(int position, float positionOffsetPixels) {
        if(!transitioning || position!=targetPage){
            return;
        }

        Fragment fragment = getAdapter().getFragment(position);
        if(fragment.getView() == null) {
            return;
        }

        // With width 1080 and offset 300, a page coming from the left sits at -780, and one from
        // the right sits at 300.
        if(position < getCurrentPage()) {
            fragment.getView().setX(positionOffsetPixels - getWidth());
        } else if(position > getCurrentPage()) {
            fragment.getView().setX(positionOffsetPixels);
        }
    }

    /**
     * Animates to the page of the given tab key.
     * @param tab The tab key.
     */
    public final void scrollToPosition(int tab) {
        int activePosition = getAdapter().indexOfTab(tab);

        animatePageTo(activePosition, true);
    }

    /**
     * Animates the page at the given position.
     * @param position The page position.
     * @param direction true to move the page into view, false to move it back off screen
     */
    public final void animatePageTo(int position, boolean direction){
        if(!transitioning){
            return;
        }

        Fragment fragment = getAdapter().getFragment(position);
        View view = fragment.getView();
        // If position equals the current page, the target stays at 0.
        float newPosition = 0;
        if(position < getCurrentPage()) {
            newPosition = direction ? 0 : -getWidth();
        }
        if(position > getCurrentPage()) {
            newPosition = direction ? 0 : getWidth();
        }

        if(view != null) {
            TransitionListener listener = new TransitionListener(position, direction);
            // withLayer needs API 16. It renders the view into a hardware layer for the duration
            // of the animation.
            if (Build.VERSION.SDK_INT >= 16) {
                view.animate().withLayer().translationX(newPosition).setListener(listener);
            } else {
                view.animate().translationX(newPosition).setListener(listener);
            }
        }
    }

    /**
     * Call this method after animation finishes
     * @param position The animated page position.
     * @param direction true if the page became current, false if it is removed
     */
    public final void finishTransition(int position, boolean direction) {
        // The pager must be created with an Activity context, as this cast requires. While the
        // activity is finishing or changing configuration, the transition stays open and no
        // fragment is touched.
        Activity activity = (Activity) getContext();
        if ((activity != null) && !activity.isFinishing()
                && !activity.isChangingConfigurations() && transitioning) {

            // "from" becomes the current page, "to" is removed
            int from;
            int to;
            if (direction) {
                from = position;
                to = getCurrentPage();
            } else {
                from = getCurrentPage();
                to = position;
            }
            // transitioning is cleared before setCurrentPage, so an onPageEntered handler can
            // start the next switch.
            transitioning = false;
            setCurrentPage(from);
            // When the animated page is already current, nothing is destroyed.
            if(from != to) {
                TabFragment fragment = getAdapter().getFragment(to);
                getAdapter().destroyItem(this,to, fragment);
                getAdapter().finishUpdate(this);
            }
        }
    }

    public void setCurrentPage(int currentPage) {
        // Setting the same page again does nothing, so the listener fires only on a real change.
        if (currentPage != this.currentPage) {
            this.currentPage = currentPage;
            Activity activity = (Activity) getContext();
            if ((activity != null) && !activity.isFinishing()
                    && !activity.isChangingConfigurations() && getAdapter() != null) {
                TabFragment fragment = getAdapter().getFragment(currentPage);
                this.adapter.setPrimaryItem(this, currentPage, fragment == null ? null : fragment);
                activity.invalidateOptionsMenu();

                if (this.pageChangeListener != null) {
                    this.pageChangeListener.onPageEntered(currentPage);
                }
            }
        }
    }

    public int getCurrentPage() {
        return this.currentPage;
    }

    public TabPagerAdapter getAdapter() {
        return adapter;
    }

    protected void setAdapter(TabPagerAdapter adapter) {

        if (this.adapter != null) {
            // Remove all previous fragments
            this.adapter.startUpdate(this);
            for(int i=0; i<getAdapter().getCount(); i++){
                getAdapter().destroyItem(this, i, getAdapter().getFragment(i));
            }
            this.adapter.finishUpdate(this);
            this.currentPage = 0;
            scrollTo(0, 0);
        }

        this.adapter = adapter;

        if (this.adapter != null && getCurrentPage() >= this.adapter.getCount()) {
            setCurrentPage(0);
        }
        refreshPrimaryItem();
    }

    private void refreshPrimaryItem() {
        Activity activity = (Activity) getContext();
        if ((activity != null) && !activity.isFinishing()
                && !activity.isChangingConfigurations()) {
            int currentPage = getCurrentPage();
            // Makes the current page's fragment present and primary, and commits immediately.
            Fragment fragment = (Fragment) getAdapter().instantiateItem(this, currentPage);
            this.adapter.setPrimaryItem(this, currentPage, fragment == null ? null : fragment);
            activity.invalidateOptionsMenu();
            getAdapter().finishUpdate(this);
        }
    }

    /**
     * finishTransition runs from onAnimationEnd, which Animator also calls after a cancel.
     */
    final class TransitionListener implements Animator.AnimatorListener {

        private final int position;
        private final boolean forward;

        public TransitionListener(int position, boolean forward) {
            this.position = position;
            this.forward = forward;
        }

        @Override
        public void onAnimationCancel(Animator anim) {
        }

        @Override
        public void onAnimationEnd(Animator anim) {

            finishTransition(position, forward);
        }

        @Override
        public void onAnimationRepeat(Animator anim) {
        }

        @Override
        public void onAnimationStart(Animator anim) {
        }

    }

    public interface OnPageChangeListener {
        /**
         * Called when a page becomes the current page.
         * @param page The page number that was entered.
         */
        void onPageEntered(int page);

        /**
         * Called when a switch away from a page starts.
         * @param page The page number that was left.
         */
        void onPageLeft(int page);
    }
}
