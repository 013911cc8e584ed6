/*
 * Frame layout around the reader's EpubFluidWebView whose own touch handling runs only while that
 * web view exists and has touchEnabled set.
 */
package com.prirelix.tablisto.reader.epub;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.prirelix.tablisto.reader.epub.fluid.EpubFluidWebView;

import unnamed.R;

public class EpubLayout extends FrameLayout {

	EpubFluidWebView webView;
	
	public EpubLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EpubLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EpubLayout(Context context) {
		super(context);
	}
	
	public EpubFluidWebView getEpubWebView() {
		// The web view is looked up by id once and cached; if no child has that id it stays null
		// and is searched again on the next call.
		if (webView == null) {
			webView = (EpubFluidWebView) findViewById(R.id.EpubWebView);
		}
		return webView;
	}
		
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (getEpubWebView() == null || getEpubWebView().touchEnabled == false) {
			return false;
		}
		
		return super.onTouchEvent(event);
	}
	
}
