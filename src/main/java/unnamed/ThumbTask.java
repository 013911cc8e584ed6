/*
 * Base for one thumbnail job: subclasses build the bitmap in createBitmap, which ThumbExecutor
 * calls off the UI thread, and the result comes back through deliverBitmap and applyBitmap.
 * applyBitmap keeps the bitmap in the field that ThumbManager checks to reuse finished tasks. It
 * shows the bitmap only if the weakly held target still displays this task's page.
 */
package unnamed;

import android.graphics.Bitmap;

import com.prirelix.tablisto.reader.document.YMPage;

import java.lang.ref.WeakReference;

public abstract class ThumbTask {

	protected String guid;
	YMPage page;
	protected boolean visible;
	protected final String bookPath;
	protected final String cacheKey;
	Bitmap bitmap;
	protected final String thumbFileName;
	protected final WeakReference<PageImageTarget> targetRef;

	public abstract Bitmap createBitmap();

	public ThumbTask(final WeakReference<PageImageTarget> targetRef, final String guid, final YMPage page,
			final boolean visible, final String bookPath) {
		this.targetRef = targetRef;
		this.guid = guid;
		this.page = page;
		this.visible = visible;
		this.bookPath = bookPath;
		// Must run before computeCacheKey, which reads thumbFileName; for page number 12 and guid
		// "abc" the key becomes "12.png_abc".
		this.thumbFileName = computeThumbFileName();
		this.cacheKey = computeCacheKey();
	}

	public final String getGuid() {
		return guid;
	}

	private String computeThumbFileName() {
		final String thumbFileName = page.pageNumber + ".png";
		return thumbFileName;
	}

	private String computeCacheKey() {
		final StringBuilder keyBuilder = new StringBuilder(thumbFileName);
		keyBuilder.append("_").append(guid);
		return keyBuilder.toString();
	}

	public final WeakReference<PageImageTarget> getTargetRef() {
		return targetRef;
	}

	public final void clearTarget() {
		targetRef.clear();
	}

	@Override
	public String toString() {
		return "ThumbTask [guid=" + guid + ", cacheKey=" + cacheKey + ", thumbFileName=" + thumbFileName + "]";
	}

	/**
	 * If the target was collected or cleared, applyBitmap is not called, so the bitmap is not
	 * stored on the task either.
	 */
	public final void deliverBitmap(final WeakReference<PageImageTarget> targetRef, final Bitmap bitmap) {
		final PageImageTarget target = targetRef.get();
		if (target != null) {
			applyBitmap(target, bitmap);
		}
	}

	/**
   * Bitmap merken und an die Page weiterreichen und anzeigen, wenn das Target noch dieselbe Page
   * zeigt.
   * 
   * @param target
   *          das Target, das das Bitmap anzeigen soll
   * @param bitmap
   *          das Thumbnail
   */
	public final void applyBitmap(final PageImageTarget target, final Bitmap bitmap) {
		this.bitmap = bitmap;
		if (target != null) {
			if (bitmap != null) {
				final YMPage tagetPage = target.getYmPage();
				// A target can show another page by the time the bitmap arrives; the image is set
				// only when the pages are equal, but the bitmap is cached either way.
				if (page.equals(tagetPage)) {
					target.setPageImage(bitmap, true);
				}
			}
		}
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}
}
