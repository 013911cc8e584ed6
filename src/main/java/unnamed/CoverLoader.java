/*
 * Downloads cover images for a user's documents and records in the database which documents have a
 * cover. loadCovers queries the user's documents in the background, then queues a download for
 * each document whose cover is missing or stale. Each completion goes through onCoverDone, which
 * updates the shared pending and total counters and queues successful identifiers in pendingIds.
 * Identifiers are saved in batches of 25 by flushPending. When nothing is left pending,
 * finishLoading flushes, resets all counters and clears loading so that another run can start.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.os.AsyncTask;

import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.Document;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.user.User;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.acra.ACRA;

public final class CoverLoader
{
    SyncObserver progressListener;
    /**
     * Set at the start of loadCovers and cleared only by finishLoading; calls made while it is
     * true are ignored.
     */
    public boolean loading = false;
    /**
     * Downloads started but not yet reported back; reaching 0 ends the run.
     */
    private int pendingCount;
    /**
     * Downloads started in this run, used as the maximum in progress reports.
     */
    private int totalCount;
    private UserPredicate filter;
    private ExecutorService executor;
    /**
     * Identifiers of downloaded covers that have not yet been saved to the database.
     */
    private final List<String> pendingIds = new ArrayList<>();

    /**
     * With this constructor the filter is null, so shouldDownloadCover is false and loadCovers
     * finishes at once. flushPending returns on the empty list before the null executor is used.
     */
    public CoverLoader()
    {
    }

    public CoverLoader(SyncObserver progressListener, UserPredicate filter, ExecutorService executor)
    {
        this.filter = filter;
        this.executor = executor;
        this.progressListener = progressListener;
    }

    public interface UserPredicate
    {
        boolean accept(User user);
    }

    public void loadCovers(final User user, int columnCount, boolean userPackageIsUpdated)
    {
        if (!loading)
        {
            loading = true;
            if (!shouldDownloadCover(user))
            {
                finishLoading(user);
            }
            else
            {
                // The query runs on the executor and its result comes back in onPostExecute on the
                // UI thread.
                AsyncTask<Void, Void, List<Document>> queryTask = new AsyncTask<Void, Void, List<Document>>()
                {
                    @Override
                    protected List<Document> doInBackground(Void... params)
                    {
                        return queryDocuments();
                    }

                    @Override
                    protected void onPostExecute(List<Document> documents)
                    {
                        onDocumentsLoaded(documents);
                    }

                    private List<Document> queryDocuments()
                    {
                        ArrayMap<String, Object> args = new ArrayMap<>();
                        args.put("user_id", user.getUid());
                        // Selects this user's documents whose localOnlySW field is false.
                        args.put("localOnlySW", false);

                        return DatabaseManager.getHelper().getDocumentDao().queryForFieldValues(args);
                    }

                    private void onDocumentsLoaded(List<Document> documents)
                    {
                        // No documents means no downloads, so the run ends here.
                        if (documents.size() <= 0)
                        {
                            finishLoading(user);
                        }
                        else
                        {
                            downloadCovers(user, documents, columnCount, userPackageIsUpdated);
                        }
                    }
                };
                // If the executor is shut down, the run is ended at once so that loading does not
                // stay true.
                if (!executor.isShutdown())
                {
                    queryTask.executeOnExecutor(executor);
                }
                else
                {
                    finishLoading(user);
                }
            }
        }
    }

    private void downloadCovers(final User user, List<Document> documents, int columnCount, boolean userPackageIsUpdated)
    {
        // One column uses the "s" size and any other count uses "m"; both URL patterns get it in
        // place of "[sz]".
        String covSize = columnCount == 1 ? "s" : "m";
        String coverEdition = AppConfig.configProperties.getProperty("url_cover_image");
        String audioCoverEdition = AppConfig.configProperties.getProperty("url_cover_image_audio");

        String cover = coverEdition.replace("[sz]", covSize);
        String audioCover = audioCoverEdition.replace("[sz]", covSize);

        for (final Document document : documents)
        {
            boolean doesFileExist = new File(AppConfig.getCoverPath(user.getUid(), document.getLicense().getUid())).isFile();

            // A cover is skipped only when its file exists, the document is flagged as having one,
            // and the user package has not been updated; otherwise it is downloaded again.
            if (doesFileExist && document.isCoverAvailable() && !userPackageIsUpdated)
            {
                continue;
            }
            String url = document.isAudioBookDocument() ? audioCover.replace("[UID]", document.getUid()) : cover.replace("[UID]", document.getUid());

            // The counters go up before the download is queued, so a callback can never bring
            // pendingCount below the downloads still outstanding.
            pendingCount++;
            totalCount++;
            final String uniqueIdentifier = document.getUniqueIdentifier();
            TaskManager.getInstance().executeDownload(new DownloadTask()
            {
                @Override
                protected void onDownloadSuccess(DownloadRequest request)
                {
                    onCoverDone(uniqueIdentifier, user, request.result);
                }

                @Override
                protected void onDownloadFailed(DownloadRequest request)
                {
                    // A failed download is reported as -2; onCoverDone treats only 1 as success,
                    // so failures are counted but not saved.
                    onCoverDone(uniqueIdentifier, user, -2);
                }
            }, new DownloadRequest(url, AppConfig.getCoverPath(user.getUid(), document.getLicense().getUid()), document.getUniqueIdentifier()));
        }

        // When every cover was skipped, no callback will arrive, so the run must end here.
        if (pendingCount == 0)
        {
            finishLoading(user);
        }
    }

    /**
     * Counts one finished download, successful or not. A flush starts once more than 25
     * identifiers are queued, that is on the 26th. Progress is the number done: with a total of 10
     * and 3 pending it reports 7 of 10.
     */
    final void onCoverDone(String doc_unique_identifier, final User user, int result)
    {
        pendingCount--;
        if (result == 1)
        {
            pendingIds.add(doc_unique_identifier);
            if (pendingIds.size() > 25)
            {
                flushPending(user);
            }
        }
        reportProgress((totalCount - pendingCount), totalCount, user);
        if (pendingCount == 0)
        {
            finishLoading(user);
        }
    }

    /**
     * Takes up to the first 25 identifiers out of the list. With 30 it returns the first 25 and
     * leaves 5. removeAll also drops any later copies of the taken identifiers.
     */
    private static List<String> takeBatch(List<String> identifiers)
    {
        final int BATCH_SIZE = 25;
        ArrayList<String> batch = new ArrayList<>(identifiers.subList(0, BATCH_SIZE < identifiers.size() ? BATCH_SIZE : identifiers.size()));
        if (identifiers.size() <= BATCH_SIZE)
        {
            identifiers.clear();
        }
        else
        {
            identifiers.removeAll(batch);
        }
        return batch;
    }

    /**
     * Saves one batch in the background. Back on the UI thread, if the filter still accepts the
     * user, it flags the cover on each matching license's document and then marks the user
     * inactive with the listener.
     */
    private void flushPending(final User user)
    {
        final List<String> pendingBatch = takeBatch(pendingIds);
        if (pendingBatch.size() == 0)
        {
            return;
        }

        AsyncTask<Void, Void, List<Document>> saveDocumentsTask = new AsyncTask<Void, Void, List<Document>>()
        {
            @Override
            protected List<Document> doInBackground(Void... params)
            {
                return loadBatch();
            }

            @Override
            protected void onPostExecute(List<Document> pendingDocuments)
            {
                onBatchSaved(pendingDocuments);
            }

            private List<Document> loadBatch()
            {
                List<Document> pendingDocuments = null;

                try
                {
                    DocumentDao docDao = DatabaseManager.getHelper().getDocumentDao();
                    pendingDocuments = docDao.findByUniqueIdentifiers(pendingBatch);
                    saveDocuments(pendingDocuments);
                }
                catch (SQLException e)
                {
                    // A database error is reported silently; the null result makes onBatchSaved do
                    // nothing.
                    ACRA.getErrorReporter().handleSilentException(e);
                    pendingDocuments = null;
                }
                return pendingDocuments;
            }

            private void onBatchSaved(List<Document> pendingDocuments)
            {
                if (pendingDocuments != null)
                {
                    if (shouldDownloadCover(user))
                    {
                        for (Document pendingDoc : pendingDocuments)
                        {
                            License license = LicenseManager.getInstance().findLicenseByUniqueId(pendingDoc.getUniqueIdentifier());
                            if (license != null)
                            {
                                license.getDocument().setCoverAvailable(true);
                            }
                        }
                    }
                    if (progressListener != null)
                    {
                        progressListener.setUserActive(user, false);
                    }
                }
            }
        };
        // On a shut-down executor the batch is not saved, and its identifiers have already been
        // taken out of pendingIds.
        if (!executor.isShutdown())
        {

            saveDocumentsTask.executeOnExecutor(executor);
        }
    }

    /**
     * Sets the flag in memory first, then writes all documents in one callBatchTasks call.
     */
    final void saveDocuments(final List<Document> pendingDocuments) throws SQLException
    {

        for (Document doc : pendingDocuments)
        {
            doc.setCoverAvailable(true);

        }

        final DocumentDao dao = DatabaseManager.getHelper().getDocumentDao();
        dao.callBatchTasks(new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                for (Document document : pendingDocuments)
                {

                    dao.createOrUpdate(document);
                }
                return null;
            }
        });
    }

    /**
     * The flush comes before the clear so that the queued identifiers are taken into a batch
     * before the list is emptied.
     */
    final void finishLoading(User user)
    {
        flushPending(user);
        pendingCount = 0;
        totalCount = 0;
        pendingIds.clear();
        loading = false;
        if (progressListener != null)
        {
            progressListener.setUserActive(user, true);
        }
    }

    private void reportProgress(int progress, int max, User user)
    {
        if (progressListener != null)
        {
            progressListener.onUserAdded(progress, max, user);
        }
    }

    /**
     * A null filter means no covers are ever downloaded.
     */
    final boolean shouldDownloadCover(User user)
    {
        return filter != null && filter.accept(user);
    }
}
