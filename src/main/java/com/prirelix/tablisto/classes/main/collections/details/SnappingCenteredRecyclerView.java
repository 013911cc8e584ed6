/*
 * Horizontal list that keeps one item centered and shrinks the others by their distance from the
 * center. Nothing works until waitForLayout has seen the first laid-out children and called
 * initialize, which stores the widths, pads both sides and attaches the scroll listener. Before
 * that the layout manager is null and selection calls are ignored. Every scroll step rescales the
 * visible children and reports the visible range, and when a drag or fling comes to rest a delayed
 * pass scrolls to the item nearest the center.
 */
package com.prirelix.tablisto.classes.main.collections.details;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.prirelix.tablisto.classes.main.collections.ProgressableRecyclerView;

import unnamed.PagingCallback;
import unnamed.R;

public class SnappingCenteredRecyclerView extends ProgressableRecyclerView {

	/**
	 * Added to the first visible position to get the item after it in updateSelectionFromCenter.
	 */
	private final static int ITEMS_IN_CENTER = 1;

	/**
	 * -1 means none; a value stored before initialization is applied at the end of initialize.
	 */
	private int defaultSelectedPosition = -1;
	boolean needsSnap = false;
	boolean initialized = false;

	private int containerWidth;
	private int itemWidth;

	private LinearLayoutManager layoutManager;
	private PagingCallback listener;
	private int selectedPosition = 0;

	private boolean isScrolling;
	/**
	 * Set by updateSelectionFromCenter so that the idle state ending its own scroll does not start
	 * another snap.
	 */
	private boolean isSnapping;

	private boolean smoothScrollEnabled;

	public SnappingCenteredRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public SnappingCenteredRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SnappingCenteredRecyclerView(Context context) {
		super(context);
		init();
	}

	private void init() {
		smoothScrollEnabled = getResources().getBoolean(R.bool.option_smooth_scroll_enabled);
		if ( !smoothScrollEnabled) {
			disableSmoothScrolling();
		}
	}

	final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

		@Override
		public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {

			switch (newState) {
				case RecyclerView.SCROLL_STATE_DRAGGING:
				case RecyclerView.SCROLL_STATE_SETTLING:
					isScrolling = true;
					break;
				case RecyclerView.SCROLL_STATE_IDLE:
					// Only a drag or fling that was not a snap triggers a snap; it runs 100 ms
					// later and reads the child positions at that time.
					if (isScrolling && !isSnapping) {
						recyclerView.postDelayed(new Runnable() {
							@Override
							public final void run() {
								updateSelectionFromCenter(true, containerWidth, itemWidth);
							}
						}, 100L);
					}
					isScrolling = false;
					break;
			}

			// Any state change except settling clears the snap marker, so only the idle state
			// right after a snap is ignored.
			if (newState != RecyclerView.SCROLL_STATE_SETTLING) {
				isSnapping = false;
			}
		}

		@Override
		public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			snapToCenter(containerWidth, itemWidth);
			final int childCount = recyclerView.getChildCount();
			int itemCount = layoutManager.getItemCount();
			final int currentFirstVisibleItem = layoutManager.findFirstVisibleItemPosition();
			if (listener != null) {
				listener.onRangeUpdated(currentFirstVisibleItem, childCount, itemCount);
			}
		}

	};

	final void moveToPrevious() {
		selectPosition(selectedPosition - 1);
	}

	final void moveToNext() {
		selectPosition(selectedPosition + 1);
	}

	public final void selectPosition(final int pos) {
		// Accepts 0 to itemCount - 2, so with 5 items positions 0 to 3; other values are ignored,
		// including the steps past either end from moveToPrevious and moveToNext.
		if (layoutManager != null && pos >= 0 && pos < layoutManager.getItemCount() - 1) {
			selectedPosition = pos;
			scrollToPosition(pos);
			if (listener != null) {
				listener.onIndexSelected(pos);
			}
		}
	}

	public final void selectPositionSmooth(final int pos) {
		if (layoutManager != null && pos >= 0 && pos < layoutManager.getItemCount() - 1) {
			selectedPosition = pos;
			smoothScrollToPosition(pos);
			if (listener != null) {
				listener.onIndexSelected(pos);
			}
		}
	}

	public void setDefaultSelectedDocInfo(final int position) {
		defaultSelectedPosition = position;

		// After initialization, jumps to the position and reruns the scale pass on the next
		// message loop turn and again after 500 ms, so the scales are set from where the children
		// end up.
		if (initialized && position >= 0) {
			selectPosition(position);

			post(new Runnable() {
				@Override
				public final void run() {
					snapAfterLayout();
				}
			});

			postDelayed(new Runnable() {
				@Override
				public final void run() {
					snapAfterLayout();
				}
			}, 500L);
		}
	}

	private void snapAfterLayout() {
		snapToCenter(containerWidth, itemWidth);
		if (needsSnap) {
			updateSelectionFromCenter(false, containerWidth, itemWidth);
		}
		needsSnap = false;
	}

	/**
	 * Requires a ViewGroup parent. The listener stays until a layout pass finds children, then
	 * removes itself through the API 16 method or its older name and initializes with the parent's
	 * width minus its horizontal padding.
	 */
	public final void waitForLayout() {
		final ViewGroup parent = (ViewGroup) getParent();
		parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			@SuppressLint("NewApi")
			public final void onGlobalLayout() {
				if (getChildCount() > 0) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						parent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}

					final int containerWidth = parent.getMeasuredWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
					initialize(containerWidth);
				}
			}

		});

	}

	private void initialize(int containerWidth) {
		if (!initialized) {
			addOnScrollListener(scrollListener);
			layoutManager = (LinearLayoutManager) getLayoutManager();
			initialized = true;
			this.containerWidth = containerWidth;
			itemWidth = getResources().getDimensionPixelSize(R.dimen.collection_list_doc_item_width);
			// E.g. a 1000 px container and a 300 px item give 350 px per side, so the first item
			// spans 350 to 650 and its center meets the container center at 500.
			int px = (containerWidth - itemWidth) / 2;
			setPadding(px, 0, px, 0);

			if (defaultSelectedPosition != -1) {
				setDefaultSelectedDocInfo(defaultSelectedPosition);
			}
		}
	}

	/**
	 * shift is the distance from the first child's left edge to the center, modulo one item width.
	 * Under half an item it picks the next item, otherwise the first visible one. E.g. container
	 * 1000, item 300, left 80: (500 - 80) % 300 = 120 < 150, so firstVisible + 1.
	 */
	private void updateSelectionFromCenter(boolean notify, int containerWidth, int itemWidth) {
		View leftView = getChildAt(0);
		if (leftView != null) {
			isSnapping = true;
			int left = leftView.getLeft();
			int centerPosX = containerWidth / 2;
			int shift = Math.abs((centerPosX - left) % itemWidth);
			int previewSize = itemWidth / 2;

			int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
			int centerItemIndex = firstVisibleItem + ITEMS_IN_CENTER;

			boolean nextItemInCenter = shift < previewSize;
			int itemInCenterPosition;
			if (nextItemInCenter) {
				itemInCenterPosition = centerItemIndex;
			} else {
				itemInCenterPosition = firstVisibleItem;
			}

			if (notify && listener != null) {
				listener.onIndexSelected(itemInCenterPosition);
			}

			if (smoothScrollEnabled) {
				selectedPosition = itemInCenterPosition;
				smoothScrollToPosition(itemInCenterPosition);
			} else {
				selectedPosition = itemInCenterPosition;
				scrollToPosition(itemInCenterPosition);
			}
		}
	}

	public final void recenter() {
		if (containerWidth > 0 && itemWidth > 0) {
			snapToCenter(containerWidth, itemWidth);
		}
	}

	/**
	 * Scales the first child whose left edge is at or right of center minus 1.5 item widths
	 * (center 500 and item 300 give 50), and the child after it; every other child gets 0.7.
	 */
	private void snapToCenter(int containerWidth, int itemWidth) {
		final int N = getChildCount();
		final int centerPosX = containerWidth / 2;
		final int leftCheckpoint = centerPosX - itemWidth - itemWidth / 2;

		View itemInCenter = null;
		int itemInCenterIndex = -1;
		int i;
		for (i = 0; i < N; i++) {
			final View child = getChildAt(i);
			if (child.getLeft() >= leftCheckpoint) {
				itemInCenter = child;
				itemInCenterIndex = i;
				break;
			}
		}

		if (itemInCenter != null) {
			applyScale(containerWidth, itemWidth, itemInCenter);

			final View rightItem = getChildAt(itemInCenterIndex + 1);
			if (rightItem != null) {
				applyScale(containerWidth, itemWidth, rightItem);
			}

			for (i = 0; i < N; i++) {
				if (i != itemInCenterIndex && i != itemInCenterIndex + 1) {
					getChildAt(i).setScaleX(.7f);
					getChildAt(i).setScaleY(.7f);
				}
			}
		}
	}

	/**
	 * v is the offset from the left edge the item has when centered, turned into a fraction of one
	 * item width; exactly one width maps to 1 rather than wrapping to 0. E.g. center 500, item
	 * 300: left 350 gives scale 1, 500 gives 0.85, 650 gives 0.7, and 700 wraps to 50/300 and
	 * gives 0.95.
	 */
	private static void applyScale(final int containerWidth, final int itemWidth, final View rightItem) {
		final int itemLeft = rightItem.getLeft();
		final int centerPosX = containerWidth / 2;

		final int halfWidth = itemWidth / 2;

		final float x = itemLeft;

		final float v = centerPosX - halfWidth - x;
		final float diff = Math.abs(v);

		float normalizeDiff;
		if (diff == itemWidth) {
			normalizeDiff = 1f;
		} else {
			normalizeDiff = diff % itemWidth;
			normalizeDiff = normalizeDiff / itemWidth;
		}

		// scale shrinks from 1 down to 0.7 as the item moves away from the center
		final float scale = 1f - normalizeDiff * .3f;
		final View view = rightItem;
		view.setScaleX(scale);
		view.setScaleY(scale);
	}

	public void setListener(PagingCallback listener) {
		this.listener = listener;
	}

}
