/*
 * Shows a drawing note's bitmap in a bounds rectangle that was computed for one page height, and
 * rescales it when the page height changes later. updateBounds records which page height the
 * bounds belong to. layout scales by the ratio of the current height to that recorded height.
 * hitTestPoint divides by the same ratio to map a touch back onto bitmap pixels.
 */
package com.prirelix.tablisto.reader.overlay.notes.draw;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import com.prirelix.tablisto.classes.model.Note;
import com.prirelix.tablisto.reader.document.YMPage;

public class DrawingNoteViewSharp extends DrawingNoteView {

    /**
     * The page height the current bounds were computed for. It stays 0 until updateBounds accepts
     * a result, and layout and hitTestPoint both divide by it.
     */
    private int shownPageHeight = 0;

    public DrawingNoteViewSharp(Context context, YMPage page, Note note, int pageHeight) {
        super(context);

        setPageHeight(pageHeight);
        this.page = page;
        setNote(note);
        setBackgroundColor(Color.TRANSPARENT);

        setAdjustViewBounds(true);
        setVisibility(VISIBLE);
    }

    /**
     * Applies a result only if it was computed for the page height still in effect. A result for
     * an outdated height is dropped and the previous bounds stay.
     */
    public final void updateBounds(int pageHeightAtCalculation, Rect localViewport) {

        if (this.pageHeight == pageHeightAtCalculation) {
            setImageBitmap(bitmap);
            this.bounds = localViewport;
            shownPageHeight = this.pageHeight;
        } else {
            Object[] params = new Object[]{this.pageHeight, pageHeightAtCalculation};
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reports the unscaled bounds size. The frame actually used comes from layout, which
        // rescales it.
        setMeasuredDimension(bounds.width(), bounds.height());
    }

    @Override
    public void layout(int left, int top, int right, int bottom) {

        // The parent's coordinates are ignored. For example, with bounds computed at 1000 px and a
        // current page height of 1500 px, the factor is 1.5, so a bounds left of 200 becomes 300.
        double zoomFactor = (1.0 / shownPageHeight) * pageHeight;
        int left_corrected = (int) (bounds.left * zoomFactor);
        int top_corrected = (int) (bounds.top * zoomFactor);
        int right_corrected = (int) (bounds.right * zoomFactor);
        int bottom_corrected = (int) (bounds.bottom * zoomFactor);

        super.setTranslationX(0);
        super.setTranslationY(0);
        super.layout(left_corrected, top_corrected, right_corrected, bottom_corrected);
    }

    public final boolean hitTestPoint(Point positionOnViewWithZoom) {
        if (bitmap != null) {
            double zoomFactor = (1.0 / shownPageHeight) * pageHeight;

            Point positionOnBitmap = new Point();
            // This reverses layout's scaling. With a factor of 1.5, a touch 300 px right of the
            // view's left edge maps to bitmap x 200.
            positionOnBitmap.x = (int) ((positionOnViewWithZoom.x - getLeft()) / zoomFactor);
            positionOnBitmap.y = (int) ((positionOnViewWithZoom.y - getTop()) / zoomFactor);


            // The touch itself must fall inside the bitmap. Only then does hitTest widen the
            // search around it.
            if (positionOnBitmap.x >= 0 && positionOnBitmap.y >= 0 && positionOnBitmap.x < bitmap.getWidth() && positionOnBitmap.y < bitmap.getHeight()) {
                if (hitTest(bitmap, positionOnBitmap))
                    return true;
            }
        }

        return false;
    }

}
