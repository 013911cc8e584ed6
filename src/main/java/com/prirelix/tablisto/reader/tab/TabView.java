/*
 * Draws a tab label as text turned a quarter turn, for tabs stacked in a vertical strip beside a
 * pager. onMeasure measures the text as if it were laid out flat by passing the width and height
 * specs swapped to TextView, then reports the result swapped back. onDraw rotates the canvas to
 * match. parentPosition picks both the background and the direction of rotation, and each tab
 * starts invisible with an equal share of its parent's height.
 */
package com.prirelix.tablisto.reader.tab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.R;
import android.support.v4.content.ContextCompat;

public class TabView extends TextView {

    /**
     * Upper bound in pixels for the tab's on-screen length; longer text is centred by adding
     * margins in onMeasure.
     */
    private int maxHeight;
    private int parentPosition; // starts with 0 for left and 1 for right view
    private int position; // in the total tab pager context

    public TabView(Context context) {
        super(context);
        applyDefaults();
    }

    public TabView(Context context, int orientation) {
        super(context);
        // Stored before applyDefaults so the background chosen there matches the side; the other
        // constructors leave it 0 and get the left background.
        this.parentPosition = orientation;
        applyDefaults();
    }

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDefaults();
    }

    public TabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyDefaults();
    }

    @SuppressLint("NewApi")
    private void applyDefaults() {
        maxHeight = getResources().getDimensionPixelSize(R.dimen.tab_max_height);
        setTextColor(ContextCompat.getColor(getContext(), R.color.TabTextColor));
        setTextSize(16);
        if (parentPosition == 0) {
            setBackgroundResource(R.drawable.tabs_background_left);
        } else {
            setBackgroundResource(R.drawable.tabs_background_right);
        }

        // Zero height with weight 1 makes the tabs in a vertical LinearLayout split its height
        // equally.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1.0f);
        int marginVertical = getResources().getDimensionPixelSize(R.dimen.tabs_tab_margin);
        layoutParams.setMargins(0, marginVertical, 0, marginVertical);
        setLayoutParams(layoutParams);
        setGravity(Gravity.CENTER);
        setAllCaps(true);
        int padding = getResources().getDimensionPixelSize(R.dimen.tab_padding_horizontal);
        setPadding(0, padding, 0, padding);

        setVisibility(View.INVISIBLE);
    }

    /**
     * Changes only the draw rotation; the background picked in applyDefaults is not redone.
     */
    public void setParentPosition(int parentPosition) {
        this.parentPosition = parentPosition;
    }

    public int getParentPosition() {
        return parentPosition;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int heightSpec = heightMeasureSpec;
        final int widthSpec = widthMeasureSpec;

        // The specs are passed swapped, so the measured width is the text's length along the tab.
        super.onMeasure(heightSpec, widthSpec);

        if (getVisibility() == View.GONE) {
            setMeasuredDimension(0, 0);
        } else {
            int width = getMeasuredWidth();

            // Example: text 300 px long with maxHeight 200 adds 50 px to both the top and bottom
            // margins.
            if (width > maxHeight) {
                int offsetVertical = (width - maxHeight) / 2;

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin + offsetVertical,
                        layoutParams.rightMargin, layoutParams.bottomMargin + offsetVertical);
                setLayoutParams(layoutParams);
            }

            // Swaps back: the text length becomes the view's height and the line height becomes
            // its width.
            setMeasuredDimension(getMeasuredHeight(), width);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.save();

        // Right tabs move the origin to the right edge and turn clockwise, so text reads top to
        // bottom. Left tabs move it to the bottom edge and turn counter-clockwise, so text reads
        // bottom to top.
        if (parentPosition == 1) {
            canvas.translate(getWidth(), 0);
            canvas.rotate(90);
        } else {
            canvas.translate(0, getHeight());
            canvas.rotate(-90);
        }

        // Offsets by the padding TextView would have applied, since the layout is drawn directly
        // rather than through super.onDraw.
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        if (getLayout() != null) {
            getLayout().draw(canvas);
        }
        canvas.restore();
    }
}
