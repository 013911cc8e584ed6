/*
 * Declares the injection entry points: one inject overload per receiving type. InjectionComponent
 * implements each one by delegating to that type's MembersInjector.
 */
package unnamed;

import com.prirelix.tablisto.classes.dialogs.YMDialogFragment;
import com.prirelix.tablisto.classes.main.gcm.GcmService;
import com.prirelix.tablisto.classes.sync.SyncActivity;
import com.prirelix.tablisto.reader.tab.interfaces.TabFragment;

public interface Injector {
    void inject(SyncActivity syncActivity);

    void inject(YMDialogFragment yMDialogFragment);

    void inject(SyncManager syncManager);

    void inject(GcmService gcmService);

    void inject(TabFragment tabFragment);

    void inject(SynchronizationServiceManager synchronizationServiceManager);

}
