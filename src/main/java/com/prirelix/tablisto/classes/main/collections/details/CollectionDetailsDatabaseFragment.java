/*
 * Supplies the collection details screen from the local database through two DAOs: the collection
 * by uid, its documents by collection uid and single documents by uid. Query failures are
 * swallowed and yield null or leave the data as it was.
 */
package com.prirelix.tablisto.classes.main.collections.details;

import android.os.Bundle;

import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.collection.CollectionInfo;
import com.prirelix.tablisto.classes.model.collection.DocumentInfo;

import java.sql.SQLException;
import java.util.List;

import unnamed.CollectionInfoDao;
import unnamed.DocumentInfoDao;
import unnamed.DocumentInfoHelper;

public class CollectionDetailsDatabaseFragment extends CollectionDetailsFragment {

    private DocumentInfoDao documentDao;
    private CollectionInfoDao collectionDao;

    public static CollectionDetailsDatabaseFragment newInstance(String selectedCollectionId, int selectedPosition, String selectedDocumentUid) {
        CollectionDetailsDatabaseFragment fragment = new CollectionDetailsDatabaseFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_COLLECTION_INFO_UID", selectedCollectionId);
        bundle.putInt("PARAM_SELECTED_DOCUMENT_INFO_POSITION", selectedPosition);
        bundle.putString("PARAM_SELECTED_DOCUMENT_INFO_UID", selectedDocumentUid);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the DAOs are ready if the superclass calls the loading
        // methods during that call.
        documentDao = DatabaseManager.getHelper().getDocumentInfoDao();
        collectionDao = DatabaseManager.getHelper().getCollectionInfoDao();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected final CollectionInfo loadCollectionInfo(String collectionId) {
        // Null both when no row matches and when the query throws.
        CollectionInfo info = null;
        try {
            info = collectionDao.queryForId(collectionId);
        } catch (SQLException e) {
            info = null;
        }
        return info;
    }

    @Override
    public final void updateOtherEditions(boolean hasFocus) {

    }

    @Override
    protected final List<DocumentInfo> getDocumentList() {
        // Returns null, not an empty list, on query failure; collectionInfo must already be
        // loaded.
        List<DocumentInfo> documents = null;
        try {
            documents = documentDao.queryByCollection(collectionInfo.getUid());
        } catch (SQLException e) {
            // no documents on query failure
        }
        return documents;
    }

    @Override
    protected final DocumentInfo findDocumentInfo(String collectionUid, String documentUid) {
        // collectionUid is not used; the document is found by its uid alone.
        DocumentInfo info = null;
        try {
            info = documentDao.queryForId(documentUid);
        } catch (SQLException e) {
            info = null;
        }
        return info;
    }

    @Override
    protected final void addDocuments(List<DocumentInfo> documents) {
        try {
            // Adds nothing to the list; it only loads authors for documents already in it.
            DocumentInfoHelper.loadAuthorsForDocuments(documents);
        } catch (SQLException e) {
            // authors stay unloaded on query failure
        }
    }

    @Override
    public final int getSortOrder() {
        // A fixed -1, whereas the in-memory variant reads the sort order from the collection.
        return -1;
    }

}
