/*
 * Displays a drawing note stretched over the note's rectangle, scaled to the current page height,
 * and can tint itself when marked as the selected note. Size and position both come from the page:
 * onMeasure scales the note rect's width and height by page.scaleFor, and layout replaces the
 * parent's coordinates with page.scaleRect's output. refreshBitmap pushes the current bitmap into
 * the image.
 */
package com.prirelix.tablisto.reader.overlay.notes.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.prirelix.tablisto.classes.model.Note;
import com.prirelix.tablisto.reader.document.YMPage;

import unnamed.R;
import android.support.v4.content.ContextCompat;

public class DrawingNoteViewThumb extends DrawingNoteView {

    final Paint fillPaint = new Paint();

    final Paint auxPaint = new Paint();

    final Paint backgroundPaint = new Paint();

    /**
     * Reused on every layout pass to receive the scaled note rect instead of allocating a new one.
     */
    protected final Rect layoutBounds = new Rect();

    public DrawingNoteViewThumb(Context context, YMPage page, Note note, int pageHeight) {
        super(context);

        this.pageHeight = pageHeight;
        this.page = page;
        setNote(note);
        setBackgroundColor(Color.TRANSPARENT);
        // FIT_XY stretches the bitmap to whatever frame layout assigns, without keeping its aspect
        // ratio.
        setScaleType(ScaleType.FIT_XY);
        setVisibility(VISIBLE);

        fillPaint.setColor(Color.TRANSPARENT);
        // With SRC mode, drawing with this transparent paint replaces destination pixels with
        // transparent ones instead of blending over them.
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.NoteDrawingBackground));
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // The cast requires the parent to supply RelativeLayout params; any other kind throws
        // ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;

        setLayoutParams(layoutParams);
    }

    public void setIsSelectedNote(boolean isSelected) {
        selected = isSelected;
        // Invalidating makes onDraw run again, so the selection background is added or removed
        // straight away.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        double zoomFactor = page.scaleFor(pageHeight);
        setMeasuredDimension((int) (zoomFactor * note.getRect().width()),
                (int) (zoomFactor * note.getRect().height()));
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        // The passed l, t, r and b are overwritten, so the parent cannot move this view. Its frame
        // always follows the note rect at the current page height.
        page.scaleRect(pageHeight, note.getRect(), layoutBounds);
        l = layoutBounds.left;
        t = layoutBounds.top;
        r = layoutBounds.right;
        b = layoutBounds.bottom;

        super.setTranslationX(0);
        super.setTranslationY(0);
        super.layout(l, t, r, b);
    }

    public final void refreshBitmap() {
        setImageBitmap(bitmap);
    }

    public final boolean isSelectedNote() {
        return selected;
    }

    /**
     * Reused by onDraw so that drawing does not allocate.
     */
    final Rect highlightRect = new Rect();

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The background is drawn after the image, so it lies over the note's strokes. How much of
        // the strokes shows through depends on the alpha of the resource colour.
        if (selected) {
            highlightRect.set(0, 0, getWidth(), getHeight());
            canvas.drawRect(highlightRect, backgroundPaint);
        }
    }

}
