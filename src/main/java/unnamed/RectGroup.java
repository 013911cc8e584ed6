package unnamed;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds CharBox items under one bounding rectangle, which callers may replace.
 */
public final class RectGroup
{
    public final List<CharBox> items;
    public Rect bounds;
    
    public RectGroup(final Rect bounds) {
        super();
        this.items = new ArrayList<CharBox>();
        this.bounds = bounds;
    }
    
    public final void add(final CharBox charBox) {
        this.items.add(charBox);
    }
}
