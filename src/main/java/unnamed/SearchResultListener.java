/*
 * Callbacks for the start of a search, its final results in a SparseArray, and batches of results
 * as they become ready.
 */
package unnamed;

import android.util.SparseArray;

import com.prirelix.tablisto.classes.search.SearchResult;

import java.util.ArrayList;

public interface SearchResultListener {
    void onSearchStarted();

    void onSearchFinished(SparseArray<ArrayList<SearchResult>> result);

    void onPageResultsReady(ArrayList<SearchResult> results);
}
