package com.prirelix.tablisto.classes.syncable;

import android.support.v4.util.ArrayMap;

import android.support.v4.content.LocalBroadcastManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.user.User;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.DataSyncManager;

/**
 * Bound service that runs DataSyncManager on a thread pool and publishes sync state through static
 * fields and local broadcasts.
 */
public class SyncDataService extends Service {
	private final IBinder binder = new SyncDataBinder();
	private boolean bound = false;
	
	/* ###############
	 * ###############
	 * SYNC INFO
	 * ###############
	 * ############### */
	/** Static info that describes if a synchronization has been done and when
	 * it was done. <p>
	 * Can be read from the activity to be aware of our synchronization status <br> */
	public static String currentSyncUserId = null;
	/**
	 * These are static, so every instance shares them and they keep their values after the service
	 * is destroyed, for as long as the process lives.
	 */
	public static Date lastSyncDate = null;
	public static boolean syncCompleted;
	
	/* ###############
	 * ###############
	 * SYNC DATA
	 * ###############
	 * ############### */
	private DataSyncManager syncProcessor;
	
	private ExecutorService executor;
	
	/**
	 * onUnbind returns true, so later binds come here and mark the service bound again.
	 */
	@Override public void onRebind(Intent intent) {
		bound = true;
	}

	@Override public IBinder onBind(Intent intent) {
		bound = true;
		return binder;
	}

	@Override public boolean onUnbind(Intent intent) {
		bound = false;
		return true;
	}
	
	@Override public void onCreate() {
		super.onCreate();
		
		// One thread per processor, e.g. 4 cores give 4 threads. resetSync replaces this with a
		// single thread.
		executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
		syncProcessor = new DataSyncManager(this, DatabaseManager.getHelper(), executor);
	}
	
	/** Starts the synchronization process. */
	public final void startSyncProcess(final User user,final String syncToken, final String serverUrl, final boolean skipIncoming) {
		// Don't attempt to sync without connection parameters
		if ((user == null || isEmpty(user.getUid())) || isEmpty(syncToken) || isEmpty(serverUrl)) {
			// Errors are reported through the processor, not thrown. A null user, an empty uid, or
			// a null or "" token or url all end here.
			syncProcessor.finishWithError("Not all params correctly set to startSyncProcess with");
			return;
		}
		
		syncProcessor.startIncomingSync(user, syncToken, skipIncoming);
	}

	private static boolean isEmpty(final String string) {
		// Both null and "" count as empty. Whitespace does not.
		return string == null || "".equals(string);
	}
	
	public final void resetSync() {
		// Interrupts running tasks. The next run gets a new processor with a one-thread executor,
		// so after a reset tasks run one at a time, and the cancelled run's tasks keep their own
		// stopped processor instead of seeing the next run's state.
		if (executor != null)
			executor.shutdownNow();
		
		executor = Executors.newFixedThreadPool(1);
		syncProcessor.setExecutor(executor);
		
		if (syncProcessor != null) {
			syncProcessor.cancel();
			syncProcessor = new DataSyncManager(this, DatabaseManager.getHelper(), executor);
		}
	}
	
	@Override public void onDestroy() {
		if (executor != null)
			executor.shutdownNow();
		
		if (executor != null)
			executor.shutdownNow();
		
		if (DatabaseManager.getHelper() == null)
			OpenHelperManager.releaseHelper();
		
		super.onDestroy();
	}

	/* ###############
	 * ###############
	 * BROADCASTERS
	 * ###############
	 * ############### */
	
	/**
	 * This broadcaster will be called if there is any conflicts with syncable objects<br>
	 * Broadcasts action type 1 with the class name and the conflict type
	 */
	public final void broadcastConflict(final String objectSimpleName, final int conflictType) {
		Intent broadcastIntent = new Intent("com.prirelix.tablisto.intent.action.ACTION_RESP_SYNC_DATA_SERVICE");
		
		broadcastIntent.putExtra("actionType", 1);
		broadcastIntent.putExtra("EXTRA_BROADCAST_CLASS_NAME",  objectSimpleName);
		broadcastIntent.putExtra("EXTRA_BROADCAST_CONFLICT_TYPE", conflictType);
		
		// Sent through the LocalBroadcastManager manager, so only receivers registered there get it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
	
	/**
	 * This broadcaster will send the progress results of the 
	 * synchronization process (action type 2). <p>
	 *   - objectsAddedEdited and/or objectsDeleted may be null, If so, they are not added to the broadcast <p>
	 *   - They map names to the class-type (ex: Contact Class) of the 
	 *     objects added/edited or deleted */
	public final void broadcastSyncProgress(final String syncUserId, final ArrayMap<String, Class<?>> objectsAddedEdited, final ArrayMap<String, Class<?>> objectsDeleted) {
		// Set flag indicator
		currentSyncUserId = syncUserId;
		// A non-empty user id marks the sync as running. A null or "" id leaves syncCompleted as
		// it was.
		if (!isEmpty(currentSyncUserId))
			syncCompleted = false;
		
		Intent broadcastIntent = new Intent("com.prirelix.tablisto.intent.action.ACTION_RESP_SYNC_DATA_SERVICE");
		broadcastIntent.putExtra("actionType", 2);
		
		if (objectsAddedEdited != null)
			broadcastIntent.putExtra("EXTRA_RESULT_HASHMAP_ADD_EDIT",  new HashMap<String, Class<?>>(objectsAddedEdited));
		if (objectsDeleted != null)
			broadcastIntent.putExtra("EXTRA_RESULT_HASHMAP_DELETE",  new HashMap<String, Class<?>>(objectsDeleted));
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
	
	/**  Will be called when the synchronization finished (action type 3) <p>
	 *   - objectsAddedEdited and/or objectsDeleted may be null, If so, they are not added to the broadcast <p>
	 *   - They map names to the class-type (ex: Contact Class) of the 
	 *     objects added/edited or deleted */
	public final void broadcastSyncFinished(final String syncUserId, final ArrayMap<String, Class<?>> objectsAddedEdited, final ArrayMap<String, Class<?>> objectsDeleted) {
		// Set flag indicator
		currentSyncUserId = syncUserId;
		// This works the other way round from progress: only an empty id means done. For example,
		// (null, …) sets syncCompleted true and stamps lastSyncDate, while ("42", …) sets it false
		// and leaves the date.
		if (isEmpty(currentSyncUserId)) {
			lastSyncDate = new Date();
			syncCompleted = true;
		} 
		else {
			syncCompleted = false;
		}
		
		Intent broadcastIntent = new Intent("com.prirelix.tablisto.intent.action.ACTION_RESP_SYNC_DATA_SERVICE");
		broadcastIntent.putExtra("actionType", 3);

		if (objectsAddedEdited != null)
			broadcastIntent.putExtra("EXTRA_RESULT_HASHMAP_ADD_EDIT",  new HashMap<String, Class<?>>(objectsAddedEdited));
		if (objectsDeleted != null)
			broadcastIntent.putExtra("EXTRA_RESULT_HASHMAP_DELETE", new HashMap<String, Class<?>>(objectsDeleted));

		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	public final void updateProgress(final int value) {
		// Update progress within the listeners
		if(syncProcessor.incomingSync != null)
			syncProcessor.incomingSync.notifyResult(value);
		if(syncProcessor.outgoingSync != null)
			syncProcessor.outgoingSync.notifyResult(value);
	}
	
	public final class SyncDataBinder extends Binder {
		public final SyncDataService service = SyncDataService.this;
	}
}
