/*
 * Downloads server objects for a set of classes in numbered batches, caches each batch as a .sync
 * file, then parses, conflict-checks and commits the cached data. Control runs as a callback
 * chain: startSync calls requestBatch, whose response goes to handleBatchResponse, which requests
 * the next batch or the next class, or calls dispatchSync once the last class is done.
 * dispatchSync follows a pass with doDelete false by a deletion pass over
 * syncCallback.registeredClasses. After the deletion pass, runSyncTask parses both passes' files
 * off the main thread through parseDownloadedData, parseSyncFile and checkConflicts, commits
 * through commitParsedData and hands the outcome to processChanges. The cache directory on disk is
 * the state shared between the download and parse stages, and reportError clears it before
 * reporting a failure.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.os.AsyncTask;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.prirelix.tablisto.classes.database.DatabaseHelper;
import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.ISyncable;
import com.prirelix.tablisto.classes.model.SyncState;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.syncable.SyncDataService;

import java.io.File;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SyncOrchestrator extends BaseSyncTask {

    /** The owner class */
    private final Class ownerClass = SyncOrchestrator.class;

    // ======================================================================
    // Startup & constructor
    // ======================================================================

    public SyncOrchestrator(DataSyncManager syncCallback,
                        SyncDataService syncService,
                        DatabaseHelper databaseHelper,
                        ExecutorService executor) {
        // The four collaborators are fields inherited from BaseSyncTask; every later step reads
        // them, so they must be set before startSync.
        this.syncService = syncService;
        this.databaseHelper = databaseHelper;
        this.syncCallback = syncCallback;
        this.executor = executor;
    }

    /** Starts fetching the objects of the given classes from the server, batch by batch. */
    public final void startSync(User user, String duid, boolean doDelete, boolean ignoreTimestamp, TreeMap<String, String> classNameMap) {
        // Copied because handleBatchResponse removes each finished class from this map; the
        // caller's map stays untouched, and this one copy is shared by the whole batch chain.
        TreeMap<String, String> fetchClassNameMap = new TreeMap<>(classNameMap);
        String startTimestamp = null;
        int retries = 0;
        int batchIndex = 0;
        // A null timestamp makes requestBatch read the stored one unless ignoreTimestamp is set;
        // retries and batchIndex start at 0 for the first class.
        requestBatch(user, duid, fetchClassNameMap, startTimestamp, ignoreTimestamp, doDelete, retries, batchIndex);
    }

    /**
     * Requests a batch for a specific class name.
     * If startTimestamp is null, the last seen timestamp for this class name (if any) will be used
     *
     * @param startTimestamp if null and ignoreTimestamp is false, the timestamp is fetched from the database
     *      (0 if there has been no previous sync for this class).
     */
    private void requestBatch(final User user,
                              final String duid,
                              final TreeMap<String, String> classNameMap,
                              String startTimestamp,
                              boolean ignoreTimestamp,
                              final boolean doDelete,
                              final int retries,
                              final int batchIndex) {
        // TreeMap keys are sorted, so classes are fetched in class-name order; the map must not be
        // empty or firstKey throws.
        final String className = classNameMap.firstKey();
        if (startTimestamp == null && !ignoreTimestamp) {
            try {
                // The long is turned into a string, so a class that was never synced before sends
                // "0".
                startTimestamp = "" + getLastSyncTimestamp(className, user.getUid());
            } catch (Exception ex) {
                String error = "Error parsing timestamp: "+ex;
                reportError(error);
                ACRA.getErrorReporter().handleSilentException(ex);
                return;
            }
        }
        // Kept in a final copy so the anonymous task can pass it on; retries and later batches
        // reuse it instead of rereading the database, so all batches of one class share one start
        // timestamp.
        final String resolvedTimestamp = startTimestamp;

        //build the request params
        ArrayMap params = new ArrayMap();
        TaskManager.addCommonParams(syncService, params, user);
        params.put("uid", user.getUid());
        params.put("duid", duid);
        params.put("appgroup", ""
                + syncService.getResources().getInteger(
                R.integer.ym_app_group_id));
        params.put("deleted", doDelete ? "1" : "0");
        params.put("bi", String.valueOf(batchIndex));
        // With ignoreTimestamp no ts parameter is sent at all, rather than 0.
        if (!ignoreTimestamp) {
            params.put("ts", startTimestamp);
        }

        String urlBase = AppConfig.configProperties.getProperty(
                "url_api_exchange");
        String exchangePath = AppConfig.configProperties.getProperty(
                "path_sync_fetch_objects_request");
        String objectName = classNameMap.get(className);
        // The map's value is the server-side object name; it fills the [objectName] placeholder of
        // the configured path and also names the cache files.
        exchangePath = exchangePath.replace("[objectName]", objectName);

        //create the request
        ServerRequest request = new ServerRequest(params, urlBase + exchangePath);

        // The request runs asynchronously and handleBatchResponse runs later from the task's
        // callback, so this method returns before any data arrives.
        TaskManager.getInstance().executeTask(new ApiRequestTask() {
            @Override
            protected void onResult(ServerRequest request) {
                // A missing request is passed on as a null response, which handleBatchResponse
                // treats as a failed batch.
                JSONObject response = request != null ? request.jsonResponse : null;
                handleBatchResponse(user, duid, classNameMap, resolvedTimestamp, ignoreTimestamp, doDelete, retries, batchIndex, response, className);
            }

            @Override
            protected void onRequestCancelled(ServerRequest request) {
                // A cancelled request goes down the same path, so it is retried or, when the sync
                // is stopped, reported as cancelled.
                onResult(request);
            }
        },request);
    }

    /**
     * Returns the newest sync timestamp stored for the given class and user,
     * 0 if there is none or on error.
     */
    private long getLastSyncTimestamp(String className, String userUid) {
        try {
            Class targetClass = Class.forName(className);
            long updatedLong;
            try {
                // orderBy with false sorts syncUpdatedTimestamp descending, so the first row is
                // this user's newest sync state; the join with the target class's query builder
                // limits it to rows tied to that class.
                QueryBuilder<SyncState, String> builder = databaseHelper.getSyncStateDao().queryBuilder();
                builder.orderBy("syncUpdatedTimestamp", false).where().eq("syncUserUID", userUid);
                SyncState state = builder.join(databaseHelper.getDao(targetClass).queryBuilder()).queryForFirst();
                if (state != null) {
                    updatedLong = state.getUpdatedLong();
                } else {
                    updatedLong = 0L;
                }
            } catch (SQLException e) {
                ACRA.getErrorReporter().handleSilentException(e);
                updatedLong = 0L;
            }
            return updatedLong;
        } catch (ClassNotFoundException e) {
            ACRA.getErrorReporter().handleSilentException(e);
            return 0L;
        }
    }

    /**
     * Caches one batch response and picks the next step: the next batch of the same class, the
     * first batch of the next class, or dispatchSync after the last class. A failed batch is
     * retried with the same batchIndex while retries is below 3, so with retries counting 0, 1, 2
     * and 3 a batch gets four requests before "Max retries reached" is reported.
     */
    protected final void handleBatchResponse(final User user, final String duid, final TreeMap<String, String> classNameMap, final String startTimestamp, final boolean ignoreTimestamp, final boolean doDelete, final int retries, final int batchIndex, final JSONObject response, final String className) {
        //write to file
        File outputFile = new File(AppConfig.getCachedSyncResponsesPath(), (doDelete ? "delete_" : "update_") + classNameMap.get(className) + "_" + batchIndex + ".sync");
        boolean success = false;
        try {
            // A stopped sync, a null response or any status other than OK leaves success false; a
            // missing status, returned or hasMore key throws JSONException, which the catch below
            // treats as a failure.
            if (!syncCallback.isStopped() && response != null && "OK".equals(response.getString("status"))) {
                if (response.getInt("returned") > 0) {
                    success = writeJsonToFile(response, outputFile);
                } else {
                    success = true; //no results
                }
                if (success) {
                    // The next batch resets retries to 0 and keeps the same start timestamp; only
                    // batchIndex advances.
                    if (response.getBoolean("hasMore")) {
                        //get the next batch
                        requestBatch(user, duid, classNameMap, startTimestamp,
                                ignoreTimestamp, doDelete, 0, batchIndex+1);
                    } else {
                        if (classNameMap.size()>1) {
                            //get the next class name
                            classNameMap.remove(className);
                            // Removing the finished class makes the next one the firstKey for
                            // requestBatch, and the null timestamp makes it read that class's own
                            // stored timestamp.
                            requestBatch(user, duid, classNameMap, null,
                                    ignoreTimestamp, doDelete, 0, 0);
                        } else {
                            // At this point the map holds only the last class; dispatchSync
                            // ignores it and starts again from registeredClasses.
                            dispatchSync(user, duid, doDelete, ignoreTimestamp, classNameMap);
                        }
                    }
                }
            }
        } catch (Exception e) {
            success = false;
            ACRA.getErrorReporter().handleSilentException(e);
        }

        if (!success) {
            // Stopping takes precedence over retrying, so a stopped sync ends here with one
            // report.
            if (syncCallback.isStopped()) {
                reportError("Cancelled");
            } else if (retries < 3) {
                // A partly written file from the failed try is removed before the same batch is
                // requested again.
                outputFile.delete();
                requestBatch(user, duid, classNameMap, startTimestamp, ignoreTimestamp, doDelete, retries+1, batchIndex);
            } else {
                String error = "Max retries reached on className " + className + " and batchIndex " + batchIndex + " with doDelete " + doDelete;
                reportError(error);
            }
        }
    }

    /**
     * Writes the specified JSONObject to the specified file
     *
     * @param jsonObject the jsonObject
     * @param output the output file
     *
     * @return true if successful
     */
    private static boolean writeJsonToFile(JSONObject jsonObject, File output) {
        // mkdirs creates any missing directories of the cache path, which is needed on the first
        // write.
        if (!output.getParentFile().exists()) {
            output.getParentFile().mkdirs();
        }
        String json = jsonObject.toString();
        // Android's org.json returns null from toString when the object can't be encoded, so an
        // empty file is written instead.
        if (json == null) {
            json = "";
        }
        try {
            byte[] data = json.getBytes("UTF-8");
            return FileUtils.writeBytes(output, data);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** After the updates, fetches the deletions of all registered classes; after those, processes the downloaded files. */
    private void dispatchSync(User user, String duid, boolean doDelete, boolean ignoreTimestamp, TreeMap<String, String> classNameMap) {
        if (!doDelete) {
            // After an update pass, the deletion pass starts from a fresh copy of every registered
            // class, not only the classes of the update pass.
            TreeMap<String, String> enrolledClasses =
                    new TreeMap<>(syncCallback.registeredClasses);
            startSync(user, duid, true, ignoreTimestamp, enrolledClasses);
        } else {
            // Parsing covers every registered class and both the update and the delete files left
            // in the cache.
            runSyncTask(user, duid, new TreeMap<String, String>(syncCallback.registeredClasses));
        }
    }

    /** Parses and commits the downloaded data in the background. */
    private void runSyncTask(final User user, final String duid, final TreeMap<String, String> classNameMap) {
        AsyncTask<Object, Object, SyncChanges> task = new AsyncTask<Object, Object, SyncChanges>() {
            @Override protected SyncChanges doInBackground(Object[] params) {
                return runInBackground();
            }
            @Override protected void onPostExecute(SyncChanges result) {
                handleResult(result);
            }

            private SyncChanges runInBackground() {
                SyncChanges emptySyncChanges = new SyncChanges();
                // Update files are parsed first into a fresh SyncChanges; delete files are then
                // parsed into the same object, so one result carries the added, changed and
                // removed entries.
                SyncChanges parsedData = parseDownloadedData(emptySyncChanges, false, classNameMap);
                if (parsedData != null) {
                    // A null from either pass means an error or a cancelled conflict prompt, and
                    // nothing is committed.
                    parsedData = parseDownloadedData(parsedData, true, classNameMap);
                }
                if (parsedData != null) {
                    commitParsedData(parsedData, classNameMap);
                }
                return parsedData;
            }

            /**
             * Handles the result on the UI/MAIN thread
             */
            private void handleResult(SyncChanges result) {
                // A stop flag set while the background work ran wins over any result.
                if (syncCallback.isStopped()) {
                    reportError("Canceled");
                } else if (result != null) {
                    // A null message marks a successful run.
                    processChanges(null, collectUidClasses(result), collectUidClassesFromChanged(result));
                } else {
                    String error = "parsedDataResult is null: processDownloadDataForState failed";
                    reportError(error);
                }
            }
        };
        // Submitting to a shut-down ExecutorService is rejected with an exception; checking first
        // turns that into a reported error.
        if (!executor.isShutdown()) {
            task.executeOnExecutor(executor);
        } else {
            String error = "Threadpool executer was shutdown";
            reportError(error);
        }
    }

    private void commitParsedData(SyncChanges parsedData, TreeMap<String, String> classNameMap) {
        // Sync states of conflict-resolved objects are saved first; checkConflicts removed those
        // objects from added and changed, so their content is not committed.
        saveSyncStates(parsedData.removed);
        try {
            // Each step has its own catch, so a failure while committing additions does not skip
            // the deletions; failures are only logged and the run still reports success.
            applyChanges(parsedData.added, false, classNameMap);
        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }
        try {
            applyChanges(parsedData.changed, true, classNameMap);
        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }
    }

    /**
     * Writes the sync state of every key in one ORMLite batch with createOrUpdate, so a missing
     * row is inserted and an existing one overwritten; the map's values are not read. An empty map
     * skips the DAO entirely.
     */
    private void saveSyncStates(final ArrayMap<ISyncable, Class<?>> changedSyncablesAndClasses) {
        if (changedSyncablesAndClasses.size() > 0) {
            final Dao dao = databaseHelper.getSyncStateDao();
            final boolean doDelete = false;

            try {
                dao.callBatchTasks(new Callable() {
                    @Override
                    public Object call() throws Exception {
                        for (int i = 0; i < changedSyncablesAndClasses.size(); i++) {
                            ISyncable _entity = changedSyncablesAndClasses.keyAt(i);
                            if (doDelete) {
                                dao.delete(_entity.getSyncState());
                            } else {
                                dao.createOrUpdate(_entity.getSyncState());
                            }
                        }
                        return null;
                    }
                });
            } catch (Exception e) {
                ACRA.getErrorReporter().handleSilentException(e);
            }
        }
    }

    /**
     * For each class in classNameMap, in sorted name order, opens that class's DAO batch and
     * applies only the entries whose mapped class has the same name, so the whole map is scanned
     * once per class and entries of classes outside classNameMap are never applied. doDelete false
     * commits each object, true hard-deletes it with its sync state. An exception for one class
     * skips the remaining classes and propagates to commitParsedData.
     */
    private void applyChanges(final ArrayMap<ISyncable, Class<?>> changedSyncablesAndClasses, final boolean doDelete, TreeMap<String, String> classNameMap) throws Exception {
        if (changedSyncablesAndClasses.size() > 0) {
            for (String classNameKey : classNameMap.keySet()) {
                final Class clazz = Class.forName(classNameKey);

                final Dao dao = databaseHelper.getDao(clazz);

                dao.callBatchTasks(new Callable() {
                    @Override
                    public Object call() throws Exception {
                        for (int i = 0; i < changedSyncablesAndClasses.size(); i++) {
                            ISyncable _entity = changedSyncablesAndClasses.keyAt(i);
                            Class _entityClass = changedSyncablesAndClasses
                                    .get(_entity);
                            if (_entityClass.getName().equals(clazz.getName())) {
                                if (doDelete) {
                                    _entity.deleteHardWithSyncstate(databaseHelper);
                                } else {
                                    _entity.commit(databaseHelper, false, false);
                                }
                            }
                        }
                        return null;
                    }
                });
            }
        }
    }

    /**
     * Parses the downloaded sync files of the given classes into a SyncChanges object.
     * @param existingParsedData the object the parsed data is added to
     * @param doDelete whether the files with deletions are parsed
     * @return null on error or when the sync was canceled
     */
    public final SyncChanges parseDownloadedData(SyncChanges existingParsedData, boolean doDelete, TreeMap<String, String> classNameMap) {
        // The cache folder written by handleBatchResponse; files are found again by name, not
        // tracked in memory.
        File baseFolder = new File(AppConfig.getCachedSyncResponsesPath());

        SyncChanges result = existingParsedData;
        // Objects of all classes that survived checkConflicts are collected here, and the same map
        // object ends up in result.
        ArrayMap<ISyncable, Class<?>> syncedObjectsWithClasses = new ArrayMap<>();

        try {
            Iterator<String> classNameIterator = classNameMap.keySet().iterator();
            while (classNameIterator.hasNext()) {
                Class targetObjectClass = null;
                // Fresh for each class, so checkConflicts sees one class at a time before its
                // surviving entries are merged.
                ArrayMap<ISyncable, Class<?>> classObjectsWithClasses = new ArrayMap<>();
                String classNameWithPackage = classNameIterator.next();
                final String fileKey = classNameMap.get(classNameWithPackage);
                try {
                    // An unknown class name is logged and skipped, leaving an empty map for that
                    // class.
                    targetObjectClass = Class.forName(classNameWithPackage);
                } catch (ClassNotFoundException e) {
                    ACRA.getErrorReporter().handleSilentException(e);
                }
                if (targetObjectClass != null) {
                    final boolean n_doDelete = doDelete;
                    File[] files = baseFolder.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            // For fileKey note in the update pass this matches update_note_0.sync
                            // and update_note_1.sync but not update_notebook_0.sync, because the
                            // underscore must directly follow the key.
                            return filename.startsWith((n_doDelete ? "delete_" : "update_") + fileKey + "_") && filename.endsWith(".sync");
                        }
                    });
                    // listFiles returns null when the folder does not exist or can't be read; the
                    // class then contributes nothing.
                    if (files != null) {
                        for (File file : files) {
                            // A file that can't be read or parsed as a whole throws out to the
                            // outer catch and turns the entire parse into null; single bad records
                            // inside a file are skipped in parseSyncFile.
                            classObjectsWithClasses = parseSyncFile(file, targetObjectClass, classObjectsWithClasses, doDelete);
                        }
                    }
                }

                if (classObjectsWithClasses.size() > 0) {
                    // checkConflicts removes unchanged, unmatched and conflict-resolved entries
                    // from classObjectsWithClasses in place and may fill result.removed.
                    result = checkConflicts(classObjectsWithClasses, doDelete, result);
                    if (result == null) {
                        return null; //canceled
                    }
                    // Only the entries left after checkConflicts are merged into the running map
                    // across classes.
                    for (int i = 0; i < classObjectsWithClasses.size(); i++) {
                        syncedObjectsWithClasses.put(classObjectsWithClasses.keyAt(i), classObjectsWithClasses.valueAt(i));
                    }
                    // Overwrites the per-class map that checkConflicts stored, so added or changed
                    // ends up holding the merged map of all classes parsed so far; the other
                    // pass's field is left as it was.
                    if (!doDelete) {
                        result.added = syncedObjectsWithClasses;
                    } else {
                        result.changed = syncedObjectsWithClasses;
                    }
                }
            }

        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
            return null;
        }

        return result;
    }

    /**
     * Parses a single sync file, adds the SyncableObjects from this file to syncedObjects
     * @return syncedObjectsWithClasses
     */
    private ArrayMap<ISyncable, Class<?>> parseSyncFile(File file, Class targetObjectClass, ArrayMap<ISyncable, Class<?>> syncedObjectsWithClasses, boolean doDelete) throws Exception {
        // The whole file is read; its text must be a JSON object with a results array, otherwise
        // the exception reaches the caller.
        String jsonText = FileUtils.readFileText(file);
        JSONObject jsonObject = new JSONObject(jsonText);
        JSONArray jsonStates = jsonObject.getJSONArray("results");
        for (int y = 0; y < jsonStates.length(); y++) {
            JSONObject jsonState = jsonStates.getJSONObject(y);

            ISyncable targetObject;
            try {
                // Delete records carry only a sync state; an object with no local match can't be
                // deleted, so it stays null and is left out.
                if (doDelete) {
                    SyncState jsonSyncState = SyncState.fromJson(jsonState);
                    targetObject = null;
                    try {
                        targetObject = databaseHelper.getSyncStateDao().findSyncable(jsonSyncState.getObjectUID(), targetObjectClass, databaseHelper);
                        if (targetObject != null) {
                            // The stored sync state row is kept here, so checkConflicts can still
                            // compare against it before the deletion is applied.
                            //set the state same as actual state on the server
                            targetObject.setSyncState(jsonSyncState);
                        }
                    } catch (Exception e) {
                        ACRA.getErrorReporter().handleSilentException(e);
                        targetObject = null;
                    }

                } else {
                    String syncObjectUID = jsonState.getString("syncObjectUID");
                    targetObject = databaseHelper.getSyncStateDao().findSyncable(syncObjectUID, targetObjectClass, databaseHelper);
                    if (targetObject == null) {
                        // An unknown UID gets a new instance through the class's no-argument
                        // constructor, which the class must provide; fromSyncJson then fills it
                        // from the record.
                        targetObject = (ISyncable) targetObjectClass.newInstance();
                    }
                    targetObject.fromSyncJson(jsonState, databaseHelper);
                }
                if (targetObject != null) {
                    // The map is keyed by the object itself, so its equals and hashCode decide
                    // whether two records collapse into one entry.
                    syncedObjectsWithClasses.put(targetObject, targetObjectClass);
                }
            } catch (JSONException e) {
                // A failure on one record only drops that record; the loop continues with the next
                // one.
                ACRA.getErrorReporter().handleSilentException(e);
            } catch (SQLException e) {
                ACRA.getErrorReporter().handleSilentException(e);
            } catch (Exception e) {
                ACRA.getErrorReporter().handleSilentException(e);
            }
        }//for jsonstates
        return syncedObjectsWithClasses;
    }


    /**
     * Checks one class's parsed objects against the stored sync states and asks about conflicts,
     * removing entries in place through the key-set iterator. Returns result, or null when a
     * conflict prompt is cancelled.
     */
    private SyncChanges checkConflicts(ArrayMap<ISyncable, Class<?>> syncedObjects, boolean doDelete, SyncChanges result) {
        // The per-class map is stored in result first; parseDownloadedData replaces it afterwards
        // with its merged map.
        if (!doDelete) {
            result.added = syncedObjects;
        } else {
            result.changed = syncedObjects;
        }

        Iterator<ISyncable> targetObjIt = syncedObjects.keySet().iterator();
        while (targetObjIt.hasNext()) {
            ISyncable targetObject = targetObjIt.next();
            SyncState syncState = null;
            try {
                // Reads through DatabaseManager.getHelper() rather than the databaseHelper field,
                // using the object's UID as the id.
                syncState = DatabaseManager.getHelper().getSyncStateDao().queryForId(targetObject.getSyncState().getObjectUID());
            } catch (SQLException e) {
                ACRA.getErrorReporter().handleSilentException(e);
            }
            // With no stored state, an update is a new object and stays, while a deletion has
            // nothing to delete and is dropped. In the update pass an equal updated timestamp
            // means nothing new arrived and the entry is dropped; the deletion pass never takes
            // that shortcut.
            if (syncState == null) {
                //new object with no changes, OK to update/delete
                if (doDelete) {
                    //DO NOT delete object because there is/was no syncState for it, don't commit to database
                    //remove objects from synced only at this point
                    targetObjIt.remove();
                }
            } else if (!doDelete
                    && syncState.getUpdatedLong() == targetObject.getSyncState().getUpdatedLong()) {
                //same modified time, remove from list and no need to alter database
                targetObjIt.remove();
            } else {
                // Only statuses 2 and 3 can conflict, and status 3 with a deletion is excluded;
                // any other combination falls through and the entry stays, so the server data is
                // applied. Each of the three remaining cases sets conflictType: 2 for status 2
                // with an update, 0 for status 3 with an update, 3 for status 2 with a deletion.
                if ((syncState.getStatus() == 2 || syncState.getStatus() == 3)
                        && !(syncState.getStatus() == 3 && doDelete)) {
                    //local object has status 2 or 3: possible conflict with the data from the server

                    int conflictType = -1; // none by default
                    if (syncState.getStatus() == 2 && !doDelete) {
                        //local status 2, got NEW/UPDATED from server
                        conflictType = 2;
                    } else if (syncState.getStatus() == 3
                            && !doDelete) {
                        //local status 3, got NEW/UPDATED from server
                        conflictType = 0;
                    } else if (syncState.getStatus() == 2
                            && doDelete) {
                        //local status 2, got DELETED from server
                        conflictType = 3;
                    }

                    int resolution;
                    // Objects whose class passes isSyncableClass get a prompt labelled with the
                    // class's simple name; any other object counts as resolved with value 1
                    // without asking.
                    if (isSyncableClass(targetObject.getClass())) {
                        String displayText = syncedObjects.get(targetObject).getSimpleName();
                        // Reached from runSyncTask, this call runs on the AsyncTask's background
                        // thread.
                        resolution = requestAndWait(displayText, conflictType);
                    } else {
                        resolution = 1; // non syncable object, always resolved
                    }

                    // Breaking out with null makes parseDownloadedData and runInBackground return
                    // null, so nothing at all is committed.
                    if (resolution == -1) {
                        //CANCELED - abort whole sync
                        result = null;
                        break;
                    }

                    // Resolution 1 keeps the local data: the entry leaves the commit map, and only
                    // its sync state, now carrying the server's timestamp, is saved later by
                    // saveSyncStates. Any other value keeps the entry, so the server data is
                    // committed or the deletion applied.
                    if (resolution == 1) {
                        //resolved
                        syncState.setUpdatedLong(targetObject.getSyncState().getUpdatedLong());
                        if (targetObject.getSyncState() != null) {
                            try {
                                // The stored state was found with this object UID as its id, so
                                // this delete removes that same row; saveSyncStates writes
                                // syncState back with createOrUpdate during the commit. If the
                                // delete fails, the object keeps the server state.
                                databaseHelper.getSyncStateDao().delete(targetObject.getSyncState());
                                targetObject.setSyncState(syncState);
                            } catch (SQLException e) {
                                // the object keeps its previous sync state
                            }
                        }

                        result.removed.put(targetObject, syncedObjects.get(targetObject));
                        targetObjIt.remove();
                    }
                }
            }
        }
        return result;
    }

    // ======================================================================
    // Error reporting
    // ======================================================================

    /**
     * Reports an error
     * @param message the error message
     */
    public final void reportError(String message) {
        DataSyncManager.clearSyncDirectory();
        // processChanges gets the message and null for both change collections, the same call
        // handleResult makes with a null message on success.
        processChanges(message, null, null);
    }

}
