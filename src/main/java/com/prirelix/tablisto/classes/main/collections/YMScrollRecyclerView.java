/*
 * A RecyclerView with two switches: smooth scrolls can be turned into instant jumps, and touch can
 * be locked into a paging mode. Once locked, normal scroll handling is bypassed. A mostly
 * horizontal swipe, measured from the down point to the up point, then jumps two items back or
 * forward. At either end of the list it briefly shows an edge view inflated from a stub found in
 * the parent. Each jump notifies the fling listener. Paging casts the layout manager to
 * LinearLayoutManager, so it needs that manager.
 */
package com.prirelix.tablisto.classes.main.collections;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import unnamed.R;

public class YMScrollRecyclerView extends RecyclerView {
	
	/**
	 * Set by lockTouchInterception and never cleared in this class; while true, onTouchEvent runs
	 * the paging logic instead of normal scrolling.
	 */
	private boolean interceptLocked = false;
	
	/**
	 * A value of -1 means no gesture start point is recorded.
	 */
	private float downX = -1;
	private float downY = -1;
	
	/**
	 * Called after every paging jump, whether a swipe or a direct call to scrollToPrevious or
	 * scrollToNext caused it.
	 */
	private OnCustomFlingListener flingListener;

	private boolean smoothScrollingDisabled;
	
	private View startOfListView;
	private View endOfListView;
	
	public interface OnCustomFlingListener {
		public void onFling();
	}

	public YMScrollRecyclerView(Context context) {
		super(context);
	}
	
	public YMScrollRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public YMScrollRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	/**
	 * From now on smooth scrolls jump straight to their target.
	 */
	public void disableSmoothScrolling() {
		smoothScrollingDisabled = true;
	}

	@Override
	public void smoothScrollToPosition(int position) {
		if (smoothScrollingDisabled) {
			scrollToPosition(position);
		} else {
			super.smoothScrollToPosition(position);
		}
	}

	@Override
	public void smoothScrollBy(int dx, int dy) {
		if (smoothScrollingDisabled) {
			scrollBy(dx, dy);
		} else {
			super.smoothScrollBy(dx, dy);
		}
	}

	/**
	 * The holder at the position as laid out, or with checkNewPosition at the adapter position.
	 */
	public ViewHolder findViewHolderForPosition(int position, boolean checkNewPosition) {
		return checkNewPosition ? findViewHolderForAdapterPosition(position) : findViewHolderForLayoutPosition(position);
	}

	public void setOnCustomFlingListener(OnCustomFlingListener listener) {
		flingListener = listener;
	}
	
	public final void lockTouchInterception() {
		interceptLocked = true;
		// onTouchEvent repeats this request on each locked event so that it stays in force for
		// later gestures as well.
		requestDisallowInterceptTouchEvent(true);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// In locked mode every event is reported as handled, so this view keeps receiving the
		// whole gesture.
		boolean result = true;
		if(!interceptLocked)
			result = super.onTouchEvent(ev);
		else {
			requestDisallowInterceptTouchEvent(true);
			if(ev.getAction() == MotionEvent.ACTION_UP) {
				float vX = ev.getX() - downX;
				float vY = ev.getY() - downY;
				// Only swipes that are mostly horizontal page. For a swipe with dx 30 and dy -80
				// nothing happens and the start point is kept.
				if(Math.abs(vX) >= Math.abs(vY)) {
					// A rightward swipe (positive dx) goes back; a leftward or zero dx goes
					// forward.
					if(vX > 0)
						scrollToPrevious();
					else
						scrollToNext();
					downX = -1;
					downY = -1;
				}
			}
			else if(ev.getAction() == MotionEvent.ACTION_DOWN) {
				downX = ev.getX();
				downY = ev.getY();
			}
			else if(ev.getAction() == MotionEvent.ACTION_MOVE) {
				// no start point recorded yet, so the first move becomes the start point
				if(downX == -1) {
					downX = ev.getX();
					downY = ev.getY();
				}
			}
			else if(ev.getAction() == MotionEvent.ACTION_CANCEL) {
				downX = -1;
				downY = -1;
			}
		}
		return result;
	}
	
	public final void scrollToPrevious() {
		LinearLayoutManager layManager = (LinearLayoutManager) getLayoutManager();
		// The list jumps two items before the first visible one. A first visible item of 1 gives
		// -1, which is clamped to 0 and flashes the start marker.
		int position = layManager.findFirstVisibleItemPosition() - 2;
		if(position < 0) {
			position = 0;
			showStartOfListStub();
		}
		scrollToPosition(position);
		postInvalidate();
		if(flingListener != null)
			flingListener.onFling();
	}
	
	public final void scrollToNext() {
		LinearLayoutManager layManager = (LinearLayoutManager) getLayoutManager();
		int position = layManager.findLastVisibleItemPosition() + 2;
		// With a last visible item of 8 in a list of 10, the target 10 is clamped to 9 and the end
		// marker is shown.
		if(position >= layManager.getItemCount()) {
			position = layManager.getItemCount() - 1;
			showEndOfListStub();
		}
		scrollToPosition(position);
		postInvalidate();
		if(flingListener != null)
			flingListener.onFling();
	}
	
	private void showStartOfListStub() {
		inflateEdgeStubs();
		if(startOfListView != null)
			flashView(startOfListView);
	}
	private void showEndOfListStub() {
		inflateEdgeStubs();
		if(endOfListView != null)
			flashView(endOfListView);
	}
	
	/**
	 * Shows the view, then hides it with GONE after 1000 ms.
	 */
	private void flashView(final View view) {
		view.setVisibility(View.VISIBLE);
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.setVisibility(View.GONE);
			}
		}, 1000);
	}
	
	/**
	 * The stubs are searched in the parent group, not in this list. A stub leaves the hierarchy
	 * once inflated, so the inflated view is cached and each stub is inflated at most once.
	 */
	private void inflateEdgeStubs() {
		if(startOfListView == null) {
			ViewStub startStub = (ViewStub) ((ViewGroup)getParent()).findViewById(R.id.collection_layout_start_of_list_stub);
			if(startStub != null)
				startOfListView = startStub.inflate();
		}
		if(endOfListView == null) {
			ViewStub endStub = (ViewStub) ((ViewGroup)getParent()).findViewById(R.id.collection_layout_end_of_list_stub);
			if(endStub != null)
				endOfListView = endStub.inflate();
		}
	}
}
