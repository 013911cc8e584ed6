/*
 * Loads a page thumbnail from the PNG cache instead of rendering it. The file lives under
 * AppConfig.getThumbImagesPath(cacheBook, bookPath) and is named by the page's pageType plus .png,
 * which is the same path and name that PdfBitmapRenderer writes.
 */
package unnamed;

import android.graphics.Bitmap;

import com.prirelix.tablisto.reader.document.YMPage;

import java.lang.ref.WeakReference;

public final class CachedPageBitmap extends ThumbTask {
    private final String cacheBook;
    
    public CachedPageBitmap(WeakReference<PageImageTarget> targetRef, String dataSource, YMPage tPage, boolean showBorders, String pathBook, String pCacheBook) {
            super(targetRef, dataSource, tPage, showBorders, pathBook);
            this.cacheBook = pCacheBook;
    }

    @Override
    public final Bitmap createBitmap() {
            PageImageTarget target = getTargetRef().get();
            // A collected target yields null and the file is never read.
            if (target == null) {
                    return null;
            }


            Bitmap renderedBitmap = FileUtils.decodeBitmapFile(AppConfig.getThumbImagesPath(cacheBook, bookPath) + page.pageType + ".png");
            return renderedBitmap;
    }

}
