/*
 * Synchronizes one user's licenses and documents with the server and stores the result in the
 * local database. startSync requests a batch id. A nonzero id starts a chain of steps: fetch
 * licenses, diff them against stored licenses on the executor, fetch the documents those licenses
 * name, diff those against stored documents, write everything, then clear the batch on the server.
 * Each network or background step hands off to the next through callbacks, and a failure at any
 * step goes to reportSyncError. The steps share user, batchId, forceSync, syncPeriod and the
 * running flag, which is rechecked between steps so that clearing it stops the chain.
 */
package unnamed;

import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.main.RootApplicationDi;
import com.prirelix.tablisto.classes.model.Document;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.Series;
import com.prirelix.tablisto.classes.model.user.User;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager implements CoverLoader.UserPredicate, SyncObserver {

	private final Class<SyncManager> clazz = SyncManager.class;

	private User user;

	/**
	 * Set by startSync and sent to the server as the batch parameter "r", "y" when true and "n"
	 * when false.
	 */
	private boolean firstSyncPending = false;

	@Inject
	protected AppPreferences settings;


	/**
	 * Raw server arrays kept only so an error report about a document whose license is missing can
	 * include them; notifySyncFinished drops them.
	 */
	private JSONArray licensesJson, documentsJson;

	private final List<UserSyncListener> listeners = new ArrayList<UserSyncListener>();
	private final List<SyncObserver> syncObservers = new ArrayList<SyncObserver>();

	/**
	 * True from the moment a sync starts until completeSync or reportSyncError clears it;
	 * background steps return early once it is false.
	 */
	public final AtomicBoolean running = new AtomicBoolean(false);

	/**
	 * Comes from the batch response; "0" means nothing to fetch, and clearBatch sends any other
	 * value back to the server and then nulls it.
	 */
	private String batchId;
	private final ExecutorService executor;

	/**
	 * Integer.MAX_VALUE and -1 both leave out the "period" parameter; clearBatch resets the field
	 * to Integer.MAX_VALUE after each sync.
	 */
	private int syncPeriod = Integer.MAX_VALUE;
	private final Context context;

	public final CoverLoader notifier;

	/**
	 * Set only when the constructing context implements Listener; notifySyncFinished calls
	 * onSyncStart and setUserActive calls onSyncEnd.
	 */
	private Listener callback = null;
	/**
	 * Bound to the looper of the thread that constructs the manager, so posted error handling runs
	 * on that thread.
	 */
	private final Handler handler;
	private final LocalBroadcastManager broadcastHelper;

	/**
	 * Sorts null keys first and all others by String.compareTo, which is the same order the merge
	 * walks below compare in.
	 */
	protected final Comparator<String> keyComparator = new Comparator<String>() {
		@Override
		public int compare(String lhs, String rhs) {
			if (lhs == null) {
				return -1;
			}
			if (rhs == null) {
				return 1;
			}
			return lhs.compareTo(rhs);
		}
	};

	/**
	 * Injection runs first so that settings is set before any sync runs; this manager is passed to
	 * CoverLoader both as its user predicate and as its observer.
	 */
	public SyncManager(Context context, ExecutorService executor,
			boolean freshInstall) {
		((RootApplicationDi) context.getApplicationContext()).component
				.inject(this);

		this.executor = executor;
		this.context = context;
		if (context instanceof Listener) {
			callback = (Listener) context;
		}
		handler = new Handler();

		notifier = new CoverLoader(this, this, executor);
		broadcastHelper = LocalBroadcastManager.getInstance(context);
		this.freshInstall = freshInstall;

	}

	public final void setRunning(boolean value) {
		running.set(value);

	}

	public final boolean isCurrentUser() {

		return accept(user);

	}

	/**
	 * False for a null user or when AccountManager has no current user; otherwise the uids are
	 * compared.
	 */
	@Override
	public final boolean accept(User compareUser) {
		return compareUser != null
				&& AccountManager.getInstance(context) != null
				&& AccountManager.getInstance(context).currentUser != null && compareUser.getUid().equals(
						AccountManager.getInstance(context).currentUser.getUid());

	}

	/**
	 * Every call to startSync overwrites this flag before the running check, including calls that
	 * are refused.
	 */
	private boolean forceSync;
	private final boolean freshInstall;

	/**
	 * Returns true when a sync was started or skipped for the current user, and false when one is
	 * already running, the user is empty, or the skip gate hits a user that is not current. An
	 * empty user gets listeners told "done, not updated" without setting running.
	 */
	public final boolean startSync(final User syncUser, boolean forceSync) {
		this.forceSync = forceSync;

		if (!running.get()) {
			user = syncUser;
			if (user.isEmptyUser()) {
				notifyListenersSyncDone(false);
			} else {

				// A registered user's unforced first sync on a non-fresh install does not start;
				// setSyncPeriodAndStart gets past this gate because it always forces the sync.
				if (!this.forceSync && !freshInstall && user.isFirstSync()
						&& user.isRegistedNormalUser()) {
					if (isCurrentUser()) {
						notifySyncSkipped();
						return true;
					} else {
						return false;
					}
				}

				// Only an unforced first sync sends r=y; a forced sync or any later sync sends
				// r=n.
				if (!this.forceSync && user.isFirstSync()) {
					setRunning(true);
					firstSyncPending = true;

					requestSyncBatch();

				} else {

					setRunning(true);
					firstSyncPending = false;
					requestSyncBatch();

				}

				return true;
			}

		}

		return false;
	}

	private void notifySyncSkipped() {
		for (UserSyncListener l : listeners) {
			l.onClear();
		}
	}

	/**
	 * Maps the option to days: 0 gives 31, 4 gives 365, -1 gives -1 (no period sent), and any
	 * other value gives 0, which is sent as "period=0". The forceSync check reads the flag from
	 * the previous startSync call, and a failed commit is ignored.
	 */
	public final void setSyncPeriodAndStart(int syncPeriodMonths) {
		if (!forceSync) {
			AccountManager.getInstance(context).currentUser
					.setFirstSync(false);
			try {
				AccountManager.getInstance(context).currentUser.commit();
			} catch (SQLException e) {
			}

		}

		if (syncPeriodMonths == 0) {
			syncPeriod = 31;
		} else if (syncPeriodMonths == 4) {
			syncPeriod = 365;
		} else if (syncPeriodMonths == -1) {
			syncPeriod = -1;
		} else {
			syncPeriod = 0;
		}

		startSync(AccountManager.getInstance(context).currentUser, true);

	}

	/**
	 * The server-authentication check applies only when the user being synced is the current user;
	 * failing it ends the sync through reportSyncError, which clears running.
	 */
	private void requestSyncBatch() {
		if (isCurrentUser()) {

			if (!user.isAuthenticatedAtServer(AccountManager.getInstance(context))) {
				new StringBuilder(
						"User is not logged in on the server and updateApp is true, not going to sync. ").append(user);
				reportSyncError(null);
				return;
			}
		}

		notifyListenersBeforeSync();

		ArrayMap params = new ArrayMap();
		TaskManager.addCommonParams(context, params, user);

		// For example, after setSyncPeriodAndStart(4) the request carries period=365.
		if (syncPeriod != Integer.MAX_VALUE && syncPeriod != -1) {
			params.put("period", "" + syncPeriod);
		}

		params.put("r", (firstSyncPending) ? "y" : "n");

		ServerRequest req = new ServerRequest(params, AppConfig.configProperties.getProperty("url_api_exchange")
				+ AppConfig.configProperties.getProperty("path_request_batch"));

		// Cancellation is passed on as a null response, which handleBatchResponse treats as an
		// error.
		TaskManager.getInstance().executeTask(new ApiRequestTask() {

			@Override
			protected void onResult(ServerRequest result) {
				handleBatchResponse(result);
			}

			@Override
			protected void onRequestCancelled(ServerRequest request) {
				handleBatchResponse(null);
			}

		}, req);

	}

	/**
	 * Any JSON key missing from the response throws, is reported silently to ACRA, and ends the
	 * sync as an error.
	 */
	public final void handleBatchResponse(final ServerRequest request) {
		String status;
		JSONObject message;

		try {
			if (request == null) {
				reportSyncError(null);

			} else {
				status = request.jsonResponse.getString("status");
				message = request.jsonResponse.getJSONObject("message");

				if (!message.isNull("batch_id") && "OK".equals(status)) {

					batchId = message.getString("batch_id");

					// A batch id of "0" skips every fetch; completeSync then reports updated=false
					// to listeners.
					if (!"0".equals(batchId)) {
						requestLicenses();
					} else {
						completeSync();

					}
				} else {

					if (!message.isNull("err_code")
							&& message.getInt("err_code") == -6) {

						if (isCurrentUser()) {
							// Retry the same user after five minutes
							reportSyncError(message);

							// The delayed retry reads the forceSync field when it fires, not its
							// value at this moment.
							final User retryUser = user;

							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									startSync(retryUser, forceSync);
								}
							}, 1000 * 60 * 5);
						} else {
							reportSyncError(message);
						}
					} else {
						reportSyncError(message);

					}

				}

			}
		} catch (Exception ex) {
			ACRA.getErrorReporter().handleSilentException(ex);
			reportSyncError(null);
		}

	}

	/**
	 * The batch id is sent as "b" so the server returns the licenses of that batch.
	 */
	private void requestLicenses() {
		if (user != null) {

			ArrayMap params = new ArrayMap();
			TaskManager.addCommonParams(context, params, user);
			params.put("b", batchId);

			ServerRequest req = new ServerRequest(params, AppConfig.configProperties.getProperty("url_api_exchange")
					+ AppConfig.configProperties.getProperty("path_get_licenses"));

			TaskManager.getInstance().executeTask(new ApiRequestTask() {

				@Override
				protected void onResult(ServerRequest result) {
					handleLicensesResponse(result);
				}

				@Override
				protected void onRequestCancelled(ServerRequest request) {
					handleLicensesResponse(null);
				}

			}, req);

		} else {
			reportSyncError(null);
		}
	}

	public final void handleLicensesResponse(final ServerRequest request) {
		try {
			if (request == null) {
				reportSyncError(null);
			} else {
				final String status = request.jsonResponse.getString("status");
				final JSONObject message = request.jsonResponse
						.getJSONObject("message");

				if ("OK".equals(status)) {

					processLicenses(message.getJSONArray("licenses"));

				} else {
					reportSyncError(message);

				}
			}
		} catch (Exception ex) {
			ACRA.getErrorReporter().handleSilentException(ex);
			reportSyncError(null);
		}

	}

	/**
	 * Keeps the raw array for logging, builds the batch on the executor, and continues on the main
	 * thread in onPostExecute.
	 */
	private void processLicenses(final JSONArray licenses) {
		licensesJson = licenses;

		AsyncTask<Void, Void, SyncBatch> task = new AsyncTask<Void, Void, SyncBatch>() {

			protected SyncBatch doInBackground(Void... params) {
				return buildBatch();
			}

			@Override
			protected void onPostExecute(SyncBatch batch) {
				finishBatch(batch);

			}

			// A null result means abort or failure. running is rechecked after each step so a sync
			// stopped elsewhere does no further database work. Deleted rows are loaded before the
			// diff runs.
			private SyncBatch buildBatch() {
				try {
					if (!running.get()) {
						return null;
					}
					final LicenseChanges licenseChanges;
					LicenseSet licenseSet;

					SyncBatch batch = parseDocumentChanges(licenses);

					if (!running.get())
						return null;
					licenseSet = loadLicenseSet(batch.deletedUids);
					batch.licenseSet = licenseSet;

					if (!running.get() || licenseSet == null)
						return null;

					licenseChanges = buildLicenseUpdatesFromDb(batch.jsonById);

					if (!running.get() || licenseChanges == null)
						return null;
					batch.licenseChanges = licenseChanges;

					return batch;

				} catch (Exception ex) {
					ACRA.getErrorReporter().handleSilentException(ex);
					return null;
				}
			}

			// Continues by asking the server for every document named by a new or updated license.
			private void finishBatch(SyncBatch batch) {
				if (!running.get() || (batch == null)) {
					reportSyncError(null);
				} else {
					requestDocumentSync(batch.addedDocumentUids, batch);
				}
			}

			@Override
			protected void onCancelled() {
				reportSyncError(null);
			}

		};
		if (!executor.isShutdown()) {
			task.executeOnExecutor(executor, new Void[0]);
		} else {
			reportSyncError(null);
		}

	}

	/**
	 * "delete" entries go to deletedUids. "new" and "update" entries are stored in jsonById by
	 * IDkey, and their Doc_IDkey is appended. Other statuses, and entries with no status, are
	 * ignored. If the same IDkey appears twice, the later object replaces the earlier one, but
	 * both Doc_IDkeys are appended. Clearing running stops the loop and returns a partial batch.
	 */
	public final SyncBatch parseDocumentChanges(JSONArray licenses) throws JSONException {
		SyncBatch batch = new SyncBatch();
		for(int i = 0; i < licenses.length() && running.get(); i++) {
			JSONObject obj = ((JSONObject) licenses.get(i));
			String status = DimensionUtils.getOptionalString(obj, "status");
			if (status != null) {
				final String idKey = DimensionUtils.getOptionalString(obj, "IDkey");
				if (status.equals("delete")) {
					batch.deletedUids.add(idKey);
				} else if (status.equals("new") || status.equals("update")) {
					batch.jsonById.put(idKey,	obj);
					batch.addedDocumentUids.add(DimensionUtils.getOptionalString(obj, "Doc_IDkey"));
				} 
			}
		}
		
		return batch;
	}


	/**
	 * Returns null on a query failure, and buildBatch then aborts. Stored licenses are queried
	 * ordered by "UID" so the merge can walk them beside the sorted server keys.
	 */
	private LicenseChanges buildLicenseUpdatesFromDb(ArrayMap<String, JSONObject> jsonById) throws JSONException {
		LicenseDao dao = DatabaseManager.getHelper().getLicenseDao();
		List<License> licenses;
		try {
			licenses = dao.queryForUserOrdered(user.getUid(), "UID");
		} catch (SQLException e) {
			return null;
		}
		return buildLicenseUpdates(jsonById, licenses);
	}

	/**
	 * Merge-joins the sorted server licenses with the stored ones. Example: server [A, C] and
	 * local [B, C]. A is less than B, so A is added. C is greater than B, so the local side
	 * advances. C equals C, so C is updated. Stored licenses with no server entry are passed over
	 * here, because deletions come only from deletedUids.
	 */
	private LicenseChanges buildLicenseUpdates(ArrayMap<String, JSONObject> jsonById, List<License> licenses) throws JSONException {

		LicenseChanges licenseChanges = new LicenseChanges();
		LicenseManager2 licenseManager = new LicenseManager2();

		List<String> jKeys = new ArrayList<String>(jsonById.keySet());
		Collections.sort(jKeys, keyComparator);
		List<JSONObject> json = new ArrayList<JSONObject>();
		for(String k : jKeys) {
			json.add(jsonById.get(k));
		}

		Iterator<JSONObject> jIt = json.iterator();
		JSONObject jLic = (jIt.hasNext()) ? jIt.next() : null;
		Iterator<License> lIt = licenses.iterator();
		License l = (lIt.hasNext()) ? lIt.next() : null;
		while(jLic != null || l != null) {
			int compare;
			if (jLic == null) {
				// MAX_VALUE once the server side is exhausted, so the remaining local licenses are
				// skipped; MIN_VALUE once the local side is exhausted, so the remaining server
				// entries become additions.
				compare = Integer.MAX_VALUE;
			} else if (l == null) {
				compare = Integer.MIN_VALUE;
			} else {
				compare = jLic.getString("IDkey").compareTo(l.getUid());
			}
			if (compare <= 0) {
				boolean newLicense = false;
				License license;
				if (compare == 0) {
					license = l;
				} else  {
					license = null;
					newLicense = true;
				}

				// A null existing license makes the parser build a new one; otherwise the stored
				// license is passed in to be updated.
				License newLic = licenseManager.parseLicense(jLic, license, user);
				if (newLicense) {
					licenseChanges.added.put(newLic.getUid(), newLic);
				} else {
					licenseChanges.updated.put(newLic.getUid(), newLic);
				}

				// The server entry is always consumed, but the local one only on a match, so a
				// local license can still match a later server key.
				if (!newLicense) {
					l = (lIt.hasNext()) ? lIt.next() : null;
				}
				jLic = (jIt.hasNext()) ? jIt.next() : null;
			} else {
				l = (lIt.hasNext()) ? lIt.next() : null;
			}

		}
		
		return licenseChanges;
	}




	/**
	 * Collects the stored licenses among the deleted uids, together with their documents and
	 * series. Documents are refreshed so their series is loaded. Uids not in the database are
	 * ignored. A query failure returns null, and buildBatch then aborts.
	 */
	private LicenseSet loadLicenseSet(final List<String> deletedUids) {
		LicenseSet licenseSet = new LicenseSet();
		LicenseDao dao = DatabaseManager.getHelper().getLicenseDao();

		DocumentDao documentDao = DatabaseManager.getHelper()
				.getDocumentDao();
		try {
			for (License l : dao.findByUids(deletedUids)) {
				licenseSet.uids.add(l.getUid());
				if (l.getDocument() != null) {
					documentDao.refresh(l.getDocument());
					licenseSet.documents.add(l.getDocument());
					if (l.getDocument().getSeries() != null) {
						licenseSet.series.add(l.getDocument().getSeries());
					}
				}
			}
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleSilentException(e);
			licenseSet = null;
		}
		return licenseSet;
	}

	/**
	 * The document uids are sent as a JSON array string under "da"; a cancelled request passes a
	 * null response, which is reported as an error.
	 */
	private void requestDocumentSync(final Collection<String> documentList,
			final SyncBatch batch) {
		final JSONArray docArr = new JSONArray(documentList);

		if (user != null) {

			ArrayMap params = new ArrayMap();
			TaskManager.addCommonParams(context, params, user);
			params.put("da", docArr.toString());

			ServerRequest req = new ServerRequest(params, AppConfig.configProperties.getProperty("url_api_exchange")
					+ AppConfig.configProperties.getProperty("path_sync_documents"));

			TaskManager.getInstance().executeTask(new ApiRequestTask() {

				@Override
				protected void onResult(ServerRequest result) {
					handleDocumentsResponse(result, batch);
				}

				@Override
				protected void onRequestCancelled(ServerRequest request) {
					handleDocumentsResponse(null, null);
				}
			}, req);

		} else {
			reportSyncError(null);
		}

	}

	/**
	 * Parses on the executor and then applies the changes on the main thread.
	 */
	public final void handleDocumentsResponse(final ServerRequest request,
			final SyncBatch batch) {
		if (request == null) {
			reportSyncError(null);
		} else {
			AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

				protected Boolean doInBackground(Void... params) {
					return parseDocuments();
				}

				@Override
				protected void onPostExecute(Boolean result) {
					applyDocuments(result);

				}

				private Boolean parseDocuments() {
					try {
						String status;

						status = request.jsonResponse.getString("status");
						JSONObject message = request.jsonResponse.getJSONObject("message");

						if ("OK".equals(status)) {
							final JSONArray docs = message.getJSONArray("documents");
							documentsJson = docs;
							final List<Document> documentChanges = mergeDocumentChanges(docs,
									batch.licenseChanges.added,
									batch.licenseChanges.updated);
							batch.documentChanges = documentChanges;

							// False when the stored-document query failed and mergeDocumentChanges
							// returned null.
							return (documentChanges != null);
						} else {
							Object[] o = { message };
							return false;
						}
					} catch (Exception ex) {
						Object[] o = { ex };
						ACRA.getErrorReporter().handleSilentException(ex);

					}
					return false;
				}

				private void applyDocuments(Boolean result) {
					if (result && batch != null) {
						applyChanges(batch);
					} else {
						reportSyncError(null);
					}

				}

				@Override
				protected void onCancelled() {
					reportSyncError(null);
				}
			};
			if (!executor.isShutdown()) {
				task.executeOnExecutor(executor, new Void[0]);
			} else {
				reportSyncError(null);
			}
		}
	}

	/**
	 * Server documents are keyed by Document.genereateUniqueIdentifier of the document and license
	 * ids; entries missing either id are dropped, and a repeated key keeps the later entry.
	 */
	private List<Document> mergeDocumentChanges(JSONArray documents,
			ArrayMap<String, License> added,
			ArrayMap<String, License> updated) throws JSONException {
		ArrayMap<String, JSONObject> jDocsById = new ArrayMap<String, JSONObject>();
		for (int i = 0; i < documents.length(); i++) {
			JSONObject doc = (JSONObject) documents.get(i);

			String docID = DimensionUtils.getOptionalString(doc, "Doc_IDkey");
			String licID = DimensionUtils.getOptionalString(doc, "licenseID");

			if (!TextUtils.isEmpty(docID) && !TextUtils.isEmpty(licID)) {
				String uniqueID = Document.genereateUniqueIdentifier(docID,
						licID);
				jDocsById.put(uniqueID, doc);
			}
		}
		DocumentDao dao = DatabaseManager.getHelper().getDocumentDao();
		List<Document> documentList;
		try {
			documentList = dao.queryForUser(user.getUid(), "UID");
		} catch (SQLException e) {
			return null;
		}

		return mergeDocuments(jDocsById, documentList, added, updated);
	}

	/**
	 * Uses the same merge walk as the license diff: every server document that is reached yields a
	 * new or updated Document, and local documents with no server match are passed over. The sort
	 * key is the unique identifier, while matching compares Doc_IDkey with the stored uid.
	 */
	private List<Document> mergeDocuments(ArrayMap<String, JSONObject> jDocsByIndex,
			List<Document> local,
			ArrayMap<String, License> added, ArrayMap<String, License> updated) {

		List<Document> documentChanges = new ArrayList<Document>();
		DocumentParser parser = new DocumentParser();
		DocumentParser.ParseState parseState = parser.new ParseState();

		List<String> indices = new ArrayList<String>(jDocsByIndex.keySet());
		Collections.sort(indices, keyComparator);
		List<JSONObject> json = new ArrayList<JSONObject>();
		for(String k : indices) {
			json.add(jDocsByIndex.get(k));
		}

		Iterator<JSONObject> jIt = json.iterator();
		JSONObject jDoc = (jIt.hasNext()) ? jIt.next() : null;
		Iterator<Document> dIt = local.iterator();
		Document doc = (dIt.hasNext()) ? dIt.next() : null;
		while(jDoc != null || doc != null) {
			int compare;
			try {
				if (jDoc == null) {
					compare = Integer.MAX_VALUE;
				} else if (doc == null) {
					compare = Integer.MIN_VALUE;
				} else {
					compare =	jDoc.getString("Doc_IDkey").compareTo(doc.getUid());
				}
				if (compare <= 0) {
					boolean newDoc = false;
					Document existing;
					if (compare == 0) {
						existing = doc;
					} else  {
						existing = null;
						newDoc = true;
					}
					String licId = DimensionUtils.getOptionalString(jDoc, "licenseID");
					License license = added.get(licId);
					if (license == null) {
						license = updated.get(licId);
					}
					// A missing license is only reported; the document is still parsed with a null
					// license.
					if (license == null) {
						Exception ex = new Exception("Error: license (to update or add) is null for licId " + licId + ", from a jDoc. " + "jDocumentsForLog " + documentsJson + ", jLicensesForLog " + licensesJson);
						ACRA.getErrorReporter().handleSilentException(ex);
					}
					documentChanges.add(parser.parseDocument(jDoc, existing, license, parseState, user));
					if (!newDoc) {

						doc = (dIt.hasNext()) ? dIt.next() : null;
					}
					jDoc = (jIt.hasNext()) ? jIt.next() : null;
				} else {
					doc = (dIt.hasNext()) ? dIt.next() : null;
				}
			} catch (JSONException | ParseException ex) {
				ACRA.getErrorReporter().handleSilentException(ex);
				jDoc = (jIt.hasNext()) ? jIt.next() : null;
			}
		}

		return documentChanges;
	}

	/**
	 * Saves on the executor; the main-thread completion updates memory and then finishes or fails
	 * the sync.
	 */
	public final void applyChanges(final SyncBatch batch) {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			protected Boolean doInBackground(Void... params) {
				return runSave();
			}

		
			@Override
			protected void onPostExecute(Boolean result) {
				finishSave(result);

			}

			private Boolean runSave() {

				return saveSyncBatch(batch);
			}

			
			// Memory is updated only for the current user. completeSync runs only if running is
			// still set and the user is still current; otherwise even a successful save ends
			// through reportSyncError.
			private void finishSave(Boolean result) {
				if (result) {

					if (isCurrentUser()) {

						System.currentTimeMillis();
						finishSync(batch);

					}

					if (running.get() && isCurrentUser()) {
						completeSync();
					} else {
						reportSyncError(null);
					}

				} else {
					reportSyncError(null);
				}

			}

			@Override
			protected void onCancelled() {
				reportSyncError(null);
			}

		};

		if (!executor.isShutdown()) {
			task.executeOnExecutor(executor, new Void[0]);
		} else {
			reportSyncError(null);
		}
	}

	/**
	 * Order of work: attach containers, write licenses in one batch, write series and documents in
	 * a second batch, remove deleted licenses from DataManager and delete their rows, flush, then
	 * delete orphaned containers. Licenses are written before the documents that refer to them.
	 * Any SQLException returns false.
	 */
	public final boolean saveSyncBatch(final SyncBatch batch) {
		try {

			if (!running.get()) {
				return false;
			}

			
			new LicenseManager2();
			for (int i = 0; i < batch.licenseChanges.added.size(); i++) {
				LicenseManager2.attachContainer(batch.licenseChanges.added.valueAt(i),
						user, AppConfig.getDefaultFolderName(), true);
			}

			for (int i = 0; i < batch.licenseChanges.updated.size(); i++) {
				LicenseManager2.attachContainer(batch.licenseChanges.updated.valueAt(i),
						user, AppConfig.getDefaultFolderName(), true);
			}

			final LicenseDao licenseDao = DatabaseManager.getHelper()
					.getLicenseDao();
			final DocumentDao documentDao = DatabaseManager.getHelper()
					.getDocumentDao();
			final RuntimeExceptionDao seriesDao = DatabaseManager.getHelper()
					.getSeriesDao();

			Callable<Void> writeLicenseTasks = new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					for (int i = 0; i < batch.licenseChanges.added.size(); i++) {
						licenseDao.createOrUpdate(batch.licenseChanges.added.valueAt(i));
					}

					for (int i = 0; i < batch.licenseChanges.updated.size(); i++) {
						licenseDao.createOrUpdate(batch.licenseChanges.updated.valueAt(i));
					}

					return null;
				}

			};

			// ORMLite's callBatchTasks runs the whole callable as one batch on the DAO's
			// connection.
			documentDao.callBatchTasks(writeLicenseTasks);

			Callable<Void> writeDocumentTasks = new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					for (Document d : batch.documentChanges) {
						// The series row is written before its document so the document's
						// reference points to a stored series.
						if (d.getSeries() != null) {
							seriesDao.createOrUpdate(d.getSeries());
						}
						documentDao.createOrUpdate(d);

					}

					return null;
				}
			};

			documentDao.callBatchTasks(writeDocumentTasks);


			DataManager.getInstance(context);
			for (String uid : batch.licenseSet.uids) {
				DataManager.removeLicense(user.getUid(), uid);
			}

			// Rows are deleted only when at least one deleted uid was found in the database.
			if (batch.licenseSet != null
					&& batch.licenseSet.uids.size() > 0) {
				licenseDao.deleteByUids(batch.licenseSet.uids);
				documentDao.delete(batch.licenseSet.documents);
				seriesDao.delete(batch.licenseSet.series);
			}

			DatabaseManager.getHelper().flush();

			LicenseContainerDao.deleteOrphanedContainers();

		} catch (SQLException ignore) {
			return false;
		}
		return true;

	}

	/**
	 * Applies the same changes to the in-memory LicenseManager that saveSyncBatch wrote to disk,
	 * then tells DataManager to refresh.
	 */
	public final void finishSync(SyncBatch batch) {
		if (isCurrentUser()) {

			LicenseManager licMan = LicenseManager.getInstance();
			licMan.addAllLicenses(batch.licenseChanges.added);
			licMan.addAllLicenses(batch.licenseChanges.updated);
			for (String uid : batch.licenseSet.uids) {
				markLicenseDeleted(uid);
			}

			DataManager.getInstance(context).notifyChanged();
		}
	}

	/**
	 * Marks an unforced first sync as done, resets the period, and sends a fire-and-forget request
	 * to clear the batch on the server. Nulling batchId afterwards means each batch is cleared
	 * only once; a "0" or empty id sends nothing.
	 */
	private void clearBatch() {
		if (user != null) {
			if (!forceSync && user.isFirstSync()) {
				user.setFirstSync(false);
				try {
					user.commit();
				} catch (SQLException ex) {
				}
			}
			syncPeriod = Integer.MAX_VALUE;

			if (!TextUtils.isEmpty(batchId) && !"0".equals(batchId)) {
				ArrayMap params = new ArrayMap();
				TaskManager.addCommonParams(context, params, user);
				params.put("b", batchId);

				ServerRequest req = new ServerRequest(params, AppConfig.configProperties.getProperty("url_api_exchange")
						+ AppConfig.configProperties.getProperty("path_clear_batch"));

				TaskManager.getInstance().executeTask(new ApiRequestTask() {

					@Override
					protected void onResult(ServerRequest result) {
					}

					@Override
					protected void onRequestCancelled(ServerRequest request) {
					}
				}, req);

				batchId = null;
			} else {
				new StringBuilder("No need to clear batch: batchId is ").append(batchId);
			}
		}
	}

	/**
	 * Posts to the handler so the cleanup and listener callbacks run on the handler's thread
	 * whichever thread failed. It ends with running cleared, notifySyncFinished, and
	 * onUserSelected rather than onUserUpdated.
	 */
	private void reportSyncError(final JSONObject message) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				User u = user;
				if (message != null) {
					try {
						message.getInt("err_code");
					} catch (JSONException ex) {
						new StringBuilder("Error parsing message JSONObject ").append(message);
						Object[] o = { ex };
					}

				}
				setRunning(false);
				notifySyncFinished(u);
				notifyListenersUpdated();

			}

		});
	}

	private void completeSync() {
		// Computed before clearBatch nulls batchId. A "0" batch gives false; any other id gives
		// true.
		boolean updated = (!"0".equals(batchId));
		if (batchId != null) {
			clearBatch();
		}
		final User u = user;

		updateLastSync(u);
		setRunning(false);
		notifySyncFinished(u);

		notifyListenersSyncDone(updated);

	}

	/**
	 * The current-user object receives u's previous sync time, then u is stamped with the current
	 * time and committed; a commit failure is ignored.
	 */
	private void updateLastSync(User u) {
		if (AccountManager.getUser(context).equals(u)) {
			AccountManager.getInstance(context).currentUser.setLastSyncMs(u.getLastSyncMs());
		}
		u.setLastSyncMs(System.currentTimeMillis());
		try {
			u.commit();
		} catch (SQLException ignore) {
		}
	}

	/**
	 * Runs on both the success path and the error path: it drops the logging JSON, runs file and
	 * wishlist cleanup, removes orphaned licenses, refreshes DataManager, and starts cover
	 * loading.
	 */
	private void notifySyncFinished(User syncedUser) {
		licensesJson = null;
		documentsJson = null;

		if (!settings.isMissingLicenseFoldersDeleted()) {
			EanExtrasUpdater helper = new EanExtrasUpdater(
					settings);
			helper.purgeStaleLicenseFiles(DatabaseManager.getHelper().getLicenseDao(),
					DataManager.getInstance(context),
					executor);

		}

		EanExtrasUpdater helper = new EanExtrasUpdater(settings);
		helper.addDocumentsToWishlist(context, syncedUser);

		removeOrphanLicenses(syncedUser);

		if (DataManager.getInstance(context) != null) {
			DataManager.getInstance(context).updateForUser(context,
					syncedUser);

		}

		// Covers load at higher resolution until the settings mark the high-res upgrade as done.
		boolean loadMoreRes = !this.settings
				.isHighResImagesUpgradeDone();
		notifier.loadCovers(syncedUser,
				AppConfig.getColumnCount(context), loadMoreRes);

		if (callback != null) {
			callback.onSyncStart();
		}

	}

	/**
	 * Adding a listener that is already present has no effect, so each listener is notified once
	 * per event.
	 */
	public final void addListener(UserSyncListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public final void removeListener(UserSyncListener listener) {
		listeners.remove(listener);
	}

	public final void addSyncObserver(SyncObserver observer) {
		if (!syncObservers.contains(observer)) {
			syncObservers.add(observer);
		}
	}

	public final void removeSyncObserver(SyncObserver observer) {
		syncObservers.remove(observer);
	}

	public final void clearListeners() {
		listeners.clear();
	}

	/**
	 * The broadcast goes out before the listeners are called, and each listener gets the synced
	 * user and whether the batch had changes.
	 */
	private void notifyListenersSyncDone(boolean updated) {

		sendLicenseSyncBroadcast();

		for (UserSyncListener l : listeners) {
			l.onUserUpdated(user, updated);
		}

	}

	/**
	 * LocalBroadcastManager delivers this only to receivers inside the same app process.
	 */
	private void sendLicenseSyncBroadcast() {
		Intent intent = new Intent("bcStartLicenseSync");
		intent.putExtra("syncUserId", user.getUid());
		broadcastHelper.sendBroadcast(intent);

	}

	private void notifyListenersUpdated() {
		for (UserSyncListener l : listeners) {
			l.onUserSelected(user);
		}
	}

	private void notifyListenersBeforeSync() {
		for (UserSyncListener l : listeners) {
			l.onRefresh();
		}
	}

	/**
	 * Also true while the CoverLoader is still loading covers after the sync itself has finished.
	 */
	public final boolean isSyncing() {
		return (running.get() || (notifier != null && notifier.loading));
	}

	/**
	 * Scans every stored license, not only the synced user's, and deletes those whose document is
	 * missing or has no EAN. Failed deletes are ignored, but their uids are still returned. Only
	 * when the synced user is current are they removed from memory and their tasks cancelled.
	 */
	private void removeOrphanLicenses(final User syncedUser) {
		AsyncTask<Void, Void, List<String>> task = new AsyncTask<Void, Void, List<String>>() {

			@Override
			protected List<String> doInBackground(Void... params) {
				return findOrphans();
			}

			@Override
			protected void onPostExecute(List<String> result) {
				removeOrphans(result);

			}

			private List<String> findOrphans() {
				List<License> licCopy = DatabaseManager.getHelper().getLicenseDao().queryForAll();
				List<License> toRemove = new ArrayList<License>();
				List<String> modified = new ArrayList<String>();
				DocumentDao documentDao = DatabaseManager.getHelper()
						.getDocumentDao();
				LicenseDao licenseDao = DatabaseManager.getHelper().getLicenseDao();
				for (License l : licCopy) {
					if (l.getDocument() != null) {
						documentDao.refresh(l.getDocument());
					}

					if (l.getDocument() == null
							|| l.getDocument().getEAN() == null) {
						new StringBuilder(
								"Found a license without a document with EAN in the DATABASE, must have been an errorous sync: removing the license ").append(l.getUid());
						toRemove.add(l);
						modified.add(l.getUid());

					}

				}

				for (License license : toRemove) {
					try {
						licenseDao.delete(license);
					} catch (SQLException ignore) {
					}
				}

				return modified;

			}

			private void removeOrphans(List<String> result) {
				if (syncedUser
						.equals(AccountManager.getInstance(context).currentUser)) {
					LicenseManager licMan = LicenseManager.getInstance();
					DataManager dataManager = DataManager
							.getInstance(context);
					if (dataManager != null && licMan != null) {

						for (String lUid : result) {
							License l = licMan.getLicense(lUid);
							if (l != null) {
								markLicenseDeleted(l.getUid());
								TaskManager.getInstance().cancelTask(
										l.getUid());
							}

						}
					}

					if (result.size() > 0) {
						dataManager.notifyChanged();
					}

				}

			}

		};
		if (!executor.isShutdown()) {
			task.executeOnExecutor(executor, new Void[0]);
		}
	}

	/**
	 * Sets the license's state to 500 before removing it from LicenseManager and cancelling any
	 * task keyed by its uid; a uid that is not loaded is ignored.
	 */
	private void markLicenseDeleted(String uid) {
		LicenseManager licMan = LicenseManager.getInstance();
		DataManager.getInstance(context);

		License l = licMan.getLicense(uid);
		if (l != null) {
			l.setStateOnObject(500);
			licMan.removeLicense(l);
			TaskManager.getInstance().cancelTask(l.getUid());
		}
	}

	/**
	 * Carries data between the steps: parseDocumentChanges fills the id lists and jsonById,
	 * buildBatch sets licenseSet and licenseChanges, and the document step sets documentChanges,
	 * all of which saveSyncBatch and finishSync read.
	 */
	public final class SyncBatch {

		LicenseChanges licenseChanges = new LicenseChanges();
		final List<String> addedDocumentUids = new ArrayList<String>();
		
		List<Document> documentChanges = new ArrayList<Document>();

		final List<String> deletedUids = new ArrayList<String>();
		LicenseSet licenseSet = new LicenseSet();
		final ArrayMap<String, JSONObject> jsonById = new ArrayMap<String, JSONObject>();

		
	}

	/**
	 * Both maps are keyed by license uid; a license is in added when no stored license matched its
	 * IDkey.
	 */
	public final class LicenseChanges {
		final ArrayMap<String, License> added = new ArrayMap<String, License>();
		final ArrayMap<String, License> updated = new ArrayMap<String, License>();
	}

	/**
	 * Holds the stored rows found for deleted license uids, plus their documents and series, so
	 * they can be deleted together; the private constructor limits creation to SyncManager.
	 */
	final class LicenseSet {
		final List<String> uids = new ArrayList<String>();
		final List<Document> documents = new ArrayList<Document>();
		final List<Series> series = new ArrayList<Series>();

		private LicenseSet() {
		}
	}


	/**
	 * Implemented by the context passed to the constructor, if that context opts in.
	 */
	public interface Listener {
		void onSyncStart();

		void onSyncEnd();

	}

	/**
	 * Forwards to every observer first. When the user becomes active, it refreshes extras until
	 * the high-res upgrade is done and then calls onSyncEnd.
	 */
	@Override
	public final void setUserActive(User user, boolean active) {
		for (SyncObserver o : syncObservers) {
			o.setUserActive(user, active);
		}

		if (active) {
			if (!this.settings
					.isHighResImagesUpgradeDone()) {
				EanExtrasUpdater extras = new EanExtrasUpdater(
						settings);
				extras.refreshData();
			}

			if (callback != null) {
				callback.onSyncEnd();
			}
		}

	}

	/**
	 * Forwards the positions and user unchanged to every registered observer.
	 */
	@Override
	public final void onUserAdded(int addPos, int removePos, User user) {
		for (SyncObserver o : syncObservers) {
			o.onUserAdded(addPos, removePos, user);
		}

	}

}
