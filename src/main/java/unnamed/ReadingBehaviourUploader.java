/*
 * Uploads all stored reading behaviour records to the server in batches, and deletes each batch
 * locally once the server confirms it. uploadBehaviours loads every row and cuts it into sublists.
 * sendBehaviours posts each sublist as JSON through an asynchronous API task, whose onResult
 * decides whether that batch is deleted. Batches are sent on their own, so a rejected batch stays
 * in the table while confirmed ones are removed.
 */
package unnamed;

import android.support.v4.util.ArrayMap;

import android.content.Context;

import com.j256.ormlite.table.TableUtils;
import com.prirelix.tablisto.classes.database.DatabaseHelper;
import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.ReadingBehaviour;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public final class ReadingBehaviourUploader {
    /**
     * Reads all reading behaviours from the DB table, then
     * splits them into chunks of 2500 length (reading behaviour "batches") and sends them to the server.
     * @param context App {@link Context}
     */
    public final void uploadBehaviours(final Context context) {
        final DatabaseHelper databaseHelper = DatabaseManager.getHelper();
        final int maxRequestSize = 2500;
        final String appId = context.getString(R.string.appID);
        //noinspection ConstantConditions
        final List<ReadingBehaviour> behaviours = databaseHelper.getReadingBehaviourDao().queryForAll();
        // Example: 6000 rows give the ranges 0–2500, 2500–5000 and 5000–6000; an empty table sends
        // nothing.
        for (int i = 0; i < behaviours.size(); i += maxRequestSize) {
            // subList is a view over the queried list, and onResult later passes that same view to
            // the delete.
            final List<ReadingBehaviour> behavioursSublist = behaviours.subList(i, behaviours.size() < i + maxRequestSize ? behaviours.size() : i + maxRequestSize);
            this.sendBehaviours(behavioursSublist, appId);
        }
    }

    private void sendBehaviours(final List<ReadingBehaviour> behaviours, final String appId) {
        final JSONArray jrb = new JSONArray();
        for (ReadingBehaviour readingBehaviour : behaviours) {
            // Each record adds its proxyForJson form; the whole array goes out as one string in
            // the "rb" parameter.
            jrb.put(readingBehaviour.proxyForJson());
        }
        ArrayMap params = new ArrayMap();
        params.put("rb",    jrb.toString());
        params.put("appID", appId);
        params.put("ln",    Locale.getDefault().getLanguage());

        String url = AppConfig.configProperties.getProperty("url_api_exchange");
        url = url + AppConfig.configProperties.getProperty("path_behaviour_tracker");

        ServerRequest request = new ServerRequest(params, url);
        final ApiRequestTask task = new ApiRequestTask() {
            @Override
            protected final void onRequestCancelled(final ServerRequest request) {}

            @Override
            protected final void onResult(final ServerRequest request) {
                List<ReadingBehaviour> validatedBehaviours = behaviours;
                try {
                    // Only a response whose status is "OK" keeps the batch; a missing response,
                    // another status or a JSON error sets it to null, so nothing is deleted.
                    if (request.jsonResponse == null || !"OK".equals(request.jsonResponse.getString("status"))) {
                        validatedBehaviours = null;
                    }
                } catch (JSONException e) {
                    validatedBehaviours = null;
                }
                clearSentBehaviours(validatedBehaviours);
                Log.d("Finished sending behaviours to the server");
            }
        };

        TaskManager.getInstance().executeTask(task, request);
    }

    static void clearSentBehaviours(final List<ReadingBehaviour> behaviours) {
        // A null list means the batch was not confirmed; the helper and DAO check skips the delete
        // when the database is not available.
        if (behaviours == null || !ReadingBehaviourUploader.checkHelperAndDao()) {
            return;
        }
        //noinspection ConstantConditions
        try {
            // A failed delete leaves the rows in place, so the next upload sends them again.
            DatabaseManager.getHelper().getDao(ReadingBehaviour.class).delete(behaviours);
        } catch (SQLException e) {
        }
    }

    /**
     * Logs and returns false when either the helper or its reading behaviour DAO is null.
     */
    static boolean checkHelperAndDao() {
        if (DatabaseManager.getHelper() == null) {
            Log.e("Failed to send behaviours, helper unavailable");
            return false;
        }
        if (DatabaseManager.getHelper().getReadingBehaviourDao() == null) {
            Log.e("Failed to send behaviours, dao unavailable");
            return false;
        }
        return true;
    }
}
