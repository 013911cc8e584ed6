package unnamed;

import com.prirelix.tablisto.classes.dialogs.YMDialogFragment;
import com.prirelix.tablisto.classes.main.gcm.GcmService;
import com.prirelix.tablisto.classes.sync.SyncActivity;
import com.prirelix.tablisto.reader.tab.interfaces.TabFragment;

/**
 * Each method injects the fields of an instance that already exists, and creates nothing.
 */
public interface Injector {
    void injectSyncActivity(SyncActivity syncActivity);

    void injectDialogFragment(YMDialogFragment yMDialogFragment);

    void injectSyncManager(SyncManager syncManager);

    void injectGcmService(GcmService gcmService);

    void injectTabFragment(TabFragment tabFragment);

    void injectSynchronizationServiceManager(SynchronizationServiceManager synchronizationServiceManager);

}
