package unnamed;

import android.app.Activity;
import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.prirelix.tablisto.classes.connect.ApiClientYmExchange;
import com.prirelix.tablisto.classes.connect.response.YMResponse;
import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.Document;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.reader.document.OpenDocumentRef;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.acra.ACRA;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Central licence, download and user-data manager. It starts and stops document downloads
 * (through {@link DownloadHandler}), moves licences between their states, removes local files and
 * tells its {@link LicenseListener}s:
 * onItemRemoved(uid, oldState, newState) on every state change, onItemChanged(uid, bytes, total)
 * while a file downloads, onLicenseUpdated(license, message, cancelled) when a download stops
 * without success, onUpdate() when the licences changed as a whole.
 */
public final class DataManager implements ApiResponseListener {

	private static DataManager instance;

	/**
	 * Licence uid to the uid of the user whose folder receives the download.
	 */
	private static final ArrayMap<String, String> downloadUsers = new ArrayMap<String, String>();

	private final Context context;
	private final List<LicenseListener> listeners = new ArrayList<LicenseListener>();
	private final ArrayMap<String, DownloadHandler> runningDownloads = new ArrayMap<String, DownloadHandler>();

	private DataManager(Context context) {
		this.context = context;
	}

	public static DataManager getInstance(Context context) {
		if (instance == null) {
			synchronized (DataManager.class) {
				if (instance == null) {
					instance = new DataManager(context.getApplicationContext());
					// Download progress of every licence arrives through the task manager.
					TaskManager.getInstance().addListener(instance);
				}
			}
		}
		return instance;
	}

	public static DataManager from(Context context) {
		return getInstance(context);
	}

	public final void addListener(LicenseListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public final void removeListener(LicenseListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Listeners are walked over a copy, so one may remove itself while being called.
	 */
	private List<LicenseListener> copyListeners() {
		return new ArrayList<LicenseListener>(listeners);
	}

	public final void notifyChanged() {
		for (LicenseListener l : copyListeners()) {
			l.onUpdate();
		}
	}

	private void notifyStateChanged(License license, int oldState) {
		for (LicenseListener l : copyListeners()) {
			l.onItemRemoved(license.getUid(), oldState, license.getState());
		}
	}

	/* DOWNLOADS */

	/**
	 * Downloads the document of the licence linked to the document. A licence that is already
	 * downloading is left alone.
	 */
	public final void downloadDocument(Context context, User user, Document document) {
		License license = document.getLicense() != null ? document.getLicense()
				: LicenseManager.getInstance().findLicenseByUniqueId(document.getUniqueIdentifier());
		if (license == null || runningDownloads.containsKey(license.getUid())) {
			return;
		}
		// Selected for download; an archived licence thereby leaves the archive, which would
		// otherwise stop the download once the file arrives.
		setState(license, 25, AppConfig.getDefaultFolderName(), true);
		DownloadHandler handler = new DownloadHandler(context, this, user, license);
		runningDownloads.put(license.getUid(), handler);
		handler.start();
	}

	/**
	 * Puts the licences in the given folder and downloads them.
	 */
	public final void queueLicenses(List<License> licenses, String folderName) {
		for (License license : licenses) {
			setState(license, 25, folderName, true);
			downloadDocument(context, license.getUser(), license.getDocument());
		}
	}

	/**
	 * Stops a download; the licence goes back to not downloaded and its partial files are removed.
	 */
	public final void abortDownload(String userUid, String licenseUid, String fileExtension) {
		DownloadHandler handler = runningDownloads.get(licenseUid);
		if (handler != null) {
			// The handler reports onDownloadStopped(cancelled) at its next step.
			handler.cancelled = true;
		}
		TaskManager.getInstance().cancelTask(licenseUid);
		FileUtils.deleteRecursively(new File(AppConfig.getZipPath(userUid, licenseUid)));
		FileUtils.deleteRecursively(new File(AppConfig.getDocumentPath(userUid, licenseUid, fileExtension)));
		clearDownloadState(userUid, licenseUid);

		License license = LicenseManager.getInstance().getLicense(licenseUid);
		if (handler == null && license != null && license.isDownloading()) {
			setState(license, 20, null, false);
		}
	}

	public final void clearDownloadState(String userUid, String licenseUid) {
		synchronized (downloadUsers) {
			downloadUsers.remove(licenseUid);
		}
	}

	/**
	 * Notes the user folder that receives the licence's download.
	 */
	public final void setFileExtension(String userUid, String licenseUid, String fileExtension) {
		synchronized (downloadUsers) {
			downloadUsers.put(licenseUid, userUid);
		}
	}

	public static void registerDownload(License license, String userUid) {
		synchronized (downloadUsers) {
			downloadUsers.put(license.getUid(), userUid);
		}
	}

	/* DownloadHandler callbacks */

	final void updateState(License license, int state) {
		int oldState = license.getState();
		license.setStateOnObject(state);
		license.commit(DatabaseManager.getHelper().getLicenseDao());
		notifyStateChanged(license, oldState);
	}

	/**
	 * A licence still in a download state goes back to not downloaded when cancelled and to failed
	 * otherwise; a licence archived or deleted meanwhile keeps its state.
	 */
	final void onDownloadStopped(License license, String message, boolean cancelled) {
		runningDownloads.remove(license.getUid());
		clearDownloadState(license.getUser().getUid(), license.getUid());
		if (license.isDownloading()) {
			updateState(license, cancelled ? 20 : 39);
		}
		for (LicenseListener l : copyListeners()) {
			l.onLicenseUpdated(license, message, cancelled);
		}
	}

	final void onDownloadComplete(License license) {
		runningDownloads.remove(license.getUid());
		clearDownloadState(license.getUser().getUid(), license.getUid());
	}

	/**
	 * The first progress report of a document download, before any byte arrived.
	 */
	@Override
	public final void onMessage(String licenseUid) {
		License license = LicenseManager.getInstance().getLicense(licenseUid);
		if (license != null && runningDownloads.containsKey(licenseUid)) {
			updateState(license, 35);
		}
	}

	@Override
	public final void onProgress(String licenseUid, int bytes, int total) {
		for (LicenseListener l : copyListeners()) {
			l.onItemChanged(licenseUid, bytes, total);
		}
	}

	/* OPENING */

	public final boolean isOpenable(Document document) {
		return document != null && (document.getLicense() != null
				|| LicenseManager.getInstance().findLicenseByUniqueId(document.getUniqueIdentifier()) != null);
	}

	/**
	 * A downloaded document goes to the activity, which opens it; any other one is downloaded
	 * (an archived one thereby leaves the archive).
	 */
	public final void openDocument(Activity activity, User user, Document document) {
		License license = document.getLicense() != null ? document.getLicense()
				: LicenseManager.getInstance().findLicenseByUniqueId(document.getUniqueIdentifier());
		if (license == null) {
			return;
		}
		if (license.isAvailable()) {
			if (activity instanceof DocumentOpenListener) {
				((DocumentOpenListener) activity).onDocumentOpened(new OpenDocumentRef(license, 0));
			}
		} else {
			downloadDocument(activity, user, document);
		}
	}

	public final void markLicenseOpened(License license, String userUid) {
		if (license.getUser() != null && userUid.equals(license.getUser().getUid())
				&& license.getVisibleState() != 0) {
			// clears the new label
			license.setVisibleState(0);
			license.commit(DatabaseManager.getHelper().getLicenseDao());
		}
	}

	public final void setLastOpened(String licenseUid, Date date) {
		License license = LicenseManager.getInstance().getLicense(licenseUid);
		if (license != null) {
			license.setLastUpdateDate(date);
			license.commit(DatabaseManager.getHelper().getLicenseDao());
		}
	}

	/**
	 * Most recently opened first; licences never opened last.
	 */
	public static void sortByDate(List<License> licenses) {
		Collections.sort(licenses, new Comparator<License>() {
			@Override
			public int compare(License lhs, License rhs) {
				if (lhs.getLastUpdateDate() == null || rhs.getLastUpdateDate() == null) {
					return lhs.getLastUpdateDate() == null ? (rhs.getLastUpdateDate() == null ? 0 : 1) : -1;
				}
				return rhs.getLastUpdateDate().compareTo(lhs.getLastUpdateDate());
			}
		});
	}

	/* STATES */

	private void setState(License license, int state, String folderName, boolean createContainer) {
		int oldState = license.getState();
		LicenseManager2.setLicenseState(license, state, folderName, createContainer, true);
		notifyStateChanged(license, oldState);
	}

	public final void setLicenseState(License license, int state) {
		setState(license, state, AppConfig.getDefaultFolderName(), false);
	}

	/**
	 * Moves the licence to the given state (20 back to the library, 50 archived, 500 deleted),
	 * stopping a download that is still running.
	 */
	public final void scheduleDownload(License license, int state) {
		DownloadHandler handler = runningDownloads.remove(license.getUid());
		if (handler != null) {
			handler.cancelled = true;
			TaskManager.getInstance().cancelTask(license.getUid());
		}
		setState(license, state, AppConfig.getDefaultFolderName(), true);
	}

	/**
	 * Copies the stored state of the licence onto the one held in memory.
	 */
	public final void refreshLicense(String licenseUid) {
		License license = LicenseManager.getInstance().getLicense(licenseUid);
		if (license != null) {
			try {
				License stored = DatabaseManager.getHelper().getLicenseDao().queryForId(licenseUid);
				if (stored != null) {
					license.setStateOnObject(stored.getState());
				}
			} catch (SQLException e) {
				ACRA.getErrorReporter().handleSilentException(e);
			}
		}
	}

	/* REMOVAL */

	public final void removeLocalCopy(String licenseUid) {
		removeLicenseFiles(licenseUid);
	}

	/**
	 * Deletes the licences locally (state 500, files removed). With updateServer the server's
	 * licence table is told as well, after which the licences are dropped for good.
	 */
	public final void removeLicenses(Context context, final User user, final List<License> licenses, boolean updateServer) {
		List<String> uids = new ArrayList<String>();
		for (License license : licenses) {
			scheduleDownload(license, 500);
			removeLicense(user.getUid(), license.getUid());
			uids.add(license.getUid());
		}
		if (updateServer && !uids.isEmpty()) {
			ApiClientYmExchange.getApiClient(context).updatelicenseTable(user.getLoginHash(), uids, "remove",
					new Callback<YMResponse>() {
						@Override
						public void success(YMResponse ymResponse, Response response) {
							for (License license : licenses) {
								updateRemoteState(license, user.getUid());
							}
						}

						@Override
						public void failure(RetrofitError error) {
							// The licences stay deleted locally; the next licence sync settles them.
						}
					});
		}
	}

	/**
	 * Once the server dropped a licence the user deleted, the local row goes as well.
	 */
	public static void updateRemoteState(License license, String userUid) {
		if (license.getState() == 500 && license.getUser() != null && license.getUser().getUid().equals(userUid)) {
			LicenseManager.getInstance().removeLicense(license);
			try {
				DatabaseManager.getHelper().getLicenseDao().delete(license);
			} catch (SQLException e) {
				ACRA.getErrorReporter().handleSilentException(e);
			}
		}
	}

	/**
	 * Stops the licence's download and deletes its local files.
	 */
	public static void removeLicense(String userUid, String licenseUid) {
		TaskManager.getInstance().cancelTask(licenseUid);
		if (instance != null) {
			DownloadHandler handler = instance.runningDownloads.remove(licenseUid);
			if (handler != null) {
				handler.cancelled = true;
			}
		}
		deleteLicenseDir(userUid, licenseUid);
		synchronized (downloadUsers) {
			downloadUsers.remove(licenseUid);
		}
	}

	/**
	 * Deletes the licence's folder and its thumbnails. The user folder is the one the download was
	 * registered for, else that of the licence in memory.
	 */
	public static void removeLicenseFiles(String licenseUid) {
		String userUid;
		synchronized (downloadUsers) {
			userUid = downloadUsers.get(licenseUid);
		}
		License license = LicenseManager.getInstance().getLicense(licenseUid);
		if (userUid == null && license != null && license.getUser() != null) {
			userUid = license.getUser().getUid();
		}
		if (userUid != null) {
			deleteLicenseDir(userUid, licenseUid);
		}
	}

	public static void deleteLicenseDir(String userUid, String licenseUid) {
		FileUtils.deleteRecursively(new File(AppConfig.getFolderPath(userUid, licenseUid)));
		FileUtils.deleteRecursively(new File(AppConfig.getThumbImagesPath(userUid, licenseUid)));
	}

	/**
	 * Deletes everything stored for the user: running downloads, files, licences, documents and
	 * folders.
	 */
	public final void deleteUserData(String userUid) {
		for (License license : new ArrayList<License>(LicenseManager.getInstance().licenses.values())) {
			if (license.getUser() != null && userUid.equals(license.getUser().getUid())) {
				removeLicense(userUid, license.getUid());
				LicenseManager.getInstance().removeLicense(license);
			}
		}
		FileUtils.deleteRecursively(new File(AppConfig.getDocumentsPath(userUid)));
		try {
			LicenseDao licenseDao = DatabaseManager.getHelper().getLicenseDao();
			licenseDao.delete(licenseDao.queryForEq(License.FIELD_USER, userUid));
			DocumentDao documentDao = DatabaseManager.getHelper().getDocumentDao();
			documentDao.delete(documentDao.queryForEq("user_id", userUid));
			LicenseContainerDao containerDao = DatabaseManager.getHelper().getLicenseContainerDao();
			containerDao.delete(containerDao.queryForEq("user_id", userUid));
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleSilentException(e);
		}
		notifyChanged();
	}

	public final void removeUserData(String userUid) {
		deleteUserData(userUid);
	}

	/* USER */

	public final void reload(User user) {
		LicenseManager.getInstance().reload(user);
		notifyChanged();
	}

	public final void updateUser(User user) {
		notifyChanged();
	}

	/**
	 * After a licence sync; only the current user's licences are shown.
	 */
	public final void updateForUser(Context context, User user) {
		if (user.equals(AccountManager.getUser(context))) {
			notifyChanged();
		}
	}

	/**
	 * The main activity is gone; downloads carry on, its listeners are dropped.
	 */
	public final void shutdown() {
		listeners.clear();
	}
}
