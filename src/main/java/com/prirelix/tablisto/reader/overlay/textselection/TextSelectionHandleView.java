/*
 * Draws one text-selection drag handle as two stacked shapes: a right triangle in the upper half
 * and a rectangle in the lower half, each with a dark drop shadow. The shapes are built from a
 * width and height. initDefaults builds them from dimension resources, and setLayoutParamsTo
 * rebuilds them whenever it resizes the view. One of the two must run before the first draw,
 * because onDraw reads the paths and paints they create.
 */
package com.prirelix.tablisto.reader.overlay.textselection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import unnamed.R;
import android.support.v4.content.ContextCompat;

public class TextSelectionHandleView extends View {

    private Paint primaryPaint;
    private Paint secondaryPaint;
    private Paint shadowPaint;

    private Path upperPath;
    private Path lowerPath;
    /**
     * Remembered so that setLayoutParamsTo can rebuild the paths with the same orientation.
     */
    private boolean isStartHandle;

    public TextSelectionHandleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TextSelectionHandleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextSelectionHandleView(Context context) {
        super(context);
    }

    public final void initDefaults(boolean isStart) {
        buildPaths(isStart, getResources().getDimensionPixelSize(R.dimen.reader_textselection_handle_width), getResources().getDimensionPixelSize(R.dimen.reader_textselection_handle_height));
    }

    private void buildPaths(boolean isStart, int width, int height) {
        this.isStartHandle = isStart;

        // Removes 3 px per side from the drawing area. The paths are anchored at 0,0, so all 6 px
        // come off the right and bottom. For example, a 30 by 40 handle draws in 24 by 34, and the
        // triangle and rectangle meet at y 17.
        int widthPadded = width - 2 * 3;
        int heightPadded = height - 2 * 3;

        upperPath = new Path();
        upperPath.setFillType(Path.FillType.EVEN_ODD);

        // The start handle's triangle has its vertical edge on the right and slopes down to the
        // bottom-left. The end handle mirrors this, with its vertical edge on the left.
        if (isStart) {
            upperPath.moveTo(widthPadded, 0);
            upperPath.lineTo(widthPadded, heightPadded / 2);
            upperPath.lineTo(0, heightPadded / 2);
        } else {
            upperPath.moveTo(0, 0);
            upperPath.lineTo(0, heightPadded / 2);
            upperPath.lineTo(widthPadded, heightPadded / 2);
        }

        upperPath.close();

        secondaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        secondaryPaint.setStrokeWidth(2);
        secondaryPaint.setColor(ContextCompat.getColor(getContext(), R.color.TextSelectionHandleSecondary));
        secondaryPaint.setStyle(Paint.Style.FILL);
        secondaryPaint.setAntiAlias(true);

        // The rectangle spans the full padded width, from the midline down to the padded bottom.
        lowerPath = new Path();
        lowerPath.setFillType(Path.FillType.EVEN_ODD);
        lowerPath.moveTo(0, heightPadded / 2);
        lowerPath.lineTo(widthPadded, heightPadded / 2);
        lowerPath.lineTo(widthPadded, heightPadded);
        lowerPath.lineTo(0, heightPadded);

        upperPath.close();

        primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        primaryPaint.setStrokeWidth(2);
        primaryPaint.setColor(ContextCompat.getColor(getContext(), R.color.TextSelectionHandlePrimary));
        primaryPaint.setStyle(Paint.Style.FILL);
        primaryPaint.setAntiAlias(true);

        // The shadow layer adds a blurred DKGRAY copy of the shape, blur radius 3, offset 2 px
        // right and 2 px down.
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setStrokeWidth(2);
        shadowPaint.setColor(Color.DKGRAY);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setShadowLayer(3.0f, 2.0f, 2.0f, Color.DKGRAY);
        shadowPaint.setAntiAlias(true);
    }

    /**
     * The cast requires RelativeLayout params. A negative argument leaves that layout field
     * unchanged, but the paths are rebuilt from width and height exactly as passed.
     */
    public void setLayoutParamsTo(int left, int top, int width, int height) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();

        if (width >= 0)
            layoutParams.width = width;

        if (height >= 0)
            layoutParams.height = height;

        if (left >= 0)
            layoutParams.leftMargin = left;

        if (top >= 0)
            layoutParams.topMargin = top;

        buildPaths(isStartHandle, width, height);

        setLayoutParams(layoutParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Both shadows are drawn first so that the coloured fills cover the gray body. Only the
        // offset shadow then shows at the lower-right edges.
        canvas.drawPath(lowerPath, shadowPaint);
        canvas.drawPath(upperPath, shadowPaint);

        canvas.drawPath(upperPath, secondaryPaint);
        canvas.drawPath(lowerPath, primaryPaint);
    }

}
