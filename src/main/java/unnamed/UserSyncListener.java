package unnamed;

import com.prirelix.tablisto.classes.model.user.User;

/**
 * The interface for intercommunication between user synchronization and the activity.
 */
public interface UserSyncListener {
    void onUserSelected(User user);

    /**
     * The callback for passing an updated user instance.
     *
     * @param updatedUser The updated {@link User} instance.
     */
    void onUserUpdated(User updatedUser, boolean isManualSync);

    void onRefresh();

    /**
     * Carries no details, so implementers must re-read whatever sync state they display.
     */
    void onClear();
}
