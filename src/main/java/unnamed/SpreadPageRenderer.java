/*
 * Builds the HTML for one fixed-layout spread by filling a container template with geometry, CSS
 * class names and resource hrefs. buildPageHtml fetches the one or two pages at a position from
 * BookManager, loads their resources and media overlays, sizes them with getPageSize, lays them
 * out with layoutSpread and passes the result to String.format. getPageSize shares a static
 * last-good size with all callers as its fallback. layoutSpread works in dp: it fits the spread
 * inside the viewport minus margins without enlarging it, then centres it.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;

import com.prirelix.tablisto.reader.document.YMPage;

import java.io.IOException;
import java.util.Locale;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;

public final class SpreadPageRenderer {
    /**
     * Rectangles are in unscaled page units and scale is at most 1; a rectangle that layoutSpread
     * does not assign stays empty at 0,0,0,0.
     */
    static final class SpreadLayout {
        RectF spreadRect = new RectF();
        RectF leftRect = new RectF();
        RectF rightRect = new RectF();
        RectF centerRect = new RectF();
        double scale;
    }

    /**
     * Starts at 0x0 and is overwritten with every size getPageSize returns, so an unreadable page
     * borrows the last size that was read.
     */
    private static Point fallbackSize = new Point();

    public static String getContainerHtml(Context context) {
        // The template is a format string; its placeholders must match the argument list in
        // buildPageHtml in number and order.
        return FileUtils.readAssetText(context, "epub3/tablisto_epubfixed_container.html");
    }

    public static String buildPageHtml(int position, String containerHtml, Point viewportSize, Context context) {
        BookManager bookContext = BookManager.getInstance();
        // Same lookup as isPageOf; one or two pages are handled, and an empty or null result
        // yields null HTML.
        YMPage[] pages = bookContext.getPagesRange(position, 0, false);
        String firstOverlayHref = "";
        String secondOverlayHref = "";
        String html;
        if (pages != null && pages.length != 0) {
            if (pages.length > 0) {
                YMPage page1 = pages[0];
                // pageNumber is 1-based, while resource indices are 0-based.
                int i = page1.pageNumber - 1;
                Resource r1 = ResourceLoader.loadResource(context, bookContext, bookContext.findBySpineIndex(i));
                // The overlay id is resolved to the overlay resource's href; it stays empty when
                // the page has none or the id is not found.
                if (r1.getMediaOverlay() != null) {
                    Resource r2 = bookContext.book.getResources().getById(r1.getMediaOverlay());
                    if (r2 != null) {
                        firstOverlayHref = r2.getHref();
                    }
                }
                String centerHref = r1.getHref();
                // Both slots start with the first page's href, and the class selection below
                // clears the ones not used.
                String leftHref = r1.getHref();
                SpreadLayout spreadLayout;
                YMPage page2;
                String rightHref;
                if (pages.length > 1) {
                    page2 = pages[1];
                    int j = page2.pageNumber - 1;
                    Resource r3 = ResourceLoader.loadResource(context, bookContext, bookContext.findBySpineIndex(j));
                    if (r3.getMediaOverlay() != null) {
                        Resource r4 = bookContext.book.getResources().getById(r3.getMediaOverlay());
                        if (r4 != null) {
                            secondOverlayHref = r4.getHref();
                        }
                    }
                    rightHref = r3.getHref();
                    // With two pages the first is sized as the left page and the second as the
                    // right.
                    spreadLayout = layoutSpread(context, getPageSize(bookContext.book, i), getPageSize(bookContext.book, j), viewportSize, pages);
                } else {
                    // a lone right-hand page (side 1) is the right page of a spread without a left one
                    Point size = getPageSize(bookContext.book, i);
                    spreadLayout = page1.spreadType == 1 ? layoutSpread(context, new Point(), size, viewportSize, pages)
                            : layoutSpread(context, size, new Point(), viewportSize, pages);
                    page2 = null;
                    secondOverlayHref = "";
                    rightHref = "";
                }
                String centerClass;
                String leftClass;
                String rightClass;
                // Two pages use the left and right slots. A single side-2 page uses the centre
                // slot. A single side-0 page uses the left slot only, a single side-1 page the right
                // slot only.
                if (page1 != null && page2 != null) {
                    centerClass = "tablisto_epubfixed_hiddenPage";
                    leftClass = "tablisto_epubfixed_spreadLeftPage";
                    rightClass = "tablisto_epubfixed_spreadRightPage";
                    centerHref = "";
                } else if (page1.spreadType == 2) {
                    leftClass = "tablisto_epubfixed_hiddenPage";
                    rightClass = "tablisto_epubfixed_hiddenPage";
                    leftHref = "";
                    rightHref = "";
                    centerClass = "tablisto_epubfixed_spreadCenterPage";
                } else if (page1.spreadType == 0 && page2 == null) {
                    leftClass = "tablisto_epubfixed_spreadLeftPage";
                    rightClass = "tablisto_epubfixed_hiddenPage";
                    centerClass = "tablisto_epubfixed_hiddenPage";
                    rightHref = "";
                    centerHref = "";
                } else {
                    leftClass = "tablisto_epubfixed_hiddenPage";
                    centerClass = "tablisto_epubfixed_hiddenPage";
                    rightClass = "tablisto_epubfixed_spreadRightPage";
                    rightHref = leftHref;
                    leftHref = "";
                    centerHref = "";
                }
                double contentScale;
                double viewportScale;
                // From KitKat on the layout scale goes to the viewport arguments with content left
                // at 1.0; on older versions the content is scaled and the viewport stays at 1.0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    contentScale = 1.0;
                    viewportScale = spreadLayout.scale;
                } else {
                    contentScale = spreadLayout.scale;
                    viewportScale = 1.0;
                }
                // Locale.US keeps the digits of each px value in ASCII whatever the device locale;
                // %.0f rounds, so 412.6 becomes 413px.
                Locale localLocale = Locale.US;
                // Fill the container template with the spread geometry, page classes and hrefs
                html = String.format(containerHtml, Double.valueOf(viewportScale), Double.valueOf(viewportScale),
                        String.format(localLocale, "%.0fpx", Float.valueOf(spreadLayout.spreadRect.left)),
                        String.format(localLocale, "%.0fpx", Float.valueOf(spreadLayout.spreadRect.top)),
                        String.format(localLocale, "%.0fpx", Float.valueOf(spreadLayout.spreadRect.width())),
                        String.format(localLocale, "%.0fpx", Float.valueOf(spreadLayout.spreadRect.height())),
                        String.format(localLocale, "%.0fpx", Float.valueOf(spreadLayout.centerRect.left)),
                        String.format(localLocale, "%.0fpx", Float.valueOf(spreadLayout.centerRect.top)),
                        String.format(localLocale, "%.0fpx", Float.valueOf(spreadLayout.centerRect.width())),
                        String.format(localLocale, "%.0fpx", Float.valueOf(spreadLayout.centerRect.height())),
                        String.format(localLocale, "%.0fpx", Float.valueOf(spreadLayout.leftRect.left)),
                        String.format(localLocale, "%.0fpx", Float.valueOf(spreadLayout.leftRect.top)),
                        String.format(localLocale, "%.0fpx", Float.valueOf(spreadLayout.leftRect.width())),
                        String.format(localLocale, "%.0fpx", Float.valueOf(spreadLayout.leftRect.height())),
                        String.format(localLocale, "%.0fpx", Float.valueOf(spreadLayout.rightRect.left)),
                        String.format(localLocale, "%.0fpx", Float.valueOf(spreadLayout.rightRect.top)),
                        String.format(localLocale, "%.0fpx", Float.valueOf(spreadLayout.rightRect.width())),
                        String.format(localLocale, "%.0fpx", Float.valueOf(spreadLayout.rightRect.height())),
                        String.format(localLocale, "%.0fpx", Float.valueOf(spreadLayout.centerRect.width())),
                        String.format(localLocale, "%.0fpx", Float.valueOf(spreadLayout.centerRect.height())),
                        String.format(localLocale, "%.0fpx", Float.valueOf(spreadLayout.leftRect.width())),
                        String.format(localLocale, "%.0fpx", Float.valueOf(spreadLayout.leftRect.height())),
                        String.format(localLocale, "%.0fpx", Float.valueOf(spreadLayout.rightRect.width())),
                        String.format(localLocale, "%.0fpx", Float.valueOf(spreadLayout.rightRect.height())), "NOT_USED-iframe_script_path",
                        centerClass, centerHref, leftClass, leftHref, rightClass, rightHref, "#ffffff", firstOverlayHref, secondOverlayHref,
                        "tablisto_custom_resource_prefix/flip.png",
                        firstOverlayHref.isEmpty() && secondOverlayHref.isEmpty() ? "" : "p2t_smil_min.js", Double.valueOf(1.0 + viewportScale),
                        Double.valueOf(contentScale), Double.valueOf(contentScale), Double.valueOf(contentScale));
            } else {
                html = null;
            }
        } else {
            Object[] args = new Object[1];
            args[0] = position;
            // No pages at this position gives null HTML.
            html = null;
        }
        return html;
    }

    /**
     * An IOException or a zero dimension falls back to the last good size; after reading 768x1024,
     * a page that throws also gets 768x1024, and before any success the result is 0x0.
     */
    private static Point getPageSize(Book book, int index) {
        Point pageSize = new Point();
        try {
            pageSize = BookManager.getPageSize(book, index);
        } catch (IOException e) {
        }

        if ((pageSize.x == 0) || (pageSize.y == 0)) {
            pageSize = fallbackSize;
        }
        fallbackSize = pageSize;
        return pageSize;
    }

    /**
     * Example: a 800x1280 dp viewport leaves 780x1260 inside the 10 dp margins; two 600x800 pages
     * make a 1200x800 spread, scale = min(1, 780/1200, 1260/800) = 0.65, offsetX = (800 - 780) / 2
     * = 10 and offsetY = floor((1280 - 520) / 2) = 380.
     */
    private static SpreadLayout layoutSpread(Context context, Point leftSize, Point rightSize, Point viewportSize, YMPage[] pages) {
        SpreadLayout spreadLayout = new SpreadLayout();
        RectF margins = new RectF(10.0F, 10.0F, 10.0F, 10.0F);
        Point viewportDp = DimensionUtils.pointToDp(context, viewportSize);
        PointF available = new PointF(viewportDp.x - margins.left - margins.right, viewportDp.y - margins.top - margins.bottom);
        // For a single page the other side is 0x0, so the spread equals that page.
        float spreadWidth = leftSize.x + rightSize.x;
        float spreadHeight = Math.max(leftSize.y, rightSize.y);
        // Scale is capped at 1, so pages smaller than the viewport are never enlarged; if both
        // sizes are 0x0 the divisions give infinity and scale stays 1.
        float scale = Math.min(1.0F, Math.min(available.x / spreadWidth, available.y / spreadHeight));
        for (YMPage page : pages) {
            // Each page picks its rectangle by spread type, and a type-2 page's centre rectangle
            // covers the whole spread; any other type assigns no rectangle.
            if (page.spreadType == 2) {
                spreadLayout.centerRect = new RectF(0.0F, 0.0F, spreadWidth, spreadHeight);
            } else if (page.spreadType == 0) {
                spreadLayout.leftRect = new RectF(0.0F, 0.0F, leftSize.x, leftSize.y);
            } else if (page.spreadType == 1) {
                spreadLayout.rightRect = new RectF(leftSize.x, 0.0F, leftSize.x + rightSize.x, rightSize.y);
            }
        }
        double offsetX = (viewportDp.x - spreadWidth * scale) / 2.0;
        // Only the vertical offset is floored, so the horizontal offset can keep a fraction.
        double offsetY = Math.floor((viewportDp.y - spreadHeight * scale) / 2.0);
        // The offsets are divided by scale because the spread rectangle is in unscaled units; in
        // the example, 10 / 0.65 and 380 / 0.65 give an origin of about 15.4, 584.6.
        PointF origin = new PointF((float) (offsetX / scale), (float) (offsetY / scale));
        spreadLayout.spreadRect = new RectF(origin.x, origin.y, spreadWidth + origin.x, origin.y + spreadHeight);
        spreadLayout.scale = scale;
        return spreadLayout;
    }
}
