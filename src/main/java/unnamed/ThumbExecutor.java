/*
 * Runs thumbnail jobs one at a time on a single background thread and hands each result back
 * through a Handler on the thread that called execute. execute marks the executor busy, calls
 * ThumbTask.createBitmap in the pool, and posts the bitmap (null on failure) to a ThumbHandler.
 * That handler delivers the bitmap to the task's target, clears busy and asks the owning
 * ThumbManager for the next queued task. ThumbManager.processNext submits only while busy is
 * false, so that flag and this callback keep at most one job in flight.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.acra.ACRA;

public class ThumbExecutor
{
   /**
    * Volatile so the unsynchronized first check in getInstance sees a fully built instance.
    */
   static volatile ThumbExecutor instance;

   ExecutorService executor;
   public boolean busy = false;
   public final ThumbManager manager;

   private ThumbExecutor(final ThumbManager manager)
   {
      executor = Executors.newFixedThreadPool(1);
      this.manager = manager;
   }

   /**
    * The manager argument is used only on the first call; later calls return the existing
    * executor, still bound to that first manager.
    */
   public static ThumbExecutor getInstance(final ThumbManager creator)
   {
      if (instance == null)
      {
         synchronized (ThumbExecutor.class)
         {
            if (instance == null)
            {
               instance = new ThumbExecutor(creator);
            }
         }
      }
      return instance;
   }

   /**
    * After this, execute called on a still-held old reference skips submission because executor is
    * null.
    */
   public static void shutdown()
   {
      if (instance != null && instance.executor != null)
      {
         instance.executor.shutdown();
         instance.executor = null;
      }
      instance = null;
   }

   public final void execute(final ThumbTask thumb)
   {
      // Set before submission and cleared only in ThumbHandler.handleMessage, so processNext
      // cannot start a second job meanwhile.
      busy = true;
      final ThumbHandler handler = new ThumbHandler(this, thumb);

      final FutureTask<Void> future = new FutureTask<Void>(new Runnable()
      {
         @Override
         public final void run()
         {
            // Stays null when createBitmap throws, so a message is still sent and the queue keeps
            // moving.
            Bitmap bitmap = null;
            try
            {
               // eigentliche Bitmap erstellen
               bitmap = thumb.createBitmap();
            }
            catch (Exception e)
            {  
               new StringBuilder("Error creating bitmap from thumb task for ympage ").append(thumb.page);
               ACRA.getErrorReporter().handleSilentException(e);
            }

            // Bitmap zur Darstellung bringen (im UI-Thread)
            final Message message = handler.obtainMessage(1, bitmap);
            handler.sendMessage(message);
         }
      }, null);
      
      if (executor != null && !executor.isShutdown()) {
        executor.execute(future);
      }
   }

   /**
    * Holds the task and the executor weakly so a pending message does not keep either of them
    * alive.
    */
   static final class ThumbHandler extends Handler
   {
      final WeakReference<ThumbTask> taskRef;
      final WeakReference<ThumbExecutor> executorRef;

      ThumbHandler(final ThumbExecutor executor, final ThumbTask task)
      {
         taskRef = new WeakReference<ThumbTask>(task);
         executorRef = new WeakReference<ThumbExecutor>(executor);
      }

      @Override
      public final void handleMessage(final Message message)
      {
         final ThumbExecutor executor = executorRef.get();
         if (executor != null)
         {
            try
            {
               final ThumbTask task = taskRef.get();
               if (task != null)
               {
                  /** das Bitmap an Page uebergeben */
                  task.deliverBitmap(task.getTargetRef(), (Bitmap) message.obj);
                  // im Target nicht mehr gebraucht.
                  task.clearTarget();
               }
            }
            catch (Exception e)
            {
               ACRA.getErrorReporter().handleSilentException(e);
            }
            // Cleared even when delivery threw, and the next queued task is then started from this
            // same thread.
            executor.busy = false;
            executor.manager.processNext();
         }
      }
   }
}
