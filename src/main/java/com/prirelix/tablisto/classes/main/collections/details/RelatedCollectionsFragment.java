/*
 * Lists related collections, limited to those registered through addHighlight, each of which may
 * carry a tag and a background color. Highlights are keyed by collection uid: openDetails and
 * addCollection look up the tag and color, isCollectionShown matches incoming sync results against
 * the keys, and onCollectionsUpdated drops updates for collections not in the map. Sync, title
 * updates, document-type filters and the load-more footer are turned off. The root view's minimum
 * height follows the number of highlights, so both registerScrollListener and addHighlight need
 * the rootView built in onCreateView.
 */
package com.prirelix.tablisto.classes.main.collections.details;

import android.support.v4.util.ArrayMap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirelix.tablisto.classes.main.collections.CollectionsFragment;
import com.prirelix.tablisto.classes.model.collection.CollectionInfo;
import com.prirelix.tablisto.classes.model.collection.DocumentInfo;
import com.prirelix.tablisto.classes.sync.SyncActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.R;
import unnamed.CollectionCache;
import unnamed.CollectionSyncManager;
import unnamed.SecretStrings;

public class RelatedCollectionsFragment extends CollectionsFragment {

    public static final String TAG = RelatedCollectionsFragment.class.getSimpleName();

    /**
     * Looked up by uid in openDetails and addCollection, and scanned by index in
     * isCollectionShown.
     */
    final ArrayMap<String, Highlight> highlights = new ArrayMap<>();

    public static RelatedCollectionsFragment newInstance(String titleOfParent) {
        RelatedCollectionsFragment fragment = new RelatedCollectionsFragment();

        Bundle arguments = new Bundle();
        arguments.putString("PARAM_TITLE_OF_PARENT_DIALOG", titleOfParent);
        // Always false, so load-more stays disabled after onCreate.
        arguments.putBoolean("PARAM_SHOW_HAS_MORE_FOOTER", false);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Clears all highlights and the reserved height, starting a new set of related collections.
     */
    public final void registerScrollListener() {
        highlights.clear();
        rootView.setMinimumHeight(0);
    }

    public final void addHighlight(Highlight highlight) {
        // A second highlight with the same key replaces the first and leaves the size unchanged.
        highlights.put(highlight.key, highlight);
        int itemHeight = getResources().getDimensionPixelOffset(R.dimen.collection_list_col_item_height);
        // Reserves one item height per highlight; for example, 3 highlights with a 120 px item
        // height give a minimum height of 360 px.
        rootView.setMinimumHeight(itemHeight * highlights.size());
    }

    @Override
    protected final int getHeaderCount() {
        return 0;
    }

    @Override
    public final void openDetails(String documentCollectionUid, int position, String documentId) {
        Highlight highlight = highlights.get(documentCollectionUid);
        // Collections without a highlight open with a null tag; the parent title comes from the
        // arguments.
        String tag = highlight != null ? highlight.tag : null;
        super.showDetailsDialog(documentCollectionUid, position, documentId, tag, getArguments().getString("PARAM_TITLE_OF_PARENT_DIALOG"));
    }

    @Override
    protected final void addCollection(CollectionInfo collection, boolean animate) {
        Highlight highlight = highlights.get(collection.getUid());
        // The highlight's tag, or null, is passed to the shared view builder.
        View collectionContainer = createCollectionView(collection, highlight != null ? highlight.tag : null, 0);

        // INVISIBLE rather than GONE keeps the divider's space.
        collectionContainer.findViewById(R.id.main_collection_divider).setVisibility(View.INVISIBLE);

        int padding = getResources().getDimensionPixelOffset(R.dimen.collection_summary_padding);
        // Replaces only the side padding and keeps top and bottom; the inner list loses all of its
        // padding.
        collectionContainer.setPadding(padding, collectionContainer.getPaddingTop(), padding, collectionContainer.getPaddingBottom());
        View listContainer = collectionContainer.findViewById(R.id.main_collection_list);
        listContainer.setPadding(0, 0, 0, 0);

        if (highlight != null) {
            // Without a highlight the view keeps its layout background.
            collectionContainer.setBackgroundColor(highlight.backgroundColor);
        }

        if (animate) {
            // Fades in from fully transparent over 300 ms.
            collectionContainer.setAlpha(0);
            // withLayer is called only from Jelly Bean on, where ViewPropertyAnimator offers it;
            // both branches give the same fade, and setListener(null) drops any listener left on
            // the view's animator.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                collectionContainer.animate()
                        .alpha(1)
                        .setDuration(300)
                        .withLayer()
                        .setListener(null);
            } else {
                collectionContainer.animate()
                        .alpha(1)
                        .setDuration(300)
                        .setListener(null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the flag that newInstance set.
        loadMoreEnabled = getArguments().getBoolean("PARAM_SHOW_HAS_MORE_FOOTER");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Shuts the executor down after super.onDestroy has run.
        executor2.shutdown();
    }

    @Override
    public final float getTabWeight() {
        return -1;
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected final boolean isCollectionShown(String collectionId) {
        if (collectionId != null) {
            for (int i = 0; i < highlights.size(); i++) {
                String key = highlights.keyAt(i);
                // A suffix match: any key ending with collectionId counts, including one equal to
                // it; a null id never matches.
                if (key.endsWith(collectionId)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregisters this fragment from both sources of updates; the activity must be a
        // SyncActivity, or the cast throws ClassCastException.
        SecretStrings.getInstance().removeListener(this);
        ((SyncActivity) getActivity()).getSynchronizer().removeUserListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is inflated first so it is already set when super.onCreateView runs.
        rootView = (ViewGroup) inflater.inflate(R.layout.collections_list, container, false);

        super.onCreateView(inflater, container, savedInstanceState);

        // emptyView may still be null after the superclass call, hence the check.
        if (emptyView != null) {
            emptyView.setText(R.string.message_no_internet_extra_short);
        }

        return rootView;
    }

    @Override
    public final void updateTitle() {

    }

    @Override
    public final boolean hasDocumentTypeFilter() {
        return false;
    }

    @Override
    public final List<DocumentInfo> getDocuments(String collectionId) {
        // Reads the shared CollectionCache singleton for every collection id.
        return CollectionCache.getInstance().getDocuments(collectionId);
    }

    private void collapseHeaderBanner() {
        // Passes true only when no adapters exist yet.
        setupFilterGroups(adapters.size() == 0);
    }

    @Override
    public final void onCollectionsUpdated(CollectionSyncManager.SyncRequest parameters,
                                            boolean success, boolean loadMore, boolean hasMore,
                                            boolean needsReload, boolean isLoading,
                                            ArrayList<CollectionInfo> changedCollections) {
        // Updates for collections not shown are dropped, so the banner is touched only after a
        // relevant update.
        if (isCollectionShown(parameters.collectionUid)) {
            super.onCollectionsUpdated(parameters, success, loadMore, hasMore, needsReload, isLoading, changedCollections);
            collapseHeaderBanner();
        }
    }

    @Override
    protected final boolean isSyncEnabled() {
        return false;
    }

    @Override
    public final int getMaxFilterState() {
        return -1;
    }

    @Override
    public final int getDefaultFilterState() {
        return -1;
    }

    /**
     * Holds the data for one highlight; as an inner class it needs a fragment instance to be
     * created, and its fields are package-private.
     */
    public final class Highlight {

        /**
         * The collection uid, used as the map key.
         */
        String key;
        String tag = null;
        /**
         * 0 is fully transparent, and it is applied only for collections that have a highlight.
         */
        int backgroundColor = 0;

    }

}
