package unnamed;

/**
 * One drawn stroke with its style, path and page, kept in history.
 */
public final class StrokeRecord {
    public int color;
    public int thickness;
    /** Value from 0 to 255. */
    public int alpha;
    public SvgPath path = new SvgPath();

    /** Index of the page on which this stroke is drawn. */
    public int pageIndex;

    public boolean hidden = false;

    /** Create a new StrokeRecord. */
    public StrokeRecord() {}
}
