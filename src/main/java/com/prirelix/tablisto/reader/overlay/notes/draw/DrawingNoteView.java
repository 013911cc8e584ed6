/*
 * Base image view for a drawing note placed over a document page. It holds the note, the page, the
 * page height the note is drawn against, and a bitmap and bounds that subclasses fill and lay out.
 * hitTest lets subclasses decide whether a touch lands on drawn pixels or on empty background.
 */
package com.prirelix.tablisto.reader.overlay.notes.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.prirelix.tablisto.classes.model.Note;
import com.prirelix.tablisto.reader.document.YMPage;

import unnamed.DimensionUtils;
import unnamed.NoteItemView;

public abstract class DrawingNoteView extends ImageView implements NoteItemView {

    private static String TAG = "DrawingNoteView";

    protected Note note;

    protected YMPage page;

    protected final int offset = 0;
    protected int pageHeight;

    /**
     * Starts as an empty rectangle, so a subclass that measures from it reports 0 by 0 until it is
     * replaced.
     */
    protected Rect bounds = new Rect();
    protected Bitmap bitmap = null;
    protected Canvas canvas = null;

    protected boolean selected = false;

    public DrawingNoteView(Context context) {
        super(context);
    }

    public DrawingNoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawingNoteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
    }

    /**
     * Matches with equals on the held note, so setNote must have stored a non-null note first, or
     * this throws NullPointerException.
     */
    @Override
    public final boolean accepts(Note item) {
        return getNote().equals(item);
    }

    @Override
    public Note getNote() {
        return note;
    }

    @Override
    public void setNote(Note note) {
        this.note = note;
    }

    /**
     * Scans a square window around the point and returns true at the first pixel that is not fully
     * transparent (ARGB 0). If dpToPixels returns 10, x and y each run from -10 to 9, which gives
     * a 20 by 20 window.
     */
    protected final boolean hitTest(Bitmap bitmap, Point positionOnBitmap) {
        int reductionFactor = (int) DimensionUtils.dpToPixels(getContext(), 5);

        for (int x = -reductionFactor; x < reductionFactor; x++)
            for (int y = -reductionFactor; y < reductionFactor; y++) {
                // Window pixels that fall off any bitmap edge are skipped, so a point near a
                // border only samples the part of the window that lies inside.
                if (positionOnBitmap.x + x >= 0 && positionOnBitmap.y + y >= 0 && positionOnBitmap.x + x < bitmap.getWidth() && positionOnBitmap.y + y < bitmap.getHeight()) {
                    if (bitmap.getPixel(positionOnBitmap.x + x, positionOnBitmap.y + y) != Color.TRANSPARENT)
                        return true;
                }
            }

        return false;
    }

}
