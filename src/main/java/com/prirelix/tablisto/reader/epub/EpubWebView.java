/*
 * Abstract web view that reports the end of scrolling through onScrollStopped. A scroll change
 * starts a poller that compares the scroll offsets with the previous ones every 50 ms. Once they
 * match and no finger is down, it resets its state and posts the callback.
 */
package com.prirelix.tablisto.reader.epub;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import unnamed.R;

public abstract class EpubWebView extends WebView {

	/**
	 * zuletzt gemerkte Scrollposition, um das Ende des Scrollens zu erkennen.
	 */
	private int lastScrollX = Integer.MIN_VALUE;
	/**
	 * Integer.MIN_VALUE in both fields means no poll is running, and onScrollChanged starts one
	 * only in that state, so repeated scroll events do not stack pollers.
	 */
	private int lastScrollY = Integer.MIN_VALUE;   	
    
    private  Runnable scrollCheckRunnable;    
    
    /**
     * Interne Status-Variable, ob der User aktuell den Bildschirm berührt.
     */
    public boolean touching = false;

	public EpubWebView(Context context) {
		super(context);
		setupScrollPoller();
	}

	public EpubWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupScrollPoller();
	}

	public EpubWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupScrollPoller();
	}	
	
    @SuppressLint("NewApi")
	private void setupScrollPoller() {
    	scrollCheckRunnable = new Runnable() {
    	    public final void run() {
    	        int scrollX = getScrollX();
    	        int scrollY = getScrollY();
    	        // Example: offsets 0,280 and then 0,300 keep the polling going, while 0,300 twice
    	        // with no touch ends it.
    	        if (! touching && (lastScrollX - scrollX == 0) && (lastScrollY - scrollY == 0)){
    	        	lastScrollX = Integer.MIN_VALUE;
    	        	lastScrollY = Integer.MIN_VALUE;
    	        	post(new Runnable() {
						@Override
						public void run() {
		    	            onScrollStopped();
						}
					});
    	                        
    	        }else{
    	            lastScrollX = getScrollX();
    	            lastScrollY = getScrollY();
    	            postDelayed(scrollCheckRunnable, 50);
    	        }                       
    	    }
    	};
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A finger held still keeps touching true, so polling goes on until the finger lifts or
        // the gesture is cancelled.
        if( ev.getAction() == MotionEvent.ACTION_DOWN ) {
            touching = true;
        }else if( ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL ) {
            touching = false;
        }
        return super.onTouchEvent(ev);
    }
    
    public void notifyScrollChanged() {
    	// This passes the current offsets as both new and old, so the base class is notified
    	// without going through the override below.
    	super.onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
    }
    
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // On ink-screen builds the base notification is skipped, but the poller still starts.
        if (!getResources().getBoolean(R.bool.reader_alter_display_for_ink_screen)) {
        	super.onScrollChanged(l, t, oldl, oldt);
        }
        
        if (lastScrollX == Integer.MIN_VALUE || lastScrollY == Integer.MIN_VALUE){            
            lastScrollX = l;
            lastScrollY = t;
            postDelayed(scrollCheckRunnable, 50);
        }
    }
    
    public abstract void onScrollStopped();
}
