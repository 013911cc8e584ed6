/*
 * Lists search results across several PDF books. When maxResultsPerBook is above 1, each batch
 * whose first result belongs to a different licenseUid than the last one gets a header row with
 * the book's title. When it equals 1 no headers are added, and each result row shows its book
 * label and page number. Header rows and, in that second mode, result rows load the book cover
 * from a local file asynchronously and show it as the text's left drawable. findResultsForBook
 * gathers one book's results back out of the list.
 */
package unnamed;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirelix.tablisto.classes.search.SearchResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint({"ViewConstructor"})
public final class PdfSearchResultAdapter
        extends SearchResultAdapter {

    private String currentBookId;
    // Read from the same integer resource that PdfSearchTask uses as its maxResults.
    private final int maxResultsPerBook;
    private final ImageLoader imageLoader = ImageLoader.getInstance();

    public PdfSearchResultAdapter(Context context) {
        super(context);
        maxResultsPerBook = context.getResources().getInteger(R.integer.tab_search_all_pdf_show_max_results_per_book);
    }

    @Override
    public final void addAll(Collection<? extends Object> data) {
        ArrayList<? extends Object> array = (ArrayList<? extends Object>) data;
        if (array.size() > 0) {
            // create new section when uid is not the same as current
            SearchResult result = (SearchResult) array.get(0);
            // currentBookId is null before the first header; with maxResultsPerBook of 1 or less
            // it never gets set, so this test passes every time but adds nothing.
            if (currentBookId == null || !currentBookId.equals(result.licenseUid)) {
                if (maxResultsPerBook > 1) {
                    currentBookId = result.licenseUid;
                    SearchSection section = new SearchSection(null);
                    // add header, use same page as first item
                    int contentPageNumber = result.getContentPageNumber();
                    section.bookId = result.licenseUid;
                    section.bookTitle = result.label;
                    // The header goes into sectionsByPage under the first result's content page
                    // number and into the list in front of the batch.
                    addSection(contentPageNumber, section);
                }
            }
            super.addAll(data);
        }
    }

    @Override
    public final View getView(final int position, View convertView,
                              ViewGroup parent) {
        ViewGroup viewGroup = (ViewGroup) super.getView(position, convertView, parent);
        // get text view independent of view type (section or result)
        final TextView itemText = (TextView) viewGroup.findViewById(R.id.item_text);
        // load cover when it's a section or a grouped result
        String coverPath = null;
        // View type 1 means a SearchSection header row.
        if (getItemViewType(position) == 1) {
            // this is a section, load item cover
            SearchSection section = (SearchSection) getItem(position);
            // The cover path comes from the current user's uid and the header's book id.
            coverPath = AppConfig.getCoverPath(AccountManager.getUser(viewGroup.getContext()).getUid(), section.bookId);

        } else if (maxResultsPerBook == 1) {
            // this is a grouped result, load item cover
            SearchResult sr = (SearchResult) getItem(position);
            coverPath = AppConfig.getCoverPath(AccountManager.getUser(viewGroup.getContext()).getUid(), sr.licenseUid);

            // show page number for the grouped result
            final TextView itemPageNumber = (TextView) viewGroup.findViewById(R.id.item_page_nr);
            // The page string resource, a space, then displayPageNumber.
            itemPageNumber.setText(itemPageNumber.getResources().getString(R.string.page) + " " + sr.displayPageNumber);
        }
        if (coverPath != null) {
            // The cover loads asynchronously and becomes the text's left drawable when loading
            // completes, if the row still shows this item. If loading fails, the text is shown
            // without a cover.
            final String path = coverPath;
            itemText.setTag(path);
            imageLoader.loadImage("file://" + coverPath, (DisplayImageOptions) null, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view,
                                              Bitmap loadedImage) {
                    // Compared by reference: only the exact String object stored in the tag above
                    // applies, so a load from an earlier bind of a recycled row with a different
                    // path object is dropped.
                    if (itemText.getTag() != path) {
                        return;
                    }
                    itemText.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(itemText.getResources(), loadedImage), null, null, null);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
        return viewGroup;
    }


    @Override
    public final String getHeaderText(SearchSection section) {
        // The header text is the book title followed by a line break.
        return section.bookTitle + "\n";
    }

    @Override
    public final void bindResultText(TextView view, SearchResult sr) {
        // In grouped mode the bold part holds the label and ". ", otherwise it is empty; two line
        // breaks follow. In the text, CR and LF are removed and every case-insensitive literal
        // match of the query is replaced with the highlighted, uppercased query, e.g. query "cat"
        // turns "Cat and cat" into two highlighted "CAT". Pattern.quote and
        // Matcher.quoteReplacement keep regex characters in the query literal.
        final String htmlText = "<b>" +
                // show label for grouped result
                (maxResultsPerBook == 1 ? sr.label + ". " : "") +
                "</b><br/><br/>" +
                sr.text.replaceAll("\n", "").replaceAll("\r", "").replaceAll("(?i)" + Pattern.quote(sr.query),
                        "<font color=\"" + highlightColor + "\"><u><b>" + Matcher.quoteReplacement(sr.query.toUpperCase(Locale.GERMAN)) + "</b></u></font>");
        view.setText(Html.fromHtml(htmlText));
    }

    // Scans every row in list order and skips headers, so the results come back in the order they
    // were added.
    public final ArrayList<SearchResult> findResultsForBook(String licenseUid) {
        ArrayList<SearchResult> results = new ArrayList<>();
        final int size = getCount();
        for (int i = 0; i < size; i++) {
            Object item = getItem(i);
            if (item instanceof SearchResult) {
                SearchResult result = (SearchResult) item;
                if (result.licenseUid.equals(licenseUid)) {
                    results.add(result);
                }
            }
        }
        return results;
    }

    public static final byte[] encodedValue = "PLACEHOLDER".getBytes();
}
