package unnamed;

import android.util.SparseArray;

import com.prirelix.tablisto.classes.search.SearchResult;

import java.util.ArrayList;

/**
 * Runs the search in the background. The argument passed to execute becomes the keyword, and the
 * constructor's term becomes the query.
 */
public final class SearchTask extends BasePdfSearchTask {

	private final String query;
	private final DocumentPages document;
	private final ArrayList<SearchResult> results;

	public SearchTask(String searchTerm, SearchResultListener listener, DocumentPages document, ArrayList<SearchResult> results) {
		super();
		this.listener = listener;
		this.document = document;
		this.query = searchTerm;
		this.results = results;
	}

	@Override
	protected SparseArray<ArrayList<SearchResult>> doInBackground(String... KEYWORD) {
		// KEYWORD[0] is read without a length check, so execute must be given at least one string.
		return search(query, null, this.document, KEYWORD[0], results);
	}
}
