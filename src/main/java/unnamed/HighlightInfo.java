/*
 * Read-only description of a highlight: its id, rectangles, style and content page number.
 */
package unnamed;

import android.graphics.Rect;

import java.util.ArrayList;

public interface HighlightInfo
{
    int getId();
    
    ArrayList<Rect> getRects();
    
    int getStyle();
    
    int getContentPageNumber();
}
