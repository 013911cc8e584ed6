/*
 * Process-wide singleton that runs import tasks on its own single-thread executor and keeps a list
 * of listeners for file results. startDownload fills an ImportTask's parameters and submits the
 * task. notifyFileReady passes a result to every registered listener. shutdown stops the executor
 * and drops the instance, so the next getInstance call builds a new one with a new executor.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.prirelix.tablisto.classes.model.user.User;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SecretStrings
{
    private final ArrayList<FileResultListener> listeners = new ArrayList<>();
    private static SecretStrings instance;
    public static final byte[] constantBytes = {100, 88, 78, 108, 99, 103, 61, 61, 10};


    /**
     * One thread means imports run one at a time, in the order they were submitted.
     */
    public ExecutorService executor = Executors.newFixedThreadPool(1);

    private SecretStrings()
    {

    }

    public final void startDownload(ImportTask task, DisplayMetrics metrics, User user, Uri uri, String folderName, Context context)
    {
        // ImportParams is an inner class, so each parameter object is bound to the task that runs
        // it.
        ImportTask.ImportParams importParams = task.new ImportParams();
        importParams.metrics = metrics;
        importParams.sourceFile = new File(uri.getPath());
        importParams.uri = uri;
        importParams.user = user;
        importParams.label = folderName;
        // The application context is stored rather than the caller's, so the task does not hold on
        // to an Activity.
        importParams.context = context.getApplicationContext();
        importParams.resolver = context.getContentResolver();
        task.executeOnExecutor(executor, importParams);
    }

    public static SecretStrings getInstance()
    {
        if (instance == null)
        {


            // The second null check inside the lock stops a thread that waited on the lock from
            // creating a second instance.
            synchronized (SecretStrings.class)
            {

                if (instance == null)
                {

                    instance = new SecretStrings();
                }

            }

        }

        return instance;
    }

    public static void shutdown()
    {
        if (instance != null)
        {
            if (instance.listeners != null)
            {
                instance.listeners.clear();
            }
            // The old executor takes no new tasks after this. Code still holding the old instance
            // would find its executor null.
            instance.executor.shutdown();
            instance.executor = null;
            instance = null;
        }

    }

    public final void addListener(FileResultListener listener)
    {
        // Adding a listener that is already registered does nothing.
        if (!listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    public final void removeListener(FileResultListener listener)
    {
        // Removes only the first match and does nothing if the listener is absent.
        int i = listeners.indexOf(listener);
        if (i >= 0)
        {
            listeners.remove(i);
        }
    }

    /**
     * Listeners are called on the caller's thread, in the order they registered.
     */
    public final void notifyFileReady(int result, File file)
    {
        for (FileResultListener listener : listeners)
        {
            listener.onFileResult(result, file);
        }
    }
}
