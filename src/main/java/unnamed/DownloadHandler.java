/*
 * Drives one license download through a chain of asynchronous steps: start clears any local
 * document and asks the server for a download URL, onUrlResponse starts the file download,
 * onFileDownloaded sends a confirmation and starts extraction, and onError turns the unzip status
 * into the final result. Each step runs from the previous step's task callback. Each step first
 * checks the shared cancelled flag, so a cancellation takes effect at the next step and is
 * reported through onDownloadStopped with its last argument true. Progress goes to the DataManager
 * listener as state codes 33, 30 and 37, then 40 on success or 39 on failure. Each branch ends
 * either in the next task or in a call to onDownloadStopped or onDownloadComplete.
 */
package unnamed;

import android.support.v4.util.ArrayMap;

import android.content.Context;

import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.user.User;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;

import org.json.JSONObject;

/**
 * Used for license download of a user. Requests the download URL from the server, downloads
 * and extracts the file through the TaskManager.
 */
public final class DownloadHandler {
    private final Range rangeHolder = new Range();
    private final String  diskSpaceMessage;
    private final String  failureMessageTemplate;
    private final User    user;
    private final License license;
    private final DataManager listener;
    /**
     * Package-private and not changed by this class after construction. When it is true, the next
     * step to run reports onDownloadStopped with cancelled=true instead of going on.
     */
    boolean cancelled = false;

    public DownloadHandler(Context context, DataManager listener, User
            user, License license) {
        // Both messages are resolved once at construction, so the later callbacks only substitute
        // the document title.
        diskSpaceMessage = context.getResources()
                .getString(R.string.message_download_failed_disk_space);
        // The resource is formatted with the literal placeholder [docTitle], which onError later
        // replaces. For example, a template "Download of %s failed" becomes "Download of
        // [docTitle] failed" here and "Download of Atlas failed" in onError.
        failureMessageTemplate = context.getResources()
                .getString(R.string.message_download_failed, "[docTitle]");
        this.user = user;
        this.license = license;
        this.listener = listener;
    }

    /**
     * Start download of license
     */
    public final void start() {
        // If a document file already exists at this user's and license's path, the license's files
        // are removed first, so the download starts with no local copy.
        File localDocument = new File(AppConfig.getDocumentPath(
                user.getUid(), license.getUid(), license.getDocument().getFileExtension()));
        if (localDocument.isFile()) {
            DataManager.removeLicenseFiles(license.getUid());
        }

        requestDownloadUrl();
    }

    /**
     * Sends a request to server to get download URL path
     */
    private void requestDownloadUrl() {
        // The flag is checked before anything changes, so a cancellation at this point leaves the
        // license untouched apart from the stop notification.
        if (cancelled) {
            listener.onDownloadStopped(license, null, true);
        }
        else {
            // mark the start of the download
            license.setDownloadDate(new Date());
            // LicenseManager2.getDownloadStatusText shows state 33 as preparing. The download is
            // registered before the request is sent.
            listener.updateState(license, 33);
            DataManager.registerDownload(license, user.getUid());
            // The request carries the user's login hash, uid and account type, the license uid and
            // the app id. It is posted to url_api_exchange joined with path_request_download.
            final String app_id = AppConfig.getAppId();
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("lh", user.getLoginHash());
            params.put("u", user.getUid());
            params.put("rt", user.getAccountType());
            params.put("l", license.getUid());
            params.put("appID", app_id);
            ServerRequest serverRequest = new ServerRequest(params,
                    (AppConfig.configProperties.getProperty
                            ("url_api_exchange") + AppConfig.configProperties.getProperty
                            ("path_request_download")), license.getUid());
            // Allows the server up to 120 seconds to answer.
            serverRequest.timeoutSeconds = 120;
            TaskManager.getInstance().executeTask(new ApiRequestTask() {
                @Override
                protected final void onResult(ServerRequest request) {
                    DownloadHandler.this.onUrlResponse(request);
                }

                // A cancelled request goes to the same handler as a result, and onUrlResponse then
                // reports the stop.
                @Override
                protected final void onRequestCancelled(ServerRequest request) {
                    onResult(request);
                }
            }, serverRequest);
        }
    }

    /**
     * Called when URL request is complete or aborted early.
     */
    final void onUrlResponse(ServerRequest serverRequest) {
        // Marks a reply that parsed but gave no URL. Such replies stop the download with
        // cancelled=false.
        boolean handledErrorCase = false;
        if (!cancelled && serverRequest != null) {
            try {
                // Expects a reply of the form {status: "OK", message: {url, retrieved}}. A missing
                // key or a null jsonResponse throws and is caught below, which also stops the
                // download with cancelled=false.
                if ("OK".equals(serverRequest.jsonResponse.getString("status"))) {
                    JSONObject jsonMessage = serverRequest.jsonResponse.getJSONObject
                            ("message");
                    String downloadUrl = jsonMessage.getString("url");
                    // The retrieved value is passed to the DownloadRequest along with the URL.
                    String hash = jsonMessage.getString("retrieved");
                    if (downloadUrl != null) {
                        //request was a success and a URL has been found
                        startFileDownload(downloadUrl, hash);
                    }
                    else {
                        handledErrorCase = true;
                    }
                }
                else {
                    handledErrorCase = true;
                }
                if (handledErrorCase) {
                    new StringBuilder().append("Download failed, response: ").append
                            (serverRequest.jsonResponse);
                    listener.onDownloadStopped(license, null, false);
                }
            }
            catch (Exception ex) {
                listener.onDownloadStopped(license, null, false);
            }
        }
        else {
            // A cancelled handler or a null request is reported as a cancellation, not as a
            // failure.
            listener.onDownloadStopped(license, null, true);
        }
    }


    /**
     * Starts a download of a given URL and handles the UI changes.
     */
    private void startFileDownload(String url, String retrieved) {
        if (cancelled) {
            listener.onDownloadStopped(license, null, true);
        }
        else {
            // update state to Download Queued
            listener.updateState(license, 30);
            //start the download task
            final DownloadRequest request = new DownloadRequest(url,
                    AppConfig.getZipPath(
                            license.getDocument().getUser().getUid(),
                            license.getUid()), retrieved, license.getDocument().getUniqueIdentifier()
                    , license.getUid());
            // Success and failure both go to onFileDownloaded, which tells them apart through
            // request.result.
            DownloadTask task = new DownloadTask() {
                @Override
                protected final void onDownloadSuccess(DownloadRequest download) {
                    DownloadHandler.this.onFileDownloaded(download);
                }

                @Override
                protected final void onDownloadFailed(DownloadRequest download) {
                    onDownloadSuccess(download);
                }
            };
            TaskManager.getInstance().executeDownload(task, request);
        }
    }

    /**
     * Called after execution of the download task. Handles the edge cases like cancellation and
     * error handling, and proceeds to executing the task of file unzipping if all is fine.
     */
    final void onFileDownloaded(DownloadRequest request) {
        // The checks run in order. A cancellation or null request comes first. Next is a license
        // moved to state 500 or 50 during the download, whose files are removed. Last is a failed
        // transfer with result -1. Only after all three is extraction started.
        if (cancelled || request == null) {
            listener.onDownloadStopped(license, null, true);
        }
        else if ((license.getState() == 500) || (license.getState() == 50)) {
            //the license was archived while downloading, so remove its files and stop
            DataManager.removeLicenseFiles(request.licenseId);

            listener.onDownloadStopped(license, null, false);
        }
        else if (request.result == -1) {
            listener.onDownloadStopped(license, null, false);
        }
        else {
            //send a confirm request that the file has been downloaded
            ServerRequest serverRequest = new ServerRequest(null, request.confirmUrl);
            // The confirmation is fire-and-forget: both callbacks are empty, so its outcome does
            // not affect the download, and extraction starts without waiting for it.
            TaskManager.getInstance().executeTask(new ApiRequestTask() {
                @Override
                protected final void onResult(ServerRequest request) {
                }

                @Override
                protected final void onRequestCancelled(ServerRequest request) {
                }
            }, serverRequest);
            // State 37 is shown as extracting.
            listener.updateState(license, 37);
            extractFile(request);
        }
    }


    /**
     * Handles the extraction and preparation of document
     */
    private void extractFile(DownloadRequest request) {
        if (cancelled) {
            listener.onDownloadStopped(license, null, true);
        }
        else {
            //extract the document
            String thumbImageFolder = AppConfig.getThumbImagesPath(user
                    .getUid(), license.getUid());

            // The unzip task receives the downloaded file path, the folder from
            // AppConfig.getFolderPath, the document's file extension and the thumbnail folder.
            // When it finishes, its status is handed to onError.
            TaskExecutor.getInstance().runTask(new UnzipTask(license.getUid(), request.responseHeaders) {
                @Override
                protected final void onPostExecute(UnzipTask.UnzipRequest data) {
                    handleUnzipResult(data);
                }

                private void handleUnzipResult(UnzipTask.UnzipRequest unzipRequest) {
                    DownloadHandler.this.onError(unzipRequest.status, url);
                }
            }, request.filePath, AppConfig.getFolderPath(user.getUid(), license.getUid()),
                    license.getDocument().getFileExtension(),
                    thumbImageFolder, 0);


        }
    }

    /**
     * Handles the result of the extraction.
     * @param status result status of the extraction, 1 on success
     * @param licenseUid uid of the extracted license
     */
    final void onError(int status, String licenseUid) {
        // This is the final step. Status 1 means the extraction succeeded. Any other value is a
        // failure, and -2 selects the disk-space message.
        if (cancelled) {
            listener.onDownloadStopped(license, null, true);
        }
        else {
            // On failure the license's files are removed. A license in state 500 is committed as
            // it is; any other license gets state 39.
            if (status != 1) {
                DataManager.removeLicenseFiles(licenseUid);
                if (this.license.getState() == 500) {
                    this.license.commit(DatabaseManager.getHelper().getLicenseDao());
                }
                else {
                    listener.updateState(this.license, 39);
                }

                String docTitle = this.license.getDocument().getTitle();
                // A null title becomes empty, so the replace calls never receive null.
                if (docTitle == null) {
                    docTitle = "";
                }

                String errorMessage = "";
                // If building the message throws, the empty message set above is still passed to
                // onDownloadStopped.
                try {
                    if (status == -2) {
                        errorMessage = diskSpaceMessage.replace("[doc_title]", docTitle);
                    }
                    else {
                        errorMessage = failureMessageTemplate.replace("[docTitle]", docTitle);
                    }
                }
                catch (Exception e) {

                }
                listener.onDownloadStopped(this.license, errorMessage, false);
            }
            else {
                // State 40 marks a completed download. The license is then written to the
                // database; a SQLException is only printed, so onDownloadComplete is still called.
                listener.updateState(this.license, 40);
                try {
                    DatabaseManager.getHelper().getLicenseDao().createOrUpdate(this.license);
                }
                catch (SQLException e) {
                    e.printStackTrace();
                }
                listener.onDownloadComplete(this.license);
            }
        }
    }

    /**
     * Sets the range start and end.
     */
    public final void setRange(int startRange, int endRange) {
        // Both bounds are written into the single Range instance held by this handler.
        rangeHolder.rangeStart = startRange;
        rangeHolder.rangeEnd = endRange;
    }

    /**
     * Holds a range start and end.
     */
    public final class Range{
        public int rangeStart;
        public int rangeEnd;
    }
}
