/*
 * Callback for collection sync updates, with the request, status flags and the collection list,
 * and for selecting a collection by uid and title.
 */
package unnamed;

import com.prirelix.tablisto.classes.model.collection.CollectionInfo;

import java.util.ArrayList;

/**
 *  Callback interface for collection events
 */
public interface CollectionCallback {
	void onCollectionsUpdated(CollectionSyncManager.SyncRequest request, boolean collectionEdited, boolean syncCompleted, boolean synchronizing, boolean firstUpdate, boolean error, ArrayList<CollectionInfo> collections);
	void onCollectionSelected(String uid, String title, int licenseCount, boolean isReal);
}
