/*
 * Renders PDF page regions into bitmaps, one task at a time, for the RenderTaskQueue it is bound
 * to. render checks the license uid and the box on the calling thread and records the page and box
 * in shared fields. It then runs the drawing on a one-thread executor, whose worker builds a
 * matrix, paints a bitmap and posts it to a RenderHandler on the thread that called render. The
 * handler delivers the image or ends the task. onRenderFinished clears the rendering flag that the
 * queue checks and, while the document checks pass, asks the queue for its next task.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.pdf.pageview.PageView;
import com.prirelix.tablisto.reader.pdf.pageview.PdfPageView;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.acra.ACRA;

public class PageRenderer {
	static PageRenderer instance;
	/**
	 * There is a single worker thread, so at most one drawing runs at a time.
	 */
	ExecutorService executor = Executors.newFixedThreadPool(1);
	final RenderTaskQueue queue;
	private Page pdfPage;
	/**
	 * Created on the first render with that task's box size and reused as the source for later
	 * bitmaps; release drops it.
	 */
	private Bitmap cachedBitmap;
	/**
	 * Together with lastRect, this holds the page and box of the most recently started render,
	 * which scheduleRedraw compares against.
	 */
	private int renderingPage;
	
	/**
	 * True from the start of render until onRenderFinished; RenderTaskQueue starts a task only
	 * while this is false.
	 */
	boolean rendering = false;
	private Rect lastRect = new Rect();

	private final Rect scratchRect = new Rect();

	private PageRenderer(RenderTaskQueue queue) {
		this.queue = queue;
	}
	
	public static PageRenderer getInstance(RenderTaskQueue queue) {
		if (instance == null)
		{
			synchronized (PageRenderer.class)
			{
				if (instance == null)
					instance = new PageRenderer(queue);
			}
		}
		return instance;
	}
	
	public final void scheduleRedraw(final int pageNumber, final Rect rect) {
		// postDelayed queues the check on the calling thread's looper 50 ms later. It acts only if
		// no other page or box has been started since, and any exception from pdfPage.b() is
		// dropped.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (renderingPage == pageNumber && sameRect(rect, lastRect)) {
					if (pdfPage != null && DocumentHolder.getInstance().document != null &&
							DocumentHolder.getInstance().document.document != null &&
							DocumentHolder.getInstance().document.document.a()) {

						try {
							pdfPage.b();
						} catch (Exception e) {
						}
					}
				}
			}
		}, 50L);
	}

	private static boolean sameRect(Rect r1, Rect r2) {
		return r1.left == r2.left && r1.right == r2.right && r1.top == r2.top && r1.bottom == r2.bottom;
	}

	/**
	 * Receives the worker's result on the thread that created it. Both references are weak, so the
	 * handler keeps neither alive, and a collected renderer means the message is ignored.
	 */
	static final class RenderHandler extends Handler {
		final WeakReference<PageRenderer> rendererRef;

		final WeakReference<RenderTask> taskRef;

		RenderHandler(PageRenderer parent, RenderTask task) {
			super();
			taskRef = new WeakReference<RenderTask>(task);
			rendererRef = new WeakReference<PageRenderer>(parent);
		}

		@Override
		public final void handleMessage(Message msg) {
			final PageRenderer parent = rendererRef.get();
			if (parent == null)
				return;

			RenderTask task = taskRef.get();
			try {
				// msg.obj is null for the empty message the worker sends after an exception. A
				// cancelled task is ended without handing its bitmap to the view.
				if (task == null || msg.obj == null || task.cancelled) {
					parent.onRenderFinished(task);
				} else {
					parent.deliverImage(msg, task);
				}
			} catch (Exception e) {
				ACRA.getErrorReporter().handleSilentException(e);
				parent.onRenderFinished(task);
			}
		}
	}

	public final void render(final RenderTask task) {
		try {
			String uid = null;
			if (DocumentHolder.getInstance().license != null) {
				uid = DocumentHolder.getInstance().license.getUid();
			}

			rendering = true;

			// With no license uid, or with an empty or inverted box, nothing is drawn, and ending
			// at once lets the queue move on.
			if (uid == null || task.selectedBox.width() <= 0 || task.selectedBox.height() <= 0) {
				new StringBuilder("ERROR negative render size. ").append(task.selectedBox);
				onRenderFinished(task);
			} else {
				final Handler handler = new RenderHandler(this, task);

				// These fields are set before the worker starts, so a scheduleRedraw issued
				// meanwhile sees this request as the current one.
				pdfPage = DocumentHolder.getInstance().document.getPdfPage(task.realPageNumber);
				lastRect = task.selectedBox;
				renderingPage = task.realPageNumber;

				final String capturedUid = uid;
				FutureTask<Void> renderTask = new FutureTask<Void>(new Runnable() {
					@Override
					public final void run() {
						// skip the render if the license changed in the meantime
						if (DocumentHolder.getInstance() == null || DocumentHolder.getInstance().document == null ||
								DocumentHolder.getInstance().license == null ||
								!TextUtils.equals(capturedUid, DocumentHolder.getInstance().license.getUid())) {
							onRenderFinished(task);
							return;
						}

						try {
							if (DocumentHolder.getInstance() == null || DocumentHolder.getInstance().document == null ||
									DocumentHolder.getInstance().license == null ||
									!TextUtils.equals(capturedUid, DocumentHolder.getInstance().license.getUid())) {
								onRenderFinished(task);
								return;
							}

							// A missing page ends the task when contentPageNumber is positive;
							// otherwise drawing goes on and drawPage leaves a plain white bitmap.
							if (pdfPage == null && task.contentPageNumber > 0) {
								onRenderFinished(task);
							} else {
								scratchRect.set(0, 0, task.pdfPageWidth, task.pdfPageHeight);
								double pageWidth = (PageRenderer.this.scratchRect.width());
								// Unscaled tasks carry -1, which becomes 1. Example: pdfPageWidth
								// 600, displayPageWidth 1200 and formerScaleFactor 2 give scale 2
								// * 1200 / 600 = 4.
								double currentScale = task.formerScaleFactor <= 0d ? 1d : task.formerScaleFactor;
								double scale = currentScale * (task.displayPageWidth) / (pageWidth);
								Matrix matrix = PageRenderer.createMatrix(task.selectedBox, scratchRect, scale);

								if (cachedBitmap == null) {
									cachedBitmap = Bitmap.createBitmap(task.selectedBox.width(), task.selectedBox.height(), AppConfig.imageConfig);
								}
								Bitmap bitmap = Bitmap.createScaledBitmap(cachedBitmap, task.selectedBox.width(), task.selectedBox.height(), false);
								drawPage(bitmap, pdfPage, matrix, task.contentPageNumber);
								Message msg = handler.obtainMessage(1, bitmap);
								handler.sendMessage(msg);
							}
						} catch (Exception e) {
							ACRA.getErrorReporter().handleSilentException(e);
							handler.sendEmptyMessage(0);
						}
					}
				}, null);

				if (executor == null || executor.isShutdown()) {
					onRenderFinished(task);
				} else {
					executor.execute(renderTask);
				}
			}
		} catch (Exception e) {
			ACRA.getErrorReporter().handleSilentException(e);
			onRenderFinished(task);
		}
	}

	/**
	 * The rendering flag is cleared every time, but the page call and queue.clearCurrent happen
	 * only for a non-null task while the document checks pass.
	 */
	public final void onRenderFinished(RenderTask task) {
		rendering = false;

		if (task != null && DocumentHolder.getInstance() != null &&
				DocumentHolder.getInstance().document != null &&
				DocumentHolder.getInstance().document.document != null &&
				DocumentHolder.getInstance().document.document.a()) {
			if (pdfPage != null) {
				pdfPage.a();
			}
			queue.clearCurrent();
		}
	}

	private static void drawPage(Bitmap bitmap, Page pdfPage, Matrix matrix, int contentPageNumber) {
		// The bitmap is filled white first, so unpainted areas, a null page or a failed draw all
		// show as white.
		bitmap.eraseColor(Color.WHITE);
		if (pdfPage != null) {
			try {
				pdfPage.a(bitmap, matrix);
			} catch (Exception e) {
				ACRA.getErrorReporter().handleSilentException(e);
			}
		}
		matrix.a();
	}

	public final void deliverImage(Message msg, RenderTask task) {
		try {
			final PageView pageView = task.pageViewRef.get();			
			if (pageView != null && pageView instanceof PdfPageView) {
				// Full-page tasks carry formerScaleFactor -1 and replace the page image; zoomed
				// tasks go to setSharpImage together with their box.
				if(task.isUnscaled()) {
					((PdfPageView) pageView).setPageImage((android.graphics.Bitmap) msg.obj, task.fullPage);
				} else {
					// only apply a sharp image if the zoom has not changed since the request
					if (pageView.getContext() != null && task.formerScaleFactor == ((ContentActivity)pageView.getContext()).getActiveNavigationSlider().getZoomScale()) {
						((PdfPageView)pageView).setSharpImage((android.graphics.Bitmap) msg.obj, task.selectedBox);
					}
				}
			}
		} catch (Exception e) {ACRA.getErrorReporter().handleSilentException(e);}
		
		onRenderFinished(task);
	}
	
	/**
	 * x is scaled by scale and y by -scale, which flips page y. The shifts then place the
	 * viewport's top-left corner at the bitmap origin. Example: height 792, scale 0.5, viewport
	 * left 100 and top 50 give transX -100 and transY 396 - 50 = 346. An exception yields null.
	 */
	public static Matrix createMatrix(Rect viewportRect, Rect requiredRect, double scale) {
		Matrix matrix;

		try {
			float transX = 0 - viewportRect.left;
			float transY = ((float)(requiredRect.height() * scale)) - viewportRect.top;
			
			matrix = new Matrix((float) scale, (float)(-scale), transX, transY);

		} catch (Exception e) {
			matrix = null;
			ACRA.getErrorReporter().handleSilentException(e);
		}

		return matrix;
	}

	/**
	 * Acts only while an executor exists, and drops the singleton either way, so the next
	 * getInstance builds a renderer with a new executor.
	 */
	public static void release() {
		if (instance != null && instance.executor != null) {
			if (instance.pdfPage != null) {
				instance.pdfPage.b();
			}

			instance.executor.shutdown();
			instance.executor = null;
			instance.cachedBitmap = null;
		}

		instance = null;
	}
}
