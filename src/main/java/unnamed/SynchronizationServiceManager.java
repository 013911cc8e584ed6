package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.prirelix.tablisto.classes.main.RootApplicationDi;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.sync.SynchronizationService;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps binding to SynchronizationService. Calls that need the service are queued until the
 * connection arrives.
 */
public final class SynchronizationServiceManager {

    /**
     * Listener called once the {@link SynchronizationService} is available.
     */
    public interface SynchronizationCallback {
        /**
         * Called once the {@link SynchronizationService} is available
         * @param service {@link SynchronizationService} instance
         */
        void onService(SynchronizationService service);
    }

	protected SynchronizationService service;
	private final Context context;
	protected boolean bound;
	private boolean bindRequested;
	final List<SynchronizationCallback> pendingCallbacks = new ArrayList<>();
	protected AppPreferences lastSync;
	
	public SynchronizationServiceManager (final Context context) {
		// The application context must be a RootApplicationDi. lastSync stays null until injection
		// sets it, and isSyncDue needs it.
		this.context = context;
		((RootApplicationDi) context.getApplicationContext()).component.inject(this);
	}

    /**
     * Called when app is stopped, resets properties.
     * @param context Context
     */
    public final void unbind(final Context context) {
        // Queued callbacks are dropped and never run, even if a connection arrives later.
        this.pendingCallbacks.clear();
        if (this.bound || this.bindRequested) {
            context.unbindService(this.serviceConnection);
        }
        this.bindRequested = false;
        this.bound = false;
        this.service = null;
    }

	/**
	 * Tries to bind to the syncing service, optionally calling a callback function once bind operation is completed.
	 * @param callback executed once bound to the service.
	 * @param context
	 */
	public final void bindAndRun(final Context context, final SynchronizationCallback callback) {
		if (!this.bound) { // binding required
			// The service is also started, not only bound, so it keeps running after this manager
			// unbinds.
			context.startService(new Intent(context, SynchronizationService.class));
			if (callback != null) {
				this.pendingCallbacks.add(callback); //will be called once bound to the service
			}
			// Every call made while unbound calls bindService again, but each callback is queued
			// only once.
			this.bindRequested = true;
			context.bindService(new Intent(context, SynchronizationService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
		} else if (callback != null) { //if already bound, just run the callback
			// When bound, the callback runs right away on the caller's thread.
			callback.onService(this.service);
		}
	}

	//region Calling sync service
	public final void updateUser(final User user, final boolean force) {
		this.bindAndRun(this.context, new SynchronizationCallback() {
			@Override
            public final void onService(final SynchronizationService service) {
				service.getDataSyncer().syncAllCollections(user, force);
			}
		});
	}

	public final void refreshUser(final User user) {
		final boolean headerAnimationEnabled =
				this.context.getResources().getBoolean(R.bool.collection_overview_support_header_banner)
				|| this.context.getResources().getBoolean(R.bool.library_support_header_banner);

		// When neither header-banner flag is set, nothing happens and the service is not bound.
		if (headerAnimationEnabled) {
			this.bindAndRun(this.context, new SynchronizationCallback() {
				@Override
                public final void onService(final SynchronizationService service) {
                    service.getSyncNotifier().refreshForUser(user);
				}
			});
		}
	}

	/**
	 * Start collection sync now
	 * @return 1 if sync successfully started, 0 if service is not yet bound, -1 if sync scheduled or running
	 */
	public final int syncUserNow(final User user) {
		// When unbound, the result is 0 and the sync starts later through the callback. That later
		// result is discarded.
		int success = 0;
		if (this.bound) {
            final SyncManager syncManager = this.service.getFirstSyncManager();
			success = syncManager.startSync(user, false) ? 1 : -1;
		} else {
			this.bindAndRun(this.context, new SynchronizationCallback() {
				@Override
                public final void onService(final SynchronizationService service) {
					final SyncManager syncManager = service.getFirstSyncManager();
					syncManager.startSync(user, false);
				}
			});
		}
		return success;
	}
    
    /**
     * Returns null while unbound.
     */
    public final SyncManager getCollectionService() {
        return this.bound ? this.service.getFirstSyncManager() : null;
    }

	public final CollectionSyncManager getUserService() {
		return this.bound ? this.service.getDataSyncer() : null;
	}

	public final boolean isBound() {
		return this.bound;
	}
	//endregion

	//region Listeners - adding
	/**
	 * Add a listener to get informed on new collections or sync completion.
	 * @param listener {@link UserSyncListener}
	 */
	public final void addCollectionListener(final UserSyncListener listener) {
		this.bindAndRun(this.context, new SynchronizationCallback() {
			@Override
            public final void onService(final SynchronizationService service) {
				service.getFirstSyncManager().addListener(listener);
			}
		});
	}
	
	/**
	 * Add {@link SyncObserver} listener.
	 * @param listener {@link SyncObserver}
	 */
	public final void addDocumentListener(final SyncObserver listener) {
		this.bindAndRun(this.context, new SynchronizationCallback() {
			@Override
            public final void onService(final SynchronizationService service) {
				service.getFirstSyncManager().addSyncObserver(listener);
			}
		});
	}
	
	/**
	 * Remove {@link SyncObserver} listener.
	 * @param listener {@link SyncObserver}
	 */
	public final void removeDocumentListener(final SyncObserver listener) {
		// Like every listener method here, removing a listener binds and starts the service if it
		// is not bound.
		this.bindAndRun(this.context, new SynchronizationCallback() {
			@Override
            public final void onService(final SynchronizationService service) {
				service.getFirstSyncManager().removeSyncObserver(listener);
			}
		});
	}

	/**
	 * Adds {@link HeaderBannersListener} listener
	 * @param listener {@link HeaderBannersListener}
	 */
	public final void addLibraryListener(final HeaderBannersListener listener) {
		this.bindAndRun(this.context, new SynchronizationCallback() {
			@Override
            public final void onService(final SynchronizationService service) {
				service.getSyncNotifier().addListener(listener);
			}
		});
	}
	//endregion
	
	//region Listeners - removing
	/**
	 * Removes {@link UserSyncListener} listener
	 * @param listener {@link UserSyncListener}
	 */
	public final void removeCollectionListener(final UserSyncListener listener) {
		this.bindAndRun(this.context, new SynchronizationCallback() {
			@Override
            public final void onService(final SynchronizationService service) {
				service.getFirstSyncManager().removeListener(listener);
			}
		});
	}

	/**
	 * Adds {@link CollectionCallback} listener
	 * @param listener {@link CollectionCallback}
	 */
	public final void addUserListener(final CollectionCallback listener) {
		this.bindAndRun(this.context, new SynchronizationCallback() {
			@Override
            public final void onService(final SynchronizationService service) {
				service.getDataSyncer().addListener(listener);
			}
		});
	}

	/**
	 * Removes {@link CollectionCallback} listener
	 * @param listener {@link CollectionCallback}
	 */
	public final void removeUserListener(final CollectionCallback listener) {
		this.bindAndRun(this.context, new SynchronizationCallback() {
			@Override
            public final void onService(final SynchronizationService service) {
				service.getDataSyncer().removeListener(listener);
			}
		});
	}

	/**
	 * Removes {@link HeaderBannersListener} listener
	 * @param listener {@link HeaderBannersListener}
	 */
	public final void removeLibraryListener(final HeaderBannersListener listener) {
		this.bindAndRun(this.context, new SynchronizationCallback() {
			@Override
            public final void onService(final SynchronizationService service) {
				service.getSyncNotifier().removeListener(listener);
			}
		});
	}
	//endregion
	
	/**
	 * Checks if the given collection is due for sync, based on the interval defined by the
	 * sync_collections_every_minutes resource.
	 * @param context {@link Context}
	 * @param collectionUid Collection UID
	 * @return <b>true</b> sync is due to collection<br><b>false</b> not time for sync.
	 */
	public final boolean isSyncDue(final Context context, final String collectionUid) {
		// This value is in milliseconds despite its name. For example, 30 minutes gives 1,800,000.
		final int minMinutes = context.getResources().getInteger(R.integer.sync_collections_every_minutes) * 60 * 1000;
		return isSyncNeeded(this.lastSync, collectionUid, minMinutes);
	}

	private static boolean isSyncNeeded(final AppPreferences appPreferences, final String uid, final long minInterval) {
		final String lastSyncId = appPreferences.getLastCollectionSyncId();
		final long lastSyncTime = appPreferences.getLastCollectionSyncTime();
		// Sync is due when the last synced collection was a different one or unknown, or when the
		// last sync is older than the interval.
		final boolean didntSyncCollection = !(lastSyncId != null && lastSyncId.equals(uid));
		final boolean isOlderThanInterval = lastSyncTime < System.currentTimeMillis() - minInterval;
		return didntSyncCollection || isOlderThanInterval;
	}

	/**
	 * Called when the {@link SynchronizationService} is connected/disconnected.
	 */
	protected final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// The cast requires the in-process binder returned by SynchronizationService.
			final SynchronizationService.SynchronizationBinder binder = (SynchronizationService.SynchronizationBinder) service;
			SynchronizationServiceManager.this.service = binder.getService();
			// bound is set before the queued callbacks run, so a callback that calls bindAndRun
			// runs directly instead of being added to the list during iteration.
			SynchronizationServiceManager.this.bound = true;
			//call pending callbacks
			for (SynchronizationCallback callback : SynchronizationServiceManager.this.pendingCallbacks) {
				callback.onService(SynchronizationServiceManager.this.service);
			}
			SynchronizationServiceManager.this.pendingCallbacks.clear();
		}
		
		@Override
        public final void onServiceDisconnected(final ComponentName name) {
			// After a disconnect, later calls queue their callbacks again and trigger a fresh
			// bind.
			SynchronizationServiceManager.this.bound = false;
			SynchronizationServiceManager.this.service = null;
		}
	};
}
