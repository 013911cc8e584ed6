/*
 * ArrayAdapter whose rows are either SearchSection headers (view type 1) or SearchResult rows
 * (type 0). Headers enter only through addSection, which also records them in sectionsByPage by
 * page number, so a result finds its header through getContentPageNumber. Single add() is blocked;
 * subclasses insert headers and then call addAll. getView inflates one layout for both types,
 * styles it once at inflation, and binds text through getHeaderText and bindResultText, which
 * subclasses override. Only result rows are enabled.
 */
package unnamed;

import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prirelix.tablisto.classes.search.SearchResult;
import com.prirelix.tablisto.reader.document.YMPage;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchResultAdapter extends ArrayAdapter<Object> {

    /**
     * Keyed by page number; a second section for the same page replaces the earlier map entry,
     * though both stay in the list.
     */
    public final SparseArray<SearchSection> sectionsByPage = new SparseArray<SearchSection>();
    final LayoutInflater inflater;
    /**
     * The search highlight color resource as a hex string, used in the font tags of the
     * highlighted text.
     */
    protected final String highlightColor;

    public SearchResultAdapter(Context context) {
        super(context, 0);
        highlightColor = DimensionUtils.toHexColor(ContextCompat.getColor(context, R.color.search_highlight_color));
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void add(Object object) {
        // addSection calls super.add directly to get past this block.
        throw new IllegalAccessError("Do not call add() for this adapter, use addAll().");
    }

    protected final void addSection(int pageNumber, SearchSection section) {
        sectionsByPage.put(pageNumber, section);
        super.add(section);
    }

    private SearchSection getSectionForItem(int position) {
        SearchSection section;
        final Object item = getItem(position);
        if (item instanceof SearchSection)
            section = (SearchSection) item;
        else
            section = sectionsByPage.get(((SearchResult) item).getContentPageNumber());
        return section;
    }

    public static boolean isPositiveIndex(int position) {
        return position > 0;
    }

    /**
     * Compares against the section count, e.g. with three sections indexes 0 and 1 give true and 2
     * gives false.
     */
    public final boolean isNotLastSection(int position) {
        return position < (sectionsByPage.size() - 1);
    }

    /**
     * SparseArray keeps keys sorted and indexOfValue compares by ==, so with sections on pages 3,
     * 7 and 12 a result on page 7 gives 1.
     */
    public final int getSectionIndex(final int position) {
        return sectionsByPage.indexOfValue(getSectionForItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup viewGroup;
        TextView itemText;
        int viewType = getItemViewType(position);
        if (convertView == null) {
            viewGroup = (ViewGroup) inflater.inflate(
                    R.layout.reader_search_pdf_item, parent, false);
            itemText = (TextView) viewGroup.findViewById(R.id.item_text);
            // Styling happens only at inflation; this works because ListView hands back
            // convertViews of the same view type, as given by getViewTypeCount and
            // getItemViewType.
            if (viewType == 1) {
                // section headers
                itemText.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.reader_search_header_background));
                itemText.setTextColor(ContextCompat.getColor(getContext(), R.color.reader_search_header_text));
            } else {
                // result items
                itemText.setBackgroundColor(0);
                itemText.setTextColor(ContextCompat.getColor(getContext(), R.color.TextDefault));
            }
        } else {
            viewGroup = (ViewGroup) convertView;
            itemText = (TextView) viewGroup.findViewById(R.id.item_text);
        }
        if (getItemViewType(position) == 1)
            // this is a section
            itemText.setText(getHeaderText((SearchSection) getItem(position)));
        else
            // this is a result
            bindResultText(itemText, (SearchResult) getItem(position));

        return viewGroup;
    }

    public String getHeaderText(SearchSection section) {
        // Needs section.page to be non-null; PdfSearchResultAdapter overrides this because its
        // headers have no page.
        return getContext().getResources().getString(R.string.reader_search_header, section.page.label);
    }

    public void bindResultText(TextView view, SearchResult sr) {
        // Removes CR and LF, then replaces each case-insensitive literal match of the query with
        // the uppercased query in a colored, underlined bold font tag.
        final String htmlText = sr.text.replaceAll("\n", "").replaceAll("\r", "").replaceAll("(?i)" + Pattern.quote(sr.query),
                "<font color=\"" + highlightColor + "\"><u><b>" + Matcher.quoteReplacement(sr.query.toUpperCase(Locale.GERMAN)) + "</b></u></font>");
        view.setText(Html.fromHtml(htmlText));
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that isn't a SearchResult counts as a header, and both values stay inside the
        // two types declared above.
        return (getItem(position) instanceof SearchResult) ? 0 : 1;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change when rows are inserted before it.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows can't be clicked.
        return getItem(position) instanceof SearchResult;
    }

    /**
     * Page headers set page; book headers leave page null and fill bookId and bookTitle.
     */
    public final class SearchSection {
        final YMPage page;
        String bookId;
        String bookTitle;

        public SearchSection(YMPage page) {
            this.page = page;
        }


    }

}
