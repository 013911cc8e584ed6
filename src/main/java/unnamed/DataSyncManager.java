/*
 * Runs one sync run as a chain: an incoming pass, then an outgoing pass, then a finish broadcast,
 * tracked by a volatile state code. startIncomingSync marks the run as running and empties the
 * cached-response directory. Its SyncOrchestrator subclass broadcasts progress and starts
 * OutgoingSyncer when it reports no error. Each outcome goes back through finishSync or
 * finishWithError, which both reset the state to 0 and broadcast through SyncDataService. cancel
 * only changes the state and broadcasts; the running syncers see it when they poll isStopped.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import com.prirelix.tablisto.classes.database.DatabaseHelper;
import com.prirelix.tablisto.classes.model.DocumentReadingState;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.syncable.SyncDataService;

import java.io.File;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;

public class DataSyncManager {
	private final Class selfClass = DataSyncManager.class;
	private final SyncDataService syncDataService;
	private final DatabaseHelper databaseHelper;
	public OutgoingSyncer outgoingSync;
	public SyncOrchestrator incomingSync;
	/**
	 * Maps a fully-qualified class name to its simple name. OutgoingSyncer loads each key with
	 * Class.forName, and because this is a TreeMap the classes are handled in sorted key order.
	 */
	final TreeMap<String, String> registeredClasses;
	private ExecutorService executor;
	/**
	 * Volatile because OutgoingSyncer reads it through isStopped on background executor threads.
	 * isStopped also counts 6 as stopped, though this class never sets 6.
	 */
	private volatile int state = 0; // 0 = idle, 3 = running, 7 = cancelled

	// --- Constructor -----------------------------------------------------------------------------------------------------
	public DataSyncManager(SyncDataService syncDataService, DatabaseHelper databaseHelper, ExecutorService executor) {
		this.syncDataService = syncDataService;

		this.databaseHelper = databaseHelper;
		// The syncer fields are still null here, so this only stores the executor.
		setExecutor(executor);

		registeredClasses = new TreeMap<>();


		// Registered by its fully-qualified name, which must stay loadable by Class.forName in
		// OutgoingSyncer.
		registeredClasses.put(DocumentReadingState.class.getName(), DocumentReadingState.class.getSimpleName());
	}

	// --- Public Methods --------------------------------------------------------------------------------------------------

	public final void startIncomingSync(final User user, final String duid, boolean first) {
		L.l("startSynchronizationOfIncomingItems " + this.state, selfClass);

		// ensure that the sync queue is busy
		if (this.state != 3) {
			this.state = 3;

			// The directory is created first so that clearing it lists a real directory. Clearing
			// removes responses cached by an earlier run.
			ensureSyncDirectory();
			clearSyncDirectory();

			if (this.registeredClasses.size() > 0) {
				// On success the orchestrator hands off to the outgoing pass, so a run finishes
				// only after both passes. On error the run ends at once.
				incomingSync = new SyncOrchestrator(this, syncDataService, this.databaseHelper, executor) {
					@Override
					public final void processChanges(String errorMessage, ArrayMap<String, Class<?>> addedUidClasses, ArrayMap<String, Class<?>> changedUidClasses) {
						if (errorMessage == null) {
							syncService.broadcastSyncProgress("", addedUidClasses, changedUidClasses);
							startOutgoingSync(user, duid);
						} else {
							finishWithError(errorMessage);
						}
					}
				};
				incomingSync.startSync(user, duid, false, first, registeredClasses);
			} else {
				//simply finish
				finishSync(null, null);
			}
		}
	}
	// --- synchronize Methods ---------------------------------------------------------------------------------------------

	private void startOutgoingSync(final User user, final String duid) {
		outgoingSync = new OutgoingSyncer(this, syncDataService, databaseHelper, executor) {
			@Override
			public final void processChanges(String errorMessage, ArrayMap<String, Class<?>> addedUidClasses, ArrayMap<String, Class<?>> changedUidClasses) {
				if(errorMessage == null) {
					finishSync(addedUidClasses, changedUidClasses);
				} else {
					finishWithError(errorMessage);
				}
			}
		};
		outgoingSync.postObjectsToServer(user, duid, registeredClasses);
	}

	// --- Help Methods ----------------------------------------------------------------------------------------------------
	private static void ensureSyncDirectory() {
		File rootDir = new File(AppConfig.getCachedSyncResponsesPath());
		if (!rootDir.isDirectory()) {
			rootDir.mkdirs();
		}
	}

	/**
	 * Deletes only the direct children. File.delete does not remove a non-empty subdirectory.
	 * list() returns null when the path is not a readable directory, and then nothing happens.
	 */
	public static void clearSyncDirectory() {
		File rootDir = new File(AppConfig.getCachedSyncResponsesPath());
		String[] children = rootDir.list();
		if (children != null) {
			for (String aChildren : children) {
				File file = new File(rootDir, aChildren);
				file.delete();
			}
		}
	}


	public final void finishWithError(String errorMessage) {
		state = 0;
		syncDataService.broadcastSyncFinished(errorMessage, null, null);
	}

	/**
	 * Does not stop tasks directly. Running OutgoingSyncer steps check isStopped and report
	 * "Cancelled" through processChanges.
	 */
	public final void cancel() {
		state = 7;
		syncDataService.broadcastSyncFinished("Canceled", null, null);

	}

	/**
	 * Success is broadcast with an empty message, while the error path passes its text. The maps
	 * come from the outgoing pass, or are null when no class is registered.
	 */
	private void finishSync(ArrayMap<String, Class<?>> addedUidClasses, ArrayMap<String, Class<?>> changedUidClasses) {
		state = 0;
		syncDataService.broadcastSyncFinished("", addedUidClasses, changedUidClasses);
	}


	// --- Getter and Setter methods ---------------------------------------------------------------------------------------

	public final boolean isStopped() {
		return state == 0 || state == 7 || state == 6;
	}

	/**
	 * Forwards the executor to syncers that already exist, so their later batches run on the new
	 * one.
	 */
	public final void setExecutor(ExecutorService executor) {
		this.executor = executor;
		if(incomingSync != null) incomingSync.setExecutor(executor);
		if(outgoingSync != null) outgoingSync.setExecutor(executor);
	}
}
