/*
 * Drives one download request through license lookup, a server license request, an optional in-app
 * purchase or document choice, and finally the document download. Each stage is reported by
 * setting request.status and calling service.notifyReferenceUpdated. start() first looks for a
 * license held locally; if there is none, requestLicense() asks the exchange API, and its reply is
 * routed to handleIapResponse, handleItems or proceed. Offered documents are broadcast so one can
 * be chosen; fetchDocument then asks LicenseManager2 to remove a slot, and its onSuccess callback
 * restarts the flow from start(). Failures end in service.markFailed.
 */
package unnamed;

import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;

import com.prirelix.tablisto.classes.main.collections.download.DownloadRequestReference;
import com.prirelix.tablisto.classes.main.collections.download.DownloadRequestService;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.collection.DocumentInfo;
import com.prirelix.tablisto.classes.model.collection.DocumentInfoExtended;
import com.prirelix.tablisto.classes.model.user.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LicenseManager2.RemoveSlotCallback so that fetchDocument can pass itself and be
 * resumed through onSuccess or onFailure.
 */
public final class DocumentDownloadTask implements LicenseManager2.RemoveSlotCallback
{
    /**
     * Shared mutable state: status, licenseId, downloadId and extraId are written here as the flow
     * advances, and this same object is handed to the service on every notification and broadcast.
     */
    public final DownloadRequestReference request;
    private final DownloadRequestService service;
    public final User user;

    public DocumentDownloadTask(final DownloadRequestService service, final DownloadRequestReference request, final User user)
    {
        this.service = service;
        this.user = user;
        this.request = request;
    }

    /**
     * Entry point, and the re-entry point after a slot is removed. Status 40 is published before
     * any check, so observers see it even when the request fails at once. A missing LicenseManager
     * instance must fail early, because findLicense dereferences it without checking.
     */
    public final void start()
    {
        this.request.status = 40;
        this.service.notifyReferenceUpdated(this.request);
        if(LicenseManager.getInstance() == null)
        {
            this.service.markFailed(this.request);
            return;
        }

        final License license = findLicense(this.request);
        if(license != null)
        {
            // Storing the uid makes later findLicense calls look the license up by id before
            // falling back to the EAN search.
            this.request.licenseId = license.getUid();
            proceed();
        }
        else
        {
            requestLicense();
        }
    }

    /**
     * Posts the document uid, the request type and the common parameters to the URL built from
     * url_api_exchange plus path_request_license. The reply is handled asynchronously by the
     * anonymous ApiRequestTask.
     */
    private void requestLicense()
    {
        this.request.status = 40;
        this.service.notifyReferenceUpdated(this.request);

        final String url = AppConfig.configProperties.getProperty("url_api_exchange") + AppConfig.configProperties.getProperty("path_request_license");
        final ArrayMap<String, String> params = new ArrayMap<>();
        TaskManager.addCommonParams(this.service, params, this.user);
        params.put("doc", this.request.uid);
        params.put("req", this.request.type);
        final ServerRequest serverRequest = new ServerRequest(params, url);
        TaskManager.getInstance().executeTask(new ApiRequestTask() {
            @Override
            protected final void onResult(final ServerRequest serverRequest)
            {
                try {
                    // A null request or a non-success status fails the whole download.
                    if(serverRequest == null || (! serverRequest.isSuccess()))
                    {
                        onRequestFailed();
                        return;
                    }

                    // If "message" is absent, getJSONObject throws JSONException, which the catch
                    // below turns into a failure.
                    final JSONObject message = serverRequest.jsonResponse.getJSONObject("message");
                    final String licenseUid = DimensionUtils.getOptionalString(message, "licenseUid");
                    // A licenseUid in the reply is stored even when the reply also names an in-app
                    // product or items. This lets a later findLicense find the license by id.
                    if (! TextUtils.isEmpty(licenseUid))
                    {
                        DocumentDownloadTask.this.request.licenseId = licenseUid;
                    }
                    // Precedence: iap_pid wins over items. Only when neither key is present does
                    // the flow go straight to proceed.
                    if(message != null && ! message.isNull("iap_pid"))
                    {
                        handleIapResponse(serverRequest);
                        return;
                    }

                    if(message != null && ! message.isNull("items"))
                    {
                        handleItems(serverRequest);
                    }
                    else
                    {
                        proceed();
                    }
                }
                catch (JSONException e)
                {
                    onRequestFailed();
                }
            }

            @Override
            protected final void onRequestCancelled(final ServerRequest serverRequest)
            {
                onRequestFailed();
            }
        }, serverRequest);
    }

    final void onRequestFailed()
    {
        this.service.markFailed(this.request);
    }

    /**
     * Chooses the final step. Subscription and bundle requests go to service.finishRequest without
     * a license check; the flag is true only for subscriptions. Otherwise a found license starts
     * download(). A missing license sets status 50 and broadcasts that sync finished, and the task
     * waits for onSynchronized to call back here.
     */
    final void proceed()
    {
        if(LicenseManager.getInstance() == null)
        {
            this.service.markFailed(this.request);
            return;
        }

        if(this.request.subscriptionUid != null || this.request.isBundle)
        {
            this.service.finishRequest(this.user, this.request, this.request.subscriptionUid != null);
            return;
        }

        final License license = findLicense(this.request);
        if(license != null)
        {
            download();
        }
        else
        {
            this.request.status = 50;
            this.service.notifyReferenceUpdated(this.request);
            this.service.broadcastSyncFinished(this.user);
        }
    }

    /**
     * Sets status 45 and stores iap_pid and ticket as downloadId and extraId before passing both
     * to service.notifyCallback. If either key is missing, the request fails.
     */
    final void handleIapResponse(final ServerRequest serverRequest)
    {
        this.request.status = 45;
        try
        {
            final JSONObject message = serverRequest.jsonResponse.getJSONObject("message");
            final String iapPid = message.getString("iap_pid");
            final String ticket = message.getString("ticket");
            this.request.downloadId = iapPid;
            this.request.extraId = ticket;
            this.service.notifyCallback(iapPid, ticket);
        }
        catch(final JSONException je) { onRequestFailed(); }
    }

    /**
     * Re-runs proceed, so a license that arrived through synchronisation can now be found and
     * downloaded.
     */
    public final void onSynchronized()
    {
        proceed();
    }

    /**
     * Each element of message.items becomes a DocumentInfoExtended filled by
     * DocumentInfoHelper.parseExtendedInfo. An empty items array still leads to a broadcast,
     * carrying an empty array.
     */
    final void handleItems(final ServerRequest serverRequest) throws JSONException
    {
        DocumentInfoHelper.getInstance();
        final List<DocumentInfo> documentInfos = new ArrayList<>();
        final JSONArray jsonArray = serverRequest.jsonResponse.getJSONObject("message").getJSONArray("items");
        for (int index = 0; index < jsonArray.length(); index++)
        {
            final JSONObject object = (JSONObject) jsonArray.get(index);
            DocumentInfoExtended info = new DocumentInfoExtended();
            DocumentInfoHelper.parseExtendedInfo(info, object);
            documentInfos.add(info);
        }
        showDocuments(documentInfos);
    }

    /**
     * Status 30 is published before the broadcast, so receivers see the request in that state.
     */
    private void showDocuments(final List<DocumentInfo> documentInfos)
    {
        this.request.status = 30;
        this.service.notifyReferenceUpdated(this.request);

        broadcastDocuments(documentInfos);
    }

    /**
     * Called with the document chosen from the broadcast list. It sets status 35 and asks
     * LicenseManager2 to remove a slot for that document uid, with this task as the callback.
     * onSuccess then restarts start(), and onFailure marks the request failed.
     */
    public final void fetchDocument(final DocumentInfo info)
    {
        this.request.status = 35;
        this.service.notifyReferenceUpdated(this.request);
        new LicenseManager2().removeSlot(this.service, this.user, info.getUid(), this);
    }

    @Override
    public final void onSuccess()
    {
        start();
    }

    @Override
    public final void onFailure()
    {
        this.service.markFailed(this.request);
    }

    /**
     * Returns true only when the uid matches this task's user, a license is found whose state is
     * 39 or at most 25, and download() finds the license again. For example, state 20 qualifies,
     * while state 30 returns false without downloading.
     */
    public final boolean matchesUser(final String userUid)
    {
        if(this.user.getUid().equals(userUid))
        {
            final License license = findLicense(this.request);
            if(license != null && (license.getState() == 39 || license.getState() <= 25))
            {
                return download();
            }
        }
        return false;
    }

    /**
     * Looks up by licenseId first. If that is null or unknown, it falls back to findLicenseByEan
     * with ean, eanExtra and two 0/1 flags: the first is 1 for type "aycr", the second is 1 for
     * type "sample". For example, type "sample" passes 0, 1. Both paths need
     * LicenseManager.getInstance() to be non-null.
     */
    private static License findLicense(final DownloadRequestReference request)
    {
        License license = null;
        if(request.licenseId != null)
        {
            license = LicenseManager.getInstance().getLicense(request.licenseId);
        }

        return license == null ?
                LicenseManager.getInstance().findLicenseByEan(request.ean, request.eanExtra, TextUtils.equals(request.type, "aycr") ? 1 : 0, TextUtils.equals(request.type, "sample") ? 1 : 0, 0) :
                license;
    }

    /**
     * Status 60 is published before the lookup, so it stays published even when this returns
     * false. When a license is found, its document is handed to DataManager.downloadDocument.
     */
    private boolean download()
    {
        request.status = 60;
        this.service.notifyReferenceUpdated(this.request);

        final License license = findLicense(this.request);
        if(license != null)
        {
            DataManager.getInstance(this.service).downloadDocument(this.service, this.user, license.getDocument());
            return true;
        }
        else
        {
            new StringBuilder("doDownload license not found @ LicenseContentManager for DocUid ").append(this.request.uid)
                    .append(", aycr ").append(TextUtils.equals(this.request.type, "aycr"))
                    .append(", preview ").append(TextUtils.equals(this.request.type, "sample"))
                    .append(", going to wait on next doDownload call from onSynchronizationFinished.");
            return false;
        }
    }

    /**
     * Copies the list into a Parcelable array, which needs DocumentInfo to be Parcelable. The
     * array and the request go out through LocalBroadcastManager, so only receivers in this
     * process get the "bcSelectDocInfo" intent.
     */
    private void broadcastDocuments(final List<DocumentInfo> documentInfos)
    {
        final Parcelable[] resultDocs = new Parcelable[documentInfos.size()];
        int i = 0;
        for (DocumentInfo docInfo : documentInfos)
        {
            resultDocs[i] = docInfo;
            i ++;
        }

        // broadcast the document choices together with this request
        final Intent intent = new Intent("bcSelectDocInfo");
        intent.putExtra("docInfos", resultDocs);
        intent.putExtra("optionalRequestParcelable", this.request);
        LocalBroadcastManager.getInstance(this.service).sendBroadcast(intent);
    }
}
