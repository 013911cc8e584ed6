/*
 * Describes one render request: the page, the PDF page size, the box to draw in pixels, the scale
 * it was asked at, and a weak reference to the view that will receive it. RenderTaskQueue orders
 * and deduplicates tasks with matches. PageRenderer reads the fields when drawing, and cancelled,
 * set on the running task, stops delivery.
 */
package unnamed;

import android.graphics.Rect;

import com.prirelix.tablisto.reader.pdf.pageview.PageView;

import java.lang.ref.WeakReference;

public final class RenderTask {
	final int realPageNumber;
	final int contentPageNumber;
	final int pdfPageWidth;
	final int pdfPageHeight;
	final float displayPageWidth;
	final boolean fullPage;
	Rect selectedBox;
	final WeakReference<PageView> pageViewRef;
	double formerScaleFactor;
	boolean cancelled = false;
	
	/**
	 * Used for zoomed regions; the scale and the displayed width come from the caller.
	 */
	public RenderTask(int pageNumber, int contentPageNumber, Rect selectedRect, double formerScaleFactor, WeakReference<PageView> pageView, int width, int height, float displayPageWidth) {
		this.selectedBox = selectedRect;
		this.formerScaleFactor = formerScaleFactor;
		this.pageViewRef = pageView;
		this.realPageNumber = pageNumber;
		this.contentPageNumber = contentPageNumber;
		this.pdfPageWidth = width;
		this.pdfPageHeight = height;
		this.displayPageWidth = displayPageWidth;
		this.fullPage = false;
	}
	
	/**
	 * A full-page request. formerScaleFactor -1 marks it unscaled, and the display width equals
	 * the box width, so the renderer scales by box width over PDF width, e.g. 690 / 600 = 1.15.
	 */
	public RenderTask(Rect selectedBox, WeakReference<PageView> pageView, int realPageNumber, int contentPageNumber, int pdfPageWidth, int pdfPageHeight) {
		this.selectedBox = selectedBox;
		this.pageViewRef = pageView;
		this.formerScaleFactor = -1d;
		this.realPageNumber = realPageNumber;
		this.contentPageNumber = contentPageNumber;
		this.pdfPageWidth = pdfPageWidth;
		this.pdfPageHeight = pdfPageHeight;
		this.displayPageWidth = selectedBox.width();
		this.fullPage = false;
	}

	public final boolean isUnscaled() {
		return formerScaleFactor == -1d;
	}

	public final boolean matches(RenderTask other) {
		// contentPageNumber, the PDF size and cancelled are not compared, and two views that are
		// both already collected count as the same view.
		return realPageNumber == other.realPageNumber && other.selectedBox.left == selectedBox.left && other.selectedBox.top == selectedBox.top && other.selectedBox.right == selectedBox.right && other.selectedBox.bottom == selectedBox.bottom && formerScaleFactor == other.formerScaleFactor && pageViewRef.get() == other.pageViewRef.get();
	}

	@Override
	public final String toString() {
		return "RenderTask{" +
				", realPageNumber=" + realPageNumber +
				", contentPageNumber=" + contentPageNumber +
				", pdfPageWidth=" + pdfPageWidth +
				", pdfPageHeight=" + pdfPageHeight +
				", displayPageWidth=" + displayPageWidth +
				", selectedBox=" + selectedBox +
				", pageViewWeakReference=" + pageViewRef +
				", formerScaleFactor=" + formerScaleFactor +
				", cancelled=" + cancelled +
				'}';
	}
}
