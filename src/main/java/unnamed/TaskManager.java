/*
 * Runs API request tasks and download tasks on two separate fixed pools of three threads each, and
 * keeps a registry of the tasks so they can be cancelled. A task with a key (request tag or
 * license ID) is stored under that key, and a later task with the same key replaces the earlier
 * entry. Tasks without a key go into an unkeyed list. Listeners receive progress and finished
 * notices forwarded from download tasks, and static helpers build common parameters, fill URL
 * placeholders and encode query strings.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;

import com.prirelix.tablisto.classes.model.user.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class TaskManager {
    private static volatile TaskManager instance;
    private final List<ApiResponseListener> listeners = new ArrayList<>();
    /**
     * put replaces an existing entry, so cancelTask can reach only the newest task under each key.
     */
    private final ArrayMap<String, AsyncTask<?, ?, ?>> runningTasksByKey = new ArrayMap<>();
    private final ArrayList<AsyncTask<?, ?, ?>> unkeyedTasks = new ArrayList<>();
    /**
     * API requests use this pool and downloads use secondaryExecutor, so three running downloads
     * cannot hold up API calls.
     */
    public ExecutorService primaryExecutor = Executors.newFixedThreadPool(3);
    public ExecutorService secondaryExecutor = Executors.newFixedThreadPool(3);

    private TaskManager() {
    }

    public final void executeTask(ApiRequestTask apiTask, ServerRequest request) {
        if (request.requestTag != null) {
            runningTasksByKey.put(request.requestTag, apiTask);
        } else {
            unkeyedTasks.add(apiTask);
        }

        // The task is registered before it starts, so it can be found even while it waits in the
        // pool's queue.
        apiTask.executeOnExecutor(this.primaryExecutor, request);
    }

    public final void executeDownload(DownloadTask downloadTask, DownloadRequest downloadRequest) {
        if (downloadRequest.licenseId != null) {
            runningTasksByKey.put(downloadRequest.licenseId, downloadTask);
        } else {
            unkeyedTasks.add(downloadTask);
        }

        downloadTask.executeOnExecutor(this.secondaryExecutor,  new DownloadRequest[]{downloadRequest});
    }

    public static TaskManager getInstance() {
        if (instance == null) {
            synchronized (TaskManager.class) {
                if (instance == null) {
                    instance = new TaskManager();
                }
            }
        }

        return instance;
    }

    public static void cancelAllTasks() {
        // Only unkeyed tasks are cancelled; keyed tasks keep running and stay registered. Reads
        // instance directly, so getInstance must have run first.
        Iterator iterator = instance.unkeyedTasks.iterator();

        while (iterator.hasNext()) {
            AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) iterator.next();
            task.cancel(true);
        }

        instance.unkeyedTasks.clear();
    }

    /**
     * Drops the requests and downloads still waiting for a thread. Running tasks are not touched.
     */
    public static void clearTaskQueue() {
        ((ThreadPoolExecutor) instance.primaryExecutor).getQueue().clear();
        ((ThreadPoolExecutor) instance.secondaryExecutor).getQueue().clear();
    }

    public final boolean cancelTask(String licenseId) {
        AsyncTask<?, ?, ?> task = this.runningTasksByKey.remove(licenseId);
        // The entry is removed before cancelling. Returns false when nothing is registered under
        // the ID or when cancel reports failure.
        return task != null ? task.cancel(true) : false;
    }

    public final void removeTask(String licenseId) {
        if (licenseId != null) {
            this.runningTasksByKey.remove(licenseId);
        }
    }

    public final void removeUnkeyedTask(AsyncTask<?, ?, ?> task) {
        this.unkeyedTasks.remove(task);
    }

    public final void addListener(ApiResponseListener apiResponseListener) {
        // Adding a listener that is already registered has no effect.
        if (!this.listeners.contains(apiResponseListener)) {
            this.listeners.add(apiResponseListener);
        }

    }

    public final void notifyProgress(DownloadTask.ProgressUpdate update) {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            ApiResponseListener listener = (ApiResponseListener) iterator.next();
            // The arguments passed are the license ID, the bytes downloaded so far and the
            // expected total.
            listener.onProgress(update.url, update.state, update.bytes);
        }

    }

    public final void notifyFinished(String documentUid) {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            ApiResponseListener listener = (ApiResponseListener) iterator.next();
            listener.onMessage(documentUid);
        }

    }

    /**
     * Adds the same app, device and locale values that ApiClientFactory's interceptor puts on
     * Retrofit requests. The user UID and login hash are added only when they are not empty, and
     * "aycr" is set to "1" only when in-app purchases are disabled.
     */
    public static void addCommonParams(Context context, ArrayMap<String, String> params, User user) {
        Resources resources = context.getResources();
        params.put("v", AppConfig.getVersionName());
        params.put("appID", resources.getString(R.string.appID));
        params.put("d", Settings.Secure.getString(context.getContentResolver(), "android_id"));
        params.put("ln", Locale.getDefault().getLanguage());
        params.put("c", Locale.getDefault().toString());
        params.put("o", AppConfig.getModelDescription());
        if (user != null) {
            if (!TextUtils.isEmpty(user.getUid())) {
                params.put("u", user.getUid());
            }

            if (!TextUtils.isEmpty(user.getLoginHash())) {
                params.put("lh", user.getLoginHash());
            }
        }

        if (!resources.getBoolean(R.bool.option_iap_enabled)) {
            params.put("aycr", "1");
        }

    }

    public static String replacePlaceholders(Context context, String url, String userUid) {
        String appId = context.getString(R.string.appID);
        String versionName = AppConfig.getVersionName();
        String loginHash = AccountManager.getUser(context).getLoginHash();
        // A null login hash or user UID becomes an empty string, and bracketed tokens not listed
        // here are left as they are. Example: "x?l=[lan]&u=[UID]" with a null UID and an English
        // default locale gives "x?l=en&u=".
        url = url.replace("[lan]", Locale.getDefault().getLanguage())
                .replace("[appID]", appId)
                .replace("[loginHash]", loginHash == null ? "" : loginHash)
                .replace("[appVersion]", versionName)
                .replace("[userUID]", userUid == null ? "" : userUid)
                .replace("[UID]", userUid == null ? "" : userUid)
                .replace("[deviceUID]", Settings.Secure.getString(context.getContentResolver(), "android_id"))
                .replace("[locale]", Locale.getDefault().toString())
                .replace("[deviceDescription]", AppConfig.getDeviceDescription())
                .replace("[deviceName]", AppConfig.getModelDescription());

        return url;
    }

    public static String buildQueryString(ArrayMap<String, String> params) {
        String queryString = "";
        int counter;
        String key;
        String value;
        if (params != null) {
            counter = 0;

            // Pairs follow ArrayMap index order and are joined with "&", with no leading "?". Null
            // values become the text "null". Example: {a: "b c", d: null} gives "a=b+c&d=null".
            for (int index = 0; index < params.size(); ++index) {
                key = params.keyAt(index);

                try {
                    value = "" + params.get(key);
                    queryString = queryString + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }

                // The counter advances even when encoding throws, so a separator is still added.
                // With "UTF-8", which every JVM supports, the catch never runs.
                ++counter;
                if (counter < params.size()) {
                    queryString = queryString + "&";
                }
            }
        }

        return queryString;
    }
}
