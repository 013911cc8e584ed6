/*
 * Shows a searchable, filterable grid of documents for one document type and an optional category,
 * and fetches results page by page. Each criteria change (search box, settings dialog, group
 * selection, category or type setters, or a contract change on the account) ends in requestSync.
 * requestSync builds a search key and asks the synchronization service for results, starting at an
 * offset taken from the cached collection. The service answers through onCollectionsUpdated; when
 * the request matches the current criteria, the cached documents are read on a single-thread
 * executor and handed to the adapter. The criteria are saved into the instance-state bundle and
 * restored in onCreateView.
 */
package com.prirelix.tablisto.classes.main.collections.browse;

import android.support.v4.content.ContextCompat;
import unnamed.FileUtils;
import unnamed.AccountManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirelix.tablisto.classes.dialogs.ContactDialogFragment;
import com.prirelix.tablisto.classes.dialogs.ScrollControllingDialogFragment;
import com.prirelix.tablisto.classes.main.collections.ProgressableRecyclerView;
import com.prirelix.tablisto.classes.main.collections.details.CollectionDetailsInMemoryFragment;
import com.prirelix.tablisto.classes.main.collections.download.CollectionDownloadFragment;
import com.prirelix.tablisto.classes.model.collection.CollectionInfo;
import com.prirelix.tablisto.classes.model.collection.DocumentInfo;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.model.user.UserContract;
import com.prirelix.tablisto.classes.model.user.listener.OnUserAuthenticationChangedListener;
import com.prirelix.tablisto.classes.sync.SyncActivity;
import com.prirelix.tablisto.classes.sync.SynchronizationService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.R;
import unnamed.CollectionCache;
import unnamed.CollectionCallback;
import unnamed.CollectionHelper;
import unnamed.CollectionSyncManager;
import unnamed.DocumentAdapter;
import unnamed.DocumentCollection;
import unnamed.DocumentParser;
import unnamed.GroupSelectView;
import unnamed.DocumentAdapterBase;
import unnamed.SettingsMapper;
import unnamed.SynchronizationServiceManager;
import unnamed.DimensionUtils;
import unnamed.ViewAnimations;

/**
 * Acts as the listener for adapter item clicks, collection sync results, group selection,
 * search-settings changes and account authentication events, so each of these can restart or
 * refine the search.
 */
public class CollectionsBrowseResultFragment extends ScrollControllingDialogFragment
        implements DocumentAdapterBase.ItemClickListener, CollectionCallback, GroupSelectView.ItemSelectionListener, SearchSettingsDialogFragment.CallbackListener, OnUserAuthenticationChangedListener {
    public static final String TAG = CollectionsBrowseResultFragment.class.getSimpleName();
    /**
     * Keys for the settings-dialog criteria; the other saved values use literal keys in
     * onSaveInstanceState and onCreateView, and both sides must use the same strings.
     */
    private static final String BUNDLE_SELECTED_SORT_ORDER = "BUNDLE_SELECTED_SORT_ORDER";
    private static final String BUNDLE_SELECTED_READ_STATE = "BUNDLE_SELECTED_READ_STATE";
    private static final String BUNDLE_SELECTED_SEARCH_SCOPE = "BUNDLE_SELECTED_SEARCH_SCOPE";
    private static final String BUNDLE_FILTER_GROUP = "BUNDLE_FILTER_GROUP";
    /**
     * Always false, so the saved "isFullScreen" is false and the setFullScreen call on restore
     * does nothing.
     */
    private final boolean fullScreen = false;
    private ViewGroup mainLayout;
    private ProgressableRecyclerView recyclerView;
    private DocumentAdapter adapter;
    private ViewGroup headerView;
    private ImageView searchSettingsButton;
    /**
     * The defaults here (empty sort order, read state 2, empty scope) are the same values
     * resetFilters restores.
     */
    private String sortOrder = "";
    /**
     * 2 adds no read-state line to the no-results message; 1 adds the "read" line, and any other
     * value adds the "unread" line.
     */
    private int readState = 2;
    private String searchScope = "";
    private CollectionInfo currentCollection;
    /**
     * -1 means no category: it is what resetState and resetCategory set, and buildNoResultsMessage
     * skips the category line for it.
     */
    private int categoryId = -1;
    int documentTypeId = -1;
    private String documentTypeCode = null;
    String categoryTitle, documentTypeTitle;
    private View loadingView;
    private ProgressBar fetchMoreBar;
    protected CollectionCache collectionStore;
    private CollectionHelper searchKeyProvider;
    private TextView noResultsText;
    private View noResultsContainer;
    private TextView letUsKnowLink;
    DocumentParser browseState;
    /**
     * Single-threaded, so document loads from the cache run one at a time in the order they were
     * queued.
     */
    private ExecutorService executor;
    private EditText searchEditText;
    private Drawable searchIcon, clearIcon;
    /**
     * Passed unchanged into every search key and sync request.
     */
    private int listMode = 2;
    /**
     * Value 3, when the document type is not 3, turns on the aycrOnly flag in requestSync,
     * onItemClick and buildNoResultsMessage.
     */
    protected int filterGroup;
    private InfiniteScrollListener scrollListener;

    public CollectionsBrowseResultFragment() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isFullScreen", fullScreen);
        outState.putInt("selectedCategoryId", categoryId);
        outState.putString("selectedCategoryTitle", categoryTitle);
        outState.putInt("selectedDocumentTypeId", documentTypeId);
        outState.putString("selectedDocumentTypeTitle", documentTypeTitle);
        outState.putString("selectedDocumentTypeCode", documentTypeCode);
        // The search text is read from the EditText itself, so it is null if the view was never
        // created.
        outState.putString("searchKeyword", getSearchText());
        outState.putInt(BUNDLE_FILTER_GROUP, filterGroup);
        outState.putString(BUNDLE_SELECTED_SORT_ORDER, sortOrder);
        outState.putInt(BUNDLE_SELECTED_READ_STATE, readState);
        outState.putString(BUNDLE_SELECTED_SEARCH_SCOPE, searchScope);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onItemClick(int position) {
        // The selected position is used directly as the filter group, and the adapter is rebuilt
        // before a new sync.
        filterGroup = position;
        refreshResults();
    }

    @Override
    public final void onSearchSettingsChanged(String sortOrder, int readState, String searchScope, int filterGroup) {
        // Reloads only when at least one of the four criteria differs, so confirming the dialog
        // unchanged does not refetch.
        if (!TextUtils.equals(sortOrder, this.sortOrder) ||
                readState != this.readState ||
                !TextUtils.equals(searchScope, this.searchScope) ||
                filterGroup != this.filterGroup) {
            // Passing false keeps the existing adapter and only clears its data, unless no adapter
            // exists yet.
            resetAdapter(false);
            this.sortOrder = sortOrder;
            this.readState = readState;
            this.searchScope = searchScope;
            this.filterGroup = filterGroup;
            reloadResults();
        }
    }

    public final void setFullScreen(boolean fs) {
        LinearLayout.LayoutParams llp;
        // Only true has an effect: the parent's LinearLayout weight becomes 100; for false the
        // layout params are left untouched. Needs getView() to be non-null.
        if (fs) {
            ViewGroup parent = (ViewGroup) getView().getParent();
            llp = (LinearLayout.LayoutParams) parent.getLayoutParams();
            llp.weight = fs ? 100.f : 0.f;
            parent.setLayoutParams(llp);
        }
    }

    public static CollectionsBrowseResultFragment newInstance() {
        return new CollectionsBrowseResultFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchKeyProvider = CollectionHelper.getInstance();
        collectionStore = CollectionCache.getInstance();
        // Registered here and removed in onDestroy, so authentication callbacks arrive for the
        // whole fragment lifetime.
        AccountManager.getAccountManager(getActivity()).addListener(this);
        this.executor = Executors.newFixedThreadPool(1);
        browseState = new DocumentParser();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After shutdown, loadDocuments skips execution, so results that arrive late are not
        // loaded into a destroyed fragment.
        executor.shutdown();
        AccountManager.getAccountManager(getActivity()).removeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh listener on each start resets its paging state; recyclerView must already exist
        // from onCreateView.
        scrollListener = new InfiniteScrollListener();
        recyclerView.addOnScrollListener(scrollListener);
        ((SyncActivity) getActivity()).getSynchronizer().addUserListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        recyclerView.removeOnScrollListener(scrollListener);
        ((SyncActivity) getActivity()).getSynchronizer().removeUserListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.collections_browse_result, container, false);
        mainLayout = (ViewGroup) view.findViewById(R.id.browse_result_main);
        recyclerView = (ProgressableRecyclerView) mainLayout.findViewById(R.id.gridview);
        recyclerView.setHasFixedSize(true);
        // Starts with one column; observeGridWidth later sets the span count from the item width.
        GridLayoutManager glm = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(glm);
        headerView = (ViewGroup) inflater.inflate(R.layout.collections_browse_result_header, mainLayout, false);
        loadingView = mainLayout.findViewById(R.id.progress_bar);
        fetchMoreBar = (ProgressBar) mainLayout.findViewById(R.id.progress_bar_fetch_more);
        noResultsText = (TextView) mainLayout.findViewById(R.id.no_results_found_criteria);
        noResultsContainer = mainLayout.findViewById(R.id.no_results_found_container);
        View letUsKnowContainer = mainLayout.findViewById(R.id.no_results_found_let_us_know_container);
        searchSettingsButton = (ImageView) headerView.findViewById(R.id.search_settings);
        searchSettingsButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.mainThemeColor1), PorterDuff.Mode.MULTIPLY);
        searchSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchSettings();
            }
        });

        // A boolean resource decides whether the "let us know" contact link appears under the
        // no-results message.
        if (getResources().getBoolean(R.bool.collection_no_results_show_let_us_know)) {
            letUsKnowContainer.setVisibility(View.VISIBLE);
            letUsKnowLink = (TextView) mainLayout.findViewById(R.id.let_us_know_tv_link);
            letUsKnowLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    contactSupport();
                }
            });
        } else {
            letUsKnowContainer.setVisibility(View.GONE);
        }

        // Creates the adapter with the header view attached before the search box inside that
        // header is wired up.
        resetAdapter(true);
        observeGridWidth();

        // The restored text is set in setupSearchBox before the text watcher is added, so
        // restoring it does not trigger a search.
        String initialSearch = savedInstanceState == null ? null : savedInstanceState.getString("searchKeyword");
        setupSearchBox(initialSearch);

        // All criteria are restored before setCategory, because setCategory immediately calls
        // refreshResults, which sends a sync with the current field values.
        if (savedInstanceState != null) {
            documentTypeId = savedInstanceState.getInt("selectedDocumentTypeId");
            documentTypeTitle = savedInstanceState.getString("selectedDocumentTypeTitle");
            documentTypeCode = savedInstanceState.getString("selectedDocumentTypeCode");
            filterGroup = savedInstanceState.getInt(BUNDLE_FILTER_GROUP);
            sortOrder = savedInstanceState.getString(BUNDLE_SELECTED_SORT_ORDER);
            readState = savedInstanceState.getInt(BUNDLE_SELECTED_READ_STATE);
            searchScope = savedInstanceState.getString(BUNDLE_SELECTED_SEARCH_SCOPE);
            setCategory(savedInstanceState.getInt("selectedCategoryId"), savedInstanceState.getString("selectedCategoryTitle"));
            setFullScreen(savedInstanceState.getBoolean("isFullScreen"));
        } else {
            User initialUser = AccountManager.getUser(getActivity());
            // On first creation, a registered normal user without an AYCR contract gets group 2;
            // every other user gets group 3, which makes searches aycrOnly unless the type is 3.
            filterGroup = initialUser.isRegistedNormalUser() && !initialUser.hasAYCRContract() ? 2 : 3;
        }

        setupScrolling(mainLayout, recyclerView);
        return view;
    }

    public final void showSearchSettings() {
        // The dialog receives the current text and criteria and reports its choices back through
        // onSearchSettingsChanged.
        SearchSettingsDialogFragment fragment = SearchSettingsDialogFragment.newInstance(searchEditText.getText() != null ? searchEditText.getText().toString() : null, sortOrder, readState, searchScope, filterGroup);
        fragment.show(getActivity().getSupportFragmentManager(), SearchSettingsDialogFragment.TAG);
    }

    public final void observeGridWidth() {
        if (recyclerView != null) {
            // Adds a layout listener and passes that listener to updateGridSpanCount along with
            // the item width dimension; displayDocuments calls this again after each load.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public final void onGlobalLayout() {
                    if (recyclerView != null) {
                        DimensionUtils.updateGridSpanCount(recyclerView, this, (int) recyclerView.getContext().getResources().getDimension(R.dimen.collection_browse_doc_item_width));
                    }
                }
            });
        }
    }

    /**
     * With destroy set, or when no adapter exists yet, the old adapter is detached and replaced by
     * a new one built with the header view and the current user's AYCR settings. Otherwise only
     * the existing data is cleared and a redraw is requested.
     */
    private void resetAdapter(boolean destroy) {
        if (destroy || adapter == null) {
            recyclerView.setAdapter(null);
            User user = AccountManager.getUser(getActivity());

            if (adapter != null) {
                adapter.detach();
            }

            adapter = new DocumentAdapter(getActivity(), recyclerView, this, false, 0, true, headerView, user.getAycrPrimary(), user.hasAYCRContract(), getResources().getBoolean(R.bool.collection_labels_show_free), null);
            recyclerView.setAdapter(adapter);
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public final int getSpanSize(int position) {
                    // The header fills a whole row and each document takes one cell; with a span
                    // count of 3, the header occupies all 3 columns.
                    return adapter.isHeaderPosition(position) ? ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount() : 1;
                }
            });
            return;
        }

        if (adapter.getDataCount() > 0) {
            adapter.clear();
        }
        adapter.notifyDataSetChanged();
    }

    private void setupSearchBox(String initialSearch) {
        searchEditText = (EditText) headerView.findViewById(R.id.search_edittext);
        if (initialSearch != null) searchEditText.setText(initialSearch);
        searchEditText.addTextChangedListener(new SearchTextWatcher());

        // Load the search icon used on the left side of the search box
        searchIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_search_small);
        searchIcon.setBounds(0, 0, searchIcon.getIntrinsicWidth(), searchIcon.getIntrinsicHeight());

        // Load the clear icon used on the right side of the search box
        clearIcon = ContextCompat.getDrawable(getActivity(), R.drawable.button_edittext_clear);
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());

        searchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                // Index 2 is the right-hand drawable; it is non-null only while updateClearIcon
                // shows the clear icon.
                if (searchEditText.getCompoundDrawables()[2] == null) {
                    return false;
                }
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                // A tap counts as a clear only inside the icon area at the right edge: with width
                // 600, right padding 20 and icon width 48, x must exceed 532. Returning false lets
                // the EditText still handle the touch.
                if (event.getX() > searchEditText.getWidth() - searchEditText.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                    clearSearchText();
                    updateClearIcon();
                    // Clearing the text does not start a search through the watcher (the inserted
                    // count is 0), so the search is started here.
                    searchNow();
                }
                return false;
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // The keyboard's send or search action starts the search and hides the keyboard;
                // returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchNow();
                    DimensionUtils.hideKeyboard(getActivity());
                    result = true;
                }
                return result;
            }
        });

        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public final boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                // Only the key-up of Enter searches, so one press triggers a single search rather
                // than one for down and one for up.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    searchNow();
                    DimensionUtils.hideKeyboard(getActivity());
                    result = true;
                }
                return result;
            }
        });
    }

    public final void clearSearchText() {
        searchEditText.setText("");
        searchEditText.clearFocus();
    }

    public final void resetFilters() {
        sortOrder = "";
        readState = 2;
        searchScope = "";
    }

    public final String getSearchText() {
        // Returns null, not an empty string, when the field is missing; onCollectionsUpdated
        // compares this value null-safely against the request's search string.
        return (searchEditText != null && searchEditText.getText() != null) ? searchEditText.getText().toString() : null;
    }

    public final void updateClearIcon() {
        // The search icon always stays on the left; the clear icon appears on the right only while
        // there is text.
        searchEditText.setCompoundDrawables(searchIcon, null, TextUtils.isEmpty(searchEditText.getText().toString()) ? null : clearIcon, null);
    }

    @Override
    public final void onCollectionSelected(String collectionUid, String collectionName, int documentCount, boolean branded) {
    }

    @Override
    public final void onCollectionsUpdated(CollectionSyncManager.SyncRequest request, boolean success, boolean isNestedSync, boolean isDeleted, boolean isAycrBrowse, boolean newContent, ArrayList<CollectionInfo> items) {
        // Only a search-key collection whose text, sort order, read state and scope equal the
        // current ones is loaded, so replies to earlier searches are ignored once the user has
        // changed the criteria.
        if (CollectionHelper.isSeaKey(request.collectionUid) && FileUtils.equalsNullSafe(getSearchText(), request.searchString)
                && FileUtils.equalsNullSafe(sortOrder, request.sortOrder) && readState == request.owned
                && FileUtils.equalsNullSafe(searchScope, request.searchScope)) {
            loadDocuments(request.collectionUid);
        }
    }

    private void loadDocuments(final String collectionUid) {
        // The cache is read on the executor thread, and the result is applied on the UI thread in
        // onPostExecute.
        AsyncTask<Void, Void, List<DocumentInfo>> loadTask = new AsyncTask<Void, Void, List<DocumentInfo>>() {
            @Override
            protected final List<DocumentInfo> doInBackground(Void... params) {
                return fetchDocuments();
            }

            @Override
            protected final void onPostExecute(List<DocumentInfo> result) {
                displayDocuments(result);
            }

            private List<DocumentInfo> fetchDocuments() {
                return collectionStore.getDocuments(collectionUid);
            }

            private void displayDocuments(List<DocumentInfo> docs) {
                // The fragment may have been detached while the load ran; touching its views then
                // would fail.
                if (!isAdded()) {
                    return;
                }
                // A null list shows the no-results message and stops. An empty list shows the
                // message too, but still goes on to give the adapter the empty list and hide the
                // spinners.
                if (docs == null) {
                    showNoResults();
                } else {
                    if (docs.size() == 0) {
                        showNoResults();
                    } else {
                        noResultsContainer.setVisibility(View.GONE);
                    }

                    if (!isAdded() || adapter == null) {
                        return;
                    }

                    observeGridWidth();
                    adapter.setDocuments(docs);
                    // Kept so the scroll listener can compare the collection's total count with
                    // the number of items already loaded.
                    currentCollection = collectionStore.getCollection(collectionUid);
                    adapter.notifyDataSetChanged();
                    setFetchMoreVisible(false);
                    setLoading(false);
                }
            }
        };

        if (!executor.isShutdown()) {
            loadTask.executeOnExecutor(executor);
        }
    }

    private void reloadResults() {
        // Keeps the adapter and clears only its data; searchNow and refreshResults replace the
        // adapter instead.
        setLoading(true);
        adapter.clear();
        requestSync(documentTypeId, documentTypeCode, categoryId, readState, searchScope, getSearchText(), filterGroup, listMode);
    }

    private void searchNow() {
        // Keeps the current category; the adapter is replaced and the no-results message hidden
        // before the new search.
        resetState(false, false);
        setLoading(true);
        requestSync(documentTypeId, documentTypeCode, categoryId, readState, searchScope, getSearchText(), filterGroup, listMode);
    }

    private void requestSync(final int documentType, final String docTypeUid, final int category, final int ownedFilter, final String searchScope, final String search, final int filterGroup, final int listMode) {
        final String sortOrder = this.sortOrder;
        // The same formula appears in onItemClick and buildNoResultsMessage and must stay
        // identical there, so the detail screen opens the same key. Example: filter group 3 with
        // type 5 gives true; with type 3 it gives false.
        final boolean aycrOnly = (filterGroup == 3 && documentType != 3);
        String searchKey = CollectionHelper.buildSearchKey(documentType, docTypeUid, category, ownedFilter, searchScope, sortOrder, search, aycrOnly, null, null, listMode);
        DocumentCollection existing = collectionStore.getCollection(searchKey);
        // With no cached collection for the key the request starts at 0; otherwise it starts one
        // past the cached collection's sortOrder, so scroll-triggered calls continue from what is
        // already stored.
        final int offset = existing != null ? existing.sortOrder + 1 : 0;
        final User user = AccountManager.getUser(getActivity());
        ((SyncActivity) getActivity()).getSynchronizer().bindAndRun(getActivity(), new SynchronizationServiceManager.SynchronizationCallback() {
            @Override
            public final void onService(SynchronizationService service) {
                // Runs with the values captured when requestSync was called, so criteria changed
                // while the service binds do not alter this request.
                service.getDataSyncer().syncSearch(documentType, docTypeUid, category, ownedFilter, searchScope, user, offset, sortOrder, search, aycrOnly, null, null, listMode, true);
            }
        });
    }

    @Override
    public final void onItemClick(View v, int pos) {
        String searchText = getSearchText();
        // The category title is preferred over the type title; a search adds the "with" string and
        // the quoted text, giving for example: Title with 'query'.
        String title = categoryTitle != null ? categoryTitle : documentTypeTitle;
        if (!TextUtils.isEmpty(searchText)) {
            title = title + " " + getString(R.string.with) + " '" + searchText + "'";
        }
        boolean aycrOnly = (filterGroup == 3 && documentTypeId != 3);
        // Rebuilds exactly the key requestSync used, so the details fragment reads the same cached
        // collection and position.
        String searchKey = CollectionHelper.buildSearchKey(documentTypeId, documentTypeCode, categoryId, readState, searchScope, sortOrder, searchText, aycrOnly, null, null, listMode);
        CollectionDetailsInMemoryFragment frag = CollectionDetailsInMemoryFragment.newInstance(0, searchKey, pos, adapter.getDocument(pos).getUid(), title, null, null, false, false);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Added without a container under the download fragment's tag and put on the back stack,
        // so Back removes it.
        transaction.add(frag, CollectionDownloadFragment.TAG);
        transaction.addToBackStack(CollectionDownloadFragment.TAG);
        transaction.commit();
    }

    public final void setFetchMoreVisible(boolean visible) {
        fetchMoreBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void showNoResults() {

        String output = buildNoResultsMessage();

        noResultsText.setText(output);
        noResultsContainer.setVisibility(View.VISIBLE);
        setLoading(false);
        setFetchMoreVisible(false);
    }

    /**
     * Builds one line per active criterion after an opening sentence and joins them with newlines.
     * For example, a category with read state 1 gives the opening, category and read lines.
     * contactSupport reuses the same text.
     */
    private String buildNoResultsMessage() {
        List<String> lines = new ArrayList<>();
        lines.add(getString(R.string.message_no_results_you_searched));
        if (documentTypeId != 0 && documentTypeTitle != null) {
            lines.add(getString(R.string.message_no_results_criteria_within_document_type, documentTypeTitle.toLowerCase()));
        }
        String searchString = getSearchText();
        if (!TextUtils.isEmpty(searchString)) {
            String searchScopeLabel = getString(SettingsMapper.searchScopeKeywordResId(searchScope));
            lines.add(getString(R.string.message_no_results_criteria_by_scope_and_text, searchScopeLabel.toLowerCase(), searchString));
        }
        if (filterGroup == 3 && documentTypeId != 3) {
            lines.add(getString(R.string.message_no_results_criteria_available_for_aycr));
        }
        if (categoryId != -1) {
            lines.add(getString(R.string.message_no_results_criteria_in_category, categoryTitle));
        }
        if (readState != 2) {
            if (readState == 1) {
                lines.add(getString(R.string.message_no_results_criteria_read_state_read));
            } else {
                lines.add(getString(R.string.message_no_results_criteria_read_state_unread));
            }
        }
        return TextUtils.join("\n", lines);
    }

    /**
     * Every category change triggers a full refresh at once.
     */
    public final void setCategory(int categoryId, String label) {
        this.categoryId = categoryId;
        this.categoryTitle = label;
        refreshResults();
    }

    public final void resetState(boolean clearSearchText, boolean isCategory) {
        // The first flag controls only the loading spinner; the search text itself is not touched
        // here.
        setLoading(clearSearchText);
        noResultsContainer.setVisibility(View.GONE);
        resetAdapter(true);
        if (isCategory) {
            categoryId = -1;
        }
    }

    private void refreshResults() {
        setLoading(true);
        resetAdapter(true);
        requestSync(documentTypeId, documentTypeCode, categoryId, readState, searchScope, getSearchText(), filterGroup, listMode);
    }

    public final void setLoading(boolean loading) {
        // Starting a load always hides a no-results message left from an earlier search.
        if (loading) noResultsContainer.setVisibility(View.GONE);
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        View progressSpinner = loadingView.findViewById(R.id.details_list_progress_wheel);
        ViewAnimations.setFrameAnimationRunning(progressSpinner, loading);
    }

    /**
     * Order matters: the type is stored, the text cleared and the category reset, and setCategory
     * then sends one sync with the new type.
     */
    public final void setDocumentType(int documentTypeId, String typeCode) {
        this.documentTypeId = documentTypeId;
        documentTypeCode = typeCode;
        clearSearchText();
        resetState(true, true);
        resetCategory();
    }

    private void resetCategory() {
        // The label for "no category" is the document type's own label, so titles still read
        // correctly.
        setCategory(-1, DocumentParser.getDocTypeLabel(getActivity(), documentTypeId, documentTypeCode, true));
    }

    public final void scrollToTop() {
        if (recyclerView != null) {
            if (adapter.getDataCount() > 0) {
                recyclerView.smoothScrollToPosition(0);
            }
        }
    }

    @Override
    public final void injectDependencies() {
        if (recyclerView != null && adapter.getDataCount() > 0) {
            GridLayoutManager glm = ((GridLayoutManager) recyclerView.getLayoutManager());
            // Takes the last visible position and places that item its own height plus bottom
            // margin below the top. With a height of 200 and a margin of 8, it ends up 208 pixels
            // down.
            int firstVisible = (glm).findLastVisibleItemPosition();
            View firstView = glm.findViewByPosition(firstVisible);
            if (firstView != null) {
                int height = firstView.getHeight();
                ViewGroup.LayoutParams layoutParams = firstView.getLayoutParams();
                glm.scrollToPositionWithOffset(firstVisible, height + ((RecyclerView.LayoutParams) layoutParams).bottomMargin);
            }
        }
    }

    @Override
    public final void scrollUp() {
        if (recyclerView != null) {
            if (adapter.getDataCount() > 0) {
                // Steps back by one screen of fully visible items: first 10 and last 16 give 10 -
                // 6 = 4; a negative result is clamped to 0.
                int scrollTo = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() -
                        (((GridLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition() - ((GridLayoutManager) recyclerView.getLayoutManager())
                        .findFirstCompletelyVisibleItemPosition());
                if (scrollTo < 0) {
                    scrollTo = 0;
                }
                recyclerView.scrollToPosition(scrollTo);
            }
        }
    }

    private void contactSupport() {
        String message = buildNoResultsMessage();
        // Puts a separator line before the criteria so they stand apart from what the user types
        // into the contact form.
        String messageWithLabel = "\n\n-----------------------\n\n" + message;
        ContactDialogFragment frag = ContactDialogFragment.newInstanceWithMessage(messageWithLabel);
        frag.show(getFragmentManager(), ContactDialogFragment.TAG);
    }

    @Override
    public void onUserAuthenticationChanged(User user, boolean fremiumUser, int status, boolean contractChanged, boolean initialAuthentication, UserContract contract) {
        // The adapter was built with the user's contract flags, so only a contract change needs a
        // rebuild and a new sync.
        if (contractChanged) refreshResults();
    }

    @Override
    public void onUserAuthenticationHTTPRequestError(int status, String errorHeader, String errorMessage, boolean addDeviceError) {
    }

    @Override
    public void onUserAuthenticationFailed(int status) {
    }

    final class SearchTextWatcher implements TextWatcher {
        private SearchTextWatcher() {
        }

        @Override
        public final void onTextChanged(CharSequence searchString, int start, int before, int count) {
            // Typing only updates the icon and drops the sort order; searches start from the
            // keyboard action, Enter or the clear icon.
            if (searchString.length() > 0) {
                updateClearIcon();
                sortOrder = "";
            } else {
                if (count > 0) {
                    searchNow();
                }
                updateClearIcon();
            }
        }

        @Override
        public final void afterTextChanged(Editable s) {
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    }

    /**
     * Requests the next page when the list nears its end. loading stays true from one request
     * until the item count grows past previousTotal, which blocks duplicate requests.
     */
    final class InfiniteScrollListener extends RecyclerView.OnScrollListener {

        // The number of items left to scroll before hitting the bottom before attempting to fetch the nest set of results
        private final int visibleThreshold = 5;
        private int visibleCount;
        private int totalCount;
        private int firstVisible;
        private int previousTotal = 0;
        private boolean loading = true;
        private LinearLayoutManager layoutManager;

        @Override
        public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // The grid's GridLayoutManager extends LinearLayoutManager, so this cast holds.
            if (layoutManager == null) layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            visibleCount = recyclerView.getChildCount();
            totalCount = layoutManager.getItemCount();
            firstVisible = layoutManager.findFirstVisibleItemPosition();

            // When the count drops, for example after the adapter was cleared for a new search,
            // the baseline resets so growth is detected again.
            if (totalCount < previousTotal) {
                previousTotal = 0;
            }

            if (loading) {
                if (totalCount > previousTotal) {
                    loading = false;
                    previousTotal = totalCount;
                }
            }

            // End has been reached
            if (!loading && totalCount - visibleCount <= (firstVisible + visibleThreshold)) {
                // A fetch happens only while the collection reports more items in total than the
                // adapter holds.
                if (currentCollection != null && (adapter != null) && (currentCollection.getItemsTotal() > adapter.getDataCount())) {
                    setFetchMoreVisible(true);
                    requestSync(documentTypeId, documentTypeCode, categoryId, readState, searchScope, getSearchText(), filterGroup, listMode);
                    loading = true;
                }
            }
        }

        @Override
        public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }
    }
}
