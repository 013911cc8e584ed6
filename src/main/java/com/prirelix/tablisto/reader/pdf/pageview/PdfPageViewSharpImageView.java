/*
 * An image view that reports a fixed measured size taken from its page rather than from its
 * drawable. setLayoutParamsTo lets callers pin the size by writing both the frame layout params
 * and the fixed fields, and a negative value clears that dimension. On measure, if either fixed
 * field is still zero and the parent PdfPageView has a page, both fields are taken from the page,
 * with the height capped at the screen height.
 */
package com.prirelix.tablisto.reader.pdf.pageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.document.YMPage;

public class PdfPageViewSharpImageView extends ImageView {

    /**
     * Zero means not yet fixed, and onMeasure refills both fields from the page while either one
     * is zero.
     */
    int fixedWidth = 0;
    int fixedHeight = 0;

    public PdfPageViewSharpImageView(Context context) {
        super(context);
        setAdjustViewBounds(true);
    }

    public PdfPageViewSharpImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdjustViewBounds(true);
    }

    public PdfPageViewSharpImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAdjustViewBounds(true);
    }

    public YMPage getYmPage() {
        // Assumes the parent is a PdfPageView, since any other parent makes the cast throw.
        return ((PdfPageView) getParent()).getYmPage();
    }

    public void setLayoutParamsTo(int width, int height) {
        // The cast needs FrameLayout params to be set already. Example: (300, -1) sets width 300,
        // leaves the params height unchanged and resets fixedHeight to 0, so the next measure
        // replaces both sizes with the page's own.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        if (width >= 0) {
            params.width = width;
            fixedWidth = width;
        } else {
            fixedWidth = 0;
        }
        if (height >= 0) {
            params.height = height;
            fixedHeight = height;
        } else {
            fixedHeight = 0;
        }
        setLayoutParams(params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Whatever size the super call measures is always replaced by the setMeasuredDimension
        // call below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if ((fixedWidth != 0 && fixedHeight != 0) || getYmPage()==null) {
            // Dimensions already known or no page available: keep the current ones
        } else {
            fixedWidth = getYmPage().getWidth();
            fixedHeight = getYmPage().getHeight();
            // Limit the height to the screen height
            if (fixedHeight > ContentActivity.getScreenSize().y) {
                fixedHeight = ContentActivity.getScreenSize().y;
            }
        }
        // With no page and nothing fixed, this reports 0 by 0.
        setMeasuredDimension(fixedWidth, fixedHeight);
    }

}
