package com.prirelix.tablisto.reader.draw.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import unnamed.R;
import android.support.v4.content.ContextCompat;

/**
 * le laylout zum Darstellen einer Farbe im ColorPicker.
 */
public class ColorPickerView extends FrameLayout {

	/** 
	 * ist die Farbe ausgewählt?
	 */
	private boolean mIsSelected = false;
	
	/**
	 * ist das Icon, welches ausgewählte Farben erhalten. Wird erst bei Bedarf 
	 * "lazy" angelegt.
	 */
	private Drawable mSelectedIcon = null;
	
	/**
	 * Same three constructors as FrameLayout, so the view can be built in code or inflated from
	 * XML with or without a style.
	 */
	public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColorPickerView(Context context) {
		super(context);
	}

	/**
	 * diese Farbe wird als markiert in der Gesamtübersicht dargestellt.
	 */
	public void setAsSelectedColor() {
		mIsSelected = true;
		// The icon is loaded on the first selection only and reused after that. Its bounds start
		// at the origin so that onDraw can place it with a translation alone.
		if (mSelectedIcon == null) {
			mSelectedIcon = ContextCompat.getDrawable(getContext(), R.drawable.icon_selected);
			mSelectedIcon.setBounds(0, 0, mSelectedIcon.getIntrinsicWidth(), mSelectedIcon.getIntrinsicHeight());
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		if (mIsSelected) {
			// Moves the icon so its bottom-right corner meets the view's bottom-right corner. For
			// example, a 100x80 view with a 24x24 icon translates by (76, 56).
			canvas.translate(getMeasuredWidth() - mSelectedIcon.getIntrinsicWidth(), 
					getMeasuredHeight() - mSelectedIcon.getIntrinsicHeight());
			mSelectedIcon.draw(canvas);
			canvas.restore();
		}
	}	
	
}
