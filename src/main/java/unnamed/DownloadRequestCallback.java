package unnamed;

import com.prirelix.tablisto.classes.main.collections.download.DownloadRequestReference;

/**
 * Callback interface for licenses affected by downloads
 */
public interface DownloadRequestCallback {
    /**
     * Called when a download for a license has been started.
     */
    void onDownloadStarted(DownloadRequestReference request);
    /**
     * Called when that download has been cancelled.
     */
    void onDownloadCancelled(DownloadRequestReference request);
}
