/*
 * A search dialog for the current document that groups hits by page and steps through them one
 * page section at a time. onCreate reads the document and license id from the DocumentHolder
 * singleton. Default results can be passed in: their query goes into the search box when the view
 * is created, and the search runs once the fragment is resumed. Moving between sections goes
 * through scrollToHeader, which maps a section index to a page and tells the parent fragment, cast
 * to PageSearchListener, about the page change and that page's results. On pause or close, the
 * results are handed to a hosting ContentActivity.
 */
package com.prirelix.tablisto.reader.pdf.search.fragment;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.prirelix.tablisto.classes.search.SearchResult;
import com.prirelix.tablisto.classes.search.fragment.SearchFragment;
import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.document.YMPage;

import java.util.ArrayList;

import unnamed.R;
import unnamed.PageSearchAdapter;
import unnamed.PageSearchListener;
import unnamed.DocumentPages;
import unnamed.DocumentHolder;
import unnamed.SearchResultAdapter;
import unnamed.SearchTask;

public class SearchOnePdfFragment extends SearchFragment {

    private DocumentPages document;
    private String licenseUid;
    /**
     * Index of the selected section in the adapter, or -1 when none is selected; onResultSelected
     * maps any out-of-range value to no page.
     */
    private int currentIndex = -1;
    /**
     * Results passed in through the arguments. They are replaced by an empty list after the first
     * search with them, so a later resume does not search again.
     */
    private ArrayList<SearchResult> defaultResults = new ArrayList<>();
    boolean resumed = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_Dialog_SlideIn_FromRight_No_Background);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        // Places the dialog in the top right corner of the window.
        wlp.gravity = Gravity.RIGHT | Gravity.TOP;
        window.setAttributes(wlp);

        return dialog;
    }

    /**
     * Stores the results as a parcelable list in the arguments, under the key that onCreate reads.
     */
    public static SearchOnePdfFragment groupByPage(ArrayList<SearchResult> defaultResults) {
        SearchOnePdfFragment fragment = new SearchOnePdfFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("PARAM_DEFAULT_RESULTS", defaultResults);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, 0);

        DocumentHolder rManager = DocumentHolder.getInstance();
        document = rManager.document;
        licenseUid = rManager.license.getUid();

        ArrayList<Parcelable> parcelables = getArguments().getParcelableArrayList("PARAM_DEFAULT_RESULTS");
        if (parcelables != null) {
            for (Parcelable parcelable : parcelables) {
                defaultResults.add((SearchResult)parcelable);
            }
        }
        // The list is removed from the arguments once copied, so a re-created fragment does not
        // load the same defaults again.
        getArguments().remove("PARAM_DEFAULT_RESULTS");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The window flags are changed in a posted runnable after the view exists. They let
        // touches outside the dialog reach the window behind it and turn off the dimming.
        getView().post(new Runnable()
        {
            @Override
            public void run() {
                Window window = getDialog().getWindow();
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                getView().invalidate();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Runs the deferred default search now that the fragment is resumed; this does nothing
        // once the defaults have been used.
        showDefaultResults(defaultResults);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hands the current results to the activity before leaving the resumed state.
        resizeWrapperHeight();
        resumed = false;
    }

    @Override
    public final void closeSearch() {
        resizeWrapperHeight();
        super.closeSearch();
    }

    private void resizeWrapperHeight() {
        // Does nothing when the fragment is detached or hosted by another activity type.
        if (getActivity() != null && getActivity() instanceof ContentActivity) {
            ((ContentActivity) getActivity()).addSearchResults(results);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Only the query of the first default result is used, and it replaces any text already in
        // the input.
        if (defaultResults != null && !defaultResults.isEmpty()) {
            String searchQuery = defaultResults.get(0).query;
            searchInput.getText().clear();
            searchInput.getText().append(searchQuery);
        }

        return view;
    }

    private void showDefaultResults(ArrayList<SearchResult> defaultResults) {
        // Every condition must hold; otherwise the defaults are kept and the next onResume tries
        // again.
        if (resumed
                && isAdded()
                && getView() != null
                && defaultResults != null
                && !defaultResults.isEmpty()) {
            startSearch(defaultResults.get(0).query);
            // We only clear the default results after trying to search with them
            this.defaultResults = new ArrayList<>();
        }
    }

    @Override
    protected final void onCloseRequested() {
        // The parent fragment must implement PageSearchListener or the cast throws. With no valid
        // selection, such as index -1, nothing is reported.
        PageSearchListener listener = (PageSearchListener) getParentFragment();
        YMPage selectedPage = onResultSelected(currentIndex);
        if (selectedPage != null) {
            listener.onPageSelected(selectedPage);
        }
    }

    @Override
    protected final void selectResult(int sectionHeaderIndex) {
        // Turns the tapped header position into its section index before selecting it.
        scrollToHeader(adapter.getSectionIndex(sectionHeaderIndex));
    }

    @Override
    protected final void showNextResult() {
        // Moves forward one section only when the adapter says the current one is not the last,
        // then refreshes the page label.
        if (adapter.isNotLastSection(currentIndex)) {
            scrollToHeader(currentIndex + 1);
            layoutWrapperRight();
        }
    }

    @Override
    protected final void injectDependencies() {
        // Steps back one section when the current index is positive, then refreshes the page
        // label.
        if (SearchResultAdapter.isPositiveIndex(currentIndex)) {
            scrollToHeader(currentIndex - 1);
            layoutWrapperRight();
        }
    }

    private void layoutWrapperRight() {
        if (getView() == null) {
            return;
        }
        TextView wrapperRight = (TextView)getView().findViewById(R.id.reader_pdf_search_page_nr);
        YMPage page = onResultSelected(currentIndex);
        if (page != null && wrapperRight != null && searchInput != null) {
            // The count is the size of the result list stored under this page number, so it shows
            // the hits on that page only.
            int found = results.get(page.pageNumber).size();
            // The query in quotes is followed by the formatted string, which receives the hit
            // count and the page label.
            String text = "'" + searchInput.getText().toString() + "' " + getString(R.string.search_found_on_this_page, found, page.label);
            wrapperRight.setText(text);
            wrapperRight.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void refreshControls() {
        if (getView() != null) {
            TextView wrapperRight = (TextView)getView().findViewById(R.id.reader_pdf_search_page_nr);
            if (wrapperRight != null) {
                // Hides the per-page label; layoutWrapperRight shows it again when a section is
                // selected.
                wrapperRight.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected final void scrollToHeader(int newIndex) {
        // The old index is kept so the previously selected page can be reported to the listener
        // before the new page.
        int oldIndex = currentIndex;
        currentIndex = newIndex;

        setNextEnabled(adapter.isNotLastSection(newIndex));
        setPreviousEnabled(SearchResultAdapter.isPositiveIndex(newIndex));

        PageSearchListener listener = (PageSearchListener) getParentFragment();
        YMPage page = onResultSelected(newIndex);
        // If the new index maps to no page, only the index and the buttons change and the listener
        // is not told.
        if (page != null) {
            YMPage oldPage = onResultSelected(oldIndex);
            if (oldPage != null) {
                listener.onPageSelected(oldPage);
            }
            listener.onPageNumberChanged(page.pageNumber);

            ArrayList<SearchResult> resultList = results.get(page.pageNumber);
            listener.onPageSearchResults(page, resultList);

            layoutWrapperRight();
        }
    }

    @Override
    protected final int getCurrentHeaderIndex() {
        return currentIndex;
    }

    @Override
    protected final void highlightHeader(int sectionHeaderIndex) {
        // Only records the index; unlike scrollToHeader, it neither notifies the listener nor
        // updates the buttons.
        currentIndex = sectionHeaderIndex;
    }

    private YMPage onResultSelected(int index) {
        YMPage page = null;
        // keyAt gives the page number stored at that position of the sparse array, and the
        // document resolves it. Example: sections keyed 2, 7 and 9 with index 1 give page number
        // 7.
        if (index >= 0 && index < adapter.sectionsByPage.size()) {
            int key = adapter.sectionsByPage.keyAt(index);
            page = document.findPageByNumber(key);
        }
        return page;
    }

    @Override
    protected final SearchResultAdapter createAdapter() {
        return new PageSearchAdapter(getActivity(), document);
    }

    @Override
    protected final AsyncTask<String, ArrayList<SearchResult>, SparseArray<ArrayList<SearchResult>>> createSearchTask() {
        // The task also receives the default results.
        return new SearchTask(licenseUid, this, document, defaultResults);
    }
}
