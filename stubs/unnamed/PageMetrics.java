// Replacement for a type of the RadaeePDF SDK's reader (com.radaee.reader, a proprietary native
// engine that is not served; the app names this type in package unnamed): the place and size of
// one page in com.radaee.reader.ReaderController's layout, in pixels. The page work is handed to
// Apache PDFBox. Only the members the app calls are here.
package unnamed;

public class PageMetrics {
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public PageMetrics(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
