/*
 * Provides an ImageView that always measures to a fixed width and height. By default these are the
 * collection list item dimensions, and setSize can replace them.
 */
package com.prirelix.tablisto.classes.main.collections;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import unnamed.R;

public class CollectionCoverView extends ImageView {
	
	private int itemWidth;
	private int itemHeight;

	public CollectionCoverView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		loadDefaultSize(context);
	}

	public CollectionCoverView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		loadDefaultSize(context);
	}

	public CollectionCoverView(final Context context) {
		super(context);
		loadDefaultSize(context);
	}

	public void loadDefaultSize(final Context context) {
		setSize(getResources().getDimensionPixelOffset(R.dimen.collection_list_doc_item_width), getResources().getDimensionPixelOffset(R.dimen.collection_list_doc_item_height));
	}

	/**
	 * The new size applies at the next measure pass. Nothing here requests a new layout.
	 */
	public void setSize(final int width, final int height) {
		itemWidth = width;
		itemHeight = height;
	}
	
	@Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      // This overwrites whatever super computed, so the parent's MeasureSpecs, such as
      // match_parent or wrap_content, never change the final size.
      setMeasuredDimension(itemWidth, itemHeight);
    }

}
