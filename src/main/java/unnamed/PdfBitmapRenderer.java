/*
 * Renders one PDF page to a bitmap that fits a size limit, optionally with a drop shadow around
 * it. As a thumbnail task, createBitmap renders into a 138 by 197 limit and writes the result as a
 * PNG under the thumb images path, named by the page's pageType, which is where CachedPageBitmap
 * reads it back. renderPage scales the page uniformly to fit and paints it on white. It ends with
 * the page call in a finally block.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.prirelix.tablisto.reader.document.YMPage;

import java.lang.ref.WeakReference;

import org.acra.ACRA;

public final class PdfBitmapRenderer extends ThumbTask {
    private final Document docPdf;
    private final String cacheBook;
    private final DisplayMetrics displayMetrics;

    public PdfBitmapRenderer(WeakReference<PageImageTarget> targetRef, String dataSource,
                             YMPage tPage, boolean showBorders, String pCacheBook, String pathBook,
                             Document pdfDoc, DisplayMetrics tdisplayMetrics) {
            super(targetRef, dataSource, tPage, showBorders, pathBook);

            this.cacheBook = pCacheBook;
            this.docPdf = pdfDoc;
            this.displayMetrics = tdisplayMetrics;
    }

    @Override
    public final Bitmap createBitmap() {
            PageImageTarget target = getTargetRef().get();
            // A collected target means nothing is rendered or saved.
            if (target == null) {
                    return null;
            }

            final int thumbnailWidth = 138;
            final int thumbnailHeight = 197;

            AppConfig.getThumbImagesPath(cacheBook, bookPath);
            Bitmap renderedBitmap = renderPage(displayMetrics, docPdf, page.pageType, thumbnailWidth, thumbnailHeight, false);
            // Only a successful render is written; a null result writes no file.
            if (renderedBitmap != null) {
                FileUtils.saveBitmapPng(renderedBitmap, AppConfig.getThumbImagesPath(cacheBook, bookPath), page.pageType + ".png");
            }
            return renderedBitmap;
    }

    /**
     * Returns null when docPdf gives no page or when any step throws. tPage 1 is passed to docPdf
     * as index 0.
     */
    public static final Bitmap renderPage(DisplayMetrics displayMetrics, Document docPdf, int tPage, int maxw, int maxh, boolean applyShadow) {
            int topShadow = 0;
            int leftShadow = 0;
            int rightShadow = 0;
            int bottomShadow = 0;
            float shadowSize = 0;
            // These are pixel margins reserved around the page for the shadow: 4 left and top, 8
            // right and 16 bottom, so 12 horizontal and 20 vertical. The blur size comes
            // separately from 16 dp.
            if (applyShadow) {
                    shadowSize = DimensionUtils.dpToPixels(displayMetrics, 16);
                    topShadow = 4;
                    leftShadow = 4;
                    rightShadow = 8;
                    bottomShadow = 16;
            }
            final int shadowHorizontal = leftShadow + rightShadow;
            final int shadowVertical = topShadow + bottomShadow;

            Page pageZero = null;
            Bitmap bitmap = null;
            try {
                    pageZero = docPdf.a(tPage - 1);
                    if (pageZero != null) {
                            // sized from the rendered page
                            int pw = (int)docPdf.b(tPage - 1);
                            int ph = (int)docPdf.c(tPage - 1);
                            Rect bbox = new Rect(0, 0, pw, ph);
                            // The smaller ratio keeps the whole page inside the limit minus the
                            // margins. Example: pw 612 and ph 792 within 138 by 197 and no shadow
                            // give min(0.2255, 0.2487) = 0.2255, hence a 138 by 178 bitmap.
                            double rate = Math.min(((double) maxw - shadowHorizontal) / pw, ((double) maxh - shadowVertical) / ph);
                            
                            // A zero viewport puts the page's top-left corner at the bitmap
                            // origin.
                            Matrix matrix = PageRenderer.createMatrix(new Rect(0, 0, 0, 0), bbox, rate);

                            int bw = (int) (bbox.width() * rate);
                            int bh = (int) (bbox.height() * rate);
                            bitmap = Bitmap.createBitmap(bw, bh, AppConfig.imageConfig);
                            bitmap.eraseColor(Color.WHITE);
                            pageZero.a(bitmap, matrix);
                            
                            if (applyShadow) {
                                    // The shadow bitmap is larger by the margins. A rect with a
                                    // shadow layer is drawn where the page will sit, then the page
                                    // is drawn over it at the left and top offsets, so only the
                                    // offset shadow shows around it.
                                    Bitmap shadowBitmap = Bitmap.createBitmap(bw + shadowHorizontal, bh + shadowVertical, AppConfig.imageConfig);
                                    Canvas shadowCanvas = new Canvas(shadowBitmap);
                                    final Paint shadowPaint = new Paint();
                                    shadowPaint.setAntiAlias(true);
                                    shadowPaint.setShadowLayer(shadowSize / 4, shadowSize / 4, shadowSize / 4, Color.BLACK);
                                    shadowCanvas.drawRect(leftShadow, topShadow, shadowBitmap.getWidth() - rightShadow, shadowBitmap.getHeight() - bottomShadow, shadowPaint);
                                    Canvas canvas = new Canvas(shadowBitmap);
                                    canvas.drawBitmap(bitmap, leftShadow, topShadow, null);
                                    bitmap = shadowBitmap;
                            }
                            
                    }
            } catch (Exception e) {
                    ACRA.getErrorReporter().handleSilentException(e);
                    bitmap = null;
            }
            finally {
                    // The page call runs after success and failure alike, but only while the
                    // holder's document passes its check.
                    if (pageZero != null && DocumentHolder.getInstance() != null &&
                                    DocumentHolder.getInstance().document != null &&
                                    DocumentHolder.getInstance().document.document != null &&
                                    DocumentHolder.getInstance().document.document.a()) {
                            pageZero.a();
                    }
            }


            return bitmap;
    }

}
