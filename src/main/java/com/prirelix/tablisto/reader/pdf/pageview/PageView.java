/*
 * An abstract FrameLayout that shows one YMPage. It holds the page, a fixed size, a finger-down
 * flag and the zoom matrix fields for subclasses, which do the zooming, focusing, resetting,
 * releasing and coordinate conversion. onMeasure forces an exact size, taken from
 * setLayoutParamsTo or else from the page size plus padding. The enclosing PageViewTwoDScrollVC is
 * found lazily as the parent, and the horizontal scroll container is set from outside.
 */
package com.prirelix.tablisto.reader.pdf.pageview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.prirelix.tablisto.reader.document.YMPage;
import com.prirelix.tablisto.reader.pdf.HorizontalScrollVC;

public abstract class PageView extends FrameLayout {
	
	protected YMPage ymPage;

    protected PageViewTwoDScrollVC twoDScrollVC;
	
	/**
	 * A value of 0 means no fixed size yet. onMeasure then fills it from ymPage and keeps it until
	 * setLayoutParamsTo changes or clears it.
	 */
	protected int fixedWidth = 0, fixedHeight = 0;
	
	/**
	 * Indicates if a finger is currently touching the screen.
	 */
	protected boolean fingerDown = false;
	
	protected final Matrix matrix = new Matrix();
	/**
	 * Sized for the nine entries of a 3x3 Matrix.
	 */
	protected float[] matrixValues = new float[9];
	protected Point focusPoint = new Point();
	protected float translateX = 0, translateY = 0, minZoom, maxZoom;
	protected Matrix transformMatrix;

    /** Is responsible for horizontal scrolling **/
    protected HorizontalScrollVC horizontalScrollVC;
	
	
	public PageView(Context context) {
		super(context);
	}
	
	public PageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	
	public abstract void zoomTo(float scale, float pivotX, float pivotY);
	
	public abstract void release();
	
	public abstract boolean handleFocus(boolean animate);
	
	public abstract void reset();
	
	/**
	 * Converts screen pixel coordinates to page coordinates
	 */
	public abstract Point toPageCoordinates(float x, float y, float targetDensity);
	
	public void setYMPage(YMPage ymPage) {
		this.ymPage = ymPage;
	}
	
	/**
	 * Provides access on the YMPage object attached to this view.
	 */
	public YMPage getYmPage() {
		return ymPage;
	}
	
	
	/**
	 * Returns the width from the layout params
	 */
	public int getLayoutWidth() {
		// This is the raw layout value, which can be a negative constant such as MATCH_PARENT
		// unless setLayoutParamsTo has set a size.
		return getLayoutParams().width;
	}
	
	/**
	 * Returns the height from the layout params
	 */
	public int getLayoutHeight() {
		return getLayoutParams().height;
	}

	public void setFingerDown(boolean fingerDown) {
		this.fingerDown = fingerDown;
	}

	public final boolean isFingerDown() {
		return fingerDown;
	}

    protected PageViewTwoDScrollVC getTwoDScrollVC() {
        if(twoDScrollVC == null) {
            // The parent must be a PageViewTwoDScrollVC for the cast to succeed. The result is
            // cached, so the first parent found is kept.
            twoDScrollVC = (PageViewTwoDScrollVC) getParent();
        }

        return twoDScrollVC;
    }

    public HorizontalScrollVC getHorizontalScrollVC() {
        return horizontalScrollVC;
    }

    public void setContentWrapperHorizontalScrollVC(HorizontalScrollVC horizontalScrollVC) {
        this.horizontalScrollVC = horizontalScrollVC;
    }

    /**
     * Padding is added to each non-negative size. For example, a width of 600 with 10 px padding
     * on each side gives 620. A negative size leaves that layout param unchanged and resets the
     * fixed value, so onMeasure falls back to the page size.
     */
    public void setLayoutParamsTo(int width, int height) {
		FrameLayout.LayoutParams params = (LayoutParams) super.getLayoutParams();
		
		if(width >= 0) {
			params.width = getPaddingLeft() + width + getPaddingRight();
			fixedWidth = params.width;
		} else {
			fixedWidth = 0;
		}
		if(height >= 0) {
			params.height = getPaddingTop() + height + getPaddingBottom();
			fixedHeight = params.height;
		} else {
			fixedHeight = 0;
		}
		
		super.setLayoutParams(params);
	}

	@Override
	public FrameLayout.LayoutParams getLayoutParams() {
		return (FrameLayout.LayoutParams) super.getLayoutParams();
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if(ymPage != null) {
            if(fixedWidth == 0) {
                fixedWidth = ymPage.getWidth() + getPaddingLeft() + getPaddingRight();
            }
            if(fixedHeight == 0){
                fixedHeight = ymPage.getHeight() + getPaddingTop() + getPaddingBottom();
            }
        }

        // The parent's measure specs are ignored. Without a page or a fixed size, the view is
        // measured as exactly 0 by 0.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(fixedWidth, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(fixedHeight, MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
	
	public static boolean isScaleAtMostOne(double scale) {
		return scale <= 1;
	}
	
	boolean runningFocusAnimation = false;

	public void setRunningFocusAnimation(boolean bool) {
		runningFocusAnimation = bool;
	}

    /**
     * Returns the height of this view without padding, never negative
     */
    public int getHeightWithoutPadding() {
        int height = (getHeight() - getPaddingTop() - getPaddingBottom());

        if(height < 0) {
            height = 0;
        }
        return height;
    }
  
}
