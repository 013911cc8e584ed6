/*
 * Lays out the row of navigation sliders either as a plain horizontal LinearLayout or, when
 * vertical scrolling is enabled, rotated 90 degrees and shifted toward the right edge of the
 * display. onMeasure swaps the measure specs and trims the result with dimension resources, and
 * onLayout then applies the rotation and the translation that places the rotated block.
 */
package com.prirelix.tablisto.reader.navigationslider;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.LinearLayout;

import unnamed.R;

public class NavigationSliderBlock extends LinearLayout {

    /**
     * Read by both onMeasure and onLayout; setting it does not request a layout, so a change shows
     * on the next measure and layout pass.
     */
    private boolean verticalScrolling = false;
    /**
     * Reused buffer that onLayout fills with the display size, so no Point is allocated per
     * layout.
     */
    private Point displaySize = new Point();

    public NavigationSliderBlock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NavigationSliderBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationSliderBlock(Context context) {
        super(context);
    }

    public void setVerticalScrollingEnabled(boolean enabled) {
        verticalScrolling = enabled;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (verticalScrolling) {
            // The translation is computed only while the block is not yet rotated, so later
            // layouts keep the first translation even if l or the size changes.
            if (getRotation() != 90) {
                float offset = getResources().getDimension(R.dimen.navigation_slider_block_vertical_offset_right);

                WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
                windowManager.getDefaultDisplay().getSize(displaySize);

                // Integer halves of width and height are used. Example: width 1000, height 100, l
                // 0, display width 1080, offset 20 gives -500 - 0 + 1080 - 50 - 20 = 510.
                float translationX = -(getWidth() / 2) - l + displaySize.x - (getHeight() / 2) - offset;
                float translationY = -(getWidth() / 2);

                setTranslationX(translationX);
                setTranslationY(translationY);
            }

            setRotation(90);
        }
        else {
            // Translation is reset only when leaving the rotated state, so an ordinary horizontal
            // layout never writes it.
            if (getRotation() != 0) {
                setTranslationX(0);
                setTranslationY(0);
            }

            setRotation(0);
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (verticalScrolling) {
            // Specs are swapped so the children are measured with the available height as their
            // length, because the block is rotated 90 degrees afterwards.
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);

            float offsetTop = getResources().getDimension(R.dimen.navigation_slider_block_vertical_offset_top);
            float offsetBottom = getResources().getDimension(R.dimen.navigation_slider_block_vertical_offset_bottom);
            float size = getResources().getDimension(R.dimen.navigation_slider_block_vertical_height);

            int width = getMeasuredWidth();
            // Width is the swapped measured length minus the top and bottom offsets, and height is
            // the fixed vertical-height dimension, both truncated to int.
            int measuredWidth = width - ((int)(offsetTop + offsetBottom));
            setMeasuredDimension(measuredWidth, (int)size);
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
