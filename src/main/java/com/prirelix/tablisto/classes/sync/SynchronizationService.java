/*
 * A bound service that owns one single-thread executor and lazily builds the sync managers that
 * share it. It tracks whether any client is bound, and when it is unbound and the first-sync
 * manager is idle, it stops itself after a 2-second delay. Sync start and end events and unbinding
 * all run that stop check. onDestroy clears the managers' listeners and pending requests and shuts
 * the executor down.
 */
package com.prirelix.tablisto.classes.sync;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.CollectionSyncManager;
import unnamed.HeaderBannerLoader;
import unnamed.R;
import unnamed.SyncManager;

public class SynchronizationService extends Service implements SyncManager.Listener {
	private final IBinder binder = new SynchronizationBinder();
	private boolean bound;
	
	private ExecutorService executor;
	
	@Override
	public IBinder onBind(final Intent intent) {
		bound = true;
		return binder;
	}

	@Override
	public void onCreate() {
		// A single thread, so tasks from both managers that use this executor run one after
		// another.
		executor = Executors.newFixedThreadPool(1);
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		bound = false;
		stopIfIdle();
		// Returning true makes the system call onRebind, not onBind, when a client binds again.
		return true;
	}

	@Override
	public void onRebind(final Intent intent) {
		bound = true;
	}
	
	@Override
	public final void onSyncStart() {
		stopIfIdle();
	}

	@Override
	public final void onSyncEnd() {
		stopIfIdle();
	}

	private void stopIfIdle() {
		if (!bound && !isBusy()) {
			// The conditions are checked again after 2000 ms, so a client that binds or a sync
			// that starts during the delay keeps the service alive.
			new Handler().postDelayed(new Runnable() {
				@Override
				public final void run() {
					if (!bound && !isBusy())
						SynchronizationService.this.stopSelf();
				}
			}, 2000);
		}
	}
	
	private boolean isBusy() {
		// Busy if the manager's running flag is set or it reports a sync in progress.
		return getFirstSyncManager().running.get() || getFirstSyncManager().isSyncing();
	}

	@Override
	public void onDestroy() {
		getDataSyncer().clearListeners();
		getDataSyncer().clearPendingRequests();
		getSyncNotifier().clearListeners();
		getFirstSyncManager().clearListeners();
		
		if (executor != null)
			executor.shutdownNow();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// START_NOT_STICKY: the system won't recreate the service after killing it.
		return Service.START_NOT_STICKY;
	}

	private SyncManager firstSyncManager;
	
	private CollectionSyncManager dataSyncer;
	private HeaderBannerLoader syncNotifier;
	
	public final SyncManager getFirstSyncManager() {
		if (firstSyncManager == null) {
			// skipFirstSync is true when the first-sync options resource is false.
			boolean skipFirstSync = !getResources().getBoolean(R.bool.option_show_first_sync_options);
			firstSyncManager = new SyncManager(this, executor, skipFirstSync);
		}
		
		return firstSyncManager;
	}
	
	public final CollectionSyncManager getDataSyncer() {
		if (dataSyncer == null) {
			dataSyncer = new CollectionSyncManager(SynchronizationService.this, executor);
		}
		
		return dataSyncer;
	}

	public final HeaderBannerLoader getSyncNotifier() {
		if (syncNotifier == null) {
			syncNotifier = new HeaderBannerLoader(this);
		}
		
		return syncNotifier;
	}
	
	public final class SynchronizationBinder extends Binder {
		public SynchronizationService getService() { return SynchronizationService.this; }
	}
}
