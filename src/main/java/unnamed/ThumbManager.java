package unnamed;

import android.support.v4.util.ArrayMap;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.radaee.pdf.Document;
import com.prirelix.tablisto.reader.document.YMPage;
import com.prirelix.tablisto.reader.thumb.ThumbView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Single queue of thumbnail jobs, run one at a time by ThumbExecutor.
 */
public class ThumbManager {

  private final ArrayList<ThumbTask> queue = new ArrayList<ThumbTask>();
  private final ThumbExecutor executor;

  final ArrayMap<String, ThumbTask> taskMap = new ArrayMap<String, ThumbTask>();

  private static ThumbManager instance;

  public static ThumbManager getInstance() {
    if (instance == null) {
      synchronized (ThumbManager.class) {
        ThumbView.resetDefaultSize();
        if (instance == null) {
          instance = new ThumbManager();
        }
      }
    }

    return instance;
  }

  /**
   * After this, the next getInstance builds a new manager and a new executor.
   */
  public static void release() {
    ThumbExecutor.shutdown();
    instance = null;
  }

  private ThumbManager() {
    executor = ThumbExecutor.getInstance(this);
  }

  /**
   * Liefert ein Task (von bitmapExecutor) um ein Thumbnail zu erzeugen.<br>
   * Wenn etwas Neues erzeugt wird, wird es in die Warteschlange eingereiht.
   * 
   * @return ein eben erzeugter oder bereits existierende ThumbTask
   */
  public final ThumbTask requestThumb(final PageImageTarget target, final String guid, final String bookPath,
      final boolean buildImmedialty, final YMPage page, final boolean visible, final String thumbPath,
      final Document pageDocument, final DisplayMetrics displayMetrics) {

    boolean putAtFront = buildImmedialty;

    // Example: guid "abc" with page 12 gives "abc-12". This key is passed to the task as its guid,
    // so taskMap is keyed by it too.
    final String cacheKey = guid + "-" + page.pageNumber;
    ThumbTask task = taskMap.get(cacheKey);

    // Special pages (isSpecial) get whatever is in the map, possibly null, and nothing is queued.
    if (!page.isSpecial()) {
      // task mit fertigem Bitmap vorhanden => direkt anzeigen
      if (task != null && task.bitmap != null) {
        Bitmap bitmap = task.bitmap;
        task.setVisible(visible);
        task.applyBitmap(target, bitmap);
      }
      else {
        // der thumb fuer diese seite existiert bereits,
        // dann das thumb direkt von SD laden
        if (new File(AppConfig.getThumbImagesPath(bookPath, thumbPath) + page.pageType + ".png").exists()) {
          // A thumbnail already on disk is loaded rather than rendered again.
          task = new CachedPageBitmap(new WeakReference<PageImageTarget>(target), cacheKey, page, visible, thumbPath, bookPath);
        }
        else {
          // das thumb existiert nicht, dann wird es mit PDF-Renderer erstellt 
          task = new PdfBitmapRenderer(new WeakReference<PageImageTarget>(target), cacheKey, page,
              visible, bookPath, thumbPath, pageDocument, displayMetrics);
        }
        // A task without a bitmap yet is replaced here, and the new one is queued as well.
        taskMap.put(task.getGuid(), task);

        // den Task in die Queue stellen, bei buildImmedialty ganz vorne
        enqueue(task, putAtFront);
      }
    }
    return task;
  }

  private void enqueue(ThumbTask task, boolean putAtFront) {
    // Immediate requests jump ahead of everything queued, so the latest immediate request runs
    // first.
    if (putAtFront) {
      queue.add(0, task);
    }
    else {
      queue.add(task);
    }
    processNext();
  }

  final void processNext() {
    // Only one task runs at a time. The handler clears busy and calls this again when a task ends.
    if (!queue.isEmpty() && !executor.busy) {
      ThumbTask task = queue.remove(0);
      executor.execute(task);
    }
  }
}
