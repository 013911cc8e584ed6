/*
 * Orders render requests and feeds them to PageRenderer one at a time. updatePages appends
 * full-page tasks. submit drops the other pending zoomed tasks and puts the new zoomed task ahead
 * of the first full-page one. startNext hands the head of the list over whenever the renderer is
 * idle, and the renderer calls clearCurrent when a task ends, which starts the next one.
 */
package unnamed;

import android.graphics.Rect;

import com.prirelix.tablisto.reader.document.YMPage;
import com.prirelix.tablisto.reader.pdf.pageview.PageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class RenderTaskQueue {
	static RenderTaskQueue instance;
	
	private RenderTask currentTask;
	
	final ArrayList<RenderTask> tasks = new ArrayList<RenderTask>();

	// returned when the task currently being rendered already matches
	private final int emptyIndex = -1;

	private final int notFoundIndex = -2;

	private final PageRenderer renderer;
	
	public static RenderTaskQueue getInstance() {
		if (instance == null)
		{
			synchronized (RenderTaskQueue.class)
			{
				if (instance == null)
					instance = new RenderTaskQueue();
			}
		}
		return instance;
	}
	
	/**
	 * The renderer is released first, so the next getInstance builds a queue bound to a new
	 * renderer.
	 */
	public static void reset() {
		PageRenderer.release();
		instance = null;
	}

	private RenderTaskQueue() {
		renderer = PageRenderer.getInstance(this);
	}

	public final void updatePages(YMPage leftPage, PageView leftPageView, YMPage rightPage, PageView rightPageView, boolean flush) {
		if (flush)
			this.tasks.clear();
		
        if (leftPage != null) {
        	enqueuePage(leftPage, leftPageView);
		}
        
        if (rightPage != null) {
        	enqueuePage(rightPage, rightPageView);
		}
		
        startNext();
	}

	private void enqueuePage(YMPage page, PageView pageView) {
		// The page's bounds size becomes the PDF page size, and its width and height become the
		// target box.
		enqueueTask(page.pageNumber, page.pageType, pageView, page.getBounds().width(), page.getBounds().height(), page.getWidth(), page.getHeight());
	}
	
	private void enqueueTask(int realPageNumber, int contentPageNumber, PageView pageViewReference, int width, int height, int boxWidth, int boxHeight) {
		RenderTask renderTask = new RenderTask(new Rect(0, 0, boxWidth, boxHeight), new WeakReference<PageView>(pageViewReference), realPageNumber, contentPageNumber, width, height);
		
		if (indexOfTask(renderTask) == notFoundIndex) {
			tasks.add(renderTask);
		}
	}

	public final void submit(int realPageNumber, int contentPageNumber, Rect selectedRect, double formerScaleFactor, PageView pageViewReference, int width, int height, int displayedViewWidth) {
		RenderTask newTask = new RenderTask(realPageNumber, contentPageNumber, selectedRect, formerScaleFactor, new WeakReference<PageView>(pageViewReference), width, height, displayedViewWidth);
		
		int index = indexOfTask(newTask);
		// Matching the current, still running task leaves everything as it is. In every other case
		// all pending zoomed tasks are dropped, including a queued copy, and the new task is
		// inserted.
		if (index != emptyIndex) {
			index = notFoundIndex;
			removeCancelledTasks();
		}
		
		if (index == notFoundIndex) {
			insertTask(newTask);
		} else if (index != emptyIndex) {
			RenderTask oldTask = tasks.remove(index);
			insertTask(oldTask);
		}
		
		startNext();
	}

	// scaled tasks go before the first unscaled one
	private void insertTask(RenderTask newTask) {
		// Example: with [full A, full B] the new task goes to index 0, and with no full-page task
		// it is appended.
		int i = 0;
		for (RenderTask task : tasks) {
			if (task.isUnscaled()) {
				tasks.add(i, newTask);
				return;
			}

			i++;
		}
		
		tasks.add(newTask);
	}
	
	private void removeCancelledTasks() {
		Iterator<RenderTask> iter = tasks.iterator();
		while (iter.hasNext()) {
			if (!iter.next().isUnscaled()) {
				iter.remove();
			}
		}
	}
	
	private int indexOfTask(RenderTask renderTask) {
		int i;
		
		// A cancelled current task is ignored, so the same request can be queued again after
		// cancelPage.
		if (currentTask != null && !currentTask.cancelled && renderTask.matches(currentTask)) {
			return emptyIndex;
		}
		
		i = 0;
		for (RenderTask storedTask : tasks) {
			if (renderTask.matches(storedTask))
				return i;
			
			i++;
		}
		
		return notFoundIndex;
	}

	public final void cancelPage(int index)
	{
		Iterator<RenderTask> iter = tasks.iterator();
		while (iter.hasNext()) {
			RenderTask storedTask = iter.next();
			if (storedTask.realPageNumber == index)
				iter.remove();
		}
		
		if (currentTask != null && currentTask.realPageNumber == index) {
			cancelCurrent();
		}
	}
	
	private void cancelCurrent() {
		// Being marked cancelled makes the handler end the task without delivering its bitmap, and
		// the delayed check then runs for its page and box.
		currentTask.cancelled = true;
		renderer.scheduleRedraw(currentTask.realPageNumber, currentTask.selectedBox);
	}
	
	private void startNext() {
		if (!tasks.isEmpty()) {
			// While a render is running nothing starts; its end reaches clearCurrent, which calls
			// back here.
			if (renderer.rendering == false) {
				// currentTask is set before render, because render can end the task at once and
				// clear it.
				currentTask = tasks.remove(0);
				
				renderer.render(currentTask);
			}
		}
	}
	
	public final void clearCurrent() {
		currentTask = null;
		startNext();
	}
}
