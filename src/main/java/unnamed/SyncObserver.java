package unnamed;

import com.prirelix.tablisto.classes.model.user.User;

/**
 * Follows the document side of a licence sync: progress while documents are added, and the end
 * of the sync for a user.
 */
public interface SyncObserver {

    /**
     * @param active true once the sync for the user has finished.
     */
    void setUserActive(User user, boolean active);

    void onUserAdded(int current, int max, User user);
}
