/*
 * Pairs an index with a bounding Rect; both fields are set once in the constructor.
 */
package unnamed;

import android.graphics.Rect;

public final class CharBox
{
    public final int index;
    public final Rect bounds;
    
    public CharBox(final int index, final Rect bounds) {
        super();
        this.index = index;
        this.bounds = bounds;
    }
}
