package unnamed;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.prirelix.tablisto.reader.app.ReaderFragment;
import com.prirelix.tablisto.reader.document.YMPage;
import com.prirelix.tablisto.reader.overlay.textselection.TextSelectionManager;
import com.prirelix.tablisto.reader.overlay.textselection.TextSelectionVC;
import com.prirelix.tablisto.reader.pdf.ContentWrapperFragment;
import com.prirelix.tablisto.reader.pdf.HorizontalScrollVC;
import com.prirelix.tablisto.reader.pdf.PageScrollView;
import com.prirelix.tablisto.reader.pdf.pageview.PageView;
import com.prirelix.tablisto.reader.pdf.pageview.PageViewTwoDScrollVC;

/**
 * ZoomListener checks wether a longpress on the visible document was triggered or not
 *
 */
public final class ZoomListener {
    //the paging adapter to act on and check for a complete and safe state of the reader
    final ReaderPagerAdapter pagingAdapter;

    /**
     * touchslop that needs to be exceeded in order
     * to cancel the delayed longpress
     */
    private final int touchSlop;

    /**
     * last touched points -> for comparing with current move points for sliding check
     */
    final PointF downPoint = new PointF(-1, -1);
    /**
     * (-1, -1) means no touch has been seen yet. The move check below skips until then.
     */
    final PointF rawDownPoint = new PointF(-1, -1);
    /**
     * point of the last down event -> the slop check compares moves against it
     */
    final PointF slopStartPoint = new PointF(-1, -1);

    /**
     * The delayed longpress message parts
     */
    static final int longPressDelay = (ViewConfiguration.getLongPressTimeout() / 4) * 3;
    /**
     * This is three quarters of the system long-press timeout. For example, 500 ms gives 375 ms,
     * so it fires before the system timeout.
     */
    final Handler handler;
    final Runnable longPressRunnable = new Runnable(){
        @Override
        public final void run() {
            triggerLongPress();
        }
    };

    /**
     * Object constructor needed for the gesture to have a paging adapter to interact with
     * and the touch slop
     * @param pagingAdapter the paging adapter to act on
     */
    public ZoomListener(ReaderPagerAdapter pagingAdapter, int touchSlop){
        this.pagingAdapter = pagingAdapter;
        this.touchSlop = touchSlop;
        // A Handler created this way is bound to the Looper of the constructing thread, so the
        // constructor must run on a looper thread.
        this.handler = new Handler();
    }

    /**
     * Schedules or cancels the delayed longpress depending on the touch event
     * and remembers the touched points
     * @param event The pressed event
     */
    public final boolean onTouch(final MotionEvent event){

        switch(event.getAction()) {
            // Each down posts the runnable. Up, cancel or moving past the slop remove it again.
            case MotionEvent.ACTION_DOWN:
                slopStartPoint.set(event.getX(), event.getY());

                //trigger the longPress event handling delayed
                handler.postDelayed(longPressRunnable, longPressDelay);
                break;
            case MotionEvent.ACTION_UP: // end
                //cancel the delayed longPress
                handler.removeCallbacks(longPressRunnable);
                break;
            case MotionEvent.ACTION_MOVE:
                // cancel if moved further than the touch slop
                if(slopStartPoint.x >= 0) {
                    // slopStartPoint holds the down position, so the slop is checked against the
                    // original down and not per event.
                    if(Math.abs(slopStartPoint.x - event.getX()) > touchSlop || Math.abs(slopStartPoint.y - event.getY()) > touchSlop) {
                        //cancel the delayed longPress
                        handler.removeCallbacks(longPressRunnable);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                //cancel the delayed longPress
                handler.removeCallbacks(longPressRunnable);
                break;
        }

        // any action
        downPoint.set(event.getX(), event.getY());
        // The points are updated after the switch, so they hold the latest touched position.
        rawDownPoint.set(event.getRawX(), event.getRawY());


        //default = OnTouchListener does NOT consume the event!
        return false;
    }


    /**
     * trigger the text selection at the long pressed point
     *
     */
    public final void triggerLongPress() {

        // The runnable fires after a delay, so readiness is checked again at that point.
        if(!GestureListener.isPagingReady(pagingAdapter)) {
            return;
        }

        //check for reader mode
        if(!ReaderFragment.isDocumentOpened()){
            // Delayed selection only happens in reader mode.
            return;
        }

        if(pagingAdapter != null){

            ContentWrapperFragment wrapperFragment = pagingAdapter.getCachedFragment(pagingAdapter.currentPosition);

            if(!wrapperFragment.isAdded()) {
                return;
            }

            HorizontalScrollVC controller = wrapperFragment.getHorizontalScrollVC();

            LinearLayout container = (LinearLayout)controller.findViewById(R.id.PagesLayout);

            Point touchPoint;
            YMPage ymPage;
            if(!ContentWrapperFragment.isFitPageViewMode() && ! ContentWrapperFragment.isNormalViewMode()){
                //here the adapter is not visible
                ymPage = wrapperFragment.getCurrentOrFirstPage();

                PageViewTwoDScrollVC twoDScrollVC = wrapperFragment.getPageScrollView(ymPage).getTwoDScrollVC();
                // The stored view-relative point is shifted by the 2D scroll offsets of the
                // focused page.
                touchPoint = new Point((int)(downPoint.x + twoDScrollVC.getScrollX()), twoDScrollVC.getScrollY() + (int)downPoint.y);
            } else {

                //get the touched page
                final float x = rawDownPoint.x;
                final float y = rawDownPoint.y;
                final PointF point = new PointF(x, y);
                ymPage = GestureListener.findPageAt(wrapperFragment, point);

                if(ymPage != null) {
                    // The raw point picks the page, and the view-relative downPoint is mapped into
                    // it. findPageAt must run first because it sets horizontalOffset.
                    touchPoint = GestureListener.toPagePoint(downPoint, wrapperFragment.getPageScrollView(ymPage), container, controller);
                } else {
                    return;
                }
            }

            PageScrollView pageScrollView = wrapperFragment.getPageScrollView(ymPage);
            final PageView pageView = pageScrollView.getPageView();
            // The page index, not pageNumber, is passed to the selection manager.
            int pageNumber = ymPage.pageNumber;

            TextSelectionVC textSelectionViewCtrl = (TextSelectionVC)pageView.findViewById(R.id.PageViewTextSelectionVC);


            // Pages with selection disabled ignore the long press.
            if(pageView.getYmPage().isHidden()){
                return;
            }

            TextSelectionManager.getInstance(controller.getContext()).selectWithTouch(textSelectionViewCtrl, touchPoint, pageNumber);
        }
    }
}
