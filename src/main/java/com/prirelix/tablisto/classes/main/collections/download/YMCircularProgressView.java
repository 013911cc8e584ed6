/*
 * TextView that shows a download state as a rounded ring background with a text label. While a
 * download is requested or running, it also draws a spinner or progress arc over it. setState
 * picks the visibility, the text and one of three lazily built ring drawables, and stores the
 * values onDraw uses. The spinner and arc drawables are created on the first draw that needs them,
 * sized from the view at that moment.
 */
package com.prirelix.tablisto.classes.main.collections.download;

import android.support.v4.content.ContextCompat;
import unnamed.DimensionUtils;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dd.StrokeGradientDrawable;

import unnamed.DeterminateDrawable;
import unnamed.IndeterminateDrawable;
import unnamed.R;

/**
 * Custom CircularProgressView which supports both determinate and indeterminate progress mode.
 *
 * @see StrokeGradientDrawable
 * @see DeterminateDrawable
 * @see IndeterminateDrawable
 */
public class YMCircularProgressView extends TextView {

	/**
	 * 4 dp, shared by the ring borders and both progress drawables.
	 */
	int strokeWidth;
	private int progress, maxProgress, state;

	int progressColor, indicatorColor;
	int cornerRadius;

	private DeterminateDrawable determinateDrawable;
	private IndeterminateDrawable indeterminateDrawable;

	StrokeGradientDrawable defaultDrawable;
	StrokeGradientDrawable successDrawable;
	StrokeGradientDrawable failDrawable;

	/**
	 * Zero offset added to every bound given to the progress drawables.
	 */
	final int basePadding = 0;

	public YMCircularProgressView(Context context) {
		super(context);
		initDefaults();
	}

	public YMCircularProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDefaults();
	}

	public YMCircularProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initDefaults();
	}

	private void initDefaults() {
		strokeWidth = (int) DimensionUtils.dpToPixels(getContext(), 4);
		cornerRadius = (int) DimensionUtils.dpToPixels(getContext(), 16);
		progressColor = ContextCompat.getColor(getContext(), R.color.circularProgressColorProgress);
		indicatorColor = ContextCompat.getColor(getContext(), R.color.circularProgressColorIntermediateIndicator);
		progress = 0;
		maxProgress = 100;
		state = 0;
	}

	/**
	 * Set current state
	 *
	 * @param downloadState  0 - hidden, 1 - requested, 2 - downloading, 3 - downloaded, 4 - error
	 * @param currentValue	current progress from 0 to maxProgress
	 * @param maxProgress	maximum progress
	 */
	public void setState(int downloadState, int currentValue, int maxProgress) {
		state = downloadState;

		if (state == 0) {
			setVisibility(GONE);
		} else {
			setVisibility(VISIBLE);

			// Outside state 2 the values become 0 of 1, which gives a sweep of zero.
			if (state == 2) {
				progress = currentValue;
				this.maxProgress = maxProgress;
			} else {
				progress = 0;
				this.maxProgress = 1;
			}

			// States 1 and 2 clear the text and share the default ring; a state other than 0 to 4
			// only makes the view visible and redraws it.
			if (state == 3) {
				setText(getResources().getString(R.string.downloaded_short));

				ensureSuccessDrawable();
				DimensionUtils.setBackgroundCompat(this, successDrawable.getGradientDrawable());

			} else if (state == 4) {
				setText(getResources().getString(R.string.download_error));

				ensureFailDrawable();
				DimensionUtils.setBackgroundCompat(this, failDrawable.getGradientDrawable());

			} else if (state == 2) {
				setText("");

				ensureDefaultDrawable();
				DimensionUtils.setBackgroundCompat(this, defaultDrawable.getGradientDrawable());

			} else if (state == 1) {
				setText("");

				ensureDefaultDrawable();
				DimensionUtils.setBackgroundCompat(this, defaultDrawable.getGradientDrawable());
			}

			invalidate();
		}
	}

	/**
	 * Each ring drawable is built at most once per view and reused on later state changes.
	 */
	private void ensureDefaultDrawable() {
		if (defaultDrawable == null) {
			defaultDrawable = createRingDrawable(ContextCompat.getColor(getContext(), R.color.circularProgressColorDefaultBg));
		}
	}

	private void ensureFailDrawable() {
		if (failDrawable == null) {
			failDrawable = createRingDrawable(ContextCompat.getColor(getContext(), R.color.circularProgressColorFail));
		}
	}

	private void ensureSuccessDrawable() {
		if (successDrawable == null) {
			successDrawable = createRingDrawable(ContextCompat.getColor(getContext(), R.color.circularProgressColorSuccess));
		}
	}

	private StrokeGradientDrawable createRingDrawable(int colorInt) {
		// mutate gives this drawable its own state, so setting its color and radius does not
		// change other drawables loaded from cpb_background.
		GradientDrawable gradientDrawable = (GradientDrawable) ContextCompat.getDrawable(getContext(), R.drawable.cpb_background).mutate();
		gradientDrawable.setColor(colorInt);
		gradientDrawable.setCornerRadius(cornerRadius);
		StrokeGradientDrawable ringDrawable = new StrokeGradientDrawable(gradientDrawable);
		ringDrawable.setStrokeColor(colorInt);
		ringDrawable.setStrokeWidth(strokeWidth);
		return ringDrawable;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (state == 1) {//indeterminate
			drawIndeterminate(canvas);
		} else if (state == 2) {//determinate
			drawDeterminate(canvas);
		}
	}

	private void drawDeterminate(Canvas canvas) {
		if (determinateDrawable == null) {
			// Centers a square the size of the view's height horizontally: a width of 120 and a
			// height of 80 give 20.
			int addLeft = (getWidth() - getHeight()) / 2;
			int addTop = 0;
			determinateDrawable = new DeterminateDrawable(getHeight(), strokeWidth, progressColor);
			determinateDrawable.setBounds(basePadding + addLeft, basePadding + addTop, basePadding + addLeft, basePadding + addTop);
		}
		// Degrees per unit times progress: 25 of 100 gives 3.6 times 25 = 90 degrees.
		determinateDrawable.sweepAngle = 360f / maxProgress * progress;
		determinateDrawable.draw(canvas);
	}

	private void drawIndeterminate(Canvas canvas) {
		// The first pass only creates, attaches and starts the spinner; it is drawn from the next
		// onDraw onward.
		if (indeterminateDrawable == null) {
			int addLeft = (getWidth() - getHeight()) / 2;
			int addTop = 0;
			indeterminateDrawable = new IndeterminateDrawable(indicatorColor, strokeWidth);
			indeterminateDrawable.setBounds(basePadding + 0 + addLeft, basePadding + addTop, basePadding + getWidth() - addLeft, basePadding
					+ getHeight());
			indeterminateDrawable.setCallback(this);
			indeterminateDrawable.start();
		} else {
			indeterminateDrawable.draw(canvas);
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == indeterminateDrawable || super.verifyDrawable(who);
	}

}
