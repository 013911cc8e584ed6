package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.sync.SynchronizationService;

/**
 * A silent licence sync for the current user, started by a push message. The callback gets the
 * push intent back once the sync has ended, was skipped, or could not start.
 */
public final class LicenseSyncTask implements UserSyncListener {

	public interface Callback {
		void onSyncComplete(Intent intent);
	}

	private final Context context;
	private final Callback callback;
	private final Intent intent;
	private SynchronizationServiceManager serviceManager;
	private SyncManager syncManager;
	private boolean completed;

	public LicenseSyncTask(Context context, Callback callback, Intent intent) {
		this.context = context;
		this.callback = callback;
		this.intent = intent;
	}

	public final void start() {
		serviceManager = new SynchronizationServiceManager(context);
		serviceManager.bindAndRun(context, new SynchronizationServiceManager.SynchronizationCallback() {
			@Override
			public final void onService(SynchronizationService service) {
				syncManager = service.getFirstSyncManager();
				syncManager.addListener(LicenseSyncTask.this);
				// A sync that is already running ends with onUserUpdated as well.
				if (!syncManager.startSync(AccountManager.getUser(context), false) && !syncManager.running.get()) {
					complete();
				}
			}
		});
	}

	/**
	 * Posted, because the sync manager is still walking its listener list when it calls back.
	 */
	private void complete() {
		if (!completed) {
			completed = true;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public final void run() {
					if (syncManager != null) {
						syncManager.removeListener(LicenseSyncTask.this);
					}
					serviceManager.unbind(context);
					callback.onSyncComplete(intent);
				}
			});
		}
	}

	@Override
	public final void onUserSelected(User user) {
	}

	@Override
	public final void onUserUpdated(User updatedUser, boolean isManualSync) {
		complete();
	}

	@Override
	public final void onRefresh() {
	}

	@Override
	public final void onClear() {
		// The sync was skipped (a first sync waits for the user's choice of period).
		complete();
	}
}
