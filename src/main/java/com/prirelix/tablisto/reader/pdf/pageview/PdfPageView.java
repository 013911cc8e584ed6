/*
 * Page view that shows a rendered PDF page as its background and places a sharper bitmap of the
 * visible region over it. It also carries out the real zoom. handleFocus calls showRegion, which
 * computes the visible clip in zoomed page pixels and submits a render request with this view as
 * the target. Incoming page and sharp images are retried every 50 ms while a focus animation runs.
 * zoomTo updates the slider's zoom scale, resizes this view and the sharp view, and queues a
 * scroll on the parent PageViewTwoDScrollVC for its next layout. The sharp region's unzoomed
 * width, height and origin are kept in minZoom, maxZoom, translateX and translateY so that later
 * zooms can rescale it.
 */
package com.prirelix.tablisto.reader.pdf.pageview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;

import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.draw.FreeHandDrawingView;
import com.prirelix.tablisto.reader.navigationslider.NavigationSliderVC;
import com.prirelix.tablisto.reader.overlay.MainOverlayView;

import org.acra.ACRA;

import unnamed.R;
import unnamed.DimensionUtils;
import unnamed.PageImageTarget;
import unnamed.RenderTaskQueue;

public class PdfPageView extends PageView implements PageImageTarget
{
    // Set once a final (non-preview) page image was applied; later previews are ignored.
    private boolean pageImageLoaded = false;

    public PdfPageView(Context context) {
        super(context);
    }

    public PdfPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PdfPageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Looked up once after inflation; showRegion, zoomTo and showPointInOverlay dereference
        // overlayView.
        overlayView = (MainOverlayView) this.findViewById(R.id.BaseOverlayView);
        freeHandDrawingView = (FreeHandDrawingView) this.findViewById(R.id.pageview_freehand_drawing);
    }

    @Override
    public void setPageImage(final Bitmap target, final boolean isWorkingPreview)
    {
        // Retries every 50 ms with the same bitmap and flag for as long as runningFocusAnimation
        // stays set.
        if (!runningFocusAnimation) {
            applyPageImage(target, isWorkingPreview);
        } else {
            this.postDelayed(new Runnable() {

                @Override
                public void run() {
                    setPageImage(target, isWorkingPreview);
                }
            }, 50);
        }
    }

    private void applyPageImage(final Bitmap target, boolean isWorkingPreview) {
        // A final image is always applied, even over an earlier final one.
        if (isWorkingPreview && pageImageLoaded) return;

        // The inset keeps the bitmap inside the padding, so it fills only the page area.
        DimensionUtils.setBackgroundCompat(this,
                new InsetDrawable(
                        new BitmapDrawable(getResources(), target),
                        this.getPaddingLeft(), this.getPaddingTop(),
                        this.getPaddingRight(), this.getPaddingBottom()));

        this.setPageViewImageWidth(target.getWidth());
        this.setPageViewImageHeight(target.getHeight());
        pageImageLoaded = !isWorkingPreview;
    }

    public void setSharpImage(final Bitmap sharpBuffer, final Rect zoomregion)
    {
        if (runningFocusAnimation) {
            //delay while the animation runs
            this.postDelayed(new Runnable() {

                @Override
                public void run() {
                    setSharpImage(sharpBuffer, zoomregion);
                }
            }, 50);
        } else {

            double zoomScale = ((ContentActivity)getContext()).getActiveNavigationSlider().getZoomScale();
            // A scale of zero is replaced by 1 so the divisions below stay finite.
            zoomScale = (zoomScale == 0) ? 1 : zoomScale;

            getSharpImageViewInflate().setImageBitmap(sharpBuffer);
            // The region is in zoomed pixels, so it positions and sizes the sharp view directly.
            getSharpImageViewInflate().setTranslationX(zoomregion.left);
            getSharpImageViewInflate().setTranslationY(zoomregion.top);
            getSharpImageViewInflate().setLayoutParamsTo(zoomregion.width(), zoomregion.height());

            // Stores the region at scale 1 for zoomTo to rescale. For example, a region 800x600 at
            // left 400 with scale 2 stores 400, 300 and 200; a later zoom to 3 shows it 1200x900
            // at x 600.
            minZoom = (float) (zoomregion.width() / zoomScale);
            maxZoom = (float) (zoomregion.height() / zoomScale);

            this.translateX = (float) (zoomregion.left / zoomScale);
            this.translateY = (float) (zoomregion.top / zoomScale);

            getSharpImageViewInflate().setVisibility(View.VISIBLE);
        }
    }

    private int imageWidth;
    private int imageHeight;

    public int getPageViewImageWidth() {
        return imageWidth;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returns false so touches fall through to the enclosing scroll view.
        return false;
    }

    private void setPageViewImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getPageViewImageHeight() {
        return imageHeight;
    }

    private void setPageViewImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public final void showRegion(int x, int y, int width, int height, boolean forceSharp)
    {
        NavigationSliderVC vc = ((ContentActivity)getContext()).getActiveNavigationSlider();
        // Default used when no slider is active; computeClipRect uses the same value.
        double userScale = 1.0000100135803223;
        if (vc != null) {
            userScale = vc.getZoomScale();
        }
        Rect clip = computeClipRect(x, y, width, height);

        if (clip.width() > 0 && clip.height() > 0) {
            // Skip re-render if the sharp image already shows exactly this region.
            if(forceSharp){
                PdfPageViewSharpImageView sharpImageView = getSharpImageViewInflate();
                boolean sharpAlreadyContainsClip = clip.left == sharpImageView.getTranslationX()
                        && clip.top == sharpImageView.getTranslationY()
                        && clip.width() == minZoom
                        && clip.height() == maxZoom;

                if (!sharpAlreadyContainsClip) {
                    // The render runs through the shared queue, with this view as the target for
                    // the result.
                    RenderTaskQueue.getInstance().submit(this.ymPage.pageNumber, this.ymPage.pageType, clip, userScale, this, this.ymPage.getBounds().width(), this.ymPage.getBounds().height(), this.ymPage.getWidth());
                }
            }
            // Drawings are redrawn for the clip even when no sharp render was requested.
            if (overlayView.getOverlayView() != null) {
                overlayView.getOverlayView().redrawDrawings(clip, getHeight());
            }
        }
    }

    public final void renderRegion(Rect clip, double userScale, int renderType)
    {
        // Unlike showRegion, this submits without computing or checking a clip.
        RenderTaskQueue.getInstance().submit(this.ymPage.pageNumber, this.ymPage.pageType, clip, userScale, this,
                this.ymPage.getBounds().width(), this.ymPage.getBounds().height(), renderType);
    }

    /**
     * Computes the clip rect for the given scroll position and size, in zoomed page coordinates.
     */
    private Rect computeClipRect(int x, int y, int width, int height) {
        NavigationSliderVC vc = ((ContentActivity)getContext()).getActiveNavigationSlider();
        double userScale = 1.0000100135803223;
        if (vc != null) {
            userScale = (float) vc.getZoomScale();
        }

        Point rb = new Point();
        Point tl = new Point();

        // Padding is removed so the clip is relative to the page image, and the top-left is
        // clamped at zero. For example, page 600x800, scale 2, scroll (1000,1500), view 400x300
        // and padding 20 give Rect(980,1480,1200,1600).
        tl.x = x - getPaddingLeft();
        if (tl.x < 0) {
            tl.x = 0;
        }
        tl.y = y - getPaddingTop();
        if (tl.y < 0) {
            tl.y = 0;
        }

        rb.x = tl.x + width;
        if (rb.x >= this.ymPage.getWidth() * userScale) {
            rb.x = (int) (this.ymPage.getWidth() * userScale);
        }
        rb.y = tl.y + height;
        if (rb.y >= this.ymPage.getHeight() * userScale) {
            rb.y = (int) (userScale * this.ymPage.getHeight());
        }

        // If the top-left lies past the scaled page, the rect has a non-positive width or height,
        // and showRegion then skips it.
        return new Rect(tl.x, tl.y, rb.x, rb.y);
    }

    //
    // re-renders the visible region unless the finger went down elsewhere
    //
    @Override
    public final boolean handleFocus(boolean didDown)
    {
        if (getHorizontalScrollVC() != null) {
            // Notifies the horizontal scroller on every call, whether or not a render follows.
            getHorizontalScrollVC().notifyContentChanged();
        }

        // A settled scroll (didDown false) always renders. didDown true renders only while
        // fingerDown is set, which PageViewTwoDScrollVC ensures on ACTION_UP.
        if (fingerDown || !didDown) {
            showRegion(getTwoDScrollVC().getScrollX(), getTwoDScrollVC().getScrollY(), getTwoDScrollVC().getWidth(), getTwoDScrollVC().getHeight(), true);
            return true;
        }

        return false;
    }
    
    @Override
    public final void zoomTo(float inChangeFactor, float touchx, float touchy)
    {
        if (this.ymPage == null) {
            return;
        }
        NavigationSliderVC activeSlider = ((ContentActivity)getContext()).getActiveNavigationSlider();
        if (activeSlider == null) {
            // Reported without crashing, and the zoom is skipped.
            ACRA.getErrorReporter().handleSilentException(new Exception("Error @ doZoom. Active slider is null. onLayout before document was finished loading? this should not happen anymore, was fixed after 3.1"));
            return;
        }

        float oldScaleY = (float) activeSlider.getZoomScale();
        // The negated comparison also maps NaN to 1.
        if (!(oldScaleY >= 1.f)) {
            oldScaleY = 1;
        }
        double changeFactor = inChangeFactor;
        // The new scale is clamped to between 1 and 10, and changeFactor is recomputed to the step
        // actually applied. Scale 8 with factor 2 gives 1.25 and scale 10; scale 2 with factor 0.4
        // gives 0.5 and scale 1.
        boolean zoomOutToOne = oldScaleY * changeFactor < 1.0;

        if (zoomOutToOne) {
            changeFactor = (1.f / oldScaleY);
            oldScaleY = 1;
        } else if ( (oldScaleY * changeFactor) > 10) {
            changeFactor = (10f / oldScaleY);
            oldScaleY = 10;
        } else {
            oldScaleY = (float) (oldScaleY * changeFactor);
        }

        activeSlider.setZoomScale(oldScaleY);

        // The content size is the page size times the new scale, truncated to int.
        final int contentWidth = (int) ((float) this.ymPage.getWidth() * oldScaleY);
        final int contentHeight = (int) ((float) this.ymPage.getHeight() * oldScaleY);

        // The sharp view is rescaled from its stored scale-1 region.
        getSharpImageViewInflate().setLayoutParamsTo(
                (int) (this.minZoom * oldScaleY),
                (int) (this.maxZoom * oldScaleY));

        getSharpImageViewInflate().setTranslationX(this.translateX * oldScaleY);
        getSharpImageViewInflate().setTranslationY(this.translateY * oldScaleY);
        setLayoutParamsTo(contentWidth, contentHeight);

        // A touchx of -1 means no focus point, as reset passes. Otherwise the scroll needed to
        // keep the focus in place is queued and applied after the next layout.
        if (touchx != -1) {
            //coordinates to screen coordinates.
            Point capoInPageCoordinates =
                    toPageCoordinates(
                            (float) changeFactor,
                            touchx,
                            touchy);

            //scroll by the returned point once the new layout is applied
        	getTwoDScrollVC().accumulateScroll(capoInPageCoordinates.x, capoInPageCoordinates.y);
        }
        
        // The overlay is resized to match the new content size.
        overlayView.updateScale(this.ymPage, contentWidth, contentHeight);

        int validateHeight = getHeight() > getLayoutHeight() ? getHeight() : getLayoutHeight();
        // The scroll view grows when zooming in on a view shorter than the screen, and shrinks
        // when zooming out of one taller than the page. Its new height is capped at the screen
        // height, and -1 leaves width and gravity unchanged.
        if ((validateHeight < ContentActivity.getScreenSize().y && changeFactor > 1)
                || (validateHeight > this.ymPage.getHeight() && changeFactor < 1)) {
            //we have to resize the scroll view
            float scrollHeight = this.ymPage.getHeight() * oldScaleY;

            scrollHeight = (scrollHeight > ContentActivity.getScreenSize().y) ? ContentActivity.getScreenSize().y : scrollHeight;
            getTwoDScrollVC().setLayoutParamsTo(
            	-1,
                (int) scrollHeight,
            	-1);
        }
    }

    @Override
    public final Point toPageCoordinates(float scale, float touchx, float touchy)
    {
        // Works on a copy so the base matrix is untouched. Indices 2 and 5 are the x and y
        // translation. For example, an identity matrix scaled by 2 around (300,400) has a
        // translation of (-300,-400) and returns (300,400).
        transformMatrix = new Matrix(matrix);

        transformMatrix.postScale(scale, scale, touchx, touchy);

        float[] data = new float[9];
        transformMatrix.getValues(data);

        int pageCoordinateX = (int) (0 - data[2]);
        int pageCoordinateY = (int) (0 - data[5]);

        return new Point(pageCoordinateX, pageCoordinateY);
    }
    
    @Override
    public final void reset()
    {
    	NavigationSliderVC activeSliderVC = ((ContentActivity)getContext()).getActiveNavigationSlider();
        // -1 skips the scroll adjustment; afterwards the slider scale is set to 1.
        zoomTo(1, -1, -1);
        activeSliderVC.setZoomScale(1.0);
    }

    @Override
    public final void release()
    {
        if (this.sharpImageView != null) {
            // Drops the sharp bitmap from the view while keeping the view itself.
            this.sharpImageView.setImageDrawable(null);
        }
    }
    
    public final void showPointInOverlay(Point pointInPageCoordinates)
    {
        // The cast assumes the context is an Activity.
        overlayView.getOverlayViewInflate().startNoteActionMode((Activity)getContext(), pointInPageCoordinates);
    }

    protected MainOverlayView overlayView;
    protected FreeHandDrawingView freeHandDrawingView;


    public FreeHandDrawingView getFreeHandDrawingView() {
        return freeHandDrawingView;
    }

    private PdfPageViewSharpImageView sharpImageView;
    public PdfPageViewSharpImageView getSharpImageViewInflate()
    {
        if (sharpImageView == null) {
            // A ViewStub leaves the hierarchy once inflated, so the inflated view is cached here
            // and not looked up again.
            ViewStub stub = (ViewStub) this.findViewById(R.id.pageview_sharp_image_stub);
            sharpImageView = (PdfPageViewSharpImageView) stub.inflate();
        }

        return sharpImageView;
    }

    public MainOverlayView getOverlayView()
    {
        return overlayView;
    }
    
}
