/*
 * Image view for one page link in the overlay. It is positioned through RelativeLayout margins. On
 * each touch down it flashes feedback for 500 ms, then restores its look. Because onTouchEvent
 * returns false, the view never takes the gesture.
 */
package com.prirelix.tablisto.reader.overlay;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import unnamed.R;
import unnamed.LinkTypeUtils;
import unnamed.PageLink;

public class OverlayItemVC extends ImageView {

	private PageLink item;
	
	public OverlayItemVC(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public OverlayItemVC(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OverlayItemVC(Context context) {
		super(context);
	}
	
	public final void setOverlayItem(PageLink item) {
		setAdjustViewBounds(true);
		this.item = item;
	}
	
	/**
	 * A negative argument leaves that value unchanged. Example: (10, -1, 40, -1) sets the left
	 * margin to 10 and the width to 40, and keeps the top margin and height. The existing layout
	 * params must be RelativeLayout.LayoutParams.
	 */
	public void setLayoutParamsTo(int l, int t, int w, int h) {
		RelativeLayout.LayoutParams newlp = (RelativeLayout.LayoutParams)getLayoutParams();
		if (w>=0) {
			newlp.width = w;
		}
		if (h>=0) {
			newlp.height = h;
		}
		if (l>=0) {
			newlp.leftMargin = l;
		}
		if (t>=0) {
			newlp.topMargin = t;
		}
		setLayoutParams(newlp);
	}

	/**
	 * Wide link types whose right is not 11 get a glowing border, and all others dim to half
	 * alpha. resetAppearance applies the same test, so each change is undone by its matching
	 * reset.
	 */
	private void flashGlow() {
		if (LinkTypeUtils.isWideType(item.top) && item.right != 11) {
			setBackgroundResource(R.drawable.overlay_glowing_border);
		} else {
			setAlpha(0.5f);
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				resetAppearance();
			}
		}, 500);
	}

	/**
	 * With no item set, only the alpha is reset.
	 */
	public final void resetAppearance() {
		if (item != null && LinkTypeUtils.isWideType(item.top) && item.right != 11) {
			setBackgroundColor(Color.TRANSPARENT);
		} else {
			setAlpha(1f);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			flashGlow();
		}
		return false;
	}
	
	public PageLink getOverlayItem() {
		return item;
	}

}
