/*
 * Turns license and download-request states into numeric progress-view states and pushes each one
 * into the adapter's progress map and to a ProgressListener. reportProgress and
 * reportReferenceState pick the state, and reportItemProgress delivers it, only for uids the
 * adapter currently shows.
 */
package unnamed;

import com.prirelix.tablisto.classes.main.collections.download.DownloadRequestReference;
import com.prirelix.tablisto.classes.model.License;

/**
 * Reporting download progress to progress listener
 */
public final class DownloadProgressReporter {

    private final DocumentAdapterBase adapter;
    private final ProgressListener progressListener;

    public DownloadProgressReporter(ProgressListener progressListener, DocumentAdapterBase adapter) {
        this.progressListener = progressListener;
        this.adapter = adapter;
    }

    public final void reportProgress(License license, DownloadRequestReference downloadRef, int progress, int max, String status) {
        int progressState = stateToCategory(license.getState());

        reportItemProgress(downloadRef.uid, progressState, progress, max, status);
    }

    // maps a license state to a progress view state
    public static int stateToCategory(int licenseState) {
        // Traced: 0, 10, 20 and 39 give 0; other values below 35 give 1; 35 gives 2; 36 to 38 give
        // 1; 40 and above give 3.
        if (licenseState == 39 || licenseState == 0
                || licenseState == 10 || licenseState == 20) {
            return 0;
        } else if (licenseState < 35) {
            return 1;
        }

        if (licenseState >= 40) {
            return 3;
        } else if (licenseState <= 35) {
            return 2;
        } else {
            return 1;
        }
    }

    public final void reportReferenceState(DownloadRequestReference ref, String additional) {
        if (ref == null) {
            return;
        }

        // A status below 60 gives state 1, and 71 or 75 gives 0. Otherwise a failed reference
        // gives 4, a terminal one gives 3 with max 1, and a license state below 35 gives 1.
        // Anything else, including a license that is not found, reports nothing.
        if (ref.status < 60) {
            reportItemProgress(ref.uid, 1, 0, 0, additional);
        } else if (ref.status == 71 || ref.status == 75) {
            reportItemProgress(ref.uid, 0, 0, 0, additional);
        } else {
            if (ref.isFailed()) {
                reportItemProgress(ref.uid, 4, 0, 0, additional);
            } else if (ref.isTerminal()) {
                reportItemProgress(ref.uid, 3, 0, 1, additional);
            } else if (ref.licenseId != null) {
                License l = LicenseManager.getInstance().getLicense(ref.licenseId);
                if (l != null && l.getState() < 35) {
                    reportItemProgress(ref.uid, 1, 0, 0, additional);
                }
            }
        }
    }

    public final void reportItemProgress(
            String uid, int progressState, int progress, int max, String statusReason) {
        int position = adapter.getPositionForUid(uid);
        // A uid with no row, shown by a negative position, is dropped, so neither the progress map
        // nor the listener hears about it.
        if (position >= 0) {
            adapter.setProgress(uid, progressState, progress, max);
            progressListener.setProgressOnItem(position, progressState, progress, max, statusReason);
        }
    }
}
