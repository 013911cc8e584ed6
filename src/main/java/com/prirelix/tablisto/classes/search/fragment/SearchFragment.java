/*
 * A full-screen search dialog takes a query, runs it on a background task that a subclass
 * supplies, and lists the results grouped by content page number. The task reports back through
 * the listener callbacks in order: onSearchStarted, then onPageResultsReady once per batch, then
 * onSearchFinished. These move controlsState from 0 to 1 to 2 and keep the results map and the
 * adapter filled together. Tapping a result swaps the input and list for a previous/next action
 * bar, and tapping the list area swaps them back. The query and mode are saved across recreation,
 * and so are the results and current header once a search has finished, so a finished search is
 * redisplayed without running again.
 */
package com.prirelix.tablisto.classes.search.fragment;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirelix.tablisto.classes.dialogs.YMDialogFragment;
import com.prirelix.tablisto.classes.search.SearchResult;
import com.prirelix.tablisto.reader.app.ContentActivity;

import java.util.ArrayList;

import unnamed.R;
import unnamed.SearchResultAdapter;
import unnamed.SearchResultListener;

/**
 * Subclasses supply the adapter, the search task and result navigation. This class owns the
 * dialog, the views, the shared results map and the saved-state handling.
 */
public abstract class SearchFragment extends YMDialogFragment implements SearchResultListener, AdapterView.OnItemClickListener {

    /**
     * Both close buttons call closeSearch. They are hidden at view creation when showCloseButtons
     * is false.
     */
    protected ImageView closeButtonTop, closeButtonBottom;

    public SearchResultAdapter adapter;
    ListView resultsList;
    ProgressBar footerProgress;
    public EditText searchInput;
    View actionsView;

    /**
     * Results are keyed by content page number. SparseArray keeps its keys sorted, so iterating by
     * index walks pages in ascending order. resetResults replaces the whole map.
     */
    public  SparseArray<ArrayList<SearchResult>> results = new SparseArray<>();

    /**
     * Holds the running search, if any. startSearch cancels it before starting another, so a new
     * query replaces the old one.
     */
    private AsyncTask<String, ArrayList<SearchResult>, SparseArray<ArrayList<SearchResult>>> searchTask;

    private ImageView previousButton;
    private ImageView nextButton;
    /**
     * Starts at 0 before any search, becomes 1 in onSearchStarted and 2 in onSearchFinished. On
     * restore it decides between redisplaying saved results (2) and rerunning the saved query (1).
     */
    private int controlsState = 0;
    /**
     * True while the action bar, rather than the input and list, is shown. updateVisibility sets
     * it and it is saved with the instance state.
     */
    private boolean showControls = false;

    protected TextView noResultsText;
    protected LinearLayout wrapper;
    protected boolean allBooks;
    protected boolean showCloseButtons = true;
    /**
     * When true, switching between list and action bar leaves the search input untouched.
     */
    protected boolean keepInputVisible = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_Dialog_Fullscreen_Search);
        // A touch outside the fullscreen search dialog cancels it, which leads to onDismiss.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The progress footer is inflated on its own and attached below the rows further down.
        footerProgress = (ProgressBar) View.inflate(getActivity(), R.layout.reader_search_pdf_progress, null);

        View mainView = View.inflate(getActivity(), R.layout.reader_search_pdf, null);

        wrapper = (LinearLayout) mainView.findViewById(R.id.reader_pdf_search_wrapper);

        noResultsText = (TextView) mainView.findViewById(R.id.no_results_found_tv);

        resultsList = (ListView) mainView.findViewById(R.id.reader_pdf_search_listview);
        resultsList.setOnItemClickListener(this);
        resultsList.setFooterDividersEnabled(false);
        // The footer is added as not selectable, so taps on the spinner never reach onItemClick.
        resultsList.addFooterView(footerProgress, null, false);

        searchInput = (EditText) mainView.findViewById(R.id.reader_pdf_search_input);
        searchInput.setHint(R.string.hint_search_one_pdf);

        actionsView = mainView.findViewById(R.id.reader_pdf_search_actions);

        nextButton = (ImageView) mainView.findViewById(R.id.reader_pdf_search_gonext);
        // Both arrows start dimmed and without click listeners until something enables them.
        setNextEnabled(false);

        previousButton = (ImageView) mainView.findViewById(R.id.reader_pdf_search_goprevious);
        setPreviousEnabled(false);

        closeButtonTop = (ImageView) mainView.findViewById(R.id.reader_pdf_search_close_1);
        closeButtonTop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });

        closeButtonBottom = (ImageView) mainView.findViewById(R.id.reader_pdf_search_close_2);
        closeButtonBottom.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });

        // showCloseButtons is read here and again when the input is shown again, so it must be set
        // before the view is created.
        if (!showCloseButtons) {
            closeButtonTop.setVisibility(View.GONE);
            closeButtonBottom.setVisibility(View.GONE);
        }

        // Tapping the list container returns from the action bar to the input-and-list view.
        mainView.findViewById(R.id.reader_pdf_search_list).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateVisibility(false, true);
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME search action clears old results and starts a new search. It returns
                // false so the editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && searchInput.getText() != null) {
                    resetResults();
                    startSearch(searchInput.getText().toString());
                }
                return false;
            }
        });

        searchInput.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed only on key up, and key down passes through. If this and the
                // IME action both fire for one press, the second startSearch cancels the first
                // task.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    if (searchInput.getText() != null) {
                        resetResults();
                        startSearch(searchInput.getText().toString());
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

        // A fresh dialog just focuses the input. A recreated one is restored according to the
        // saved controlsState.
        if (savedInstanceState == null) {
            searchInput.requestFocus();
        } else {
            controlsState = savedInstanceState.getInt("bundle_show_controls");
            showControls = savedInstanceState.getBoolean("bundle_search_show_controls");
            // With state 2 the adapter and map are rebuilt from the saved flat list without
            // searching again. For example, saved results on pages 5, 5, 2 regroup as page 2 then
            // page 5 and reach the adapter in that order.
            if (controlsState == 2) {
                resetResults();
                ArrayList<SearchResult> searchResultList = savedInstanceState.getParcelableArrayList("bundle_search_results");
                if (searchResultList != null) {
                    this.results = groupByPage(searchResultList);
                }
                // If no list was saved, results is still the empty map from resetResults, and this
                // loop adds nothing.
                for (int i = 0; i < this.results.size(); i++) {
                    adapter.addAll(this.results.get(this.results.keyAt(i)));
                }
                updateVisibility(showControls, false);

                // The index is -1 when none was saved. highlightHeader still receives it, but
                // scrolling happens only for a non-negative index.
                final int headerIndex = savedInstanceState.getInt("bundle_search_current_header_index", -1);
                highlightHeader(headerIndex);
                if (headerIndex >= 0 && resultsList != null) {
                    // Posting defers the scroll until after onCreateView returns, so the list can
                    // lay out its restored rows first.
                    resultsList.post(new Runnable() {

                        @Override
                        public void run() {
                            scrollToHeader(headerIndex);
                        }

                    });
                }

            } else if (controlsState == 1) {
                // With state 1 the search was still running, so the saved query is rerun. A
                // missing query only cancels and starts nothing.
                startSearch(savedInstanceState.getString("bundle_search_query"));
            }
        }

        return mainView;
    }

    /**
     * Groups a flat list by page, keeping the original order within each page. An empty list gives
     * an empty map.
     */
    private static SparseArray<ArrayList<SearchResult>> groupByPage(ArrayList<SearchResult> searchResultList) {
        SparseArray<ArrayList<SearchResult>> groupedPages = new SparseArray<>();
        for (SearchResult result : searchResultList) {
            ArrayList<SearchResult> pageList = groupedPages.get(result.getContentPageNumber());
            if (pageList == null) {
                pageList = new ArrayList<SearchResult>();
                groupedPages.put(result.getContentPageNumber(), pageList);
            }
            pageList.add(result);
        }
        return groupedPages;
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {

        // The query is saved in every state, so a recreation during state 1 can rerun it.
        if (searchInput != null && searchInput.getText() != null) {
            outstate.putString("bundle_search_query", searchInput.getText().toString());
        }

        outstate.putInt("bundle_show_controls", controlsState);
        outstate.putBoolean("bundle_search_show_controls", showControls);

        // The header index and the results are saved only for a finished search, since a running
        // one is restarted instead.
        if (controlsState == 2) {
            outstate.putInt("bundle_search_current_header_index", getCurrentHeaderIndex());
        }

        if (controlsState == 2) {
            if (results != null && results.size() > 0) {
                // Flattening by index walks pages in ascending order, and groupByPage undoes it on
                // restore. For example, {2:[c], 5:[a,b]} becomes [c, a, b].
                ArrayList<SearchResult> searchResultList = new ArrayList<>();
                for (int i = 0; i < results.size(); i++) {
                    searchResultList.addAll(results.valueAt(i));
                }
                outstate.putParcelableArrayList("bundle_search_results", searchResultList);
            }
        }

        super.onSaveInstanceState(outstate);
    }

    public final void setNextEnabled(boolean enabled) {
        // A disabled arrow is drawn at 40% opacity and loses its listener, so taps on it do
        // nothing.
        nextButton.setAlpha(enabled ? 1.0f : 0.4f);
        if (enabled) {
            nextButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showNextResult();
                }

            });
        } else {
            nextButton.setOnClickListener(null);
        }
    }

    public final void setPreviousEnabled(boolean enabled) {
        previousButton.setAlpha(enabled ? 1.0f : 0.4f);
        if (enabled) {
            previousButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    injectDependencies();
                }

            });
        } else {
            previousButton.setOnClickListener(null);
        }
    }

    //Lifecycle
    @Override
    public void onDestroyView() {
        // The views are cleared here, which is why the animation listeners below check for null.
        // The search is cancelled so it cannot deliver into a destroyed view.
        wrapper = null;
        resultsList = null;
        footerProgress = null;
        searchInput = null;
        actionsView = null;
        nextButton = null;
        previousButton = null;
        cancelSearch();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // This repeats the cancel from onDestroyView. cancelSearch does nothing once searchTask is
        // null.
        cancelSearch();
        super.onDestroy();
    }

    public void closeSearch() {
        // The subclass hook runs before dismiss, while the dialog is still showing.
        onCloseRequested();
        this.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only a ContentActivity host gets its tab toolbar call on dismiss. Other hosts skip it.
        if (getActivity() instanceof ContentActivity) {
            ((ContentActivity) getActivity()).setTabToolbarVisible(-1, true, true);
        }
        super.onDismiss(dialog);
    }

    //SearchResultListener
    @Override
    public final void onSearchStarted() {
        // Marks the search as running, shows the progress footer and switches to the list view. An
        // adapter is created only if none exists, so otherwise new rows append to the current
        // adapter.
        controlsState = 1;
        noResultsText.setVisibility(View.GONE);
        hideKeyboard();
        updateProgress(true);
        updateVisibility(false, true);
        if (adapter == null) {
            resetResults();
        }
    }

    /**
     * Makes a fresh map and a fresh adapter from createAdapter. resultsList must already exist, so
     * this works only after onCreateView.
     */
    public final void resetResults() {
        results = new SparseArray<>();
        adapter = createAdapter();
        resultsList.setAdapter(adapter);
    }

    @Override
    public final void onPageResultsReady(ArrayList<SearchResult> resultData) {
        // The whole batch is filed under the page of its first element. A second batch for page 4
        // is appended to page 4's list, and an empty batch leaves the map alone.
        if (resultData.size() > 0) {
            if (results.indexOfKey(resultData.get(0).getContentPageNumber()) >= 0) {
                results.get(resultData.get(0).getContentPageNumber()).addAll(resultData);
            } else {
                // The incoming list itself is stored, so later batches for that page are appended
                // into it.
                results.put(resultData.get(0).getContentPageNumber(), resultData);
            }
        }
        // If a batch arrives while there is no adapter, only the map is updated.
        if (adapter != null) {
            adapter.addAll(resultData);
        }
    }

    @Override
    public void onSearchFinished(SparseArray<ArrayList<SearchResult>> result) {
        // The argument only decides whether the no-results message shows, since the rows already
        // arrived through onPageResultsReady. If the fragment is not added, the message is hidden.
        controlsState = 2;
        updateProgress(false);

        if (isAdded() && (result == null || result.size() == 0)) {
            noResultsText.setVisibility(View.VISIBLE);
            noResultsText.setText(R.string.message_search_no_results_found);
        } else {
            noResultsText.setVisibility(View.GONE);
        }
    }

    //Helper methods
    protected final void hideKeyboard() {
        // Needs an attached activity, a live input and a dialog. Setting the window state to
        // hidden keeps the keyboard from reopening when the window regains focus.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    private void focusInput(View view) {
        // The keyboard is toggled only if the view accepts focus, and the ALWAYS_VISIBLE window
        // mode keeps it open.
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs only on fresh creation. Existing text in the input hides the keyboard, while an
        // empty input gets focus and the keyboard.
        if (savedInstanceState == null && searchInput != null && searchInput.getText() != null) {
            if (searchInput.getText().toString() != null && !searchInput.getText().toString().isEmpty()) {
                hideKeyboard();
            } else {
                focusInput(searchInput);
            }
        }
    }

    //View clicks
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onResultSelected(position);
    }

    /**
     * Hides the keyboard, animates to the action bar, then passes the list position to the
     * subclass.
     */
    private void onResultSelected(int position) {
        hideKeyboard();
        updateVisibility(true, true);
        selectResult(position);
    }

    /**
     * With showResults true it hides the input (unless keepInputVisible) and the list, shows the
     * action bar and lets the wrapper wrap its content. With false it reverses this, then calls
     * refreshControls and pins the wrapper to the right. The animated branches finish their work
     * in onAnimationEnd.
     */
    private void updateVisibility(boolean showResults, boolean animate) {
        showControls = showResults;
        if (showResults) {
            if (!keepInputVisible) {
                if (animate) {
                    EmptyAnimatorListener hideListener = new EmptyAnimatorListener() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (searchInput != null) {
                                searchInput.setVisibility(View.GONE);
                                searchInput.setAlpha(0);
                                closeButtonTop.setVisibility(View.GONE);
                            }
                        }
                    };
                    // On API 16 and later, withLayer runs the fade in a hardware layer; older
                    // versions fade without it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        searchInput.animate().alpha(0).withLayer().setListener(hideListener);
                    } else {
                        searchInput.animate().alpha(0).setListener(hideListener);
                    }
                } else {
                    searchInput.setVisibility(View.GONE);
                    searchInput.setAlpha(0);
                    closeButtonTop.setVisibility(View.GONE);
                }
            }
            if (animate) {
                resultsList.animate().alpha(0).setListener(new EmptyAnimatorListener() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The fade can end after onDestroyView has nulled the views, hence the
                        // null checks.
                        if (resultsList != null && actionsView != null) {
                            resultsList.setVisibility(View.GONE);
                            resultsList.setAlpha(0);
                            if (!keepInputVisible) {
                                actionsView.setVisibility(View.VISIBLE);
                                actionsView.animate().alpha(1).setListener(null);
                            }
                            resizeWrapperHeight();
                        }
                    }
                });
            } else {
                if (!keepInputVisible) {
                    resultsList.setVisibility(View.GONE);
                    resultsList.setAlpha(0);
                }
                actionsView.setVisibility(View.VISIBLE);
                actionsView.setAlpha(1);
            }
        } else {
            if (animate) {
                actionsView.animate().alpha(0).setListener(new EmptyAnimatorListener() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (actionsView != null && searchInput != null && resultsList != null) {
                            actionsView.setVisibility(View.GONE);
                            actionsView.setAlpha(0);
                            if (!keepInputVisible) {
                                searchInput.setVisibility(View.VISIBLE);
                                searchInput.animate().alpha(1).setListener(null);
                                if (showCloseButtons) {
                                    closeButtonTop.setVisibility(View.VISIBLE);
                                }
                            }
                            resultsList.setVisibility(View.VISIBLE);
                            resultsList.animate().alpha(1).setListener(null);
                            refreshControls();
                            layoutWrapperRight();
                        }
                    }
                });
            } else {
                actionsView.setVisibility(View.GONE);
                actionsView.setAlpha(0);
                if (!keepInputVisible) {
                    searchInput.setVisibility(View.VISIBLE);
                    searchInput.setAlpha(1);
                    if (showCloseButtons) {
                        closeButtonTop.setVisibility(View.VISIBLE);
                    }
                }
                resultsList.setVisibility(View.VISIBLE);
                resultsList.setAlpha(1);
                refreshControls();
                layoutWrapperRight();
            }
        }
    }

    /**
     * Sets the height to wrap content so the wrapper shrinks around the action bar. Width is set
     * only when no layout params exist yet.
     */
    private void resizeWrapperHeight() {
        if (wrapper.getLayoutParams() == null) {
            wrapper.setLayoutParams(new ViewGroup.LayoutParams(getResultsWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            wrapper.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        wrapper.requestLayout();
    }

    /**
     * Returns full width when searching all books or when the configured results per book exceed
     * 1. Otherwise it uses the fixed search width.
     */
    public final int getResultsWidth() {
        if (allBooks || getResources().getInteger(R.integer.tab_search_all_pdf_show_max_results_per_book) > 1) {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            return getResources().getDimensionPixelOffset(R.dimen.reader_pdf_search_width);
        }
    }

    /**
     * Gives the wrapper full height, a width from getResultsWidth and right gravity. The params
     * are handled as FrameLayout params.
     */
    private void layoutWrapperRight() {
        if (wrapper.getLayoutParams() == null) {
            wrapper.setLayoutParams(new ViewGroup.LayoutParams(getResultsWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) wrapper.getLayoutParams();
        params.width = getResultsWidth();
        params.height = FrameLayout.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.RIGHT;
        wrapper.requestLayout();
    }

    /**
     * The fade-in starts only if the footer is not already visible, so a fade in progress is not
     * restarted.
     */
    private void updateProgress(boolean visible) {
        if (visible) {
            if (footerProgress.getVisibility() != View.VISIBLE) {
                footerProgress.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    footerProgress.animate().alpha(1).withLayer().setListener(null);
                } else {
                    footerProgress.animate().alpha(1).setListener(null);
                }
            }
        } else {
            if (footerProgress.getVisibility() != View.GONE || footerProgress.getVisibility() != View.INVISIBLE) {
                // After fading out, the footer is set to GONE with alpha 0, so the next fade-in
                // starts from transparent.
                EmptyAnimatorListener hideListener = new EmptyAnimatorListener() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (footerProgress != null) {
                            footerProgress.setVisibility(View.GONE);
                            footerProgress.setAlpha(0);
                        }
                    }
                };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    footerProgress.animate().alpha(0).withLayer().setListener(hideListener);
                } else {
                    footerProgress.animate().alpha(0).setListener(hideListener);
                }
            }
        }
    }

    //Search task
    public final void startSearch(String query) {
        // Any earlier task is cancelled first. A null query leaves nothing running.
        cancelSearch();
        if (query != null) {
            // A new task is created for every search, because an AsyncTask instance can be
            // executed only once.
            searchTask = createSearchTask().execute(query);
        }
    }

    protected final void cancelSearch() {
        // cancel(true) may interrupt the worker. The field is then cleared, so later calls see no
        // running task.
        if (searchTask != null && !searchTask.isCancelled()) {
            searchTask.cancel(true);
            searchTask = null;
        }
    }

    //Abstract
    protected abstract void injectDependencies();

    /**
     * resetResults calls this each time the results are cleared.
     */
    protected abstract SearchResultAdapter createAdapter();

    /**
     * Must return a new, unexecuted task on every call, since startSearch executes each one
     * immediately.
     */
    protected abstract AsyncTask<String, ArrayList<SearchResult>, SparseArray<ArrayList<SearchResult>>> createSearchTask();

    protected abstract void showNextResult();

    /**
     * Called by closeSearch just before the dialog is dismissed.
     */
    protected abstract void onCloseRequested();

    /**
     * Called on restore with the saved index, or -1 when none was saved.
     */
    protected abstract void highlightHeader(int selected);

    /**
     * Called only while saving a finished search.
     */
    protected abstract int getCurrentHeaderIndex();

    protected abstract void scrollToHeader(int index);

    /**
     * Called each time the input-and-list view is shown again.
     */
    public abstract void refreshControls();

    /**
     * Receives the clicked list position after the view has switched to the action bar.
     */
    protected abstract void selectResult(int position);

    //Animators
    public class EmptyAnimatorListener implements Animator.AnimatorListener {

        /**
         * All four callbacks do nothing, so the anonymous subclasses above override only
         * onAnimationEnd.
         */
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

}
