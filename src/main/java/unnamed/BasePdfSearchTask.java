/*
 * Searches a PDF's pages for a query on a background AsyncTask and collects the matches as
 * SearchResult lists in a SparseArray keyed by zero-based page index. Subclasses call search(); it
 * streams each finished page through publishProgress to the listener and returns the full map,
 * which onPostExecute passes on. It can resume from earlier results: those pages are re-published,
 * and the last page's hits seed the first page searched. It stops when the task is cancelled or
 * the number found reaches maxResults.
 */
package unnamed;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.prirelix.tablisto.classes.search.SearchResult;
import com.prirelix.tablisto.reader.document.YMPage;

import java.util.ArrayList;

public abstract class BasePdfSearchTask extends AsyncTask<String, ArrayList<SearchResult>, SparseArray<ArrayList<SearchResult>>>
{
    /**
     * No limit by default; subclasses may lower it, and the limit is checked before each page and
     * before each hit.
     */
    protected int maxResults = Integer.MAX_VALUE;
    public SearchResultListener listener;


    @Override
    protected void onPostExecute(SparseArray<ArrayList<SearchResult>> result)
    {
        onSearchFinished(result);
    }

    @SafeVarargs
    @Override
    protected final void onProgressUpdate(ArrayList<SearchResult>... values)
    {
        addProgressResults(values);
    }

    @Override
    protected void onPreExecute()
    {
        // AsyncTask runs this on the UI thread before the background work, so the listener hears
        // of the start before any page results.
        if (listener != null)
        {
            listener.onSearchStarted();
        }
    }

    public final SparseArray<ArrayList<SearchResult>> search(String licenseUid, String label, DocumentPages document, String query, ArrayList<SearchResult> lastPagesResults)
    {
        Document pdfDoc = document.document;
        SparseArray<ArrayList<SearchResult>> results = new SparseArray<>();
        int startPage = 0;
        ArrayList<SearchResult> currentPageResults = new ArrayList<>();
        int pageCount = pdfDoc.b;
        int foundCount = 0;

        // Rebuilds the map from earlier results, grouped by page index. For example, earlier hits
        // on pages 3 (two) and 5 (one) give keys 2 and 4 and set startPage to 4.
        if (lastPagesResults != null)
        {
            for (SearchResult result : lastPagesResults)
            {
                if (results.get(result.getContentPageNumber() - 1) == null)
                {
                    results.put(result.getContentPageNumber() - 1, new ArrayList<SearchResult>());
                }
                results.get(result.getContentPageNumber() - 1).add(result);
                startPage = result.getContentPageNumber() - 1;
            }
            // Every group except the last key is re-published and counted. In the example, key 2
            // is published and foundCount becomes 2.
            for (int i = 0; i < results.size() - 1; i++)
            {
                publishProgress(results.get(results.keyAt(i)));
                foundCount += results.get(results.keyAt(i)).size();
            }
			// The last group becomes the running list, so its hits are not published twice and the
			// search resumes after them.
			if(results.size() > 0) {
	            currentPageResults = results.get(results.keyAt(results.size() - 1));
			}
        }

        Page page = null;
        for (int pageNumber = startPage; pageNumber < pageCount; pageNumber++)
        {
            // Cancellation and the result limit are checked before each page is opened.
            if (isCancelled())
            {
                break;
            }
            if (foundCount >= maxResults)
            {
                break;
            }
            page = pdfDoc.a(pageNumber);
            page.d();
            YMPage pdfPage = document.findPageByNumber(pageNumber + 1);
            Page.b searchResults = null;
            if (pdfPage != null)
            {
                searchResults = page.a(query, false, false);
            }

            // Pages without a page entry in the document are skipped.
            if (pdfPage != null && searchResults != null)
            {
                int countResults = searchResults.a();

                // The loop starts past the hits already held for this page, so a resumed page
                // continues at its next hit. On later pages the list is new and the loop starts at
                // 0.
                for (int i = currentPageResults.size(); i < countResults; i++)
                {
                    if (isCancelled())
                    {
                        break;
                    }
                    // Hits already carried for this page count toward the limit along with earlier
                    // pages.
                    if ((currentPageResults.size() + foundCount) >= maxResults)
                    {
                        break;
                    }
                    int posBegin = searchResults.a(i);
                    int posEnd = posBegin + query.length();
                    int s1 = page.b(posBegin, -1);
					int s2 = page.b(posEnd, 1);

                    // Both ends of the context window are measured from s1, 70 positions either
                    // way, and clamped between 0 and one below page.e() before being adjusted
                    // again.
                    int preS1 = s1 - 70 < 0 ? 0 : s1 - 70;
                    int preS2 = s1 + 70 < page.e() ? s1 + 70 : page.e() - 1;
                    preS1 = page.b(preS1, -1);
					preS2 = page.b(preS2, 1);
					

					SearchResult searchResult = new SearchResult();
                    // The result is added before its fields are set; it is the same object either
                    // way.
                    currentPageResults.add(searchResult);
                    searchResult.contentPageNumber = pageNumber + 1;
                    searchResult.query = query;
                    searchResult.text = page.a(preS1, preS2);
                    searchResult.licenseUid = licenseUid;
					searchResult.label = label;
                    searchResult.displayPageNumber = pdfPage.label;

					for (int j = s1; j <= s2; j++)
					{
						if (isCancelled())
						{
							break;
						}

						// At the last position, a single space is not given a rectangle.
						if (j == s2 && " ".equals(page.a(j, j + 1)))
						{
							break;
						}


						float[] pos = new float[4];
						// The four values are flipped vertically against the page height. With a
						// height of 800, pos[1]=100 and pos[3]=120 give a top of 680 and a bottom
						// of 700.
						page.a(j, pos);


						//left, top, right, bottom
						searchResult.addRect(new Rect((int) pos[0], (int) (pdfPage.getBounds().height() - pos[3]),
								(int) pos[2], (int) (pdfPage.getBounds().height() - pos[1])));
					}

                }
                searchResults.b();
                // Empty pages are published too; addProgressResults drops empty lists.
                publishProgress(currentPageResults);
                foundCount += currentPageResults.size();
                if (currentPageResults.size() > 0)
                {
                    // Only pages with hits go into the returned map.
                    results.put(pageNumber, currentPageResults);
                }
                // A fresh list here means carried-over hits apply only to the first page searched.
                currentPageResults = new ArrayList<>();
            }
            page.a();
        }
        if (page != null)
        {
            page.a();
        }
        return results;
    }

    @SafeVarargs
    private final void addProgressResults(ArrayList<SearchResult>... pageResults)
    {
        // Only the first list is read; search publishes one list per call.
        ArrayList<SearchResult> results = pageResults[0];
        if (!isCancelled() && listener != null && results.size() > 0)
        {
            listener.onPageResultsReady(results);
        }
    }

    protected void onSearchFinished(SparseArray<ArrayList<SearchResult>> searchResults)
    {
        // A cancelled search reports nothing on finish.
        if (listener != null && !isCancelled())
        {
            listener.onSearchFinished(searchResults);
        }
    }
}
