/*
 * An image view that draws state overlays on top of a cover. When it is checked and downloading, a
 * download icon is drawn in the centre; when it is checked and highlighted instead, a translucent
 * rectangle in the archive colour covers the bounds; when it is activated, a check icon is drawn
 * at the top-right. setState stores the four flags and requests a redraw only if one of them
 * changed. When a maximum target size is set, each incoming drawable makes the view call setSize
 * with its dimensions scaled to fit that size while keeping the aspect ratio.
 */
package com.prirelix.tablisto.classes.main.collections.license;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import android.support.v4.content.ContextCompat;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.prirelix.tablisto.classes.main.collections.CollectionCoverView;

import unnamed.R;

public class LicenseCoverImageView extends CollectionCoverView {

    private  Drawable checkedIcon;
    private boolean checked;
    private boolean dimmed;
    private boolean downloading;
    private boolean highlighted;
    private Drawable downloadIcon;
    /**
     * Starts at 30×30 and is resized to the view's full size by updateBounds whenever the view is
     * checked and highlighted, or resized while checked.
     */
    private final Rect bounds=new Rect(0,0,30,30);
    /**
     * While null, setImageDrawable applies no scaling.
     */
    private ImageSize targetImageSize = null;

    public LicenseCoverImageView(Context context) {
        super(context);
        loadDefaultSize(context);
    }

    public LicenseCoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadDefaultSize(context);
    }

    public LicenseCoverImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadDefaultSize(context);
    }

    @Override
    public final void loadDefaultSize(Context context) {
        super.loadDefaultSize(context);

        checkedIcon = ContextCompat.getDrawable(context, R.drawable.icon_checked);
        // Bounds start at the origin; onDraw translates the canvas to place each icon.
        checkedIcon.setBounds(0, 0, checkedIcon.getIntrinsicWidth(), checkedIcon.getIntrinsicHeight());
        downloadIcon =ContextCompat.getDrawable(context, R.drawable.icon_download);
        downloadIcon.setBounds(0, 0, downloadIcon.getIntrinsicWidth(), downloadIcon.getIntrinsicHeight());
    }

    private final Paint archivePaint=new Paint();

    public void setArchiveColor(int color){
        archivePaint.setColor(color);
        // Alpha is set after the colour because setColor also overwrites alpha; 150 of 255 makes
        // the overlay partly transparent.
        archivePaint.setAlpha(150);
    }

    private void updateBounds(int targetWidth, int targetHeight){
        bounds.set(0,0,targetWidth,targetHeight);
    }

    public final void setState(boolean checked, boolean dimmed, boolean highlightArchive, boolean isDownloading) {
        // The change test reads the old fields before they are overwritten; postInvalidate can be
        // called from any thread.
        boolean changed = this.checked!=checked || this.downloading!=isDownloading || this.highlighted != highlightArchive || this.dimmed!=dimmed;
        this.checked = checked;
        this.downloading=isDownloading;
        this.highlighted = highlightArchive;
        this.dimmed = dimmed;

        if (checked && highlightArchive){
            // Before layout the width and height may be 0; onSizeChanged sets the bounds again
            // once the real size is known.
            updateBounds(this.getWidth(),this.getHeight());
        }

        if (changed){
            postInvalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w,int h,int oldw,int oldh){
        super.onSizeChanged(w,h,oldw,oldh);
        if (checked)
            updateBounds(w,h);
    }

    @Override
    public void setImageDrawable(Drawable drawable){
        if (targetImageSize!=null){
            scaleToTarget(drawable);
        }
        super.setImageDrawable(drawable);
    }

    private void scaleToTarget(Drawable drawable){
        // Null drawables and those without a positive intrinsic width are left unscaled.
        if (drawable == null || drawable.getIntrinsicWidth()<=0){
            return;
        }
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();

        double factor75Width=targetImageSize.getWidth()/(double)w;
        double factorHeigh=targetImageSize.getHeight()/(double)h;

        // The smaller ratio is used so both sides fit. For example, a 300×300 drawable and a
        // 150×200 target give 0.5 and 0.667, so the factor is 0.5 and the size becomes 150×150.
        double factor= factor75Width < factorHeigh ? factor75Width : factorHeigh;

        w = (int) (w * factor);
        h = (int) (h * factor);
        setSize(w,h);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // The download icon takes precedence over the archive highlight, so both never show at
        // once.
        if (checked && downloading){
            canvas.save();
            // Translates by half the spare width and height, in integer pixels, to centre the
            // icon.
            canvas.translate((this.getMeasuredWidth()-downloadIcon.getIntrinsicWidth())/2,(this.getMeasuredHeight()-downloadIcon.getIntrinsicHeight())/2);
            downloadIcon.draw(canvas);
            canvas.restore();
        }
        else if (checked && highlighted){
            canvas.drawRect(bounds, archivePaint);
        }

        // The check icon depends only on the activated state, independent of the flags set through
        // setState.
        if (this.isActivated()){
            canvas.save();
            canvas.translate(getMeasuredWidth()-checkedIcon.getIntrinsicWidth(), 0);
            checkedIcon.draw(canvas);
            canvas.restore();
        }

    }

    public void setMaxTargetImageSize(ImageSize targetImageSize) {
        this.targetImageSize = targetImageSize;
    }

}
