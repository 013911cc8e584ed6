/*
 * Search-result adapter for a single document that puts a page header in front of each batch of
 * results. The header is keyed by the first result's content page number and looked up through
 * DocumentPages.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;

import com.prirelix.tablisto.classes.search.SearchResult;
import com.prirelix.tablisto.reader.document.YMPage;

import java.util.ArrayList;
import java.util.Collection;

@SuppressLint("ViewConstructor")
public final class PageSearchAdapter
        extends SearchResultAdapter {

    private final DocumentPages pageSource;

    public PageSearchAdapter(Context context, DocumentPages document) {
        super(context);
        pageSource = document;
    }

    @Override
    public final void addAll(Collection<? extends Object> data) {
        // The collection must be an ArrayList, or the cast throws ClassCastException.
        ArrayList<? extends Object> array = (ArrayList<? extends Object>) data;
        if (array.size() > 0) {
            // The whole batch is headed by the first result's page; an empty batch adds nothing at
            // all.
            int contentPageNumber = ((SearchResult) array.get(0)).getContentPageNumber();
            // add page where result(s) were found
            YMPage page = pageSource.findPageByNumber(contentPageNumber);
            // If no page matches, the results are still added, just without a header.
            if (page != null) {
                addSection(contentPageNumber, new SearchSection(page));
            }
            super.addAll(data);
        }
    }

}
