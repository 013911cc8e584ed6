/*
 * Shows a search panel that searches across downloaded PDF books and opens a chosen hit in the
 * reader. newInstance packs the settings into a Bundle. onCreate copies them into the base-class
 * flags and, on a fresh start only, the default query. onCreateView sizes the panel and starts a
 * search for that query if one is set. Results arrive through onSearchFinished. A click goes
 * through selectResult, which looks up the hit's license and passes an OpenDocumentRef to the host
 * activity captured in onAttach.
 */
package com.prirelix.tablisto.classes.search.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.search.SearchResult;
import com.prirelix.tablisto.reader.document.OpenDocumentRef;

import java.util.ArrayList;

import unnamed.R;
import unnamed.DimensionUtils;
import unnamed.SearchAllPdfFragmentListener;
import unnamed.LicenseManager;
import unnamed.PdfSearchResultAdapter;
import unnamed.PdfSearchTask;
import unnamed.SearchResultAdapter;

public class SearchAllPdfFragment extends SearchFragment {

	private String defaultSearchString;

	/**
	 * With these values, onCreate sets keepInputVisible, allBooks and showCloseButtons to false,
	 * so the input stays visible and no background dimming is added.
	 */
	public static SearchAllPdfFragment newInstance(final String defaultSearchString) {
		final SearchAllPdfFragment frag = new SearchAllPdfFragment();
		final Bundle args = new Bundle();
		args.putBoolean("inputFromActionBar", false);
		args.putBoolean("fullscreen", false);
		args.putString("defaultSearchString", defaultSearchString);
		args.putBoolean("BUNDLE_SHOW_CLOSE_BUTTON", false);
		frag.setArguments(args);
		return frag;
	}


	private SearchAllPdfFragmentListener listener;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		try {
			listener = (SearchAllPdfFragmentListener) activity;
		} catch (final ClassCastException e) {
			// The host activity must implement SearchAllPdfFragmentListener. Any other host fails here at
			// attach time, not later on a result click.
			throw new ClassCastException(activity.toString() + " must implement SearchAllPdfFragmentListener");
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The default of true applies only when the key is absent, which newInstance never allows.
		showCloseButtons = getArguments().getBoolean("BUNDLE_SHOW_CLOSE_BUTTON", true);
		keepInputVisible = getArguments().getBoolean("inputFromActionBar");
		allBooks = getArguments().getBoolean("fullscreen");
		// On restore the field stays null, so onCreateView does not start the default search a
		// second time.
		if (savedInstanceState == null)
			defaultSearchString = getArguments().getString("defaultSearchString");
	}

	/**
	 * Stays -1 until highlightHeader records an index; getCurrentHeaderIndex returns it.
	 */
	private int currentPage = -1;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View v = super.onCreateView(inflater, container, savedInstanceState);
		searchInput.setHint(R.string.hint_search_all_pdf);
		if (keepInputVisible)
			searchInput.setVisibility(View.GONE);

		v.findViewById(R.id.reader_pdf_search_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                closeSearch();
            }

        });

		// Layout params can be null before the view is attached, so a fresh FrameLayout set is
		// made; the width is assigned either way and the panel is pinned to the right edge.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
		if (params == null)
			params = new FrameLayout.LayoutParams(getResultsWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
		params.width = getResultsWidth();
		params.gravity = Gravity.RIGHT;
		v.setLayoutParams(params);

		// Only when allBooks is set, the window behind the dialog is dimmed to a 0.6 dim amount.
		if (allBooks) {
			getDialog().getWindow().getAttributes().dimAmount = 0.6f;
			getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}

		if (defaultSearchString != null && !defaultSearchString.isEmpty()) {
			searchInput.setText(defaultSearchString);
			// Puts the cursor after the prefilled query before the search starts.
			searchInput.setSelection(searchInput.getText().length());
			startSearch(defaultSearchString);
		}

		return v;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}


	@Override
	public final void refreshControls() {
	}

	@Override
	protected final void onCloseRequested() {
		DimensionUtils.hideKeyboard(getView());
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		super.hideKeyboard();
		selectResult(position);
	}

	@Override
	protected final void selectResult(final int position) {
		// A null item or an unknown licenseUid makes the click do nothing; the running search is
		// cancelled only once a license is found.
		final SearchResult result = (SearchResult) adapter.getItem(position);
		if (result != null) {
			final License license = LicenseManager.getInstance().getLicense(result.licenseUid);
			if (license != null) {
				cancelSearch();
				// The page given to the constructor is replaced at once by the result's content
				// page.
				final OpenDocumentRef ref = new OpenDocumentRef(license, 0);
				ref.contentPageNumber = result.getContentPageNumber();
				// Attaches every result the adapter holds for this book's uid, not only the
				// clicked one.
				ref.searchResults = ((PdfSearchResultAdapter) adapter).findResultsForBook(license.getUid());
				listener.onDocumentOpened(ref);
			}
		}
	}

	@Override
	protected final void showNextResult() {
	}

	@Override
	protected final void scrollToHeader(final int index) {
	}

	/**
	 * Only records the index; no view is changed.
	 */
	@Override
	protected final void highlightHeader(final int index) {
		currentPage = index;
	}

	@Override
	protected final SearchResultAdapter createAdapter() {
		return new PdfSearchResultAdapter(getActivity());
	}

	@Override
	protected final AsyncTask<String, ArrayList<SearchResult>, SparseArray<ArrayList<SearchResult>>> createSearchTask() {
		return new PdfSearchTask(this, getActivity());
	}

	@Override
	protected final int getCurrentHeaderIndex() {
		return currentPage;
	}

	@Override
	public final void onSearchFinished(final SparseArray<ArrayList<SearchResult>> result) {
		super.onSearchFinished(result);
		// Skipped once the fragment is detached. With no results, the message depends on the
		// downloads: zero finished licenses shows the no-licenses text, while a null manager or at
		// least one finished license shows the no-results text.
		if (isAdded() && (results == null || results.size() == 0)) {
			final LicenseManager lm = LicenseManager.getInstance();
			noResultsText.setVisibility(View.VISIBLE);
			if (lm != null && lm.getFinishedLicenses().size() == 0)
				noResultsText.setText(R.string.message_search_all_pdf_no_licenses_downloaded);
			else
				noResultsText.setText(R.string.message_search_no_results_found);
		} else
			noResultsText.setVisibility(View.GONE);
	}

	@Override
	protected final void injectDependencies() {
	}

}
