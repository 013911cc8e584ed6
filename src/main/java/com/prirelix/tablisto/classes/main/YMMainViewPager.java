/*
 * Acts as a ViewPager whose swipe paging can be turned off by a boolean resource that is read once
 * at construction. While TablistoActivity reports an open document, the pager also takes every
 * touch away from its child views.
 */
package com.prirelix.tablisto.classes.main;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import unnamed.R;

public class YMMainViewPager extends ViewPager {
	private final boolean touchPagingEnabled;
	
	public YMMainViewPager(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// The flag is read once per instance, so a later change to the resource does not affect a
		// pager that already exists.
		touchPagingEnabled = context.getResources().getBoolean(R.bool.option_paging_by_touch_enabled);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (!touchPagingEnabled) {
			// Returning false makes the pager ignore the gesture, so swiping never changes the
			// page.
			return false;
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event) {
		// Intercepting sends the rest of the gesture to this pager's onTouchEvent instead of the
		// children. With paging off, that gesture is then dropped entirely.
		if (TablistoActivity.isDocumentOpen()) {
			return true;
		}
		if (touchPagingEnabled) {
			return super.onInterceptTouchEvent(event);
		}
		return false;
	}

}
