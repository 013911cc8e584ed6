/*
 * Reader view that carries the scroll position and zoom across a rotation. onSaveInstanceState
 * turns the current offset into percentages of the page's size and packs them, together with the
 * zoom and page index, into SavedState. onRestoreInstanceState only copies these values into
 * fields. onSizeChanged, which follows once the view has its new size, converts the percentages
 * back into a position and applies it a single time.
 */
package com.prirelix.tablisto.classes.help;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.radaee.reader.PDFReader;
import com.radaee.reader.ReaderController;

import unnamed.PageMetrics;
import unnamed.ScrollHelper;

/**
 * Reader controller that keeps the last position and zoom on rotate. 
 *
 */
public class YMPdfManualReaderController extends ReaderController implements PDFReader.a {
	
	private int pageIndex;
	/**
	 * -1 means that no restored position is waiting; scrollPercentY is the field that gets tested.
	 */
	private float scrollPercentX = -1;
	private float scrollPercentY = -1;
	private float zoom;
	
	public YMPdfManualReaderController(Context context) {
		super(context);
	}
	
	public YMPdfManualReaderController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applyPendingScroll();
	}

	/** Apply saved scroll */
    private void applyPendingScroll() {
        
    	// scrollPercentY is reset at the end, so this runs once per restore and later size changes
    	// do not jump back to the old position.
    	if(scrollPercentY != -1) {
            
        	a.setZoom(zoom, 0, 0);
        	
    		PageMetrics metrics = a.getPage(e);
    		// Percentages are turned back into pixels of the page at its current size: 25 percent
    		// of a width of 1000 gives x = 250.
    		float x = (float) (scrollPercentX *metrics.getWidth() /100.0);
    		float y = (float) (metrics.getHeight() *scrollPercentY /100.0);
    		
    		ScrollHelper.ScrollTarget target = a.getPositionAt((int)x, (int)y);
            // The saved index replaces the one the lookup returned, so the view stays on the page
            // that was open before.
            target.pageIndex = pageIndex;
            a.setPosition(target, 0, 0);
            
            scrollPercentY = -1;
        }
    }
    
	/** Saved instance data */
	static class SavedState extends View.BaseSavedState {
    	private int pageIndex;
    	private float scrollPercentX;
    	private float scrollPercentY;
    	private float zoom;
    	
        private SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * The Parcel constructor must read the values in exactly this order: page index, X
         * percent, Y percent, zoom.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(pageIndex);
            out.writeFloat(scrollPercentX);
            out.writeFloat(scrollPercentY);
            out.writeFloat(zoom);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public SavedState(Parcel in) {
            super(in);
            pageIndex = in.readInt();
            scrollPercentX = in.readFloat();
            scrollPercentY = in.readFloat();
            zoom = in.readFloat();
        }
    }
    
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable p = super.onSaveInstanceState();
        SavedState ss = new SavedState(p);
        
        PageMetrics metrics = a.getPage(e);
        float width = metrics.getWidth();
        float height = metrics.getHeight();
        
        // The offset is measured from the page's own origin and scaled to a percentage, so it
        // stays valid when the page changes size. For example, offset 300, page x 100 and width
        // 800 give (200 * 100) / 800 = 25. A size of zero divides by 1 instead.
        ss.scrollPercentX = ((a.getOffsetX() - metrics.getX())*100)/(width == 0 ? 1 : width);
        ss.scrollPercentY = ((a.getOffsetY() - metrics.getY())*100)/(height == 0 ? 1 : height);
        ss.zoom = a.getZoom();
        ss.pageIndex = e;

        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState)state;
        // Only the values are stored here; applyPendingScroll applies them once the view has been
        // sized.
        super.onRestoreInstanceState(ss.getSuperState());

        scrollPercentX = ss.scrollPercentX;
        scrollPercentY = ss.scrollPercentY;
        zoom = ss.zoom;
        pageIndex = ss.pageIndex;
    }
}
