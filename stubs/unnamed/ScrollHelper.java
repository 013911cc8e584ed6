// Replacement for a type of the RadaeePDF SDK's reader (com.radaee.reader, a proprietary native
// engine that is not served; the app names this type in package unnamed): the page layout of
// com.radaee.reader.ReaderController, which implements it. Only the members the app calls are here.
package unnamed;

/**
 * Pages laid out in pixels at a zoom, scrolled by an offset. View points are pixels from the
 * view's top left; positions are points on a page from its top left.
 */
public abstract class ScrollHelper {

    /** Sets the zoom, keeping the document point under view point (x, y) in place. */
    public abstract void setZoom(float zoom, int x, int y);

    public abstract float getZoom();

    /** Place and size of page index in the layout. */
    public abstract PageMetrics getPage(int index);

    /** The page and position under view point (x, y). */
    public abstract ScrollTarget getPositionAt(int x, int y);

    /** Scrolls so that the target position shows at view point (x, y). */
    public abstract void setPosition(ScrollTarget target, int x, int y);

    public abstract int getOffsetX();

    public abstract int getOffsetY();

    /** A position on a page. */
    public static class ScrollTarget {
        public int pageIndex;
        public final float x;
        public final float y;

        public ScrollTarget(int pageIndex, float x, float y) {
            this.pageIndex = pageIndex;
            this.x = x;
            this.y = y;
        }
    }
}
