/*
 * Collects CharBox entries in insertion order under one bounding Rect; the list starts empty, is
 * filled only through addChar, and bounds is a public, reassignable field.
 */
package unnamed;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public final class RectGroup
{
    public final List<CharBox> chars;
    public Rect bounds;
    
    public RectGroup(final Rect bounds) {
        super();
        this.chars = new ArrayList<CharBox>();
        this.bounds = bounds;
    }
    
    public final void addChar(final CharBox charBox) {
        this.chars.add(charBox);
    }
}
