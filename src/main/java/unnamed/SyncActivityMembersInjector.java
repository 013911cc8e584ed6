/*
 * Dagger members injector for SyncActivity. It first runs the UserActivity injector on the
 * instance, then sets its syncStatus field from a lazily provided AppPreferences. Instances come
 * only from create. injectMembers casts its argument, so anything other than a SyncActivity throws
 * ClassCastException.
 */
package unnamed;

import dagger.MembersInjector;

import com.prirelix.tablisto.classes.main.UserActivity;
import com.prirelix.tablisto.classes.sync.SyncActivity;

public final class SyncActivityMembersInjector implements MembersInjector {
    private final MembersInjector<UserActivity> userActivityInjector;
    private final Lazy<AppPreferences> syncStateProvider;

    private SyncActivityMembersInjector(MembersInjector<UserActivity> userActivityInjector, Lazy<AppPreferences> syncStateProvider) {
        assert userActivityInjector != null;
        this.userActivityInjector = userActivityInjector;
        assert syncStateProvider != null;
        this.syncStateProvider = syncStateProvider;
    }

    @Override
    public final void injectMembers(Object activity) {
        this.injectActivity((SyncActivity) activity);
    }

    private void injectActivity(SyncActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            this.userActivityInjector.injectMembers(instance);
            // Runs after the UserActivity injection, so this subclass field is set last.
            instance.syncStatus = this.syncStateProvider.get();
        }
    }

    public static MembersInjector<SyncActivity> create(MembersInjector<UserActivity> userActivityInjector, Lazy<AppPreferences> syncStateProvider) {
        return new SyncActivityMembersInjector(userActivityInjector, syncStateProvider);
    }
}
