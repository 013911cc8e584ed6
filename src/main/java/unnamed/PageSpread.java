package unnamed;

import com.prirelix.tablisto.reader.document.YMPage;

/**
 * One screen of a fixed-layout book: a left page, a right page or both. index is the spread's
 * 0-based position in BookManager's list.
 */
public final class PageSpread {
    public int index;
    public YMPage left;
    public YMPage right;

    public boolean hasLeft() {
        return left != null;
    }

    public boolean hasRight() {
        return right != null;
    }

    /**
     * The pages present, left before right: none, one or two.
     */
    public YMPage[] getPages() {
        if (left != null && right != null) {
            return new YMPage[]{left, right};
        } else if (left != null) {
            return new YMPage[]{left};
        } else if (right != null) {
            return new YMPage[]{right};
        }
        return new YMPage[0];
    }
}
