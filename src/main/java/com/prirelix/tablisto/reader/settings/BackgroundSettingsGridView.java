/*
 * Shows a grid of reader background choices: each cell draws the background image, covers its
 * lower-right half with a colored triangle and, for the chosen background, draws a yellow frame.
 * Every constructor loads the color array once. The adapter takes the background resource ids from
 * ReaderBackground, pairs each with the color at the same index and marks the cell whose id equals
 * the stored preference. A cell gets its size through setLayoutParams, which also builds the
 * triangle and frame that onDraw uses, so a cell must receive layout params before it is drawn.
 */
package com.prirelix.tablisto.reader.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import unnamed.ReaderBackground;
import unnamed.R;
import unnamed.AppPreferences;

public class BackgroundSettingsGridView extends GridView {
    /**
     * Filled by each constructor through loadColors and read by position in getView.
     */
    TypedArray colors;

    public BackgroundSettingsGridView(Context context, AttributeSet paramAttributeSet, int paramInt) {
        super(context, paramAttributeSet, paramInt);
        loadColors(context);
    }

    public BackgroundSettingsGridView(Context context, AttributeSet paramAttributeSet) {
        super(context, paramAttributeSet);
        loadColors(context);
    }

    public BackgroundSettingsGridView(Context context) {
        super(context);
        loadColors(context);
    }

    private void loadColors(Context context) {
        // Colors are read by the same index as the adapter position, so this array's order must
        // match the background list from ReaderBackground.
        colors = context.getResources().obtainTypedArray(R.array.readerBackgroundColors);
    }

    /**
     * Drawing uses clipPath, which stays null until setLayoutParams runs.
     */
    final class BackgroundItemView extends ImageView {
        final Paint strokePaint = new Paint();
        final Rect bounds = new Rect();
        final Paint fillPaint = new Paint();
        Path clipPath;
        /**
         * The adapter writes this directly in getView, and this class does not invalidate itself
         * when it changes.
         */
        boolean selected;

        public BackgroundItemView(Context context) {
            super(context);
            fillPaint.setStyle(Paint.Style.FILL);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(Color.YELLOW);
            strokePaint.setStrokeWidth(8.0F);
        }

        public final void setFillColor(int color) {
            fillPaint.setColor(color);
        }

        @Override
        public final void setLayoutParams(ViewGroup.LayoutParams params) {
            // Example: for 100x100 params the path runs (0,100) to (100,0) to (100,100), the
            // lower-right half of the cell, and bounds becomes 0,0,100,100 for the frame.
            clipPath = new Path();
            clipPath.setFillType(Path.FillType.EVEN_ODD);
            clipPath.moveTo(0.0F, params.height);
            clipPath.lineTo(params.width, 0.0F);
            clipPath.lineTo(params.width, params.height);
            clipPath.close();
            bounds.set(0, 0, params.width, params.height);
            super.setLayoutParams(params);
        }

        @Override
        public final void onDraw(Canvas canvas) {
            // Order sets stacking: the image comes first, then the colored triangle over it, then
            // the frame on top.
            super.onDraw(canvas);
            canvas.drawPath(clipPath, fillPaint);
            if (selected) {
                canvas.drawRect(bounds, strokePaint);
            }
        }
    }

    public final class BackgroundAdapter extends BaseAdapter {
        private final Context context;

        public BackgroundAdapter(Context context) {
            this.context = context;
        }

        /**
         * The count follows the ReaderBackground list, and colors are read at the same positions.
         */
        public final int getCount() {
            return ReaderBackground.getInstance().getColors(context).size();
        }

        /**
         * Items and ids carry no data; the click handler works from the position alone.
         */
        public final Object getItem(int position) {
            return null;
        }

        public final long getItemId(int position) {
            return 0;
        }

        public final View getView(int index, View oldView, ViewGroup viewGroup) {
            BackgroundItemView view;
            int backgroundId = ReaderBackground.getInstance().getColors(context).get(index);
            // If the entry at this index holds no color, 0 is used.
            int color = colors.getColor(index, 0);
            // Size is set only when a cell is created. Scale type, image, fill color and
            // selection are applied on every call, because a recycled cell may have shown another
            // position.
            if (oldView == null) {
                view = new BackgroundItemView(context);
                view.setLayoutParams(
                        new AbsListView.LayoutParams(getResources().getDimensionPixelSize(R.dimen.backgroundSelectorItemSize),
                                getResources().getDimensionPixelSize(R.dimen.backgroundSelectorItemSize)));
            } else {
                view = (BackgroundItemView) oldView;
            }
            // Repeated backgrounds are stretched to fill the cell; the others are drawn at their
            // own size and centered.
            if (ReaderBackground.getInstance().isRepeated(context, backgroundId)) {
                view.setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                view.setScaleType(ImageView.ScaleType.CENTER);
            }
            view.setImageResource(backgroundId);
            view.setFillColor(color);
            // Read from the stored preference on each call, so a saved choice shows once the grid
            // is redrawn.
            view.selected = backgroundId == new AppPreferences(context).getReaderBackgroundResId();
            return view;
        }
    }
}
