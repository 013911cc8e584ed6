/*
 * Hosts the stack of navigation sliders for the reader or the notebook, plus the shared callout,
 * and relays reading-position changes to registered listeners. configure must run first to supply
 * the BookReader and display flags. addSlider and insertSlider then inflate slider rows into the
 * NavigationSliderBlock, always at index 0 of both the view and the list, and attach them back to
 * this container. Sliders and the callout read this container's flags, its active slider and its
 * touch-tracking state. Touch is consumed only in the bottom band covered by the slider block.
 */
package com.prirelix.tablisto.reader.navigationslider;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.prirelix.tablisto.reader.app.ContentActivity;

import java.util.ArrayList;
import java.util.Collections;

import unnamed.AppConfig;
import unnamed.R;
import unnamed.BookReader;
import unnamed.ReadingPositionListener;

/**
 * Container holding a set of NavigationSliders
 */

public class NavigationSliderContainerVC extends RelativeLayout implements OnClickListener {

    /**
     * Set only through configure; passed to each new slider in attach and fetched once by the
     * callout.
     */
    private BookReader documentManager;

    // 0 = reader slider, 1 = notebook slider
    private int sliderType = 0;

    /**
     * Holds no duplicates, because addListener skips any listener already present by equals.
     */
    private final ArrayList<ReadingPositionListener> listeners = new ArrayList<ReadingPositionListener>();

    /**
     * Max for the first slider that insertSlider creates when no slider is active.
     */
    private int numberOfItems = 0;

    private NavigationSliderBlock slidersBlock;
    private NavigationSliderCalloutView callout;

    /**
     * Same order as the rows in the block, because new sliders go to index 0 in both.
     */
    private final ArrayList<NavigationSliderVC> sliders = new ArrayList<NavigationSliderVC>();

    /**
     * While true, setVisibility drops requests for VISIBLE; INVISIBLE and GONE still apply.
     */
    private boolean visibilityLocked = false;
    /**
     * The callout changes its info text visibility only while this is true.
     */
    private boolean trackingTouch = false;

    boolean isVertical;
    boolean showPageRange = true;
    boolean showThumbs = true;

    /**
     * When false, onInterceptTouchEvent returns true, so this container takes every touch from its
     * children.
     */
    private boolean touchEnabled = true;

    private NavigationSliderVC activeSlider = null;

    public NavigationSliderContainerVC(Context context) {
        super(context);
    }

    public NavigationSliderContainerVC(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationSliderContainerVC(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must precede addSlider, which passes documentManager to each slider and reads isVertical.
     * forceVisible is stored as the visibility lock.
     */
    public final void configure(BookReader aDocumentManager, boolean showThumbs, boolean showPageRange, boolean forceVisible, boolean isVertical) {
        documentManager = aDocumentManager;
        this.showThumbs = showThumbs;
        this.showPageRange = showPageRange;
        visibilityLocked = forceVisible;
        this.isVertical = isVertical;
    }

    public BookReader getDocumentManager() {
        return documentManager;
    }

    public final void addListener(ReadingPositionListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public final void removeListener(ReadingPositionListener listener) {
        int listenerIndex = listeners.indexOf(listener);

        if (listenerIndex >= 0) {
            listeners.remove(listenerIndex);
        }
    }

    public void setNumberOfItemsOnSlider(int number) {
        numberOfItems = number;
    }

    /**
     * Inflates one row in the vertical or horizontal layout, prepends it, attaches it and sets its
     * head position. A negative buttonPosition leaves secondary progress unset. useTransition
     * deactivates every other slider and activates the new one, and showSeekbar plays its
     * slide-in.
     */
    public final NavigationSliderVC addSlider(int headPosition, double buttonPosition, int sliderMax, boolean useTransition, boolean showSeekbar) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int sliderResource = isVertical? R.layout.navigation_slider_vertical : R.layout.navigation_slider;

        View view = inflater.inflate(sliderResource, null);

        NavigationSliderVC slider = (NavigationSliderVC)view.findViewById(R.id.Slider);
        ImageButton addRemoveButton = (ImageButton)view.findViewById(R.id.SliderAddRemove);

        if (slidersBlock == null) {
            // The block is looked up on the first add; removeSlider uses it and is only reachable
            // once a slider exists.
            slidersBlock = (NavigationSliderBlock)findViewById(R.id.NavigationSliders);
        }

        slidersBlock.setVerticalScrollingEnabled(isVertical);

        if (buttonPosition >= 0) {
            slider.setSecondaryProgressPercentage(buttonPosition);
        }

        slidersBlock.addView(view, 0);

        if (addRemoveButton != null) {
            addRemoveButton.setOnClickListener(this);
        }

        slider.attach(this, sliderMax, documentManager);
        sliders.add(0, slider);

        slider.setProgress(headPosition);

        if (useTransition) {
            deactivateAllSliders();
            slider.setActive(true, false);
        }

        if (showSeekbar) {
            slider.slideInFromLeft();
        }

        return slider;
    }

    /**
     * With an active slider, the new one copies its progress, rangy progress, zoom location and
     * zoom scale, and gets a max one higher: 120 becomes 121. Otherwise the first slider starts at
     * 0 over numberOfItems.
     */
    public final void insertSlider(boolean performSlidingAnimations) {
        NavigationSliderVC previousActiveSlider = getActiveSlider();

        if (previousActiveSlider != null) {
            int newMax = previousActiveSlider.getMax() + 1;
            NavigationSliderVC slider = addSlider(previousActiveSlider.getProgress(), -1, newMax, true, performSlidingAnimations);

            slider.setRangyProgress(previousActiveSlider.getRangyProgress());
            slider.setZoomLocationPdfX(previousActiveSlider.getZoomLocationPdfX());
            slider.setZoomLocationPdfY(previousActiveSlider.getZoomLocationPdfY());
            slider.setZoomScale(previousActiveSlider.getZoomScale());
        }
        else {
            NavigationSliderVC firstSlider = addSlider(0, 0, numberOfItems, true, performSlidingAnimations);
            firstSlider.setActive(true, true);
        }

        requestLayout();
    }

    public final void removeAllSliders() {
        // Iterates over a copy because removeSlider removes from sliders, which would otherwise
        // throw ConcurrentModificationException during the loop.
        ArrayList<NavigationSliderVC> slidersCopy = new ArrayList<NavigationSliderVC>(sliders);
        Collections.copy(slidersCopy, sliders);

        for (NavigationSliderVC slider : slidersCopy) {
            removeSlider(slider);
        }

        // Cleared here because removeSlider never changes activeSlider.
        activeSlider = null;
    }

    private void removeSlider(NavigationSliderVC sliderToRemove) {
        int removedSliderIndex = sliders.indexOf(sliderToRemove);

        sliders.remove(sliderToRemove);

        // The slider's parent is the inflated row, so the whole row, including its add/remove
        // button, leaves the block.
        View sliderView = (View) sliderToRemove.getParent();
        slidersBlock.removeView(sliderView);

        if (getActiveSlider() != null) {
            getActiveSlider().updateAddRemoveButton(true);
        }

        refreshSlidersFrom(removedSliderIndex);
    }

    /**
     * Slides down the first removedSliderIndex sliders of the updated list, which sat before the
     * removed one. Removing index 2 slides down sliders 0 and 1, and an index of -1 slides none.
     */
    private void refreshSlidersFrom(int removedSliderIndex) {
        //Set correct numbers after removal

        for (NavigationSliderVC slider : sliders) {
            removedSliderIndex = removedSliderIndex - 1;

            if (removedSliderIndex >= 0) {
                slider.slideDown();
            }
        }
    }

    public final void deactivateAllSliders() {
        for (NavigationSliderVC slider : sliders) {
            slider.setActive(false, true);
        }
    }

    public NavigationSliderVC getActiveSlider() {
        return activeSlider;
    }

    public void setActiveSlider(NavigationSliderVC activeSlider) {
        this.activeSlider = activeSlider;

        // In vertical mode only the active slider stays visible; every other slider becomes GONE.
        if (isVertical) {
            for (NavigationSliderVC slider : sliders) {
                slider.setVisibility(slider.equals(activeSlider)? VISIBLE : GONE);
            }
        }
    }

    public void setActiveSliderProgressTo(int progress) {
        if (getActiveSlider() != null) {
            getActiveSlider().setProgress(progress);
        }
    }

    private void updateThumbsBackground() {
        LinearLayout thumbsLayout = (LinearLayout)findViewById(R.id.SliderThumbs);
        if (thumbsLayout != null && showThumbs) {
            thumbsLayout.setBackgroundResource(R.drawable.background_shaded);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The thumbnail background is reapplied on every layout, before the children are laid out.
        updateThumbsBackground();

        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean catchTouch = true;

        // Consumes the touch only in horizontal mode, when the block exists and this view is
        // visible, and when the raw Y is inside a bottom band of the block's height plus 35 dp.
        // For example, screen height 1920, block 200 and density 2 give a band from y 1650 down.
        // Any other touch returns false and passes on.
        if (!isVertical && slidersBlock != null && getVisibility() == View.VISIBLE) {
            if (catchTouch && slidersBlock != null) {
                Point screenSize = ContentActivity.getScreenSize();
                float padding = 35 * getContext().getResources().getDisplayMetrics().density;

                if (event.getRawY() >= screenSize.y - slidersBlock.getHeight() - padding) {
                    catchTouch = true;
                }
                else {
                    catchTouch = false;
                }
            }
        }
        else {
            catchTouch = false;
        }

        return catchTouch;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !touchEnabled;
    }

    @Override
    public void setVisibility(int visibility) {
        // Applies to every visibility change, including the framework's; while locked, VISIBLE is
        // dropped.
        if (!visibilityLocked || visibility != VISIBLE) {
            super.setVisibility(visibility);
        }
    }

    public void setVisibility(int visibility, boolean animated) {
        if (!visibilityLocked || visibility != VISIBLE) {
            setVisibility(visibility);

            // Only VISIBLE (slide in) and INVISIBLE (slide out) are animated, and GONE changes at
            // once. On Jelly Bean and later a hardware layer is used while the animation runs and
            // is dropped when it ends.
            if (animated) {
                //Animate
                Animation animation = null;

                if (visibility == VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);
                }
                else if (visibility == INVISIBLE) {
                    animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);
                }

                if (animation != null) {
                    if (AppConfig.supportsJellyBean()) {
                        setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }

                    animation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public final void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public final void onAnimationEnd(Animation animation) {
                            setLayerType(View.LAYER_TYPE_NONE, null);
                        }

                        @Override
                        public final void onAnimationRepeat(Animation animation) {
                        }
                    });

                    startAnimation(animation);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The clicked button's parent is the slider row. A click on an inactive slider's button
        // removes that slider; a click on the active one inserts a copy of it.
        View parent = (View) v.getParent();
        NavigationSliderVC slider = (NavigationSliderVC)parent.findViewById(R.id.Slider);

        if (!slider.active) {
            removeSlider(slider);
        }
        else{
            insertSlider(true);
        }
    }

    public int getNumberOfSliders() {
        return sliders.size();
    }

    /**
     * Returns the live list, so a caller's changes affect this container directly.
     */
    public ArrayList<NavigationSliderVC> getSliders() {
        return sliders;
    }

    public void setTrackingTouch(boolean trackingTouch) {
        this.trackingTouch = trackingTouch;
    }

    public boolean getTrackingTouch() {
        return this.trackingTouch;
    }

    public NavigationSliderCalloutView getNavigationSliderCallout() {
        // Looked up on the first call, then cached.
        if (callout == null) {callout = (NavigationSliderCalloutView)findViewById(R.id.NavigationSliderCalloutView);}
        return callout;
    }

    public final void notifyListeners(int headPosition, double buttonPercentage, String info) {
        // Listeners are called in registration order, on the caller's thread.
        for (ReadingPositionListener listener : listeners) {
            listener.onReadingPositionChanged(headPosition, buttonPercentage, info);
        }
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public int getSliderType() {
        return sliderType;
    }

    public void setSliderType(int sliderType) {
        // Only 0 (reader) and 1 (notebook) pass; with 1 the callout switches to notebook pages and
        // notebook thumbnails.
        if (sliderType != 0 && sliderType != 1) {
            throw new IllegalArgumentException("Type can only be of TYPE_READER or TYPE_NOTEBOOK");
        }

        this.sliderType = sliderType;
    }
}
