/*
 * A ScrollView that holds one page view and gets touches only when a caller passes them in: its
 * own onTouchEvent and onInterceptTouchEvent return false, and handleTouchEvent forwards events to
 * the ScrollView scrolling logic. After a drag ends, an animated scroll, a jump to a position, or
 * a layout flagged with pendingScrollCheck, a Runnable polls the vertical and horizontal offsets
 * every 50 ms. Once both offsets stop changing it tells the PageScrollListener that the view has
 * settled. onMeasure sizes the view from the current page and view mode rather than from its
 * children. The page view and the two-D scroll child are looked up by id once and then cached.
 */
package com.prirelix.tablisto.reader.pdf;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.document.YMPage;
import com.prirelix.tablisto.reader.overlay.OverlayGroupView;
import com.prirelix.tablisto.reader.pdf.pageview.PageView;
import com.prirelix.tablisto.reader.pdf.pageview.PageViewTwoDScrollVC;
import com.prirelix.tablisto.reader.pdf.pageview.PdfPageView;

import org.acra.ACRA;

import unnamed.AppConfig;
import unnamed.R;
import unnamed.PageScrollListener;

public class PageScrollView extends ScrollView {
	/**
	 * When false, handleTouchEvent passes only non-move events to the ScrollView, so dragging does
	 * not scroll this view.
	 */
	boolean touchPassThrough = false;
	PageScrollListener listener;
	/**
	 * Makes the next onLayout jump to the bottom of the content. It is checked before
	 * pendingScrollCheck and cleared after one use.
	 */
	boolean pendingScrollRestore = false;

	// Fields
	private PageViewTwoDScrollVC twoDScrollVC;
	private PageView pageView;

	// Polls the scroll position until it stops changing
	private Runnable scrollChecker;
   
    /**
     * Offsets seen on the previous poll. A lastScrollX of -1 means no horizontal scroller was
     * found, and X is then left out of the comparison.
     */
    private int lastScrollY;
    private int lastScrollX;
    private final int scrollCheckDelay = 50;
    
    /**
     * When true, the next onLayout starts a settle check and then clears this flag.
     */
    public boolean pendingScrollCheck = false;
    
    boolean scrollBlocked = false;
    
	// Constructors
    public PageScrollView(final Context context) {
        super(context);
        init();
    }
    
    public PageScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PageScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init() {
    	setSmoothScrollingEnabled(getResources().getBoolean(R.bool.option_smooth_scroll_enabled));
    	
    	// The Runnable posts itself again while either offset differs from the last poll, and
    	// reports settled on the first poll where nothing changed.
    	scrollChecker = new Runnable() {
            public final void run() {
                final int currentY = getScrollY();
                
                int currentX = -1;
                if (getPageView() != null && getPageView().getHorizontalScrollVC() != null) {
                	currentX = getPageView().getHorizontalScrollVC().getScrollX();
                }
                
                // X counts only when both the current and the previous reading are real offsets,
                // meaning neither is -1.
                if (lastScrollY != currentY 
                      || (currentX != -1 && lastScrollX != -1 && currentX != lastScrollX)) {
                	lastScrollX = currentX;
                    lastScrollY = currentY;
                    postDelayed(scrollChecker, scrollCheckDelay);
                } else {
                    notifyScrollSettled();
                }
            }
        };
	}
    
    @Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches are handled through handleTouchEvent
		return false;
	}
    
    /**
     * Never intercepts, so child views get the whole gesture first.
     */
    @Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
    	return false;
	}
	
    /**
     * Returns the ScrollView's result in pass-through mode; otherwise it returns false.
     */
    public final boolean handleTouchEvent(MotionEvent ev) {
    	boolean ret = false;
    	
    	// Get action
    	int action = ev.getAction();
    	
    	try {
    		// Masking clears the pointer-index bits, so the switch matches up, move and cancel
    		// whatever pointer index they carry.
    		if (touchPassThrough == true)
        		action &= MotionEvent.ACTION_MASK;

        	if (touchPassThrough == true)
        	{
    			switch (action) {
					// An up that follows a move starts the settle check, because a fling can keep
					// scrolling after the finger lifts.
					case MotionEvent.ACTION_UP: {
						if (dragging == true)
							startScrollCheck();
						dragging = false;
						break;
					}
					case MotionEvent.ACTION_MOVE: {
						dragging = true;
						break;
					}
					// A cancel leaves dragging set, so the next up event also starts a settle
					// check.
					case MotionEvent.ACTION_CANCEL: {
						dragging = true;
						break;
					}
				}
    			
    			ret = super.onTouchEvent(ev);
        	}
        	else
        	{
        		// Down and up still reach the ScrollView, which stops a running fling on down, but
        		// moves never reach it. This branch returns before
        		// requestDisallowInterceptTouchEvent is called.
        		if ((action & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_MOVE)
            		super.onTouchEvent(ev);
        		return ret;
        	}
    	} catch (IllegalArgumentException e)
    	{
    		Object log[] = new Object[1];
    		log[0] = e;
    	} catch (Exception ex) {
    		// Other failures are reported to ACRA without crashing, and the method returns false.
    		ACRA.getErrorReporter().handleSilentException(ex);
    	}
    	
    	// Lets ancestor views intercept touches again.
    	requestDisallowInterceptTouchEvent(false);
    	return ret;
    }
    
    private boolean dragging = false;
    
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (pendingScrollRestore == true)
		{
			// Scrolls to the bottom: child height minus the available page height. For example, a
			// child 3000 tall with 1200 available gives scrollY 1800.
			scrollToPosition(getScrollX(), getChildAt(0).getHeight() - ContentWrapperFragment.getAvailablePageSize(getContext(), -1).y);
			pendingScrollRestore = false;
		}
		else if (pendingScrollCheck == true)
		{
			startScrollCheck();
			pendingScrollCheck = false;
		}
	}
	
	public int getLayoutWidth()
	{
		return getLayoutParams().width;
	}

	public int getLayoutHeight()
	{
		return getLayoutParams().height;
	}

	// Position
	public final void animateScrollTo(int y) {
		// Animates the scrollY property over 600 ms. The hardware layer used during the animation
		// is removed in onAnimationEnd, which Android also calls after a cancel.
		ObjectAnimator oa = ObjectAnimator.ofInt(this, "scrollY", y);
		
		if (AppConfig.supportsJellyBean()) {
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		
		oa.setDuration(600);
		
		oa.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
                setLayerType(View.LAYER_TYPE_NONE, null);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		
	    oa.start();
	    
	    // Polling runs while the animation is running, so the offsets keep changing and settling
	    // is reported only once the scroll stops.
	    startScrollCheck();
	}
	
	private void scrollToPosition(final int x, final int y) {
    	scrollTo(x, y);
    	
        startScrollCheck();
    }
    
    private void startScrollCheck() {
        // Starting one below the current Y forces the first poll to post again. Even when nothing
        // moves, settled is reported no sooner than the second poll, about 100 ms later.
        lastScrollY = getScrollY() - 1;
        
        lastScrollX = -1;
        if (getPageView() != null && getPageView().getHorizontalScrollVC() != null) {
        	lastScrollX = getPageView().getHorizontalScrollVC().getScrollX();
        }
        
        postDelayed(scrollChecker, scrollCheckDelay);
    }
    
    public final void notifyScrollSettled() {
        if (listener != null)
        	listener.onScrollViewReady(this);
    }
    
    public void setPageScrollViewControllerListener(final PageScrollListener listener) {
		this.listener = listener;
	}
    
    public YMPage getYmPage() {
    	if (getPageView() != null) {
    		return getPageView().getYmPage();
    	}
    	
    	return null;
    }
    
    // Vc
	public PageView getPageView()
	{
		// The view is looked up once. resetPageView clears the cache so the next call looks it up
		// again, for example after the child has been replaced.
		if (pageView == null)
		{
			pageView = (PageView)findViewById(R.id.PageView);
		}
    	return pageView;
	}
	
	public final void resetPageView() {
		pageView = null;
		getPageView();
	}

	public PageViewTwoDScrollVC getTwoDScrollVC()
	{
		if (twoDScrollVC == null)
		{
			twoDScrollVC = (PageViewTwoDScrollVC)findViewById(R.id.TwoDScroll);
		}
    	return twoDScrollVC;
	}
	
	/**
	 * A negative width or height keeps the current value. The layout params must be FrameLayout
	 * params or the cast fails.
	 */
	public void setLayoutParamsTo(int newWidth, int newHeight, int orientation)
	{
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)getLayoutParams();
		
		if (newWidth >= 0) {
			layoutParams.width = newWidth;
		}
		
		if (newHeight >= 0) {
			layoutParams.height = newHeight;
		}
		
		setLayoutParams(layoutParams);
	}

	public Point getMeasureSizeInZoomMode()
	{
		return getTwoDScrollVC().getMeasureSizeInZoomMode();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super.onMeasure runs first so the children get measured; the size it sets is then
		// replaced below.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int width = 0;
		int height = 0;
		// With no page view or page, the size is 0 by 0.
		if (getPageView() != null) {
			HorizontalScrollVC hsc = getPageView().getHorizontalScrollVC(); 
			
			if (getYmPage() != null) {
				// In normal mode, or when the content cannot scroll, the size is the page plus the
				// page view's padding. For example, a page 800x1200 with 10 padding on every side
				// gives 820x1220. Fit-page mode uses the screen size, and any other mode uses the
				// zoom size.
				if (ContentWrapperFragment.isNormalViewMode() || (hsc != null && hsc.isContentScrollable() == false)) {
					width = getYmPage().getWidth() + getPageView().getPaddingLeft() + getPageView().getPaddingRight();
					height = getYmPage().getHeight() + getPageView().getPaddingTop() + getPageView().getPaddingBottom();
				} else {
			        if (ContentWrapperFragment.isFitPageViewMode()) {
			            width = ContentActivity.getScreenSize().x;
			            height = ContentActivity.getScreenSize().y;
			        } else {
			        	Point aSize = getMeasureSizeInZoomMode();
			        	
			        	width = aSize.x;
			        	height = aSize.y;
			        }
				}
			}
		}
			
		setMeasuredDimension(width, height);
	}

	public OverlayGroupView getOverlayViewGroup() {
		// Get overlay
		if (getPageView() instanceof PdfPageView) {
			PdfPageView pv = (PdfPageView)getPageView();
			
			return pv.getOverlayView().getOverlayView();
		}

		return null;
	}
}
