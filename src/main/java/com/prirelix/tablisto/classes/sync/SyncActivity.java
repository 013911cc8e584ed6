/*
 * An abstract activity that ties each screen to the sync service: on create it injects
 * preferences, listens for local "bcSyncFinished" broadcasts and binds the synchronization
 * manager, and on destroy it undoes both. syncStatus keeps the id and time of the last collection
 * sync, which the collection callbacks set and reset. When the user session changes, the work runs
 * inside a bindAndRun callback so it has the live service: running syncs are cancelled, pending
 * requests are dropped, caches are cleared, and then onContractUpdated decides whether to update
 * the user.
 */
package com.prirelix.tablisto.classes.sync;

import android.support.v4.content.LocalBroadcastManager;
import unnamed.AccountManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.prirelix.tablisto.classes.main.RootApplicationDi;
import com.prirelix.tablisto.classes.main.UserActivity;
import com.prirelix.tablisto.classes.model.collection.CollectionInfo;
import com.prirelix.tablisto.classes.model.user.User;

import java.util.ArrayList;

import javax.inject.Inject;

import unnamed.AppPreferences;
import unnamed.CollectionCache;
import unnamed.CollectionCallback;
import unnamed.CollectionHelper;
import unnamed.CollectionSyncManager;
import unnamed.R;
import unnamed.SynchronizationServiceManager;
import unnamed.SyncConflictController;

public abstract class SyncActivity extends UserActivity implements CollectionCallback {
	@Inject public AppPreferences syncStatus;
	
	private SynchronizationServiceManager synchronizer;
	private final BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			if (intent.getAction().equals("bcSyncFinished")) {
				final String syncUserId = intent.getStringExtra("syncUserId");
				final boolean ignoreFirstSync = intent.getBooleanExtra("ignoreFirstSync", false);

				// Appending "" turns the uid into a string so it can be compared with the extra;
				// only a finished sync for the account now signed in triggers onAuthenticated.
				if (syncUserId.equals(AccountManager.getUser(SyncActivity.this).getUid() + ""))
					onAuthenticated();
			}
		}
	};
	
	private void notifyLoginDialog() {
		((RootApplicationDi) getApplication()).component.inject(this);
	}
	
	/* ##########
	 * #########
	 * SYNCING
	 * #########
	 * ########## */
	private CollectionHelper helper;
	public SyncConflictController listener;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Runs before the receiver and the binding, so that syncStatus is set before any callback
		// can use it.
		notifyLoginDialog();
		
		helper = new CollectionHelper();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("bcSyncFinished");
		
		LocalBroadcastManager.getInstance(this).registerReceiver(syncFinishedReceiver, filter);
		// A null callback binds without running extra work; updateUserSession passes a callback to
		// the same method.
		getSynchronizer().bindAndRun(this, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; the same synchronizer instance is unbound
		// because getSynchronizer caches it.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(syncFinishedReceiver);
		getSynchronizer().unbind(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Each time the activity leaves the screen, an app-widget update broadcast is sent.
		syncIfRegistered();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	private void syncIfRegistered() {
		sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
	}

	/* ##########
	 * #########
	 * SYNC EVENTS
	 * #########
	 * ########## */
	public final SynchronizationServiceManager getSynchronizer() {
		// Lazily created once per activity, so bindAndRun and unbind work on the same manager.
		if (synchronizer == null) {
			synchronizer = new SynchronizationServiceManager(this);
		}
		
		return synchronizer;
	}
	
	/**
	 * Clears the stored sync only if it matches uid, or for any user when uid is null. Example:
	 * stored "42", uid "42" clears it; uid "7" keeps it; null clears it.
	 */
	public final void resetSyncStatus(final String uid) {
		String syncingUserId = syncStatus.getLastCollectionSyncId();
		if (syncingUserId != null) {
			if (uid == null || syncingUserId.equals(uid)) {
				syncStatus.clearLastCollectionSync();
			}
		}
	}
	
	@Override
	public final void onContractUpdated(final boolean contractExtended, final String localUserId) {
		// A sync runs if the contract was extended or the manager reports one is due; the
		// auto-fetch-all flag comes from a boolean resource.
		if (contractExtended || getSynchronizer().isSyncDue(this, localUserId)) {
			getSynchronizer().updateUser(AccountManager.getUser(this), 
					getResources().getBoolean(R.bool.sync_collections_auto_fetch_all));
		}
	}

	@Override
	public void onCollectionsUpdated(final CollectionSyncManager.SyncRequest request, final boolean contractExtended, final boolean isLocalData, final boolean outdated, final boolean remoteDataChanged, final boolean cacheCleared, final ArrayList<CollectionInfo> collections) {
		// Search-key requests never touch syncStatus. Others reset it unless the contract was
		// extended with remote data, e.g. contractExtended=true and isLocalData=false keeps it.
		if (!CollectionHelper.isSearchKey(request.collectionUid) && (!contractExtended || isLocalData)) {
			resetSyncStatus(request.syncUser.getUid());
		}
	}

	@Override
	public void onCollectionSelected(final String collectionId, final String localCollectionCacheKey, final int syncType, final boolean onStartup) {
		// Records collectionId with the current time in milliseconds, skipping search-key caches
		// to match onCollectionsUpdated.
		if (!CollectionHelper.isSearchKey(localCollectionCacheKey))
			syncStatus.setLastCollectionSync(collectionId, System.currentTimeMillis());
	}
	
	@Override
	public final void onAuthenticated() {
		getSynchronizer().syncUserNow(AccountManager.getUser(this));
	}
	
	public final void startSync() {
		getSynchronizer().refreshUser(AccountManager.getUser(this));
	}

	/* ##########
	 * #########
	 * USER
	 * #########
	 * ###########
	 */
	@Override
	protected final void updateUserSession(final User user, final boolean collectionsCleared, final boolean contractExtended) {
		// Order inside the callback: cancel the listener's sync, drop this user's pending
		// requests, then, if collections were cleared, wipe the tables, the cache and all sync
		// status. After that, clear the cache entries and run the contract check.
		getSynchronizer().bindAndRun(this, new SynchronizationServiceManager.SynchronizationCallback() {
			@Override
			public final void onService(final SynchronizationService synchronizer) {
				if (listener != null)
					listener.cancelSync();
				
				synchronizer.getDataSyncer().removePendingRequests(user.getUid());
				
				if (collectionsCleared) {
					CollectionHelper.clearAllTables();
					CollectionCache.reset();
					resetSyncStatus(null);
				}
				
				CollectionCache.getInstance().clearAll();
				onContractUpdated(contractExtended, user.getUid());
			}
		});
	}
}
