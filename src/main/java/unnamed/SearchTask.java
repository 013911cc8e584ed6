package unnamed;

import android.util.SparseArray;

import com.prirelix.tablisto.classes.search.SearchResult;

import java.util.ArrayList;

/**
 * Runs the search in the background. The argument passed to execute becomes the query, and the
 * constructor's license uid is set on each result it finds.
 */
public final class SearchTask extends BasePdfSearchTask {

	private final String licenseUid;
	private final DocumentPages document;
	private final ArrayList<SearchResult> results;

	public SearchTask(String licenseUid, SearchResultListener listener, DocumentPages document, ArrayList<SearchResult> results) {
		super();
		this.listener = listener;
		this.document = document;
		this.licenseUid = licenseUid;
		this.results = results;
	}

	@Override
	protected SparseArray<ArrayList<SearchResult>> doInBackground(String... KEYWORD) {
		// KEYWORD[0] is read without a length check, so execute must be given at least one string.
		return search(licenseUid, null, this.document, KEYWORD[0], results);
	}
}
