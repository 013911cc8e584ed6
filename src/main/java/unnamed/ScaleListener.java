package unnamed;

import android.content.res.Configuration;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;

import com.prirelix.tablisto.reader.app.ReaderFragment;
import com.prirelix.tablisto.reader.pdf.ContentWrapperFragment;
import com.prirelix.tablisto.reader.pdf.HorizontalScrollVC;
import com.prirelix.tablisto.reader.pdf.pageview.PageView;
import com.prirelix.tablisto.reader.pdf.pageview.PageViewTwoDScrollVC;

/**
 * Scale listener for calculating and exchanging a new scale factor
 * with the pagingAdapter.
 *
 */
public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    //the paging adapter to act on and check for a complete and safe state of the reader
    final ReaderPagerAdapter pagingAdapter;

    //object for holding a scale factor definition
    private float currentScale = 1.0f;

    /**
     * Object constructor needed for the scale gesture to have a paging adapter to interact with
     * @param pagingAdapter the paging adapter to act on
     */
    public ScaleListener(ReaderPagerAdapter pagingAdapter){
        this.pagingAdapter = pagingAdapter;
    }

    /**
     * currentScale is the product of all factors since onScaleBegin. For example, 1.1 then 1.2
     * gives 1.32. A value above 1 means a net zoom in.
     */
    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        if(!GestureListener.isPagingReady(pagingAdapter)) {
            // Returning false makes the detector keep accumulating the factor, so no scale is lost
            // while the reader is not ready.
            return false;
        }


        ContentWrapperFragment wrapperFragment = pagingAdapter.getCachedFragment(pagingAdapter.currentPosition);
        HorizontalScrollVC controller = wrapperFragment.getHorizontalScrollVC();
        //add current scale factor with the previous one
        currentScale *= detector.getScaleFactor();



        //packed zoom scrolling in paging mode
        if (ContentWrapperFragment.isFitPageViewMode()  && currentScale > 1){

            //TODO: replace the magic numbers
            controller.focusPageAt(1.00001F, 0, wrapperFragment.getPageScrollView(wrapperFragment.getCurrentPage()).getScrollY());
            //packed zoom scrolling
        } else if (controller.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || ! wrapperFragment.getCurrentPage().flagged){
            // In portrait or on a single page, pager mode only focuses a zoomable page.
            if (ContentWrapperFragment.isNormalViewMode() && currentScale > 1 && wrapperFragment.getCurrentPage().isNumbered()){
                //TODO: replace the magic numbers
                controller.focusPageAt(1.00001F, 0, wrapperFragment.getPageScrollView(wrapperFragment.getCurrentPage()).getScrollY());
            }
        }



        //check wether the scrolled page is in TwoDScrollMode
        if(ContentWrapperFragment.isZoomViewMode()) {

            PageViewTwoDScrollVC tdsv = wrapperFragment.getPageScrollView(wrapperFragment.getCurrentPage()).getTwoDScrollVC();
            ViewGroup pdfViewHolder = wrapperFragment.getPagesLayout();

            //tdsv may not be initialized yet
            if(tdsv != null) {
                // zoomAtPoint gets the factor of this event only, not the accumulated
                // currentScale.
                tdsv.zoomAtPoint(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), true, pdfViewHolder.getX(), pdfViewHolder.getY());
            }

        }


        // Returning true makes the next getScaleFactor() relative to this event.
        return true;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {
        //look wether the paging adapter can provide access to the document objects
        if(!GestureListener.isPagingReady(pagingAdapter)) {
            return false;
        }

        // The accumulated scale is reset for every new pinch.
        currentScale = 1.0f;

        ContentWrapperFragment wrapperFragment = pagingAdapter.getCachedFragment(pagingAdapter.currentPosition);
        //register on the focused page view that a scale gesture is in progress
        HorizontalScrollVC controller = wrapperFragment.getHorizontalScrollVC();
        // This marker is cleared again on a net zoom in within zoom mode, or by a double tap.
        wrapperFragment.getPageScrollView(controller.getPageFocusedOrFirst()).getPageView().setFingerDown(true);

        return super.onScaleBegin(detector);
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector detector) {
        //look wether the paging adapter can provide access to the document objects
        if(!GestureListener.isPagingReady(pagingAdapter)) {
            return;
        }

        ContentWrapperFragment wrapperFragment = pagingAdapter.getCachedFragment(pagingAdapter.currentPosition);
        HorizontalScrollVC controller = wrapperFragment.getHorizontalScrollVC();
        PageView pageView = wrapperFragment.getPageScrollView(controller.getPageFocusedOrFirst()).getPageView();

        // The superclass is called before the zoomable check, so it runs for every page.
        super.onScaleEnd(detector);

        // Pages that are not zoomable skip all scale-end handling.
        if(!controller.getPageFocusedOrFirst().isNumbered()){
            return;
        }

        //set the zoom mode specific logic executions
        if(currentScale > 1
                && AppConfig.isLandscape(controller.getContext())
                && ReaderFragment.getDisplayMode() == 0
                && controller.getPageFocusedOrFirst().flagged){
            //packed zoom scrolling (only available in landscape mode)
            controller.snapToPage(detector.getFocusX(), detector.getFocusY());
        } else if(currentScale > 1
                && ContentWrapperFragment.isZoomViewMode()) {
            //activate 2dScrolling
            ReaderFragment.setDisplayMode(1);
            // Zooming in within zoom mode turns on 2D scroll control and focus for the page view.
            wrapperFragment.getPageScrollView(controller.getPageFocusedOrFirst()).getTwoDScrollVC().setControlEnabled(true);
            pageView.handleFocus(true);
            //turn off the activation marker for the scale gesture on the pageView
            pageView.setFingerDown(false);
        } else if(ContentWrapperFragment.isZoomViewMode()) {

            ((PageViewTwoDScrollVC)wrapperFragment.getPageScrollView(wrapperFragment.getCurrentPage()).findViewById(R.id.TwoDScroll)).notifyZoomListener();

        } else if(currentScale < 1 && ContentWrapperFragment.isFitPageViewMode()){
            // A net zoom out in paging mode scrolls the current page.
            controller.getContentWrapperFragment().scrollCurrentPage(true);
        }

    }
}
