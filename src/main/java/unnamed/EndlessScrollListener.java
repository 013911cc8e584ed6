/*
 * Calls onLoadMore with an increasing page number when a linear list is scrolled close to its end,
 * then waits for the item count to grow before it can ask again.
 */
package unnamed;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 *  Callback for RecyclerView to load more elements
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
	
	public static String CLASS_NAME = EndlessScrollListener.class.getCanonicalName();

    // The total number of items in the dataset after the last load
    private int previousTotal = 0;
    protected boolean loading = true;
    protected int visibleThreshold = 5;
    private int currentPage = 1;

    /**
     * Taken from the RecyclerView on the first scroll when none was passed in.
     */
    private LinearLayoutManager layoutManager;
    int visibleItemCount;
    int childCount;
    int totalItemCount;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public final void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);
        if (layoutManager == null){
            layoutManager = (LinearLayoutManager)view.getLayoutManager();
        }
        childCount = view.getChildCount();
        totalItemCount = layoutManager.getItemCount();
        visibleItemCount = layoutManager.findFirstVisibleItemPosition();

        // whether more items are loading
        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
        }

        // Triggers when the items not attached as children number at most the first visible
        // position plus visibleThreshold; e.g. 40 items, 10 children and first visible 26 give 30
        // <= 31, so the next page is requested.
        if (!loading && (totalItemCount - childCount)
                <= (visibleItemCount + visibleThreshold)) {
            currentPage++;
            onLoadMore(currentPage);
            loading = true;
        }
    }

    public abstract void onLoadMore(int currentPage);
}
