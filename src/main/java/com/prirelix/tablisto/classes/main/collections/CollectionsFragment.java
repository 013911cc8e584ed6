/*
 * Shows a vertical stack of horizontally scrolling rows, one per collection, where each row holds
 * either a list of child collections or a list of documents. Rows are built by
 * createCollectionView and registered in adapters under the collection uid, and the row's
 * RecyclerView carries that uid as its tag so later lookups can find it with findViewWithTag. Sync
 * results arrive through onCollectionsUpdated, which rebuilds or refreshes the rows. When a
 * document row is scrolled to its end, CollectionScrollListener calls downloadCollection to ask
 * the sync service for the next page. Database reads run as AsyncTasks on a one-thread executor
 * that lives from onCreate to onDestroy, and each callback checks isAdded before touching views.
 * Subclasses must inflate rootView before onCreateView runs, and they must supply getHeaderCount,
 * isCollectionShown and getDocuments.
 */
package com.prirelix.tablisto.classes.main.collections;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import android.support.v4.util.ArrayMap;
import unnamed.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.main.TablistoActivity;
import com.prirelix.tablisto.classes.main.collections.details.CollectionDetailsDatabaseFragment;
import com.prirelix.tablisto.classes.main.collections.details.CollectionDetailsInMemoryFragment;
import com.prirelix.tablisto.classes.main.collections.download.CollectionDownloadFragment;
import com.prirelix.tablisto.classes.main.collections.license.BaseLicenseFragment;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.collection.CollectionInfo;
import com.prirelix.tablisto.classes.model.collection.DocumentInfo;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.model.user.UserContract;
import com.prirelix.tablisto.classes.sync.SyncActivity;
import com.prirelix.tablisto.classes.sync.SynchronizationService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.R;
import unnamed.DocumentAdapterBase;
import unnamed.CollectionCallback;
import unnamed.CollectionCache;
import unnamed.CollectionHelper;
import unnamed.CollectionInfoDao;
import unnamed.CollectionListAdapter;
import unnamed.CollectionSyncManager;
import unnamed.DimensionUtils;
import unnamed.DocumentAdapter;
import unnamed.DocumentInfoDao;
import unnamed.DocumentInfoHelper;
import unnamed.EndlessScrollListener;
import unnamed.SynchronizationServiceManager;
import unnamed.TypeIconProvider;
import unnamed.ViewAnimations;

public abstract class CollectionsFragment extends BaseLicenseFragment
        implements DocumentAdapterBase.ItemClickListener, CollectionCallback {

    /**
     * One adapter per row currently on screen, keyed by collection uid. Its size decides whether
     * the empty text can show and whether a first load shows the full-page loader. It is cleared
     * together with the row views in unregisterScrollListener.
     */
    public final ArrayMap<String, RecyclerView.Adapter<?>> adapters = new ArrayMap<>();
    public ViewGroup collectionsLayout;
    public TextView emptyView;
    /**
     * A single worker thread, so document and child-collection queries run one at a time in the
     * order they were submitted. It is shut down in onDestroy, and every later submission is
     * skipped by the isShutdown checks.
     */
    public ExecutorService executor2;
    public DocumentInfoDao documentDao;
    public CollectionInfoDao collectionDao;
    public CollectionHelper collectionHelper;
    public View loadingView;
    protected DocumentInfoHelper documentHelper;
    /**
     * When false, new document rows get no "has more" footer and reaching the end of a row
     * requests no further page.
     */
    public boolean loadMoreEnabled = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time because the rest of the fragment casts getActivity() to
        // SyncActivity without checking.
        if (!(activity instanceof SyncActivity)) {
            throw new ClassCastException(activity.toString() + " must extend SyncActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        documentDao = DatabaseManager.getHelper().getDocumentInfoDao();
        collectionDao = DatabaseManager.getHelper().getCollectionInfoDao();
        collectionHelper = CollectionHelper.getInstance();
        documentHelper = DocumentInfoHelper.getInstance();
        executor2 = Executors.newFixedThreadPool(1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets queued tasks finish but rejects new ones, so executeOnExecutor would throw
        // RejectedExecutionException; for that reason each caller checks isShutdown first.
        executor2.shutdown();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onTabShown() {
        super.onTabShown();
    }

    @Override
    public void onStart() {
        // Paired with the removal in onStop, so user and authentication callbacks reach this
        // fragment only while it is started.
        super.onStart();
        ((SyncActivity) getActivity()).getSynchronizer().addUserListener(this);
    }

    protected final void updateEmptyState() {

        // A null user service means the sync service is not bound yet. In that case the service is
        // bound and this method runs again once it connects, but only if the fragment is still
        // added by then.
        CollectionSyncManager collectionSync = ((SyncActivity) getActivity()).getSynchronizer().getUserService();
        if (collectionSync == null) {
            ((SyncActivity) getActivity()).getSynchronizer().bindAndRun(getActivity(),
                    new SynchronizationServiceManager.SynchronizationCallback() {
                @Override
                public void onService(SynchronizationService service) {
                    if (isAdded()) {
                        updateEmptyState();
                    }
                }
            });
        } else {
            // Counts as an empty user only while a guest account is being created for it, because
            // that creation may still fill the rows.
            boolean emptyUser = AccountManager.getUser(getActivity())
                    .isEmptyUser() && AccountManager.getAccountManager(getActivity()).guestCreating;
            boolean syncing = collectionSync.syncing.get();
            boolean refreshing = AccountManager.getAccountManager(getActivity()).loginInProgress;
            // The empty text shows only when no row is registered and nothing that could still
            // fill one is under way. For example, zero adapters with no sync and no login shows
            // it, while a single adapter or a running sync hides it.
            if (adapters.size() == 0 && !emptyUser && !syncing && !refreshing) {
                if (emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ((SyncActivity) getActivity()).getSynchronizer().removeUserListener(this);
    }

    /**
     * This is called after the {@link #onCreate(Bundle)} method and before
     * {@link #onViewCreated(View, Bundle)}. If you return a View from here, you will later be called in
     * {@link #onDestroyView} when the view is being released.
     *
     * @param inflater The LayoutInflater object that can be used to inflate any views in the fragment,
     * @param bundle If non-null, this fragment is being re-constructed from a previous saved state as given here.
     *
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Subclasses inflate rootView before calling this.
        View rootView = this.rootView;

        // Each view is looked up in the layout the subclass inflated. A layout without one of
        // these ids leaves that field null, and updateEmptyState and setupFilterGroups check for
        // this.
        this.setupScrolling(rootView, (ScrollView) rootView.findViewById(R.id.collections_scroll_view));
        this.emptyView = (TextView) rootView.findViewById(R.id.no_items_found_tv);
        this.collectionsLayout = (ViewGroup) rootView.findViewById(R.id.collections_layout_main);
        this.loadingView = rootView.findViewById(R.id.collections_loading);
        this.refreshLayout =
                (SwipeRefreshLayout) rootView.findViewById(R.id.collection_swipe_refresh_layout);
        setupRefresh();
        setupHeaderBanners(inflater, bundle);

        return rootView;
    }

    /**
     * Shows or hides the full-page loader and starts or stops its frame animation to match. It
     * does nothing when the layout has no loader.
     */
    public final void setupFilterGroups(boolean busy) {
        if (loadingView != null) {
            if (busy) {
                this.loadingView.setVisibility(View.VISIBLE);
            } else {
                this.loadingView.setVisibility(View.GONE);
            }
            ViewAnimations.setFrameAnimationRunning(this.loadingView, busy);
        }

    }

    @Override
    public final void onCollectionSelected(String key, String path, int page, boolean loading) {

        // Only the start of a load is handled here; the matching hide happens in
        // onCollectionsUpdated once a request is finished.
        if (loading) {
            ((TablistoActivity) getActivity()).setSyncProgressVisible(true);
            // The full-page loader covers only loads not tied to a path that are either a later
            // page or happen while no row exists yet. For example, page 0 with rows already shown
            // leaves the rows visible without the loader.
            if (this.getView() != null && path == null && (page != 0 || this.adapters.size() == 0)) {
                setupFilterGroups(true);
            }
        }
    }

    @Override
    public void onCollectionsUpdated(CollectionSyncManager.SyncRequest request, boolean complete, boolean empty,
                                     boolean finished, boolean filter, boolean cached,
                                     ArrayList<CollectionInfo> collections) {
        // Updates for collections this fragment does not show are ignored entirely.
        // request.collectionUid is null for requests that are not tied to one collection.
        if (isCollectionShown(request.collectionUid)) {
            if (this.getView() != null && finished) {
                ((TablistoActivity) getActivity()).setSyncProgressVisible(false);
                setupFilterGroups(false);
            }
            if (complete) {
                // The rows are rebuilt from scratch only for fresh, non-cached results of a
                // request not tied to one collection. Cached or single-collection results update
                // the existing rows in place.
                showCollections(collections, !cached && request.collectionUid == null);
            } else {
                // An incomplete result for a single collection only resets that row's footer from
                // spinner back to its "load more" text.
                setLoadingMore(request.collectionUid, false);
            }
            if (finished) {
                // Every finished update chains a request for the next collection.
                isSearchEnabled();
                if (!empty) {
                    // Only a non-empty result re-evaluates the empty text here; after an empty
                    // result the visibility keeps its previous state.
                    updateEmptyState();
                }
            }
        }
    }

    /**
     * Asks the synchronization service to sync the next collection for the current user.
     */
    protected void isSearchEnabled() {

        // The user is read now, on the calling thread, so the sync request uses the account that
        // is current at call time rather than when the service connects.
        final User user = AccountManager.getUser(getActivity());

        ((SyncActivity) this.getActivity()).getSynchronizer().bindAndRun(this.getActivity(),
                new SynchronizationServiceManager.SynchronizationCallback() {

                    @Override
                    public void onService(final SynchronizationService service) {

                        service.getDataSyncer().syncNextCollection(user);
                    }
                });
    }

    /**
     * Removes all collection views after the header views and clears the adapters.
     */
    public final void unregisterScrollListener() {

        // The first getHeaderCount() children and the last child are kept, and everything between
        // them is removed. For example, with 2 headers, 3 rows and 1 trailing view there are 6
        // children, so childDiff is 3 and indices 2 to 4 go. The trailing child is also why new
        // rows are inserted at getChildCount() - 1.
        int childDiff = collectionsLayout.getChildCount() - this.getHeaderCount() - 1;
        if (childDiff > 0) {
            this.collectionsLayout.removeViews(this.getHeaderCount(), childDiff);
        }

        // With no adapters left, the next updateEmptyState can show the empty text.
        this.adapters.clear();
    }

    private void showCollections(ArrayList<CollectionInfo> collections, boolean refresh) {

        // A refresh drops all rows and re-adds them in the given order. A merge updates rows whose
        // uid already has an adapter and appends the rest, and it leaves rows for collections
        // missing from the list untouched.
        if (refresh) {
            this.unregisterScrollListener();
            for (CollectionInfo collection : collections) {
                addCollection(collection, true);
            }
        } else {
            for (CollectionInfo collection : collections) {

                RecyclerView.Adapter adapter = adapters.get(collection.getUid());
                if (adapter == null) {
                    addCollection(collection, true);
                } else {
                    this.refreshCollection(adapter, collection);
                }
            }
        }
    }

    private void refreshCollection(final RecyclerView.Adapter< ? > adapter, final CollectionInfo info) {

        // Document rows reload their documents. Any other adapter is treated as a
        // CollectionListAdapter whose child collections are queried again off the main thread.
        if (adapter instanceof DocumentAdapter) {
            this.loadDocuments(info.getUid(), (DocumentAdapter) adapter);
        } else {

            AsyncTask<Void, Void, List<CollectionInfo>> task = new AsyncTask<Void, Void, List<CollectionInfo>>() {

                @Override
                protected List<CollectionInfo> doInBackground(final Void... params) {

                    List<CollectionInfo> childs = null;

                    try {
                        // Runs on the executor thread. A SQLException yields null, so the row is
                        // left as it was.
                        childs = collectionDao.findChildCollections(info.getUid());
                    } catch (SQLException e) {
                        // the child list stays null on error
                    }

                    return childs;
                }

                @Override
                protected void onPostExecute(final List<CollectionInfo> result) {
                    if (isAdded()) {
                        // The footer spinner is cleared even when the query failed, provided the
                        // fragment is still attached.
                        setLoadingMore(info.getUid(), false);
                    }

                    if (isAdded() && result != null) {

                        // The row is found by its uid tag, and it may be gone if the rows were
                        // rebuilt while the query ran.
                        RecyclerView list = (RecyclerView) collectionsLayout.findViewWithTag(info.getUid());
                        if (list != null) {

                            // The row's placeholder shows only when both the new result and the
                            // current adapter are empty.
                            if (result.size() == 0 && adapter.getItemCount() == 0) {
                                ((ViewGroup) list.getParent()).findViewById(R.id.collection_loading)
                                        .setVisibility(View.VISIBLE);
                            } else {
                                ((ViewGroup) list.getParent()).findViewById(R.id.collection_loading)
                                        .setVisibility(View.GONE);
                            }
                        }

                        ((CollectionListAdapter) adapter).setItems(result);
                    }
                }
            };

            // After onDestroy the refresh is dropped rather than submitted.
            if (!executor2.isShutdown()) {
                task.executeOnExecutor(executor2, new Void[0]);
            }
        }
    }

    /**
     * Filters updates in onCollectionsUpdated. It is called with the request's collection uid,
     * which may be null.
     */
    protected abstract boolean isCollectionShown(String uid);

    /**
     * Scroll up in main scroll
     */
    @Override
    public final void scrollUp() {

        // scrollContainer is null until the scroll view has been set up, and then no scroll
        // happens.
        if (this.scrollContainer != null) {
            ((ScrollView) this.scrollContainer).smoothScrollTo(0, 0);
        }
    }

    protected void addCollection(final CollectionInfo collectionInfo, boolean addViews) {
        // A null title makes the row show the collection title in upper case, and -1 leaves the
        // title margins as the layout sets them.
        this.createCollectionView(collectionInfo, null, -1);
    }

    public final View createCollectionView(final CollectionInfo collectionInfo, final String title,
                                           final int horizontalMargin) {

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final Resources resources = getResources();

        // The row for this uid is reused if it already exists, so calling again for the same
        // collection updates it instead of adding a duplicate.
        YMScrollRecyclerView collectionList =
                (YMScrollRecyclerView) this.collectionsLayout.findViewWithTag(collectionInfo.getUid());
        ViewGroup collectionContainer;

        if (collectionList == null) {
            collectionContainer = (ViewGroup) inflater.inflate(R.layout.collection_layout,
                    this.collectionsLayout, false);
            collectionList = (YMScrollRecyclerView) collectionContainer.findViewById(R.id.main_collection_list);
            collectionList.setHasFixedSize(true);
            LinearLayoutManager layout = new LinearLayoutManager(getActivity());
            layout.setOrientation(LinearLayoutManager.HORIZONTAL);
            collectionList.setLayoutManager(layout);
            // The tag is what findViewWithTag and onItemClick use to map a list back to its
            // collection.
            collectionList.setTag(collectionInfo.getUid());

            // Each row's listener carries its own uid and extra params, so paging requests go to
            // this collection only.
            collectionList.addOnScrollListener(
                    new CollectionScrollListener(layout, collectionInfo.getUid(), collectionInfo.getExtraParams()));

            // Inserted before the last child so the trailing view stays at the bottom.
            this.collectionsLayout.addView(collectionContainer, this.collectionsLayout.getChildCount() - 1);
        } else {
            collectionContainer = (ViewGroup) collectionList.getParent();
        }

        RecyclerView.Adapter< ? > adapter = null;
        boolean isCollection = false;

        DocumentInfo firstDoc;
        try {
            // The first stored document decides the row type. When the database has none, the
            // first cached document is used instead.
            firstDoc = this.documentDao.findFirstByCollection(collectionInfo.getUid());
            if (firstDoc == null) {
                List<DocumentInfo> documents = CollectionCache.getInstance()
                        .getDocuments(collectionInfo.getUid());
                if (documents != null && documents.size() > 0) {
                    firstDoc = documents.get(0);
                }
            }
        } catch (SQLException e) {
            // no view is created when the database lookup fails
            return null;
        }

        // A row lists child collections only when neither the database nor the cache holds a
        // document for it and its key is not a friends key. Friends keys always get a document
        // row.
        isCollection = firstDoc == null && !CollectionHelper.isFriendsKey(collectionInfo.getUid());

        // The default height of 80dp stays in effect only for a child-collection row that has no
        // children yet.
        int itemHeight = (int) DimensionUtils.dpToPixels(getActivity(), 80);

        final User user = AccountManager.getUser(getActivity());

        if (isCollection) {

            try {
                List<CollectionInfo> childCollections =
                        this.collectionDao.findChildCollections(collectionInfo.getUid());

                // With no children the row shows its placeholder and gets no adapter. It therefore
                // stays out of adapters and does not stop the empty text from showing.
                if (childCollections.size() == 0) {
                    collectionContainer.findViewById(R.id.collection_loading).setVisibility(View.VISIBLE);
                } else {

                    ((RelativeLayout.LayoutParams) collectionList.getLayoutParams()).bottomMargin = 0;
                    adapter = new CollectionListAdapter(collectionList, this);
                    ((CollectionListAdapter) adapter).setItems(childCollections);
                    itemHeight =
                            getResources().getDimensionPixelOffset(R.dimen.collection_list_col_item_height);
                    collectionContainer.findViewById(R.id.collection_loading).setVisibility(View.GONE);
                }
            } catch (SQLException e) {
                // no view is created when the database lookup fails
                return null;
            }
        } else {
            View footerView = null;

            // Without load more, the adapter receives a null footer, so setLoadingMore later finds
            // nothing to toggle.
            if (loadMoreEnabled) {
                footerView = inflater.inflate(R.layout.collection_list_item_footer_hasmore, collectionList, false);
            }

            adapter = new DocumentAdapter(getActivity(), collectionList, this, false,
                    getResources().getDimensionPixelSize(
                            R.dimen.collection_list_doc_hor_divider), true, null,
                    user.getAycrPrimary(), user.hasAYCRContract(),
                    resources.getBoolean(R.bool.collection_labels_show_free),
                    footerView);
            // Documents arrive asynchronously through the executor, so the row starts empty and is
            // filled in loadDocuments.
            this.loadDocuments(collectionInfo.getUid(), (DocumentAdapter) adapter);

            itemHeight =
                    getResources().getDimensionPixelOffset(R.dimen.collection_list_doc_col_height);

            collectionList.setPadding(
                    getResources().getDimensionPixelOffset(
                            R.dimen.collection_overview_padding_left), 0, 0, 0);
        }

        // The adapter is registered before updateEmptyState runs so that the new row hides the
        // empty text.
        if (adapter != null) {
            this.adapters.put(collectionInfo.getUid(), adapter);
            this.updateEmptyState();
            collectionList.setAdapter(adapter);
        }

        ViewGroup.LayoutParams params = collectionList.getLayoutParams();
        params.height = itemHeight;
        collectionList.setLayoutParams(params);

        // Set up the title; for document collections it opens the first document on click.
        TextView fileName = (TextView) collectionContainer.findViewById(R.id.main_collection_title);

        // Only document rows get a clickable title, and a click opens the row's first item at
        // position 0.
        if (!isCollection) {

            fileName.setClickable(true);
            fileName.setBackgroundResource(R.drawable.collection_list_selector);
            fileName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    openDocument(collectionInfo.getUid(), 0);
                }
            });
        }

        // A negative margin, as addCollection passes, keeps the layout's own title margins.
        if (horizontalMargin >= 0) {
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) fileName.getLayoutParams();
            params2.leftMargin = horizontalMargin;
            params2.rightMargin = horizontalMargin;
            fileName.setLayoutParams(params2);
        }

        // Only friends rows show a cover image beside their title.
        if (CollectionHelper.isFriendsKey(collectionInfo.getUid())) {
            loadCoverImage(fileName, collectionInfo.getImageUrl());
        }

        // A caller-supplied title is shown as given. Otherwise the collection title is upper-cased
        // with German locale rules.
        fileName.setText(title == null ? collectionInfo.getTitle().toUpperCase(Locale.GERMAN) : title);

        // With smooth scrolling turned off, the list stops intercepting touches and gets left and
        // right scroll buttons instead. It starts at the left edge, so only the right button
        // shows.
        if (!resources.getBoolean(R.bool.option_smooth_scroll_enabled)) {
            collectionList.lockTouchInterception();

            ViewStub leftStub = (ViewStub) collectionContainer.findViewById(R.id.scroll_left_stub);

            // A ViewStub removes itself from the hierarchy when inflated, so the null check skips
            // setting up the buttons again once the stub is gone.
            if (leftStub != null) {
                ImageButton leftButton = (ImageButton) leftStub.inflate();
                ImageButton rightButton = (ImageButton) ((ViewStub) collectionContainer.findViewById(
                        R.id.scroll_right_stub)).inflate();
                this.setupEdgeButtons(collectionList, leftButton, rightButton);

                leftButton.setVisibility(View.GONE);
                rightButton.setVisibility(View.VISIBLE);
                updateEdgeButtons(collectionList, leftButton, rightButton);
            }
        }

        return collectionContainer;
    }

    private void loadCoverImage(final TextView fileName, final String url) {

        // An empty or null URL clears any earlier cover. Otherwise the image loads asynchronously,
        // shows as the left compound drawable on success, and is cleared on failure or cancel.
        if (TextUtils.isEmpty(url)) {
            fileName.setCompoundDrawables(null, null, null, null);
        } else {
            ImageLoader.getInstance().loadImage(url, (DisplayImageOptions) null, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View imageView) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // The callbacks may arrive after the fragment is detached, so each one touches
                    // the title only while it is added.
                    if (CollectionsFragment.this.isAdded()) {
                        fileName.setCompoundDrawables(null, null, null, null);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View imageView, Bitmap bitmap) {
                    if (CollectionsFragment.this.isAdded()) {
                        Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                        // The bitmap's intrinsic size is passed through dpToPx, so the drawn icon
                        // is scaled by screen density.
                        drawable.setBounds(0, 0,
                                DimensionUtils.dpToPx(fileName.getContext(), drawable.getIntrinsicWidth()),
                                DimensionUtils.dpToPx(fileName.getContext(), drawable.getIntrinsicHeight()));
                        fileName.setCompoundDrawables(drawable, null, null, null);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    if (CollectionsFragment.this.isAdded()) {
                        fileName.setCompoundDrawables(null, null, null, null);
                    }
                }
            });
        }

    }

    @Override
    public void onItemClick(final View view, final int position) {

        // The clicked item's parent is the row's RecyclerView, whose tag is the collection uid set
        // in createCollectionView.
        final String key = (String) ((RecyclerView) view.getParent()).getTag();
        this.openDocument(key, position);
    }

    protected final void openDocument(final String collectionKey, final int position) {

        DocumentAdapterBase adapter = (DocumentAdapterBase) this.adapters.get(collectionKey);
        // An unknown key or a position beyond the adapter's items is ignored.
        if (adapter == null || adapter.getItemCount() <= position) {
            return;
        }

        // A null entry only reports progress to the activity. Type value 0 opens a child
        // collection, and any other value is treated as a DocumentInfo and opens its details.
        TypeIconProvider data = adapter.getTypeIcon(position);
        if (data == null) {
            if (getActivity() instanceof TablistoActivity) {
                ((TablistoActivity) getActivity()).onProgressChanged(5.0f);
            }
        } else {

            if (data.getTypeIcol() == 0) {
                this.openCollectionItem(collectionKey, position);
            } else {
                this.openDetails(collectionKey, position, ((DocumentInfo) data).getUid());
            }
        }
    }

    private void openCollectionItem(final String key, final int position) {

        // The children are queried again and the one at the clicked position is opened. If the
        // fresh list is shorter than the position, nothing opens.
        AsyncTask<Void, Void, List<CollectionInfo>> task = new AsyncTask<Void, Void, List<CollectionInfo>>() {

            @Override
            protected List<CollectionInfo> doInBackground(final Void... params) {

                List<CollectionInfo> childs = null;

                try {
                    childs = collectionDao.findChildCollections(key);
                } catch (SQLException e) {
                    // the child list stays null on error
                }

                return childs;
            }

            @Override
            protected void onPostExecute(final List<CollectionInfo> result) {

                if (isAdded() && result != null && result.size() > position) {
                    openCollectionDetails(result.get(position));
                }
            }
        };

        // After onDestroy the click is dropped rather than submitted.
        if (!executor2.isShutdown()) {
            task.executeOnExecutor(executor2, new Void[0]);
        }
    }

    /**
     * Opens collection details using the first document in it to show on details dialog.
     *
     * @param info The collection to open.
     */
    protected final void openCollectionDetails(final CollectionInfo info) {
        // When reached from openCollectionItem this runs inside onPostExecute, so this query
        // happens on the main thread. A failure passes a null document uid to the dialog.
        DocumentInfo first = null;
        try {
            first = this.documentDao.findFirstByCollection(info.getUid());
        } catch (SQLException e) {
            // the dialog opens without a first document
        }

        CollectionDetailsDatabaseFragment collectionDialog =
                CollectionDetailsDatabaseFragment.newInstance(info.getUid(), 0, first == null ? null : first.getUid());
        FragmentTransaction ft = this.getFragmentManager().beginTransaction();
        ft.add(collectionDialog, CollectionDownloadFragment.TAG);
        // The back-stack entry lets Back remove the dialog again.
        ft.addToBackStack(CollectionDownloadFragment.TAG);
        ft.commit();
    }

    @Override
    public void onUserAuthenticationChanged(User user, boolean forced, int mode, boolean synced, boolean previousGuest,
                                            UserContract oldContract) {
        super.onUserAuthenticationChanged(user, forced, mode, synced, previousGuest, oldContract);
    }

    @Override
    public void onUserAuthenticationFailed(int runCode) {
        super.onUserAuthenticationFailed(runCode);
        // A failed login ends the login in progress, so the empty text is re-evaluated and the
        // licenses are reloaded.
        updateEmptyState();
        reloadLicenses();
    }

    @Override
    public void onUserAuthenticationHTTPRequestError(int errorCode, String message, String errorData, boolean logout) {
        super.onUserAuthenticationHTTPRequestError(errorCode, message, errorData, logout);
        // Handled the same way as an authentication failure.
        updateEmptyState();
        reloadLicenses();
    }

    public void openDetails(final String key, final int position, String docId) {
        // Opens the details dialog with no extra info and no link.
        this.showDetailsDialog(key, position, docId, null, null);
    }

    /**
     * Shows the details dialog for the given collection and position, in memory for search collections and
     * from the database otherwise.
     */
    public final void showDetailsDialog(final String key, final int position, String docId, String info, String link) {

        // Search keys open an in-memory details dialog, and all other keys open a database-backed
        // one; both use the same fragment tag.
        if (CollectionHelper.isSearchKey(key)) {
            CollectionDetailsInMemoryFragment collectionDialog =
                    CollectionDetailsInMemoryFragment.newInstance(0, key, position, docId, info, null, link, false, false);

            collectionDialog.show(this.getFragmentManager(), CollectionDownloadFragment.TAG);
        } else {

            CollectionDetailsDatabaseFragment collectionDialog =
                    CollectionDetailsDatabaseFragment.newInstance(key, position, docId);

            collectionDialog.show(this.getFragmentManager(), CollectionDownloadFragment.TAG);
        }
    }

    @Override
    public void onLicenseUpdated(final License license, String originalTitle, boolean license2) {
    }

    @Override
    public final int getDefaultGroupSelection() {
        return -1;
    }

    @Override
    public int getSortMode() {
        return -1;
    }

    @Override
    public final void loadLicenses(List<License> licenses, ArrayMap<Integer, Integer> filterTranslateIndex, SparseIntArray groupIndex) {
    }

    private void loadDocuments(final String key, final DocumentAdapter docAdapter) {

        // Documents come from the subclass's getDocuments and get their authors attached on the
        // executor thread; the adapter is then filled on the main thread.
        AsyncTask task = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {

                List<DocumentInfo> documents = loadDocumentsInBackground();

                try {
                    // If loading the authors fails, the documents are still shown without them.
                    DocumentInfoHelper.loadAuthorsForDocuments(documents);
                } catch (SQLException e) {
                    // Nothing to do here
                }

                return documents;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void onPostExecute(Object result) {

                onDocumentsLoaded((List<DocumentInfo>) result);
            }

            private List<DocumentInfo> loadDocumentsInBackground() {

                List<DocumentInfo> documents = null;
                if (documents == null) {
                    documents = getDocuments(key);
                }

                return documents;
            }

            private void onDocumentsLoaded(List<DocumentInfo> docs) {
                // The footer spinner is reset even when getDocuments returned null, as long as the
                // fragment is attached.
                if (isAdded()) {
                    setLoadingMore(key, false);
                }
                if (docs != null && CollectionsFragment.this.isAdded()) {

                    RecyclerView list = (RecyclerView) collectionsLayout.findViewWithTag(key);
                    if (list != null) {

                        // The placeholder shows only when both the new list and the adapter's
                        // existing data are empty.
                        if (docs.size() == 0 && docAdapter.getDataCount() == 0) {
                            ((ViewGroup) list.getParent()).findViewById(R.id.collection_loading).setVisibility(View.VISIBLE);
                        } else {
                            ((ViewGroup) list.getParent()).findViewById(R.id.collection_loading).setVisibility(View.GONE);
                        }
                    }

                    // Replaces the adapter's documents and redraws the whole row.
                    docAdapter.setDocuments(docs);
                    docAdapter.notifyDataSetChanged();
                }
            }
        };

        // After onDestroy the load is dropped rather than submitted.
        if (!executor2.isShutdown()) {
            task.executeOnExecutor(executor2, new Void[0]);
        }
    }

    /**
     * Gets the number of leading views in the collections layout that are kept when the collections are cleared.
     *
     * @return The header count.
     */
    protected abstract int getHeaderCount();

    /**
     * Gets the documents to show in the collection specified by the given key.
     *
     * @param key The collection from which to get documents.
     *
     * @return The documents to show.
     */
    public abstract List<DocumentInfo> getDocuments(String key);

    /**
     * Triggers collection synchronization for the specified collection and page.
     *
     * @param key The collection.
     * @param page The page to download.
     */
    private void downloadCollection(final String key, final int page, final String extraParams) {

        // The user is read now, so the request uses the account that is current when paging
        // started.
        final User user = AccountManager.getUser(getActivity());

        ((SyncActivity) this.getActivity()).getSynchronizer().bindAndRun(this.getActivity(),
                new SynchronizationServiceManager.SynchronizationCallback() {

                    @Override
                    public void onService(final SynchronizationService service) {

                        boolean instalmentEnabled = false;
                        // Requests the given page for this collection with its extra params,
                        // passing whether the key is not a search key; instalment support is
                        // always off here.
                        service.getDataSyncer().requestSync(key, !CollectionHelper.isSearchKey(key), user, false, page,
                                instalmentEnabled, null, null, key, extraParams, false);
                    }
                });
    }

    /**
     * Sets the visibility of the given collection's "Load more ..." footer text and progress bar.
     *
     * @param key The collection.
     * @param busy The busy state.
     */
    private void setLoadingMore(final String key, final boolean busy) {

        // A null key, as sent for requests not tied to one collection, changes nothing.
        if (key != null) {
            // Only document rows have footers, so child-collection rows are skipped.
            if (adapters.get(key) instanceof DocumentAdapterBase) {
                View footerView = ((DocumentAdapterBase) adapters.get(key)).footerView;

                if (footerView != null) {
                    View hasMoreText = footerView.findViewById(R.id.collection_list_item_footer_hasmore_text);
                    View hasMoreProgress = footerView.findViewById(R.id.collection_list_item_footer_hasmore_loading);
                    if (hasMoreProgress != null && hasMoreText != null) {
                        // While busy the progress bar replaces the "load more" text, and when idle
                        // the text comes back.
                        if (busy) {
                            hasMoreProgress.setVisibility(View.VISIBLE);
                            hasMoreText.setVisibility(View.GONE);
                        } else {
                            hasMoreProgress.setVisibility(View.GONE);
                            hasMoreText.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * OnScrollListener that loads more items in a collection identified by the given key.
     */
    final class CollectionScrollListener extends EndlessScrollListener {

        /**
         * The uid of the row this listener is attached to.
         */
        private String collectionUid;
        /**
         * Passed through unchanged to the sync request for each new page.
         */
        private String extraParams;

        public CollectionScrollListener(LinearLayoutManager layoutManager, String collectionUid, String extraParams) {
            super(layoutManager);
            this.collectionUid = collectionUid;
            this.extraParams = extraParams;
        }

        @Override
        public final void onLoadMore(int page) {
            // The footer spinner shown here is cleared by onCollectionsUpdated for incomplete
            // results or when loadDocuments finishes.
            if (loadMoreEnabled) {
                setLoadingMore(collectionUid, true);
                downloadCollection(collectionUid, page, extraParams);
            }
        }
    }
}
