/*
 * Provides a LinearLayout, used as a progress overlay, that animates every visibility change. It
 * fades in when made VISIBLE and plays a long fade-out resource for any other value. The
 * visibility is applied first, and the animation then starts on the view itself.
 */
package com.prirelix.tablisto.classes.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import unnamed.AppConfig;
import unnamed.R;

public class YMProgressBarFrameLayout extends LinearLayout {

	public YMProgressBarFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public YMProgressBarFrameLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public YMProgressBarFrameLayout(final Context context) {
		super(context);
	}

	@Override
	public void setVisibility(final int visibility) {
		// The new visibility is set before the animation is built, so the view's state does not
		// wait for the fade to finish.
		super.setVisibility(visibility);
		Animation fadeAnimation;
		// INVISIBLE and GONE both count as hiding and get the long fade-out.
		if (visibility == View.VISIBLE) {
			fadeAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);	
		} else {
			fadeAnimation= AnimationUtils.loadAnimation(getContext(), R.anim.long_fade_out);
		}
		// A hardware layer is requested only on JellyBean or later, as AppConfig reports. The
		// listener still resets the layer type to NONE when the animation starts, on every
		// version.
		if (AppConfig.supportsJellyBean()) {
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		fadeAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public final void onAnimationStart(final Animation animation) {
				setLayerType(View.LAYER_TYPE_NONE, null);
			}

			@Override
			public final void onAnimationRepeat(final Animation animation) {
			}

			@Override
			public final void onAnimationEnd(final Animation animation) {
			}
		});
		startAnimation(fadeAnimation);
	}

}
