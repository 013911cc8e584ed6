/*
 * Pushes download progress for one document into that document's row of the list, and skips the
 * update while the list is scrolling. The document index is shifted past an optional header to a
 * list position, and the row's holder is found. The holder's progress view is inflated from its
 * stub on first use, then given the state and progress along with the uid.
 */
package com.prirelix.tablisto.classes.main.collections;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.prirelix.tablisto.classes.main.collections.download.YMCircularProgressView;

import unnamed.DocumentAdapterBase;
import unnamed.ProgressListener;

public class ProgressableRecyclerView extends YMScrollRecyclerView implements ProgressListener {

	public ProgressableRecyclerView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ProgressableRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgressableRecyclerView(Context context) {
		super(context);
	}

	@Override
	public void setProgressOnItem(int docIndex, int state, int progress, int max, String documentUid) {
		// Updates that arrive during a drag or fling are dropped; the row gets the next update
		// that comes in once the list is idle.
		if(getScrollState() != RecyclerView.SCROLL_STATE_IDLE)
			return;
		// With a header at position 0, document 3 sits at list position 4; without one it stays at
		// 3.
		int indexInList = ((DocumentAdapterBase)getAdapter()).hasHeader() ? docIndex + 1 : docIndex;
		// Passing false looks the row up by layout position, that is, where rows are currently
		// drawn.
		RecyclerView.ViewHolder holder = findViewHolderForPosition(indexInList, false);
		if(holder != null && (holder instanceof DocumentAdapterBase.DocumentViewHolder)) {
			DocumentAdapterBase.DocumentViewHolder holder1 = ((DocumentAdapterBase.DocumentViewHolder)holder);
			if(holder1.progressView == null && holder1.progressStub != null) {
				holder1.progressView = (YMCircularProgressView) holder1.progressStub.inflate();
			}
			if(holder1.progressView != null) {
				holder1.progressView.setState(state, progress, max);
				// Only states 1 and 2 bind the document uid to the holder; any other state binds
				// null.
				holder1.bindUid(state == 1 || state == 2 ? documentUid : null);
			}
		}
	}
}
