/*
 * Bound and started service that tracks one download task per product, keyed by ean and eanExtra
 * joined with "|". startDownload creates the tasks. The outcome then arrives through local
 * broadcasts, which set the reference's status, drop its cached extended info and tell the
 * registered listeners. Each path that can end a request calls stopServiceIfIdle, which stops the
 * service two seconds later if no client is bound and no task is still active.
 */
package com.prirelix.tablisto.classes.main.collections.download;

import android.support.v4.util.ArrayMap;

import android.support.v4.content.LocalBroadcastManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.collection.BuyOptionSubscription;
import com.prirelix.tablisto.classes.model.collection.DocumentInfo;
import com.prirelix.tablisto.classes.model.collection.DocumentInfoExtended;
import com.prirelix.tablisto.classes.model.user.User;

import java.util.ArrayList;

import unnamed.CollectionCache;
import unnamed.DataManager;
import unnamed.DocumentDownloadTask;
import unnamed.LicenseManager2;
import unnamed.DownloadRequestCallback;
import unnamed.LicenseManager;
import unnamed.NameChangeListener;
import unnamed.R;

public class DownloadRequestService extends Service {

	private final IBinder binder = new LocalBinder();
	/**
	 * Finished tasks stay here until startDownload replaces them or the service is destroyed, so
	 * findReference can still report their final status.
	 */
	private final ArrayMap<String, DocumentDownloadTask> requests = new ArrayMap<>();
	private final ArrayList<DownloadRequestCallback> listeners = new ArrayList<>();

	/**
	 * Returning true makes later binds go through onRebind, which sets bound again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		bound = false;
		stopServiceIfIdle();
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
		bound = true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		bound = true;
		return binder;
	}

	/**
	 * Read by the delayed stop in stopServiceIfIdle; true while a client is bound.
	 */
	private boolean bound;

	public final class LocalBinder extends Binder {
		public DownloadRequestService getService() { return DownloadRequestService.this; }
	}

	/**
	 * Handles a purchase result for the first active task whose downloadId and extraId equal the
	 * sku and payload. Concatenating with "" lets a null id compare as the text "null" instead of
	 * throwing. On success the task takes over; on failure the reference is marked failed.
	 */
	private void updateRequestState(boolean success, final String downloadId, final String downloadKey) {
		ArrayList<DocumentDownloadTask> docReferences = new ArrayList<>(requests.values());
		for (int i = 0, docReferencesSize = docReferences.size(); i < docReferencesSize; i++) {
			DocumentDownloadTask entry = docReferences.get(i);
			DownloadRequestReference request = entry.request;
			if (request.isTerminal()) {
				continue;
			}
			if ((request.downloadId + "").equals(downloadId) && (request.extraId + "").equals(downloadKey)) {
				if (!success) {
					markFailed(request);
				} else {
					entry.onSynchronized();
				}
				break;
			}
		}
	}

	@Override
	public void onCreate() {
		// Registers the four actions handled by receiver; onDestroy unregisters it.
		IntentFilter filter = new IntentFilter();
		filter.addAction("BROADCAST_DOC_INFO_PICKED");

		filter.addAction("bcStartLicenseSync");
		filter.addAction("bcDownloadFinishedSuccessOrFail");
		filter.addAction("bcPurchaseFinished");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		requests.clear();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	/**
	 * A request for a product whose task is still active is not started, and the new reference is
	 * marked failed instead. Otherwise a new task replaces any finished one under the same key and
	 * starts.
	 */
	public final void startDownload(DownloadRequestReference downloadReference, User user) {
		String key = downloadReference.ean + "|" + downloadReference.eanExtra;
		DocumentDownloadTask downloadRequest = requests.get(key);
		if (downloadRequest != null && !downloadRequest.request.isTerminal()) {
			markFailed(downloadReference);
			return;
		}
		downloadRequest = new DocumentDownloadTask(this, downloadReference, user);
		requests.put(key, downloadRequest);
		downloadRequest.start();
	}

	public final DownloadRequestReference findReference(String ean, String eanExtra) {
		String key = ean + "|" + eanExtra;
		DocumentDownloadTask downloadRequest = requests.get(key);
		return downloadRequest != null ? downloadRequest.request : null;
	}

	public final boolean isDownloading(String ean, String eanExtra) {
		String key = ean + "|" + eanExtra;
		DocumentDownloadTask downloadRequest = requests.get(key);
		return downloadRequest != null && !downloadRequest.request.isTerminal();
	}

	/**
	 * The type is chosen in this order: sample; iap for a free ebook; ym for a yellow request by a
	 * qualifying user; aycr when the document allows it and this is not a second subscription;
	 * otherwise iap. A second subscription uses the first subscription option's uid as both uid
	 * and subscriptionUid, so that list must not be empty there.
	 */
	public static DownloadRequestReference createReference(boolean isSample, boolean isYellow, boolean is2NdSub, User user, DocumentInfoExtended docInfo) {
		String type;
		if (isSample) {
			type = "sample";
		} else if (docInfo.getBuyOptionEbook() != null && docInfo.getBuyOptionEbook().isFree()) {
			type = "iap";
		} else {
			if (isYellow && user.isPrirelixUser()) {
				type = "ym";
			} else if (docInfo.getAycrInfo() != null && docInfo.getAycrInfo().getCanAycrUser() && !is2NdSub) {
				type = "aycr";
			} else {
				type = "iap";
			}
		}

		String akUid = docInfo.getUid();
		String akSubscriptionUid = null;

		if (is2NdSub) {
			akSubscriptionUid = ((BuyOptionSubscription) docInfo.getBuyOptionsSubscription().get(0)).getUid();
			akUid = akSubscriptionUid;
		}

		// The reference's isSample flag is set for both the sample and aycr types; isBundle is set
		// when the document type equals 7.
		boolean isRealDownload = TextUtils.equals(type, "sample") || TextUtils.equals(type, "aycr");
		return new DownloadRequestReference(akUid, type, isRealDownload, docInfo.getEan(), docInfo.getEanExtra(),
				akSubscriptionUid, docInfo.getDocumentType() == 7);
	}

	public final void addListener(DownloadRequestCallback listener) {
		listeners.add(listener);
	}

	public final void removeListener(DownloadRequestCallback listener) {
		listeners.remove(listener);
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("BROADCAST_DOC_INFO_PICKED")) {
				// This action needs extras carrying the request reference; the doc info may be
				// absent, and onDocInfoPicked handles that case separately.
				DownloadRequestReference requestReference = intent.getExtras().getParcelable("optionalRequestParcelable");
				DocumentInfo info = intent.getExtras().getParcelable("docInfo");
				onDocInfoPicked(requestReference, info);

			} else if (intent.getAction().equals("bcStartLicenseSync")) {
				// Hands the synced user id to every active task, iterating over a copy of the
				// values.
				ArrayList<DocumentDownloadTask> documentDownloadTasks = new ArrayList<>(requests.values());

				for (int i = 0, documentDownloadTasksSize = documentDownloadTasks.size(); i < documentDownloadTasksSize; i++) {
					DocumentDownloadTask docDownloadRequest = documentDownloadTasks.get(i);
					if (docDownloadRequest.request.isTerminal()) {
						continue;
					}
					docDownloadRequest.matchesUser(intent.getStringExtra("syncUserId"));
				}
			} else if (intent.getAction().equals("bcDownloadFinishedSuccessOrFail")) {
				String ean = intent.getStringExtra("ean");
				String eanExtra = intent.getStringExtra("eanExtra");
				boolean success = intent.getBooleanExtra("paramSuccess", false);

				DownloadRequestReference reference = findReference(ean, eanExtra);
				if (reference != null) {

					// Sets 80 on success or 70 on failure; the stop check runs even when no task
					// matches.
					reference.status = success ? 80 : 70;
					clearCachedReference(reference);
				}
				stopServiceIfIdle();
			} else if (intent.getAction().equals("bcPurchaseFinished")) {
				final boolean success = intent.getBooleanExtra("paramSuccess", false);
				final String downloadId = intent.getStringExtra("paramSku");
				final String downloadKey = intent.getStringExtra("paramPayload");
				updateRequestState(success, downloadId, downloadKey);
			}
		}
	};

	/**
	 * Acts only when the picked reference's product still has an active task. With info, the task
	 * fetches the document, and the reference found under the info's own ean and eanExtra is set
	 * to 75, with listeners told through onDownloadCancelled. If that reference holds a licenseId
	 * with a known license, the license's file extension is recorded for the task's user. Without
	 * info, the picked reference itself is set to 75.
	 */
	private void onDocInfoPicked(DownloadRequestReference requestReference, DocumentInfo info) {
		DocumentDownloadTask request = requests.get(requestReference.ean + "|" + requestReference.eanExtra);
		if (request != null && !request.request.isTerminal()) {
			if (info != null) {
				request.fetchDocument(info);

				DownloadRequestReference reference = findReference(info.getEan(), info.getEanExtra());
				if (reference != null) {
					markDownloadPending(reference);
					if (reference.licenseId != null) {
						License license = LicenseManager.getInstance().getLicense(reference.licenseId);
						if (license != null) {
							DataManager.from(getApplicationContext()).setFileExtension(request.user.getUid(), license.getUid(), license.getDocument().getFileExtension());
						}
					}
				}
			} else {
				markDownloadPending(requestReference);
			}
		}
	}

	/**
	 * Reports an update through each listener's onDownloadStarted.
	 */
	public final void notifyReferenceUpdated(DownloadRequestReference reference) {
		for (DownloadRequestCallback c : listeners) {
			c.onDownloadStarted(reference);
		}
	}

	public NameChangeListener progressListener;

	/**
	 * Forwards two strings to the single progress listener, if one is set.
	 */
	public final void notifyCallback(String str, String str2) {
		if (progressListener != null) {
			progressListener.onNameChanged(str, str2);
		}
	}

	/**
	 * Sets 85 on success or 90 otherwise, which getStatusMessage shows as subscription started and
	 * bundle requested. It then broadcasts sync finished for the user before clearing the cache
	 * and notifying listeners.
	 */
	public final void finishRequest(User user, DownloadRequestReference reference, boolean success) {
		reference.status = success ? 85 : 90;
		broadcastSyncFinished(user);
		clearCachedReference(reference);
		for (DownloadRequestCallback u : listeners) {
			u.onDownloadStarted(reference);
		}
		stopServiceIfIdle();
	}

	private void markDownloadPending(DownloadRequestReference reference) {
		reference.status = 75;
		clearCachedReference(reference);
		for (DownloadRequestCallback u : listeners) {
			u.onDownloadCancelled(reference);
		}
		stopServiceIfIdle();
	}

	public final void markFailed(DownloadRequestReference downloadReference) {
		// A reference at status 45, which shares the requesting-license message, becomes 71 and
		// gets the iap failed message; any other becomes 70.
		if (downloadReference.status == 45) {
			downloadReference.status = 71;
		} else {
			downloadReference.status = 70;
		}
		clearCachedReference(downloadReference);
		for (DownloadRequestCallback listener : listeners) {
			listener.onDownloadCancelled(downloadReference);
		}
		stopServiceIfIdle();
	}

	/**
	 * A null reference is ignored; otherwise the collection cache drops the extended entry under
	 * the reference's uid.
	 */
	public static void clearCachedReference(DownloadRequestReference info) {
		if (info != null) {
			CollectionCache.getInstance().removeExtended(info.uid);
		}
	}

	/**
	 * Checks twice: once now, and again after 2000 ms on a Handler of the calling thread. It stops
	 * only if no client has bound in the meantime and no active task has appeared.
	 */
	private void stopServiceIfIdle() {
		if (!hasActiveRequests()) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (bound) {
						return;
					}
					if (!hasActiveRequests()) {
						stopSelf();
					}
				}
			}, 2000);
		}
	}

	private boolean hasActiveRequests() {
		for (DocumentDownloadTask downloadRequest : requests.values()) {
			if (!downloadRequest.request.isTerminal()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Statuses without a case give an empty string, and 40 and 45 share one message. For 60, a
	 * progress of -1 gives the started text; any other value gives the progress text from
	 * LicenseManager2.
	 */
	public static String getStatusMessage(Context context, int status, int progress) {
		String msg = "";
		if (status == 20) {
			msg = context.getResources().getString(R.string.license_download_preparing);
		} else if (status == 30) {
			msg = context.getResources().getString(R.string.license_download_req_remove_slots);
		} else if (status == 35) {
			msg = context.getResources().getString(R.string.license_download_req_removing_slot);
		} else if (status == 40) {
			msg = context.getResources().getString(R.string.license_download_req_requesting_license);
		} else if (status == 45) {
			msg = context.getResources().getString(R.string.license_download_req_requesting_license);
		} else if (status == 50) {
			msg = context.getResources().getString(R.string.license_download_req_syncing_licenses);
		} else if (status == 60) {
			if (progress == -1) {
				msg = context.getResources().getString(R.string.license_download_started);
			} else {
				msg = LicenseManager2.getDownloadStatusText(progress, context);
			}
		} else if (status == 70) {
			msg = context.getResources().getString(R.string.license_download_req_failed);
		} else if (status == 71) {
			msg = context.getResources().getString(R.string.license_download_req_iap_failed);
		} else if (status == 80) {
			msg = context.getResources().getString(R.string.license_download_finished);
		} else if (status == 85) {
			msg = context.getResources().getString(R.string.license_subscription_started);
		} else if (status == 90) {
			msg = context.getResources().getString(R.string.license_bundle_requested);
		}
		return msg;
	}

	/**
	 * Clears only when the given listener is the current one, so an older owner cannot remove a
	 * newer listener.
	 */
	public final void clearProgressListener(NameChangeListener l) {
		if (progressListener == l) {
			progressListener = null;
		}
	}

	public final void broadcastSyncFinished(User user) {
		Intent intent = new Intent("bcSyncFinished");
		intent.putExtra("syncUserId", user.getUid());
		intent.putExtra("ignoreFirstSync", true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

}
