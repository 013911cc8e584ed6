package unnamed;

import android.support.v4.util.ArrayMap;
import com.prirelix.tablisto.classes.database.DatabaseHelper;
import com.prirelix.tablisto.classes.model.DocumentReadingState;
import com.prirelix.tablisto.classes.model.ISyncable;
import com.prirelix.tablisto.classes.syncable.SyncDataService;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

public abstract class BaseSyncTask {
    /**
     * Guards result and resultReceived between requestAndWait and notifyResult.
     */
    protected final Object lock = new Object();
    private final Class ownerClass = BaseSyncTask.class;
    protected DatabaseHelper databaseHelper;
    protected ExecutorService executor;
    protected SyncDataService syncService;
    protected boolean resultReceived = false;
    protected DataSyncManager syncCallback;
    private int result = -1;
    /**
     * Matched by simple name, so any class with the simple name DocumentReadingState counts as
     * excluded.
     */
    private static final List<String> excludedClassNames =
                Collections.singletonList(DocumentReadingState.class.getSimpleName());

    /**
     * Encapsulation class for storing synchronization changes
     */
    public final class SyncChanges {
        public ArrayMap<ISyncable, Class<?>> added = new ArrayMap<>();
        public final ArrayMap<ISyncable, Class<?>> removed = new ArrayMap<>();
        public ArrayMap<ISyncable, Class<?>> changed = new ArrayMap<>();

    }

    /**
     * Sends a conflict request through the sync data service and waits for the resolution.
     *
     * @return the resolution, or -1 when none arrived within ten minutes.
     */
    public final int requestAndWait(String type, int classUID) {
        // Cleared before taking the lock, so a result notified earlier does not satisfy this
        // request.
        resultReceived = false;

        // Wait at most ten minutes for the resolution.
        int returnResult = -1;
        // 100000 * 6 = 600000 ms, which is ten minutes.
        long endTime = System.currentTimeMillis() + (100000 * 6);
        synchronized (lock) {
            result = -1;
            while (!resultReceived) {
                try {
                    // The request is broadcast again on every wake without a result, such as after
                    // an interrupt.
                    dispatchRequest(type, classUID);
                    this.lock.wait(endTime - System.currentTimeMillis());
                    if (System.currentTimeMillis() >= endTime) {
                        return returnResult;
                    }
                } catch (InterruptedException e) {
                    // Keep waiting until a result arrives or the timeout passes
                }
            }
            // Reset so the next call waits for a fresh result.
            resultReceived = false;
            returnResult = result;
        }
        return returnResult;
    }

    /**
     * Broadcasts the conflict request through the sync data service.
     */
    private void dispatchRequest(final String type, final int classUID) {
        syncService.broadcastConflict(type, classUID);
    }

    /**
     * Hands the conflict resolution to the waiting thread.
     *
     * @param result The result as an integer of the conflict resolve response.
     */
    public final void notifyResult(int result) {
        // Sets the result under the lock so the waiting thread sees it when woken.
        synchronized (lock) {
            this.result = result;
            this.resultReceived = true;
            new StringBuilder("threadLockObject notifyAll ").append(lock).append(", this ").append(this);
            this.lock.notifyAll();
        }
    }

    /**
     * Maps the object UID of each added syncable to its class.
     *
     * @param changes SyncChanges object encapsulating the added/changed parts
     * @return map of object UIDs to classes
     */
    protected static ArrayMap<String, Class<?>> collectUidClasses(SyncChanges changes) {
        ArrayMap<String, Class<?>> uidClasses = new ArrayMap<>();

        // Reads only the added entries; collectUidClassesFromChanged does the same for changed
        // ones.
        for (int i = 0; i < changes.added.size(); i++) {
            ISyncable add = changes.added.keyAt(i);
            uidClasses.put(add.getSyncState().getObjectUID(), changes.added.get(add));
        }
        return uidClasses;
    }

    protected static ArrayMap<String, Class<?>> collectUidClassesFromChanged(SyncChanges changes) {
        ArrayMap<String, Class<?>> uidClasses = new ArrayMap<>();

        for (int i = 0; i < changes.changed.size(); i++) {
            ISyncable changed = changes.changed.keyAt(i);
            uidClasses.put(changed.getSyncState().getObjectUID(), changes.changed.get(changed));
        }

        return uidClasses;
    }

    public final void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    public abstract void processChanges(String lastSyncTime,
                                        ArrayMap<String, Class<?>> uidConflicts,
                                        ArrayMap<String, Class<?>> classChanged);

    /**
     * Returns false only for the excluded simple names.
     */
    public static boolean isSyncableClass(Class<?> c) {
        return !excludedClassNames.contains(c.getSimpleName());
    }

}
