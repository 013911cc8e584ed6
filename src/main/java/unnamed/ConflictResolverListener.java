package unnamed;

import com.prirelix.tablisto.classes.model.user.User;

import java.util.HashMap;

/**
 * The interface for UI handling of sync results from the sync data service
 */
public interface ConflictResolverListener {
    /**
     * The callback function for a user sync conflict
     */
    void onUserConflict(User user, String conflictType, String userUid);

    /**
     * When sync service results are ready
     *
     * @param bundledListsAndResolution HashMap<String, Class<?>> of added and edited objects
     */
    void onResultsReceived(HashMap<String, Class<?>> bundledListsAndResolution);

    /**
     * Callbacks for when sync service has finished its task successfully or unsuccesfully
     */
    void onSyncSuccess();
    /**
     * SyncConflictController casts its activity to this interface when results arrive, so that
     * activity must implement it.
     */
    void onSyncFailure();
}
