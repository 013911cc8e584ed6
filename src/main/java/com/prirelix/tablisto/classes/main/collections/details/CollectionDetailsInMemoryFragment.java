/*
 * Supplies the collection details screen from the in-memory collectionCache instead of the
 * database. When the cache does not hold the collection on resume, updateOtherEditions starts a
 * refresh chosen by the kind of key in the collection uid. Document additions are ignored because
 * documents are read straight from the cache.
 */
package com.prirelix.tablisto.classes.main.collections.details;

import android.os.Bundle;

import com.prirelix.tablisto.classes.model.collection.CollectionInfo;
import com.prirelix.tablisto.classes.model.collection.DocumentInfo;

import java.util.Collections;
import java.util.List;

import unnamed.CollectionHelper;
import unnamed.DocumentCollection;

public class CollectionDetailsInMemoryFragment extends CollectionDetailsFragment {

    /**
     * Packs every setting into the arguments bundle; the keys for collection uid, position and
     * document uid match those of the database variant.
     */
    public static CollectionDetailsInMemoryFragment newInstance(int animation, String selectedCollectionId,
                                                                int selectedDocumentPosition, String selectedDocumentId,
                                                                String overwriteTitle, String overwriteDownloadButtonLabel,
                                                                String parentTitle, boolean loadPreviewsOnly,
                                                                boolean closeActivityOnBack) {
        CollectionDetailsInMemoryFragment fragment = new CollectionDetailsInMemoryFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_COLLECTION_INFO_UID", selectedCollectionId);
        bundle.putString("PARAM_COLLECTION_OVERWRITE_TITLE", overwriteTitle);
        bundle.putString("PARAM_COLLECTION_OVERWRITE_DOWNLOAD_BUTTON_LABEL", overwriteDownloadButtonLabel);
        bundle.putInt("PARAM_SELECTED_DOCUMENT_INFO_POSITION", selectedDocumentPosition);
        bundle.putInt("PARAM_OPEN_CLOSE_ANIMATION", animation);
        bundle.putString("PARAM_SELECTED_DOCUMENT_INFO_UID", selectedDocumentId);
        bundle.putBoolean("PARAM_PREVIEWS_ONLY", loadPreviewsOnly);
        bundle.putString("PARAM_BACK_TITLE", parentTitle);
        bundle.putBoolean("PARAM_CLOSE_ACTIVITY_ON_BACK", closeActivityOnBack);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected final CollectionInfo loadCollectionInfo(String collectionId) {
        // Never returns null: on a cache miss it builds an empty DocumentCollection holding only
        // the uid, so the uid-based calls in onResume and updateOtherEditions still work and the
        // cast in getSortOrder succeeds.
        CollectionInfo info = collectionCache.getCollection(collectionId);
        if (info == null) {
            info = new DocumentCollection();
            info.setUid(collectionId);
        }
        return info;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A cache miss means there is nothing to show yet, so a refresh is requested with focus.
        if (!collectionCache.hasCollection(collectionInfo.getUid())) {
            updateOtherEditions(true);
        }
    }

    @Override
    public final void updateOtherEditions(boolean hasFocus) {
        // Only search keys lead to a refresh; any other uid does nothing.
        if (CollectionHelper.isSearchKey(collectionInfo.getUid())) {
            // searches
            if (CollectionHelper.isAutKey(collectionInfo.getUid())) {
                // The checks run in this order and the first match wins, so a uid matching several
                // predicates takes the earliest branch.
                updatePublisher(hasFocus);
            } else if (CollectionHelper.isPubKey(collectionInfo.getUid())) {
                syncCollectionPage(hasFocus);
            } else if (CollectionHelper.isSubKey(collectionInfo.getUid())) {
                // For these keys, the value extracted from the uid is passed on as the search
                // input.
                syncDocumentList(CollectionHelper.extractSearchValue(collectionInfo.getUid()), hasFocus, true);
            } else if (CollectionHelper.isBundleKey(collectionInfo.getUid())) {
                syncCollectionLicenses(hasFocus);
            } else if (CollectionHelper.isSeaKey(collectionInfo.getUid())) {
                syncCollectionDetails(hasFocus);
            } else if (CollectionHelper.isCustomDocsKey(collectionInfo.getUid())) {
                // This branch passes previewsOnly where the others pass hasFocus, and wraps the
                // single extracted value in a one-element list.
                syncDocumentIds(Collections.singletonList(CollectionHelper.extractSearchValue(collectionInfo.getUid())), previewsOnly);
            } else if (CollectionHelper.isRelaKey(collectionInfo.getUid())) {
                syncDocumentById(CollectionHelper.extractSearchValue(collectionInfo.getUid()), hasFocus, true);
            } else if (CollectionHelper.isMyDocsKey(collectionInfo.getUid())) {
                updatePagesInfo();
            } else if (CollectionHelper.isFriendsKey(collectionInfo.getUid())) {
                updateSocial();
            }
        }
    }

    @Override
    protected final List<DocumentInfo> getDocumentList() {
        // Read on each call, so it reflects whatever the cache holds at that moment.
        return collectionCache.getDocuments(collectionInfo.getUid());
    }

    @Override
    protected final void addDocuments(List<DocumentInfo> documentDetails) {
        // Do nothing
    }

    @Override
    protected final DocumentInfo findDocumentInfo(String collectionId, String documentId) {
        // Both ids go straight through to the cache lookup.
        return collectionCache.findDocument(collectionId, documentId);
    }

    @Override
    public final int getSortOrder() {
        // The cast works for the placeholder from loadCollectionInfo; a cached collection of
        // another CollectionInfo type throws ClassCastException.
        return ((DocumentCollection) collectionInfo).sortOrder;
    }

}
