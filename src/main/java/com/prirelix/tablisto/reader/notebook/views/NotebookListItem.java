/*
 * Notebook list row that inflates a text or an image layout into itself according to a type code.
 * When the content is a NotebookTextView, it keeps a reference so that action-mode changes can
 * reach the text. It also caps its measured height whenever a positive maximum is set.
 */
package com.prirelix.tablisto.reader.notebook.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import unnamed.R;
import unnamed.DimensionUtils;

public class NotebookListItem extends RelativeLayout {
	
	private NotebookTextView textView;
	private int type;
	private int maxHeight;

	public NotebookListItem(Context context, int type) {
		super(context);
		inflateItem(type);
	}

	public NotebookListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateItem(0);
	}

	public NotebookListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflateItem(0);
	}

	private void inflateItem(int type) {
		this.type = type;
		// Type 0 selects the text layout, and any other value selects the image layout.
		int layout = type == 0 ? R.layout.reader_notebook_listitem_text : R.layout.reader_notebook_listitem_image;
		inflate(getContext(), layout, this);
		setId(R.id.notebook_listitem);
		setBackgroundResource(R.drawable.notebook_listitem_background);
		View content = findViewById(R.id.notebook_listitem_content);
		// When the content is not a NotebookTextView, textView stays null and setActionModeActive
		// does nothing.
		if (content instanceof NotebookTextView) {
			textView = ((NotebookTextView) content);
		}
	}
	
	/**
	 * Setting a background can replace the view's padding with the drawable's own, so 16dp is
	 * re-applied on every side after each call to keep the content inset fixed.
	 */
	@Override
	public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);
		int spacing = (int)DimensionUtils.dpToPixels(getContext(), 16);
		setPadding(spacing, spacing, spacing, spacing);
	}

	public void setActionModeActive(boolean actionModeActive) {
		if (textView != null) {
			textView.setActionModeActive(actionModeActive);
		}
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	/**
	 * Children are measured as usual and only this view's height is clamped. A maxHeight of 0 or
	 * less means no cap. Example: a measured height of 900px with maxHeight 600 gives 600.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int height = getMeasuredHeight();
		if (maxHeight > 0 && height > maxHeight) {
			height = maxHeight;
		}
		setMeasuredDimension(getMeasuredWidth(), height);
	}
	
	public int getType() {
		return type;
	}

}
