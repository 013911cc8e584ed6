/*
 * A VideoView that measures itself from a video size set through setVideoDimensions. It first fits
 * that size into the parent's MeasureSpec limits, then shrinks one side so the result keeps the
 * video's aspect ratio. Until both stored dimensions are positive, it simply takes the sizes from
 * the spec.
 */
package com.prirelix.tablisto.classes.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class YMVideoView extends VideoView {

    /**
     * Both values are 0 until setVideoDimensions is called, and both must be positive to affect
     * measuring.
     */
    private int videoWidth;
    private int videoHeight;

    public YMVideoView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public YMVideoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public YMVideoView(final Context context) {
        super(context);
    }

    /**
     * Only stores the values; they take effect on the next measure pass.
     */
    public final void setVideoDimensions(final int width, final int height) {
        videoWidth = width;
        videoHeight = height;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int desiredWidth = widthSize;
        int desiredHeight = heightSize;

        // use the width and height set via setter
        if (videoWidth > 0 && videoHeight > 0) {
            desiredWidth = videoWidth;
            desiredHeight = videoHeight;
        }

        // an EXACTLY spec keeps the given size
        if (widthMode == MeasureSpec.AT_MOST) {
            widthSize = Math.min(desiredWidth, widthSize);
        }
        else if (widthMode != MeasureSpec.EXACTLY) {
            widthSize = desiredWidth;
        }
        if (heightMode == MeasureSpec.AT_MOST) {
            heightSize = Math.min(desiredHeight, heightSize);
        }
        else if (heightMode != MeasureSpec.EXACTLY) {
            heightSize = desiredHeight;
        }

        // fit to the screen

        if (videoWidth > 0 && videoHeight > 0) {
            // Cross-multiplying compares the aspect ratios without dividing. Example: a 640x360
            // video in a 1000x1000 box gives 640000 > 360000, so the height becomes 360*1000/640 =
            // 562 and the width stays 1000.
            if (videoWidth * heightSize > videoHeight * widthSize) {
                // the surface is wider than the screen
                heightSize = videoHeight * widthSize / videoWidth;
            }
            else if (videoWidth * heightSize < videoHeight * widthSize) {
                // the surface is higher than the screen
                widthSize = videoWidth * heightSize / videoHeight;
            }
        }
        setMeasuredDimension(widthSize, heightSize);
    }

}
