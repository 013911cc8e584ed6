/*
 * Streams one DownloadRequest from its URL into its file on a background thread and returns the
 * same request object with result set. For type 2 it publishes progress keyed by license ID: a
 * first update with state -1, then byte counts about every fortieth of the content length, then a
 * final full count. When the task ends, whether it finished or was cancelled, it removes itself
 * from TaskManager's registry and then calls the subclass hook.
 */
package unnamed;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.acra.ACRA;

public abstract class DownloadTask extends AsyncTask<DownloadRequest, DownloadTask.ProgressUpdate, DownloadRequest> {
    /**
     * Expected byte count taken from the response; it is -1 when the server sends no length, and
     * the progress step below is derived from it.
     */
    public int contentLength = 0;

    @Override
    public DownloadRequest doInBackground(DownloadRequest[] requests) {
        DownloadRequest request = requests[0];
        // A type-2 request without a license ID skips the download and comes back with result -1;
        // requests of any other type always go ahead.
        if (request != null && request.licenseId != null || request.type != 2) {
            if (request.type == 2) {
                // Sent before any byte is read. Its -1 state makes onProgressUpdate call
                // TaskManager.notifyFinished with the license ID.
                this.publishProgress(new ProgressUpdate[]{new ProgressUpdate(request.licenseId, -1, -1)});
            }
            // Set to 1 up front; the failure paths below overwrite it with -1.
            request.result = 1;

            int downloadedBytes = 0;
            HttpURLConnection connection = null;
            DataOutputStream requestStream = null;
            InputStream inputStream = null;

            try {
                connection = (HttpURLConnection) (new URL(request.requestUrl)).openConnection();
                connection.setRequestProperty("User-Agent", "Bookreader Android");
                connection.setUseCaches(false);
                // Two-minute limits for connecting and for each read.
                connection.setConnectTimeout(120000);
                connection.setReadTimeout(120000);
                connection.setRequestProperty("charset", "utf-8");
                // The body is the URL-encoded string from TaskManager.buildQueryString. Any type
                // other than 3 sends it as a form POST, with its byte length as Content-Length.
                if (request.params != null && request.params.size() > 0) {
                    String query = TaskManager.buildQueryString(request.params);
                    if (request.type != 3) {
                        connection.setDoOutput(true);
                        connection.setDoInput(true);
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        connection.setRequestProperty("Content-Length", "" + Integer.toString(query.getBytes().length));
                    }

                    requestStream = new DataOutputStream(connection.getOutputStream());
                    requestStream.writeBytes(query);
                    requestStream.flush();
                    requestStream.close();
                }

                // getContentLength returns -1 when the length is unknown. That value is accepted;
                // only values below -1 are rejected.
                int responseLength = connection.getContentLength();
                // Any status outside 200–299 leaves inputStream null, which sets result to -1
                // below.
                if (connection.getResponseCode() / 100 != 2) {
                    (new StringBuilder()).append("ERROR response from server : ").append(connection.getResponseCode()).append(": ").append(connection.getResponseMessage()).append(" (").append(request.requestUrl).append(")");
                } else if (responseLength < -1) {
                    (new StringBuilder()).append("ERROR response from server, contentLength is too small: ").append(responseLength).append(", response: ").append(connection.getResponseCode()).append(": ").append(connection.getResponseMessage()).append(" (").append(request.requestUrl).append(")");
                } else {
                    if (connection.getResponseCode() == 200) {
                        String headerName;
                        // For a 200 response, each header is appended to responseHeaders as "name:
                        // value, ".
                        for (Iterator<String> headerIterator = connection.getHeaderFields().keySet().iterator(); headerIterator.hasNext(); request.responseHeaders = request.responseHeaders + headerName + ": " + connection.getHeaderField(headerName) + ", ") {
                            headerName = headerIterator.next();
                        }
                    }

                    this.contentLength = responseLength;
                    inputStream = connection.getInputStream();
                }

                if (inputStream == null) {
                    request.result = -1;
                } else {
                    // available() counts the bytes readable now without blocking, which is not
                    // necessarily the full file length.
                    request.size = inputStream.available();
                    File file = new File(request.filePath);
                    if (!file.getParentFile().exists()) {
                        // mkdirs is tried up to five times, and the loop stops early on success.
                        // The existence check that follows also covers mkdirs returning false
                        // because the directory appeared in the meantime.
                        for (int retries = 0; !file.getParentFile().mkdirs() && retries < 4; ++retries) {
                        }

                        if (!file.getParentFile().exists()) {
                            (new StringBuilder()).append("ERROR creating directory, with 4 retries, ").append(file.getParentFile());
                            // The failure is only reported. createNewFile below then throws, and
                            // the catch sets result to -1.
                            ACRA.getErrorReporter().handleSilentException(new Exception("ERROR creating directory, with 4 retries, " + file.getParentFile()));
                        }
                    }

                    if (!file.isFile()) {
                        file.createNewFile();
                    }

                    OutputStream fileStream = new FileOutputStream(file);

                    try {
                        // Example: a 1,000,000-byte body gives a step of 25,000, so about 40
                        // updates. An unknown length (-1) or one under 40 bytes gives a step of 0
                        // or less, so every read publishes.
                        int bytesSinceUpdate = 0;
                        // Progress is published roughly every 1/40th of the expected size
                        int updateStep = this.contentLength / 40;
                        byte[] buffer = new byte[1024];

                        int read;
                        // Cancellation is checked between 1024-byte reads. A cancelled task stops
                        // writing, keeps the partial file and still returns the request.
                        while ((read = inputStream.read(buffer)) != -1 && !this.isCancelled()) {
                            fileStream.write(buffer, 0, read);
                            if (request.type == 2) {
                                downloadedBytes += read;
                                bytesSinceUpdate += read;
                                if (bytesSinceUpdate >= updateStep) {
                                    this.publishProgress(new ProgressUpdate[]{new ProgressUpdate(request.licenseId, downloadedBytes, this.contentLength)});
                                    bytesSinceUpdate = 0;
                                }
                            }
                        }

                        if (request.type == 2) {
                            // Reports contentLength as both done and total. When the length was
                            // unknown, both are -1, and onProgressUpdate then treats the update as
                            // a finished notice.
                            this.publishProgress(new ProgressUpdate[]{new ProgressUpdate(request.licenseId, this.contentLength, this.contentLength)});
                        }

                        fileStream.flush();
                    } finally {
                        fileStream.close();
                    }
                }
            } catch (Exception e) {
                // Any exception, including timeouts and file errors, sets result to -1, and the
                // partial file is left in place.
                request.result = -1;
            } finally {
                // The connection and both streams are released on every path, and errors while
                // closing are ignored.
                if (connection != null) {
                    connection.disconnect();
                }

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }

                if (requestStream != null) {
                    try {
                        requestStream.close();
                    } catch (IOException e) {
                    }
                }

            }
            return request;
        } else {
            (new StringBuilder()).append("for downloading TYPE_DOCUMENT (zip), requestResponse should not be null and should have a licenseId ").append(request);
            request.result = -1;
            return request;
        }
    }

    @Override
    protected void onProgressUpdate(ProgressUpdate[] progress) {
        // Runs on the UI thread. A state of -1 is forwarded as a finished notice for the license
        // ID in url; any other state is forwarded as progress.
        if (progress[0].state == -1) {
            if (TaskManager.getInstance() != null) {
                TaskManager.getInstance().notifyFinished(progress[0].url);
            }
        } else if (TaskManager.getInstance() != null) {
            TaskManager.getInstance().notifyProgress(progress[0]);
        }

    }

    @Override
    protected void onCancelled(DownloadRequest result) {
        // AsyncTask calls either onCancelled or onPostExecute, never both. onDownloadSuccess
        // therefore runs for every task that was not cancelled, including one whose result is -1.
        handleCancellation(result);
        this.onDownloadFailed(result);
    }

    @Override
    protected void onPostExecute(DownloadRequest result) {
        handlePostExecution(result);
        this.onDownloadSuccess(result);
    }

    protected abstract void onDownloadSuccess(DownloadRequest request);

    protected abstract void onDownloadFailed(DownloadRequest request);

    private void handleCancellation(DownloadRequest result) {
        this.informTaskManagerTaskKeyGone(result);
    }

    private void handlePostExecution(DownloadRequest request) {
        this.informTaskManagerTaskKeyGone(request);
    }

    /**
     * Mirrors how TaskManager.executeDownload registered the task: under its license ID if it has
     * one, otherwise in the unkeyed list.
     */
    private void informTaskManagerTaskKeyGone(DownloadRequest request) {
        if (TaskManager.getInstance() != null) {
            if (request != null && !TextUtils.isEmpty(request.licenseId)) {
                TaskManager.getInstance().removeTask(request.licenseId);
            } else {
                TaskManager.getInstance().removeUnkeyedTask(this);
            }
        }

    }

    /**
     * url holds the license ID, state holds the bytes downloaded so far (or -1), and bytes holds
     * the expected total.
     */
    final class ProgressUpdate {
        public final String url;
        public final int state;
        public final int bytes;

        public ProgressUpdate(String url, int state, int bytes) {
            this.url = url;
            this.state = state;
            this.bytes = bytes;
        }
    }
}
