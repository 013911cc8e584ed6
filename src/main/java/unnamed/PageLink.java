/*
 * Holds one link found on a page: its bounds, its left, top and right positions, a target url and
 * a title, with page number, type and flags kept private.
 */
package unnamed;

import android.graphics.Rect;

public final class PageLink {
    public Rect bounds;
    public int left;
    public int top;
    public int right;

    private int pageNumber;
    private int typeId;
    public String url;
    public String title;
    private int linkFlags;
    public String label;

    /**
     * The data argument is stored as url, and label starts as null.
     */
    public PageLink(Rect bounds, int pageNumber, int linkTypeId, String data, int linkFlags, int left, int top, int right, String title) {
        this.bounds = bounds;

        this.typeId = linkTypeId;
        this.pageNumber = pageNumber;
        this.url = data;
        this.linkFlags = linkFlags;
        this.left = left;
        this.top = top;
        this.right = right;
        this.title = title;
        this.label = null;
    }
}
