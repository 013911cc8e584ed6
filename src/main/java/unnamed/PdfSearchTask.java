/*
 * Searches every available PDF the user holds for one query string and hands the outcome to a
 * SearchResultListener. doInBackground runs searchDocuments and onPostExecute forwards the result
 * through onSearchFinished. Licenses are taken from LicenseManager and sorted by creation date.
 * Each is loaded in turn into the shared DocumentHolder, searched through the inherited search
 * method when it opened correctly, and its session is closed before the next one. The listener and
 * maxResults fields are inherited and assigned in the constructor.
 */
package unnamed;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.radaee.pdf.Global;
import com.prirelix.tablisto.classes.model.Document;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.search.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class PdfSearchTask
        extends BasePdfSearchTask {

    private final boolean showRepubOverlay;
    private final DisplayMetrics displayMetrics;
    private final String userId;

    @Override
    protected final SparseArray<ArrayList<SearchResult>> doInBackground(String... params) {
        return searchDocuments(params);
    }

    @Override
    protected final void onPostExecute(SparseArray<ArrayList<SearchResult>> result) {
        onSearchFinished(result);
    }

    public PdfSearchTask(SearchResultListener listener, Activity context) {
        this.listener = listener;
        displayMetrics = context.getResources().getDisplayMetrics();
        showRepubOverlay = context.getResources().getBoolean(R.bool.reader_show_repub_overlay);
        userId = AccountManager.getUser(context).getUid();
        // The same resource PdfSearchResultAdapter uses as maxResultsPerBook.
        maxResults = context.getResources().getInteger(R.integer.tab_search_all_pdf_show_max_results_per_book);

        // Called once here, before any document is loaded.
        Global.a(context);
    }

    private SparseArray<ArrayList<SearchResult>> searchDocuments(String... params) {
        // Only the first parameter is read, as the query.
        String query = params[0];
        SparseArray<ArrayList<SearchResult>> results = new SparseArray<ArrayList<SearchResult>>();
        List<License> licenses = new ArrayList<License>(LicenseManager.getInstance()
                .licenses.values());

        // order by creation date
        Collections.sort(licenses, new Comparator<License>() {
            @Override
            public int compare(License lhs, License rhs) {
                // Oldest first; a license with no creation date sorts before any dated one, e.g.
                // (null, 2) gives -1, and two undated licenses compare equal.
                if (null != lhs && null != lhs.getCreationDate()) {
                    return ((null != rhs && null != rhs
                            .getCreationDate()) ? lhs.getCreationDate().compareTo(
                            rhs.getCreationDate())
                            : 1);
                } else {
                    return (null != rhs && null != rhs.getCreationDate()) ? -1 : 0;
                }
            }
        });

        for (License license : licenses) {
            // Cancellation is checked before each license, so the document already loading
            // finishes first.
            if (isCancelled()) break;
            Document document = license.getDocument();
            if (document != null && document.isPdfDocument() && document.isAvailable()) {
                DocumentHolder readerManager = DocumentHolder.getInstance();
                int result = readerManager.loadDocument(license, userId, displayMetrics, showRepubOverlay);
                // A load result of 0 with a document present is treated as success; both the
                // holder's document and its inner document must be non-null before searching.
                if (result == 0 && readerManager.document != null) {
                    // check if ok
                    if (readerManager.document.document != null) {
                        search(license.getUid(), license.getDocument().getTitle(), readerManager.document, query, null);
                    } else {
                        new StringBuilder("SEA LibDoc is null for document ").append(document.getTitle());

                    }
                }
                // Closed after every PDF, whether or not it loaded, so only one document is open
                // at a time.
                DocumentHolder.closeSession(DocumentHolder.getInstance().sessionId);
            }
        }
        // Closes the holder's session once more after the loop, including when it stopped early
        // through cancellation.
        DocumentHolder.closeSession(DocumentHolder.getInstance().sessionId);
        return results;
    }

    @Override
    protected final void onSearchFinished(SparseArray<ArrayList<SearchResult>> results) {
        // Nothing is delivered when the task was cancelled or no listener is set.
        if (listener != null && !isCancelled()) listener.onSearchFinished(results);
    }
}
