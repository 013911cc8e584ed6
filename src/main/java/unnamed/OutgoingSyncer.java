/*
 * Uploads local objects that are marked for sync to the server, one registered class at a time and
 * in fixed-size batches. It makes an update pass first and then a delete pass over the same
 * classes. Each batch is posted as an ApiRequestTask. Its response is applied on the executor
 * through an AsyncTask, and onPostExecute calls postObjectsToServerContinue. That method chooses
 * the next batch, the next class, the switch to the delete pass, or the final processChanges call.
 * The server's per-object results update local sync states. Conflicts are resolved through a
 * target action that decides whether the server's version replaces the local one. A shared
 * SyncChanges collects the added and changed objects for the final report.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.os.AsyncTask;

import com.j256.ormlite.stmt.QueryBuilder;
import com.prirelix.tablisto.classes.database.DatabaseHelper;
import com.prirelix.tablisto.classes.model.ISyncable;
import com.prirelix.tablisto.classes.model.SyncState;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.syncable.SyncDataService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class OutgoingSyncer extends BaseSyncTask {

	private final Class selfClass = OutgoingSyncer.class;

	public OutgoingSyncer(DataSyncManager syncCallback, SyncDataService syncService, DatabaseHelper databaseHelper, ExecutorService executor) {
		super();
		this.syncService = syncService;
		this.databaseHelper = databaseHelper;
		this.syncCallback = syncCallback;
		this.executor = executor;
	}

	public final void postObjectsToServer(final User user, final String duid, final TreeMap<String, String> registeredClassesToSync) {

		L.l("startPostObjectsToServer, registeredClassesToSync " + registeredClassesToSync.size(), selfClass);
		// Works on a copy because the continuation removes finished classes from the map, and the
		// manager's map must stay intact for the delete pass.
		TreeMap<String, String> registeredClassesToSyncCopy = new TreeMap<>(registeredClassesToSync);

		try {
			SyncChanges changes = new SyncChanges();
			postObjectsToServerRecursive(user, duid, registeredClassesToSyncCopy, false, 0, null, changes);
		} catch (ClassNotFoundException e) {
			ACRA.getErrorReporter().handleSilentException(e);
		}
	}

	private void postObjectsToServerRecursive(final User user, final String duid, final TreeMap<String, String> registeredClassesToSync, boolean deleteHard, int batchIndex, List<ISyncable> syncData, final SyncChanges changes) throws ClassNotFoundException {

		// Keys are fully-qualified names, so forName can load them. firstKey throws on an empty
		// map, so callers only recurse while at least one class remains.
		final Class clazz = Class.forName(registeredClassesToSync.firstKey());

		//read the shit for this class
		final String className = registeredClassesToSync.firstKey();
		// Only batch 0 queries the database. Later batches reuse the shrinking list passed in, so
		// each object is read once per class and pass.
		if (batchIndex == 0) {
			try {
				QueryBuilder<SyncState,String> syncStateQb = databaseHelper.getSyncStateDao().queryBuilder();
				// Selects objects of this class whose SyncState has status 2 in the update pass or
				// 3 in the delete pass, and which belong to the current user.
				syncStateQb.where().eq("syncStatus", deleteHard ? (short) 3 : (short) 2).and().eq("syncUserUID", user.getUid());
				syncData = databaseHelper.getDao(clazz).queryBuilder().join(syncStateQb).query();

				//refresh changed objects
				for (ISyncable syncableObject : syncData) {
					databaseHelper.getSyncStateDao().refresh(syncableObject.getSyncState());
				}
			} catch (SQLException e) {
				ACRA.getErrorReporter().handleSilentException(e);
				// A failed query gives an empty list, so this class is skipped instead of stopping
				// the pass.
				syncData = new ArrayList<>();
			}
		}
		L.l("Outgoing syncStates of class "+clazz+" to sync: " + syncData.size()+", doDelete "+deleteHard, selfClass);

		//and post to server
		JSONArray objectsList = new JSONArray();

		int syncCount;
		// Batch size is 10 for updates and 20 for deletes. For example, 25 pending updates go out
		// as batches of 10, 10 and 5, with batchIndex 0, 1 and 2.
		syncCount = deleteHard?20:10;

		Iterator<ISyncable> i = syncData.iterator();
		while(i.hasNext() && syncCount > 0) {
			syncCount--;
			ISyncable syncableObject = i.next();
			L.l("iSyncalbe to send "+syncableObject, selfClass);

			try {
				// The delete pass sends only the sync state's JSON. The update pass sends the full
				// object JSON.
				JSONObject jsonObject = (deleteHard ? syncableObject.getSyncState().toJson() : syncableObject.toSyncJSON(databaseHelper));
				objectsList.put(jsonObject);
			} catch (JSONException e) {
				ACRA.getErrorReporter().handleSilentException(e);
			}

			// Removed even when serialization failed, so a bad object is dropped instead of being
			// retried forever. The list's remaining size drives the next batch.
			i.remove();
		}

		if (objectsList.length() > 0) {

			//start the asynctask
			ArrayMap params = new ArrayMap();
			TaskManager.addCommonParams(syncService, params, user);
			params.put("uid", user.getUid());
			params.put("duid", duid);
			params.put("appgroup", ""+syncService.getResources().getInteger(R.integer.ym_app_group_id));
			params.put("objects", objectsList.toString());

			// The configured path contains an [objectName] placeholder, which is replaced by the
			// class's simple name.
			String pathProperty = deleteHard ? "path_sync_post_delete_objects_request" : "path_sync_post_update_objects_request";
			ServerRequest request = new ServerRequest(
					params,
					AppConfig.configProperties.getProperty("url_api_exchange") +
							AppConfig.configProperties.getProperty(pathProperty).replace("[objectName]", clazz.getSimpleName())
			);

			// These are final copies so the anonymous callbacks can capture the current batch
			// state.
			final int innerBatchIndex = batchIndex;
			final boolean innerDeleteHard = deleteHard;
			final List<ISyncable> finalSyncData = syncData;
			TaskManager.getInstance().executeTask(new ApiRequestTask() {

				@Override
				protected final void onResult(ServerRequest requestResponse) {
					// A null response is treated as a cancelled request and ends the pass with an
					// error.
					if(requestResponse == null) {
						//request only returns null if it was cancelled. So handle cancel here
						processChanges("requestResponse is null: cancelled?", null, null);
					} else {
						final JSONObject responseData = requestResponse.jsonResponse;
						AsyncTask<Object, Object, Void> asyncTask = new AsyncTask<Object, Object, Void>() {
							@Override
							protected Void doInBackground(Object[] params) {
								// Checked on the executor thread before any result is applied, so
								// a cancel that arrives during the request skips the database
								// writes.
								if (syncCallback.isStopped()) {
									processChanges("Cancelled", null, null);
								} else {
									handlePostResults(responseData, clazz, innerDeleteHard, changes);
								}
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								//call outter method for next batch
								try {
									// onPostExecute runs on the main thread, so the next batch is
									// always started from there, after the results are applied.
									postObjectsToServerContinue(user, duid, registeredClassesToSync, innerDeleteHard, innerBatchIndex, finalSyncData, className, changes);
								} catch (ClassNotFoundException e) {
									ACRA.getErrorReporter().handleSilentException(e);
									processChanges("Registered class to sync was not found", null, null);
								}
							}
						};
						// Executing on a shut-down executor would be rejected, so the pass ends
						// with an error instead.
						if(!executor.isShutdown()) asyncTask.executeOnExecutor(executor);
						else {
							processChanges("Threadpool executer was shutdown", null, null);
						}


					}
				}

				@Override
				protected final void onRequestCancelled(ServerRequest requestResponse) {
					// Cancellation takes the same path as a result, so a null response there also
					// ends the pass.
					onResult(requestResponse);
				}
			}, request);
		} else {
			//else call outer method for next batch to be sure all batches have been executed properly.
			//postObjectsToServerContinue is in the inner loop
			L.l("postObjectsToServerRecursive: nothing to sync in this batch, batchIndex "+batchIndex+". Continueing to batch finished.", selfClass);
			// With nothing to post, the continuation runs at once, so empty classes and batches
			// still move the pass forward.
			postObjectsToServerContinue(user, duid, registeredClassesToSync, deleteHard, batchIndex, syncData, className, changes);
		}
	}

	// Method to deal with the results of a request for updating or creating objects on server
	public final void handlePostResults(final JSONObject postResponse, final Class<?> transmittedObjectsType, boolean deleteHard, final SyncChanges changes) {
		// Does nothing when "results" is missing or null. A missing syncTimestamp throws and skips
		// the whole response.
		if (!postResponse.isNull("results")) {
			JSONArray resultsArray;
			try {
				long serverSyncTime = postResponse.getLong("syncTimestamp");
				resultsArray = postResponse.getJSONArray("results");

				// DetermineResultForObjects
				for (int i = 0; i < resultsArray.length(); i++) {

					try {
						JSONObject resultJsonObject = resultsArray.getJSONObject(i);
						String results = resultJsonObject.getString("status");

						// Entries with status ERROR are ignored and their objects stay marked for
						// sync. A malformed entry skips only itself.
						if (!"ERROR".equals(results)) {
							String localSyncUid = resultJsonObject.getJSONObject("object").getString("syncObjectUID");

							ISyncable localSyncObject = null;
							try {
								localSyncObject = databaseHelper.getSyncStateDao().findSyncable(localSyncUid, transmittedObjectsType, databaseHelper);
								handlePostResultForObject(localSyncObject, results, localSyncUid, serverSyncTime, transmittedObjectsType, deleteHard, resultJsonObject, changes);
							} catch (JSONException e) {
								ACRA.getErrorReporter().handleSilentException(e);
							} catch (SQLException e) {
								ACRA.getErrorReporter().handleSilentException(e);
							}
						}
					} catch (JSONException e) {
						ACRA.getErrorReporter().handleSilentException(e);
					}
				}
			} catch (JSONException e) {
				ACRA.getErrorReporter().handleSilentException(e);
			}

		}
	}



	public final void postObjectsToServerContinue(final User user, final String duid, final TreeMap<String, String> registeredClassesToSync, boolean doDelete, int nextBatchIndex, List<ISyncable> nextSyncData, final String currentClassName, final SyncChanges changes) throws ClassNotFoundException {
		// The order of checks matters. Cancel wins first, then the remaining objects of this
		// class, then the next class, then the delete pass, then the finish.
		if(syncCallback.isStopped()) {
			processChanges("Cancelled", null, null);
		} else if (nextSyncData.size() > 0) {
			//next page of this batch
			postObjectsToServerRecursive(user, duid, registeredClassesToSync, doDelete, nextBatchIndex + 1, nextSyncData, changes);
		} else {
			//proceed to the next class or delete operation
			if (registeredClassesToSync.size() > 1) {
				//next class, starting with its first batch so its objects are loaded
				registeredClassesToSync.remove(currentClassName);
				// batchIndex 0 makes the recursion query the new class, so the empty list passed
				// here is replaced.
				postObjectsToServerRecursive(user, duid, registeredClassesToSync, doDelete, 0, nextSyncData, changes);
			} else if (!doDelete) {
				//next action, now for delete operation, set registeredClasses in treemap
				postObjectsToServerRecursive(user, duid, new TreeMap<>(syncCallback.registeredClasses), true, 0, null, changes);
			} else {
				//finished!
				processChanges(null, collectUidClasses(changes), collectUidClassesFromChanged(changes));
			}
		}

	}


	/**
	 * Statuses other than OK and CONFLICT are ignored.
	 */
	private void handlePostResultForObject(ISyncable localSyncObject, String objectStatus, String localSyncUid, long serverSyncTime, Class<?> transmittedObjectsType, boolean doDelete, JSONObject resultJsonObject, SyncChanges changes) throws JSONException {
		L.l("handlePostResultForObject results " + localSyncUid + ", objectStatus " + objectStatus+", doDelete "+doDelete, this);

		if ("OK".equals(objectStatus)) {
			// In the delete pass an OK confirms the server-side delete, so the object and its sync
			// state are removed locally. Failures are only reported.
			if (doDelete) {
				try {
					localSyncObject.deleteHardWithSyncstate(databaseHelper);
				} catch (Exception e) {
					ACRA.getErrorReporter().handleSilentException(e);
				}
			} else {
				try {
					List<SyncState> syncStateList = databaseHelper.getSyncStateDao().queryForEq("syncObjectUID", localSyncUid);
					// Exactly one sync state must match. It then takes the server timestamp as its
					// updated time, and as its created time if that was still 0, and gets status
					// 1, which the batch query does not select.
					if (syncStateList.size() == 1) {
						SyncState syncState = syncStateList.get(0);
						if(syncState.getCreatedLong() == 0) syncState.setCreatedLong(serverSyncTime);
						syncState.setUpdatedLong(serverSyncTime);
						syncState.setStatus((short) 1);
						databaseHelper.getSyncStateDao().createOrUpdate(syncState);
					} else {
						String message = "Syncstate not found in db for syncObjectUID = " + localSyncUid;
						ACRA.getErrorReporter().handleSilentException(new Exception("YM: " + message));
					}
				} catch (SQLException e) {
					ACRA.getErrorReporter().handleSilentException(e);
				}
			}
		} else if ("CONFLICT".equals(objectStatus)) {
			int conflictType = resultJsonObject.getInt("conflictType");

			// Conflict type 1 needs no local action.
			if(conflictType != 1) {
				JSONObject objectFromServer = resultJsonObject.getJSONObject("object");
				handleConflict(objectFromServer, serverSyncTime, conflictType, transmittedObjectsType, localSyncObject, changes);
			}
		}
	}

	/**
	 * Resolves a conflict the server reported for a transmitted object, depending on the conflict type
	 * and the chosen target action.
	 */
	private void handleConflict(final JSONObject objectFromServer, final long serverSyncTime, int conflictType, final Class<?> clazz, ISyncable targetObject, SyncChanges changes) {

		//only ask for a target action when the class is syncable
		int targetAction = 1;
		// The target action defaults to 1, which keeps local data and only updates the timestamp.
		// A syncable class gets its action from requestAndWait.
		if (isSyncableClass(clazz)) targetAction = requestAndWait(clazz.getSimpleName(), conflictType);

		// The stop check comes after the target action is obtained, so a cancel issued by then
		// stops this conflict from being applied.
		if(syncCallback.isStopped()) {
			processChanges("Cancelled", null, null);
		} else if(conflictType == 0) {
			// -- just save the changes and record the timestamps from the server
			createOrUpdateObject(targetAction, targetObject, serverSyncTime, clazz, objectFromServer, changes);
		} else if(conflictType == 3) { //proceed to delete HARD
			handleDeleteResult(targetAction, targetObject, serverSyncTime, clazz, changes);
		} else { // other conflict types
			updateObjectFromJson(targetAction, targetObject, serverSyncTime, clazz, objectFromServer, changes);
		}
	}

	private void createOrUpdateObject(int targetAction, ISyncable targetObject, long serverSyncTime, Class<?> clazz, JSONObject objectFromServer, SyncChanges changes) {

		// Action 2 overwrites the local object with the server's JSON and records it as added. Any
		// other action keeps the local data and stores only the server timestamp.
		if(targetAction == 2) {

			try {
				targetObject.fromSyncJson(objectFromServer, databaseHelper);
				L.l("created targetObject: " + targetObject.toString(), this);
				L.l("with sycState " + targetObject.getSyncState(), this);

				//save syncable
				targetObject.commit(databaseHelper, false, false);
				changes.added.put(targetObject, clazz);
			} catch (Exception e1) {
				L.l("Error creating/parsing new targetObject from json, class " + clazz.getSimpleName(), this, e1);
				ACRA.getErrorReporter().handleSilentException(e1);
			}
		} else {
			//simple update the existing object
			SyncState syncState = targetObject.getSyncState();

			L.l("Updated timestamp from " + syncState.getUpdatedLong() + " to " + serverSyncTime, this);
			syncState.setUpdatedLong(serverSyncTime);
			targetObject.commit(databaseHelper, false, false);
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	private void handleDeleteResult(int targetAction, ISyncable targetObject, long serverSyncTime, Class<?> clazz, SyncChanges changes) {

		// Action 2 deletes the object and its sync state and records it as changed. Otherwise the
		// object stays and only takes the server timestamp.
		if(targetAction == 2) {
			//delete the object now
			try {
				targetObject.deleteHardWithSyncstate(databaseHelper);
				changes.changed.put(targetObject, clazz);
			} catch (Exception e) {
				ACRA.getErrorReporter().handleSilentException(e);
			}
		}
		else {
			//just update the timestamp
			SyncState syncState = targetObject.getSyncState();

			L.l("Updated timestamp from " + syncState.getUpdatedLong() + " to " + serverSyncTime, this);
			syncState.setUpdatedLong(serverSyncTime);
			targetObject.commit(databaseHelper, false, false);
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	private void updateObjectFromJson(int targetAction, ISyncable targetObject, long serverSyncTime, Class<?> clazz, JSONObject objectFromServer, SyncChanges changes) {

		// The same as the action 2 path of createOrUpdateObject: the server's version replaces the
		// local data and is recorded in the added map.
		if(targetAction == 2) {
			// -- apply the changes from the server on this object
			try {
				L.l("Going to update syncableObject: " + targetObject.toString(), this);
				targetObject.fromSyncJson(objectFromServer, databaseHelper);
				L.l("Updated syncableObject: " + targetObject.toString(), this);
				L.l("With sycState " + targetObject.getSyncState(), this);

				//just save the object like it comes from the server
				targetObject.commit(databaseHelper, false, false);
				changes.added.put(targetObject, clazz);
			} catch (Exception e1) {
				L.l("Error creating/parsing new targetObject from json, class " + clazz.getSimpleName(), this, e1);
				ACRA.getErrorReporter().handleSilentException(e1);
			}
		} else {
			//simple update the existing object
			SyncState syncState = targetObject.getSyncState();

			L.l("Updated timestamp from " + syncState.getUpdatedLong() + " to " + serverSyncTime, this);
			syncState.setUpdatedLong(serverSyncTime);
			targetObject.commit(databaseHelper, false, false);
		}
	}

}
