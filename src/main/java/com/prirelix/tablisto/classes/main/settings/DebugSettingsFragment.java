/*
 * Shows a debug preference screen with two actions: deleting every reading state and sync state,
 * and starting a data sync through the host activity. The sync preference's summary combines two
 * counts, each loaded by its own AsyncTask. Each task rebuilds the whole summary from the two
 * shared text fields, so whichever finishes last shows both results. Click actions run on plain
 * threads and post their toasts back to the UI thread through the activity.
 */
package com.prirelix.tablisto.classes.main.settings;

import unnamed.R;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.view.Gravity;
import android.widget.Toast;

import com.j256.ormlite.stmt.QueryBuilder;
import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.DocumentReadingState;
import com.prirelix.tablisto.classes.model.SyncState;
import com.prirelix.tablisto.classes.syncable.SyncDataService;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.List;

import unnamed.AppConfig;
import unnamed.ConflictResolverListener;
import unnamed.DocumentReadingStateDao;
import unnamed.SyncStateDao;
import unnamed.AccountManager;

public class DebugSettingsFragment extends PreferenceFragment {
    /**
     * DebugSettingsActivity uses this as the tag when it adds the fragment.
     */
    public static final String TAG = DebugSettingsFragment.class.getSimpleName();

    /**
     * Holds the current text of the first summary line. It is either a placeholder or a result,
     * and both tasks read it when rebuilding the summary.
     */
    private String totalReadingStatesText = "";

    /**
     * Holds the current text of the second summary line. It is shared with both tasks in the same
     * way as the field above.
     */
    private String unsyncedCountText = "";

    /**
     * The pattern contains only hours, minutes and seconds, so the last sync date is shown as a
     * time of day with no calendar date.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    /**
     * Posted with runOnUiThread from worker threads. It calls getActivity only when it runs, so
     * the fragment must still be attached at that point.
     */
    private final Runnable successAction = new Runnable() {
        @Override
        public final void run() {
            Toast.makeText(
                    DebugSettingsFragment.this.getActivity().getApplicationContext(),
                    "Action succeeded",
                    Toast.LENGTH_SHORT
            ).show();
        }
    };

    private final Runnable failureAction = new Runnable() {
        @Override
        public final void run() {
            Toast.makeText(
                    DebugSettingsFragment.this.getActivity().getApplicationContext(),
                    "Action failed",
                    Toast.LENGTH_SHORT
            ).show();
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both keys looked up below must exist in this XML. findPreference returns null for a
        // missing key, and the listener call would then throw a NullPointerException.
        this.addPreferencesFromResource(R.xml.settings_debug);

        final Preference deleteAll = this.findPreference("debug_reading_state_removeall");
        deleteAll.setOnPreferenceClickListener(this.deleteAllListener);

        final Preference refreshSync = this.findPreference("debug_start_data_sync");
        refreshSync.setOnPreferenceClickListener(this.syncListener);

        // The summary is computed once, when the fragment is created.
        this.updateSummaries();
    }

    /**
     * With no logged-in user it shows an error and starts no queries. Otherwise it writes
     * placeholder lines plus optional error and sync-time lines, then starts two background
     * queries. Each query replaces its own line when it finishes.
     */
    public final void updateSummaries() {
        final Preference pref = this.findPreference("debug_start_data_sync");
        if (AccountManager.getUser(this.getActivity()) == null) {
            pref.setSummary("Error: Login first.");
        } else {
            this.totalReadingStatesText = "Number of total ReadingStates: Calculating...";
            this.unsyncedCountText = "Number of unsynced objects: Calculating...";

            // number of total reading states
            AsyncTask<DebugSettingsFragment, Void, List<DocumentReadingState>> readingStateCountTask = null;
            AsyncTask<DebugSettingsFragment, Void, List<SyncState>> unsyncedTask = null;

            final String errorText;
            // A null value and an empty string both give no extra line.
            if (SyncDataService.currentSyncUserId != null
                    && !SyncDataService.currentSyncUserId.isEmpty()) {
                errorText = "\nLast error:" + SyncDataService.currentSyncUserId;
            } else {
                errorText = "";
            }

            final String syncDateText;
            // With no recorded sync date the line is left out.
            if (SyncDataService.lastSyncDate == null) {
                syncDateText = "";
            } else {
                syncDateText = "\nLast succesful sync date: " + this.timeFormat
                        .format(SyncDataService.lastSyncDate);
            }

            pref.setSummary(
                    this.totalReadingStatesText + "\n"
                    + this.unsyncedCountText + errorText + syncDateText
            );

            // doInBackground runs the query on a background thread. onPostExecute runs on the UI
            // thread, which is where setSummary is called.
            readingStateCountTask = new AsyncTask<DebugSettingsFragment, Void, List<DocumentReadingState>>() {
                @Override
                protected final List<DocumentReadingState> doInBackground(final DebugSettingsFragment... params) {
                    return this.loadReadingStates();
                }

                @Override
                protected final void onPostExecute(final List<DocumentReadingState> result) {
                    this.onReadingStatesLoaded(result);
                }

                private List<DocumentReadingState> loadReadingStates() {
                    // This stays null if the query throws SQLException. onReadingStatesLoaded
                    // treats null as "keep the placeholder".
                    List<DocumentReadingState> results = null;

                    // load only reading states from current sync-user
                    final QueryBuilder<SyncState, String> syncQuery = DatabaseManager.getHelper()
                            .getSyncStateDao().queryBuilder();
                    try {
                        // Restricts the sync states to those whose syncUserUID equals the current
                        // user's uid.
                        syncQuery.where().eq("syncUserUID",
                                AccountManager.getUser(DebugSettingsFragment.this.getActivity()).getUid());

                        final DocumentReadingStateDao dao = DatabaseManager.getHelper()
                                .getDocumentReadingStateDao();
                        final QueryBuilder<DocumentReadingState, String> builder = dao.queryBuilder();


                        // The ORMLite join matches reading-state rows to the filtered sync-state
                        // rows through the foreign field that links the two tables. As a result,
                        // only reading states tied to this user's sync states are counted.
                        results = builder.join(syncQuery).query();
                    } catch (final SQLException e) {
                        e.printStackTrace();
                    }

                    return results;
                }

                private void onReadingStatesLoaded(final List<DocumentReadingState> results) {
                    // A null result means the query failed, so the "Calculating..." text stays.
                    if (results != null) {
                        // For example, 12 joined rows give "Number of total ReadingStates: 12".
                        DebugSettingsFragment.this.totalReadingStatesText = "Number of total ReadingStates: " + results.size();

                        // The summary is rebuilt using the other field's current value, whether
                        // that is still the placeholder or already a count.
                        pref.setSummary(DebugSettingsFragment.this.totalReadingStatesText + "\n"
                                        + DebugSettingsFragment.this.unsyncedCountText + errorText + syncDateText);
                    }
                }
            };

            // The fragment passed here is not read by doInBackground. With the default executor on
            // API 11 and later, the two tasks run one after the other.
            readingStateCountTask.execute(this);

            unsyncedTask = new AsyncTask<DebugSettingsFragment, Void, List<SyncState>>() {
                @Override
                protected final List<SyncState> doInBackground(final DebugSettingsFragment... params) {
                    return this.loadUnsyncedStates();
                }

                @Override
                protected final void onPostExecute(final List<SyncState> result) {
                    this.onUnsyncedLoaded(result);
                }

                private List<SyncState> loadUnsyncedStates() {
                    final QueryBuilder<SyncState, String> builder = DatabaseManager
                            .getHelper().getSyncStateDao().queryBuilder();

                    List<SyncState> results = null;
                    try {
                        // Counts sync states whose syncStatus is 2 or 3. This query has no user
                        // filter, unlike the reading-state count.
                        results = builder.where()
                                .eq("syncStatus", (short) 2)
                                .or().eq("syncStatus", (short) 3).query();
                    } catch (final SQLException e) {
                        e.printStackTrace();
                    }

                    return results;
                }

                private void onUnsyncedLoaded(final List<SyncState> results) {
                    if (results != null) {
                        // For example, 3 matching rows give "Number of unsynced objects: 3".
                        DebugSettingsFragment.this.unsyncedCountText = "Number of unsynced objects: " + results.size();

                        pref.setSummary(DebugSettingsFragment.this.totalReadingStatesText + "\n"
                                        + DebugSettingsFragment.this.unsyncedCountText + errorText + syncDateText);
                    }
                }
            };

            unsyncedTask.execute(this);
        }
    }

    private final OnPreferenceClickListener deleteAllListener
            = new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            // The deletes run on a new thread so database work stays off the UI thread.
            final Thread th = new Thread(new Runnable() {
                @Override
                public final void run() {
                    // delete all reading states

                    final DocumentReadingStateDao readingStateDao = DatabaseManager
                            .getHelper().getDocumentReadingStateDao();
                    try {
                        // A delete builder with no where clause removes every row in the table.
                        readingStateDao.deleteBuilder().delete();
                    } catch (final SQLException e) {
                        // After this failure the method carries on and still clears the sync
                        // table. A failure toast followed by a success toast can therefore both
                        // appear.
                        DebugSettingsFragment.this.getActivity()
                                .runOnUiThread(
                                        DebugSettingsFragment.this.failureAction
                                );
                    }

                    // clear sync table...
                    final SyncStateDao syncDao = DatabaseManager
                            .getHelper().getSyncStateDao();
                    try {
                        // Clears the sync table for all users, not only the current one.
                        syncDao.deleteBuilder().delete();

                        // The success toast is posted only when the second delete succeeds. It is
                        // posted before the activity is finished.
                        DebugSettingsFragment.this.getActivity()
                                .runOnUiThread(
                                        DebugSettingsFragment.this.successAction
                                );

                        // close the debug settings
                        DebugSettingsFragment.this.getActivity().finish();
                    } catch (final SQLException e) {
                        DebugSettingsFragment.this.getActivity()
                                .runOnUiThread(
                                        DebugSettingsFragment.this.failureAction
                                );
                    }
                }
            });

            th.start();
            // Returning true marks the click as handled.
            return true;
        }
    };

    private final OnPreferenceClickListener syncListener
            = new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            final Thread th = new Thread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        // getUser is called again below to build the arguments. Only a non-null
                        // first result leads into the conflict call.
                        if (AccountManager.getUser(DebugSettingsFragment.this.getActivity()) != null) {
                            ((ConflictResolverListener) DebugSettingsFragment.this
                                    .getActivity())
                                    .onUserConflict(AccountManager.getUser(DebugSettingsFragment.this
                                            .getActivity()), AppConfig.getAndroidId(), AppConfig
                                            .getDeviceDescription());
                        } else {
                            // toasts have to be created on the UI thread
                            DebugSettingsFragment.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final Toast toast = Toast.makeText(
                                            DebugSettingsFragment.this.getActivity()
                                                    .getApplicationContext(),
                                            "Please login first.",
                                            Toast.LENGTH_SHORT
                                    );
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            });
                        }
                    } catch (final Exception e) {
                        // Read here so the Runnable can capture it. A null message appears in the
                        // toast as the text "null" through string concatenation.
                        final String message = e.getMessage();
                        DebugSettingsFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final Toast toast = Toast.makeText(
                                        DebugSettingsFragment.this.getActivity()
                                                .getApplicationContext(),
                                        "Error starting data sync: " + message,
                                        Toast.LENGTH_SHORT
                                );
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        });
                    }
                }
            });
            th.start();

            return true;
        }
    };
}
