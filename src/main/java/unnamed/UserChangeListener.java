package unnamed;

import com.prirelix.tablisto.classes.model.user.User;

/**
 * The interface for handling various user related callbacks.
 */
public interface UserChangeListener {
    /**
     * The callback for when a user is added.
     *
     * @param listViewItemCount The current list view item count.
     * @param userCount         The current user collection size.
     */
    void onUserAdded(int listViewItemCount, int userCount, User newUserAdded);

    /**
     * The callback function for when a user is made active.
     *
     * @param user The {@link User} to make active.
     */
    void setUserActive(User user, boolean populatesTabList);
}
