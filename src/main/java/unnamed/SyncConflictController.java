/*
 * Connects an activity to the sync data service and relays traffic both ways. The constructor
 * binds to the service; until the connection callback arrives, a user sync request is held in
 * pendingRequest and replayed once bound, while resolutions and cancels are simply dropped if no
 * binder is present. Service responses arrive as local broadcasts on one action, which the
 * receiver turns into a conflict dialog, a results callback on the activity, or a dialog
 * dismissal. Callers must call registerReceiver before responses are expected, and
 * unregisterReceiver and unbindSyncService when finished.
 */
package unnamed;

import android.support.v4.content.LocalBroadcastManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;

import com.prirelix.tablisto.classes.dialogs.SimpleChoiceDialogFragment;
import com.prirelix.tablisto.classes.main.settings.DebugSettingsFragment;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.syncable.SyncConflictResolverDialogFragment;
import com.prirelix.tablisto.classes.syncable.SyncDataService;

import java.util.HashMap;

/**
 * The class which handles intercommunication between an activity and {@link SyncDataService}
 */
public class SyncConflictController {
    private final Class ownerClass = SyncConflictController.class;

    private final FragmentActivity activity;
    private final SyncResultReceiver resultReceiver = new SyncResultReceiver();
    private boolean isServiceBound = false;
    /**
     * Set while a bindService call is outstanding so a second call to bindSyncService before the
     * connection arrives does not bind twice.
     */
    private boolean isBinding = false;
    /**
     * Holds only the latest request made before binding; a second queueUserSync call in that
     * window replaces the first.
     */
    private PendingSyncRequest pendingRequest = null;

    private SyncDataService.SyncDataBinder syncService = null;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the running service through its service field, which the other
            // methods use.
            syncService = (SyncDataService.SyncDataBinder) service;
            isServiceBound = true;
            isBinding = false;

            // Replays the request stored while unbound; queueUserSync then clears pendingRequest
            // because the binder is now present.
            if (pendingRequest != null) {
                queueUserSync(pendingRequest.user, pendingRequest.firstName, pendingRequest.secondName, pendingRequest.flag);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // After a disconnect, setResolution and cancelSync do nothing because both check the
            // binder.
            isServiceBound = false;
            syncService = null;
        }
    };

    private void bindSyncService() {
        if (!isServiceBound && !isBinding) {
            isBinding = true;
            Intent intent = new Intent(activity, SyncDataService.class);
            // BIND_AUTO_CREATE starts the service if needed; the connection callback arrives
            // later, so callers cannot rely on the binder right after construction.
            activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Public constructor for taking in activity reference context and calling bindSyncService
     *
     * @param activity FragmentActivity activity context of parent activity
     */
    public SyncConflictController(FragmentActivity activity) {
        try {
            this.activity = activity;
            this.bindSyncService();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + "ISyncConflictResolverActivity");
        }
    }

    /**
     * Unregisters the sync result receiver.
     */
    public final void unregisterReceiver() {
        if (resultReceiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(resultReceiver);
        }
    }

    /**
     * Registers the sync result receiver for sync data service responses.
     */
    public final void registerReceiver() {
        // Local broadcasts stay inside the app process, and only intents with this action reach
        // the receiver.
        LocalBroadcastManager.getInstance(activity).registerReceiver(resultReceiver, new IntentFilter("com.prirelix.tablisto.intent.action.ACTION_RESP_SYNC_DATA_SERVICE"));
    }

    public final void unbindSyncService() {
        // unbindService throws when the connection is not bound, so the exception is swallowed and
        // the fields below are still reset.
        try {
            activity.unbindService(serviceConnection);
        } catch (Exception e) {
            // Ignore
        }
        isServiceBound = false;
        isBinding = false;
        syncService = null;
        // Cleared so a later connection callback has nothing to replay.
        pendingRequest = null;
    }

    public final void queueUserSync(User user, String firstName, String secondName, boolean extraQueue) {
        // Both conditions are checked because onServiceConnected sets the binder and the flag
        // together but a disconnect clears them.
        if (!isServiceBound || syncService == null) {
            // Sync service is not bound yet - resolve this User after binding
            pendingRequest = new PendingSyncRequest(user, firstName, secondName, extraQueue);
        } else {
            AppPreferences pref = new AppPreferences(activity);
            // When either preference is off the sync is not started, yet the request is still
            // discarded below rather than kept.
            if (pref.isReadingStateSyncEnabled() && pref.isEanExtrasUpgradeDone()) {
                syncService.service.startSyncProcess(user, firstName, secondName, extraQueue);
            }
            pendingRequest = null;
        }
    }

    /**
     * The resolution reaches the service only while bound; otherwise it is silently lost.
     */
    public final void setResolution(int resolution) {
        if (isServiceBound && syncService != null) {
            syncService.service.updateProgress(resolution);
        }
    }

    public final void cancelSync() {
        if (isServiceBound && syncService != null) {
            syncService.service.resetSync();
        }
    }

    /**
     * Method to call DialogFragment window showing conflict options to the user
     *
     * @param simpleClassName conflicting class simplename
     * @param conflictType    int representing conflict type, 0, 2 or 3, anything else is unknown
     */
    private void showConflictDialog(String simpleClassName, int conflictType) {

        String conflictMessage = "";
        // The conflict type chooses the message, for example type 2 uses the uu string with
        // [simpleClassName] replaced by the class name; a missing extra gives -1 and falls to the
        // unknown message.
        switch (conflictType) {
            case 0:
                conflictMessage = activity.getString(R.string.message_data_sync_conflict_du).replace("[simpleClassName]", simpleClassName);
                break;
            case 2:
                conflictMessage = activity.getString(R.string.message_data_sync_conflict_uu).replace("[simpleClassName]", simpleClassName);
                break;
            case 3:
                conflictMessage = activity.getString(R.string.message_data_sync_conflict_ud).replace("[simpleClassName]", simpleClassName);
                break;
            default:
                conflictMessage = activity.getString(R.string.message_data_sync_conflict_unknown).replace("[simpleClassName]", simpleClassName);
                break;
        }

        // The two button labels give the user the choice of keeping the device copy or the server
        // copy.
        SyncConflictResolverDialogFragment dialog = SyncConflictResolverDialogFragment.newInstance(
                activity.getString(R.string.message_data_sync_conflict_title).replace("[simpleClassName]", simpleClassName),
                conflictMessage,
                activity.getString(R.string.message_data_sync_button_from_device),
                activity.getString(R.string.message_data_sync_button_from_server));
        dialog.show(activity.getSupportFragmentManager(), SimpleChoiceDialogFragment.CHOICE_DIALOG_TAG);
    }

    /**
     * Dismiss sync conflict resolver dialog fragment if visible
     */
    private void dismissConflictDialog() {
        SyncConflictResolverDialogFragment firstChoiceDialogFragment =
                (SyncConflictResolverDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(
                        SyncConflictResolverDialogFragment.TAG);
        if (firstChoiceDialogFragment != null) {
            // dismiss is called only when the fragment still has a dialog attached.
            if (firstChoiceDialogFragment.getDialog() != null) {
                firstChoiceDialogFragment.dismiss();
            }
        }
    }

    final class SyncResultReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {

            // 1: a conflict needs resolving; 2 and 3 carry results, 3 also closes the conflict dialog
            int actionType = intent.getIntExtra("actionType", -1);
            if (actionType == 1) {
                String simpleClassName = intent.getStringExtra("EXTRA_BROADCAST_CLASS_NAME");
                int conflictType = intent.getIntExtra("EXTRA_BROADCAST_CONFLICT_TYPE", -1);
                showConflictDialog(simpleClassName, conflictType);

            }
            else if (actionType == 2 ||
                    actionType == 3) {
                // Results are forwarded only when both extras are present, and the activity must
                // implement ConflictResolverListener or the cast throws; only the add and edit map
                // is handed on.
                if (intent.hasExtra("EXTRA_RESULT_HASHMAP_ADD_EDIT") && intent.hasExtra("EXTRA_RESULT_HASHMAP_DELETE")) {
                    ConflictResolverListener resolverListener = (ConflictResolverListener) activity;
                    HashMap<String, Class<?>> addedAndEdited = (HashMap<String, Class<?>>) intent.getExtras().get("EXTRA_RESULT_HASHMAP_ADD_EDIT");
                    intent.getExtras().get("EXTRA_RESULT_HASHMAP_DELETE");
                    resolverListener.onResultsReceived(addedAndEdited);
                }
            }

            // Type 3 first delivers any results above, then closes the open conflict dialog.
            if (actionType == 3) {
                dismissConflictDialog();
            }

            // The debug settings fragment is looked up through the platform fragment manager, not
            // the support one, and its summaries are refreshed after every broadcast, whatever the
            // action type.
            DebugSettingsFragment settingsFragment =
            (DebugSettingsFragment) activity.getFragmentManager().findFragmentByTag(DebugSettingsFragment.TAG);

            if (settingsFragment != null) {
                if (settingsFragment != null) {
                    settingsFragment.updateSummaries();
                }
            }
        }
    }

    /**
     * Keeps the arguments of a queueUserSync call made before binding; flag carries the extraQueue
     * value.
     */
    final class PendingSyncRequest {
        final User user;
        final String firstName;
        final String secondName;
        final boolean flag;

        public PendingSyncRequest(User user, String firstName, String secondName, boolean flag) {
            this.user = user;
            this.firstName = firstName;
            this.secondName = secondName;
            this.flag = flag;
        }
    }

}
