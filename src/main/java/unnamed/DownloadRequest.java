/*
 * Describes one download job: where to fetch from, where to save to, and the result fields that
 * DownloadTask fills in. Type 3 is a plain file download with no license. Type 2 carries a license
 * ID and a confirm URL, and DownloadTask publishes progress only for type 2.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
public final class DownloadRequest {
    final int type;
    public String filePath;
    public String licenseId;
    public int result;
    public String responseHeaders;
    public String confirmUrl;
    /**
     * DownloadTask sets this from the input stream's available() count when the transfer starts.
     */
    int size;
    String requestUrl;
    /**
     * Both constructors leave this null, so no request body is sent unless code in this package
     * fills it.
     */
    ArrayMap<String, String> params;
    private String documentUid;

    public DownloadRequest(String requestUrl, String filePath, String documentUid) {
        this.requestUrl = requestUrl;
        this.filePath = filePath;
        this.type = 3;
        this.documentUid = documentUid;
        this.params = null;
    }

    public DownloadRequest(String requestUrl, String filePath, String confirmUrl, String documentUid, String licenseId) {
        this.requestUrl = requestUrl;
        this.filePath = filePath;
        this.licenseId = licenseId;
        this.type = 2;
        this.documentUid = documentUid;
        this.params = null;
        this.confirmUrl = confirmUrl;
    }

    @Override
    public final String toString() {
        return "TaskDownloadRequestResponse [taskResult=" + this.result + ", documentUniqueIdentifier=" + this.documentUid + ", fileSize=" + this.size + ", requestUrl=" + this.requestUrl + ", confirmUrl=" + this.confirmUrl + ", filePath=" + this.filePath + ", params=" + this.params + ", licenseId=" + this.licenseId + "]";
    }
}
