/*
 * A RelativeLayout that acts as a ClipHost for clipping overlays. It reports itself as the
 * container, and reports its parent view as the area to clip whenever that parent is a View.
 */
package com.prirelix.tablisto.classes.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import unnamed.ClipHost;

public class BrowserContainerView extends RelativeLayout implements ClipHost {

    public BrowserContainerView(Context context) {
        super(context);
    }

    public BrowserContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrowserContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public View getContainerView() {
        return this;
    }

    @Override
    public View getViewToClip() {
        // The parent can be a ViewParent that is not a View, in which case the layout falls back
        // to clipping itself.
        if (getParent() != null && getParent() instanceof View) {
            return (View) getParent();
        }
        else {
            return this;
        }
    }

    public void setViewToClip(View viewToClip) {
    }
}
