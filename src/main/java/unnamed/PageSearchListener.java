/*
 * Callbacks for choosing a page, receiving one page's search results and reporting a changed page
 * number.
 */
package unnamed;

import com.prirelix.tablisto.classes.search.SearchResult;
import com.prirelix.tablisto.reader.document.YMPage;

import java.util.ArrayList;

public interface PageSearchListener {

    void onPageSelected(YMPage page);

    void onPageSearchResults(YMPage page, ArrayList<SearchResult> results);

    void onPageNumberChanged(int pageNumber);

}
