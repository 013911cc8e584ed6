package unnamed;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.prirelix.tablisto.classes.model.Note;
import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.app.ReaderFragment;
import com.prirelix.tablisto.reader.document.YMPage;
import com.prirelix.tablisto.reader.overlay.MainOverlayView;
import com.prirelix.tablisto.reader.overlay.OverlayGroupView;
import com.prirelix.tablisto.reader.overlay.OverlayItemVC;
import com.prirelix.tablisto.reader.overlay.notes.draw.DrawingNoteViewThumb;
import com.prirelix.tablisto.reader.overlay.textselection.TextSelectionManager;
import com.prirelix.tablisto.reader.overlay.textselection.TextSelectionVC;
import com.prirelix.tablisto.reader.pdf.ContentWrapperFragment;
import com.prirelix.tablisto.reader.pdf.HorizontalScrollVC;
import com.prirelix.tablisto.reader.pdf.PageScrollView;
import com.prirelix.tablisto.reader.pdf.ReaderPdfViewPager;
import com.prirelix.tablisto.reader.pdf.pageview.PageView;
import com.prirelix.tablisto.reader.pdf.pageview.PageViewTwoDScrollVC;
import com.prirelix.tablisto.reader.pdf.pageview.PdfPageView;
import com.prirelix.tablisto.reader.thumb.ThumbView;

import org.acra.ACRA;

/**
 * Gesture listener for interaction with the ReaderPagerAdapter
 *
 */
public final class GestureListener implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
    //the paging adapter to act on and check for a complete and safe state of the reader
    final ReaderPagerAdapter pagingAdapter;
    //horizontal offset of the touched page, needed to calculate the position of gesture touches inside it
    static int horizontalOffset;
    /**
     * The detector this listener is attached to. Long press gets disabled on it
     * as soon as another gesture has been recognized.
     */
    GestureDetector gestureDetector;

    //page numbers touched by the current and the previous down event
    int currentPage;
    /**
     * Starts at 0, like currentPage, until two down events have been seen.
     */
    int lastPage;


    /**
     * Object constructor needed for the gesture to have a paging adapter to interact with
     * @param pagingAdapter Paging adapter to get current active page from
     */
    public GestureListener(ReaderPagerAdapter pagingAdapter){
        this.pagingAdapter = pagingAdapter;
    }

    /**
     * Remembers the page touched by this and by the previous down event.
     */
    @Override
    public final boolean onDown(MotionEvent e) {
        if(!isPagingReady(pagingAdapter)) {
            return false;
        }

        // Raw screen coordinates are needed because findPageAt splits the screen by absolute x.
        // The call also resets the static horizontalOffset that toPagePoint reads later.
        final YMPage ymPage = findPageAt(pagingAdapter.getCachedFragment(pagingAdapter.currentPosition), new PointF(e.getRawX(), e.getRawY()));
        // The previous page is shifted out before the new one is stored.
        lastPage = currentPage;
        if(ymPage != null) {
            currentPage = ymPage.pageNumber;
        } else {
            // A touch that finds no page is stored as -1. Two such touches in a row also compare
            // equal in onDoubleTap.
            currentPage = -1;
        }
        // Returning true consumes the down, so the detector keeps delivering this gesture.
        // Returning false when not ready drops it.
        return true;
    }

    /**
     * Checks wether the paging adapter is ready enough to be able to provide read access to the document
     * and allow user interaction.
     *
     * @param pagingAdapter the paging adapter to check
     * @return True if it is ready. False if there is something missing or wrong and access and interaction shouldn't be allowed at the moment.
     */
    public static boolean isPagingReady(ReaderPagerAdapter pagingAdapter) {
        //missing/wrong state
        if(pagingAdapter == null) {
            ACRA.getErrorReporter().handleSilentException(new Exception("Handled exception: Gesture but pagingAdapter is null"));
            return false;
        } else if(DocumentHolder.getInstance() != null && DocumentHolder.getInstance().document != null) {
            // Every handler below reads this fragment, its current page and its HorizontalScrollVC
            // without null checks. It relies on this method returning true only when all of them
            // exist and the fragment is added with a view.
            ContentWrapperFragment view = pagingAdapter.getCachedFragment(pagingAdapter.currentPosition);
            if(view != null && view.getView() != null && view.isAdded()) {
                if(view.getCurrentPage() != null) {
                    if(view.getHorizontalScrollVC() == null) {
                        // A missing controller still counts as not ready, so the gesture is
                        // dropped.
                        ACRA.getErrorReporter().handleSilentException(new Exception("Log: ContentWrapperFragment does not have content (HorizontalScrollVC) yet/anymore. Maybe not a big problem, but find out when/why this happends."));
                    } else {
                        return true;
                    }
                }
            }
        }
        // Also reached when there is no document, or when the fragment is detached, has no view or
        // has no current page.
        return false;
    }

    /**
     * Will be called whenever a flinging gesture has been recognized.
     * Performs page jumps for horizontal flings in paging and pager mode.
     * If there is a insufficient state on the document or the paging adapter,
     * no action gets triggered and the gesture will be discarded.
     */
    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if(!isPagingReady(pagingAdapter)) {
            return false;
        }

        if(gestureDetector != null){
            // Once a fling is recognised, long press is switched off so onLongPress ignores this
            // touch. Nothing in this class turns it back on.
            gestureDetector.setIsLongpressEnabled(false);
        }

        ContentWrapperFragment wrapperFragment = pagingAdapter.getCachedFragment(pagingAdapter.currentPosition);

        HorizontalScrollVC controller = wrapperFragment.getHorizontalScrollVC();

        // handle event only on paging mode.
        if(ContentWrapperFragment.isFitPageViewMode()){

            // No paging while a vertical drag is running or the fragment's scroll is locked. The
            // fling is then reported as unhandled.
            if(!controller.verticalDragging && !controller.getContentWrapperFragment().hasActiveOverlay()) {

                //we just need to page in the direction where the user slides
                int pageFocused = controller.getPageFocusedOrFirst().spreadType;
                //check if the flinging direction is horizontal or vertical (diagonal is ignored)
                if(Math.abs(velocityX) > Math.abs(velocityY)){
                    //check to what side the user flinged to
                    if(velocityX < 0) {
                        //fling to the left. => "swipe to next page"
                        if(controller.isDraggingForward(false)){
                            // Forward paging only happens for spreadType 2 or 1. For any other
                            // value the fling first scrolls to side 2 over 300, and a later fling
                            // turns the page.
                            if(pageFocused == 2 || pageFocused == 1){
                                // pageNumber counts from 1, so a next page exists while pageNumber
                                // + 1 <= page count. For example, page 10 of 10 gives 11 > 10 and
                                // overswipes instead.
                                if((controller.getPageFocusedOrFirst().pageNumber + 1) <= DocumentHolder.getInstance().document.getPageCount()){
                                    //one displayed page behind: page forward
                                    controller.notifyScrollChanged(false, false);

                                } else {
                                    //on last page, do overswipe
                                    ((ContentActivity) controller.getContext()).onPageBoundary(false);
                                }
                            } else {
                                controller.animateToPage(2, 300);
                            }
                        }
                    } else {
                        //fling to the right. => previous page
                        if(controller.isDraggingForward(true)){
                            // This mirrors the forward case: backward paging needs spreadType 2 or
                            // 0, and page 1 overswipes instead of turning back.
                            if(pageFocused == 2 || pageFocused == 0) {
                                //if on first page, jump to overswipe, otherwise page back
                                if (controller.getPageFocusedOrFirst().pageNumber == 1){
                                    ((ContentActivity) controller.getContext()).onPageBoundary(true);
                                } else {
                                    controller.notifyScrollChanged(true, false);
                                }

                            } else {
                                controller.animateToPage(1, 300);
                            }
                        }
                    }
                }

            } else {
                return false;
            }
        } else {
            if(!ContentWrapperFragment.isZoomViewMode()) {
                if(ContentWrapperFragment.isNormalViewMode()) {
                    //handle pagejumps for pager_mode, but only if fling is more horizontal than vertical, avoids pagejumps for scrolling up in documents
                    if(Math.abs(velocityX) > Math.abs(velocityY)){

                        // In pager mode the fling is handed to the activity's view pager. A
                        // positive velocityX means the finger moved right, which shows the
                        // previous page.
                        final ReaderPdfViewPager pdfViewPager = (ReaderPdfViewPager) ((Activity) controller.getContext()).findViewById(R.id.PDFReaderViewPager);

                        if(velocityX > 0) {
                            // go to left page
                            pdfViewPager.scrollByDirection(true);
                        } else {
                            pdfViewPager.scrollByDirection(false);
                        }
                    }
                }
            }
        }
        // Returns false even after a page turn or overswipe, so the fling never counts as
        // consumed.
        return false;

    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        // e is the first tap's down; the double tap is handled with the second down in
        // onDoubleTapEvent.
        return false;
    }

    /***
     * Zooms in or out on a double tap, if both taps hit the same page.
     *
     * @param e the down event of the second tap
     */
    private boolean handleDoubleTap(MotionEvent e) {

        if(!isPagingReady(pagingAdapter)) {
            return false;
        }

        if(gestureDetector != null){
            gestureDetector.setIsLongpressEnabled(false);
        }

        //only handle the double tap when both taps hit the same page
        //e is the second tap's down; onDown has not run for it yet, so currentPage still holds the first tap
        final YMPage tappedPage = findPageAt(pagingAdapter.getCachedFragment(pagingAdapter.currentPosition), new PointF(e.getRawX(), e.getRawY()));
        if(currentPage != (tappedPage != null ? tappedPage.pageNumber : -1) || pagingAdapter.scrollState == 1) {
            // A double tap is also ignored while the adapter's scrollState is 1.
            return false;
        }
        boolean eventHandled = false;

        //if we got to here we want to handle the gesture on our own:
        ContentWrapperFragment wrapperFragment = pagingAdapter.getCachedFragment(pagingAdapter.currentPosition);

        ViewGroup pdfViewHolder = wrapperFragment.getPagesLayout();

        HorizontalScrollVC controller = wrapperFragment.getHorizontalScrollVC();

        //receive the MotionEvent
        final float x = e.getRawX();
        final float y = e.getRawY();
        // The raw point is only used to find the page. The zoom anchor below uses the
        // view-relative e.getX()/e.getY().
        final PointF point = new PointF(x, y);
        //matching the point with the right visible page
        final YMPage ymPage = findPageAt(wrapperFragment, point);
        if (!ymPage.isNumbered()) {
            return eventHandled;
        }

        //get the used page scroll view
        final PageScrollView pageScrollView = wrapperFragment.getPageScrollView(ymPage);

        final PageViewTwoDScrollVC tdsv = wrapperFragment.getPageScrollView(ymPage).getTwoDScrollVC();

        // Clears the finger-down marker that ScaleListener.onScaleBegin sets on the page view.
        pageScrollView.getPageView().setFingerDown(false);

        //handling of event
        if (ContentWrapperFragment.isFitPageViewMode() || ContentWrapperFragment.isNormalViewMode()) {

            // The cast assumes that the parent of the wrapper fragment is always a ReaderFragment.
            if (wrapperFragment.getParentFragment() != null){
                ((ReaderFragment)wrapperFragment.getParentFragment()).lastAccessedPage = wrapperFragment.getCurrentPage();
            }

            //packed zoom scrolling
            if (AppConfig.isLandscape(wrapperFragment.getActivity()) && ReaderFragment.getDisplayMode() == 0 && ymPage.flagged
                    && ContentWrapperFragment.isNormalViewMode() && wrapperFragment.resumed){
                // In landscape, page mode 0, a double page in pager mode on a resumed fragment
                // snaps to the tapped page instead of zooming.
                controller.snapToPage(e.getRawX(), e.getRawY());
            } else if (ContentWrapperFragment.isFitPageViewMode()
                    || wrapperFragment.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || !ymPage.flagged){
                // The scroll mode is switched before the zoom animation starts.
                ReaderFragment.setDisplayMode(1);

                // Adding scrollY turns the view-relative tap into content coordinates. For
                // example, a tap at y 200 with scrollY 500 anchors the zoom at 700.
                pageScrollView.getTwoDScrollVC().animateZoomIn(e.getX(), e.getY() + pageScrollView.getScrollY(), pageScrollView.getScrollY(), pdfViewHolder.getX(), pdfViewHolder.getY());
            }

            // Reported as handled even when neither zoom branch ran, for example in landscape
            // pager mode on a double page whose fragment is not resumed.
            eventHandled = true;

        } else {
            //zoom mode
            if (ContentWrapperFragment.isZoomViewMode()){
                if (ContentWrapperFragment.isZoomViewMode()){
                    //in zoom mode a double tap resets the zoom
                    tdsv.animateZoomOut(false, pdfViewHolder.getX(), pdfViewHolder.getY());
                }
                // In zoom mode a double tap always counts as handled.
                eventHandled = true;
            }
        }
        return eventHandled;

    }

    /***
     * Disables the long press as soon as a double tap is recognized, and handles the double tap on
     * its second down.
     *
     * @param e the event of the double tap gesture
     */
    @Override
    public final boolean onDoubleTapEvent(MotionEvent e) {

        // Runs for every event inside the double tap, including its second down and up, so a long
        // press can't start during it.
        if(gestureDetector != null){
            gestureDetector.setIsLongpressEnabled(false);
        }

        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            return handleDoubleTap(e);
        }
        return false;
    }

    /**
     * Will only be triggered when a longpressEvent is available.
     * gestureDetector.setIsLongPressEnabled() has to be activated to handle
     * longpress gestures.
     */
    @Override
    public final void onLongPress(MotionEvent e) {
        // Long press is ignored as soon as a fling, single tap or double tap has switched it off
        // on the detector.
        if(!isPagingReady(pagingAdapter) || gestureDetector.isLongpressEnabled() == false) {
            return;
        }

        ContentWrapperFragment wrapperFragment = pagingAdapter.getCachedFragment(pagingAdapter.currentPosition);

        HorizontalScrollVC controller = wrapperFragment.getHorizontalScrollVC();
        LinearLayout container = (LinearLayout)controller.findViewById(R.id.PagesLayout);

        Point touchPoint;
        YMPage ymPage;
        // Outside paging and pager mode the focused page is used. The view-relative touch is
        // shifted by the 2D scroll offsets: x 100 with scrollX 400 gives 500.
        if(!ContentWrapperFragment.isFitPageViewMode() && ! ContentWrapperFragment.isNormalViewMode()) {
            //here the adapter is not visible
            ymPage = wrapperFragment.getCurrentOrFirstPage();

            PageViewTwoDScrollVC twoDScrollVC = wrapperFragment.getPageScrollView(ymPage).getTwoDScrollVC();
            touchPoint = new Point((int)e.getX() + twoDScrollVC.getScrollX(), twoDScrollVC.getScrollY() + (int)e.getY());
        } else {
            final float x = e.getRawX();
            final float y = e.getRawY();
            final PointF point = new PointF(x, y);

            ymPage = GestureListener.findPageAt(wrapperFragment, point);

            if(ymPage != null) {
                // findPageAt has just set horizontalOffset for this page, and toPagePoint depends
                // on that value.
                touchPoint = toPagePoint(new PointF(e.getX(), e.getY()), wrapperFragment.getPageScrollView(ymPage), container, controller);
            } else {
                return;
            }

        }

        // Empty pages take no notes or selections; the user gets a toast instead.
        if(ymPage.isBlank()){
            ManualLauncher.showToast(wrapperFragment.getActivity().getApplicationContext(), R.string.message_cannot_add_notes_on_empty_page);
            return;
        }

        if(ymPage.isVisible()){

            PageScrollView pageScrollView = wrapperFragment.getPageScrollView(ymPage);


            final PageView pageView = pageScrollView.getPageView();
            // The page height without padding is passed as the scale for both text selection and
            // note creation.
            int scale = pageView.getHeightWithoutPadding();

            TextSelectionVC textSelectionViewControll = (TextSelectionVC) pageView.findViewById(R.id.PageViewTextSelectionVC);

            if (wrapperFragment.getParentFragment() != null){
                ((ReaderFragment)wrapperFragment.getParentFragment()).lastAccessedPage = ymPage;
            }

            //outside reader mode try a text selection, in reader mode try a note; otherwise add a point on the overlay
            if ((ReaderFragment.isDocumentOpened() || !TextSelectionManager.getInstance(controller.getContext()).selectWithLongPress(textSelectionViewControll, touchPoint, scale))
                    && (!ReaderFragment.isDocumentOpened() || textSelectionViewControll.createNote(touchPoint, scale, null) == null)
                    && ymPage.isContent() && wrapperFragment.getResources().getBoolean(R.bool.reader_notebook_supported)) {
                // Reached only when the page is displayed, the notebook resource flag is set, and
                // the mode-specific attempt failed. The cast assumes this page view is a
                // PdfPageView.
                PdfPageView pageNew = (PdfPageView)pageView;
                pageNew.showPointInOverlay(touchPoint);
            }
        }
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                  float distanceY) {
        // Scrolls are not consumed here.
        return false;
    }

    @Override
    public final void onShowPress(MotionEvent e) {

    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        if(!isPagingReady(pagingAdapter)) {
            return false;
        }

        // A single tap also disables long press for the rest of this touch.
        if(gestureDetector != null){
            gestureDetector.setIsLongpressEnabled(false);
        }

        return false;
    }

    //#### SINGLE TAP HANDLING ####//

    private static boolean handleThumbTap(MotionEvent event, ContentWrapperFragment wrapperFragment) {
        // Cover thumb taps are only handled in landscape and only while the thumb is visible.
        if (AppConfig.isLandscape(wrapperFragment.getActivity())) {
            ThumbView thumbView = (ThumbView) wrapperFragment.getView().findViewById(R.id.pdf_cover_view_thumb);
            if (thumbView != null && thumbView.getVisibility() == View.VISIBLE) {

                Rect rect = new Rect((int) thumbView.getX(), (int) thumbView.getY(), (int) thumbView.getX() + thumbView.getWidth(), (int) thumbView.getY() + thumbView.getHeight());
                if (rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    wrapperFragment.notifyAllListeners();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The first match wins, in this order: drawing note, text note, link, overlay item. Returns
     * false if nothing matched.
     */
    private static boolean handleOverlayTap(ContentWrapperFragment wrapperFragment, HorizontalScrollVC controller, PageScrollView pageScrollView, YMPage ymPage, Point touchPoint) {
        final PageView pageView = pageScrollView.getPageView();
        TextSelectionVC textSelectionViewControll = (TextSelectionVC)pageScrollView.findViewById(R.id.PageViewTextSelectionVC);
        //get overlay objects container

        OverlayGroupView overlayGroup = pageScrollView.getOverlayViewGroup();
        // The note lookup scales by the page's height without padding, as the long press does.
        int scale = pageView.getHeightWithoutPadding();
        //perform overlay tap handling
        if(overlayGroup != null) {
            DrawingNoteViewThumb drawInfo = overlayGroup.findDrawingNoteAt(touchPoint);
            if(drawInfo != null){
                overlayGroup.selectDrawingNote(wrapperFragment.getActivity(), drawInfo);
                return true;
            } else {
                // A tap that misses every drawing note ends the drawing note action mode, even if
                // a later check consumes the tap.
                overlayGroup.finishActionMode();
            }
        }
        //look for a note at the tapped point
        Note selectedNote = TextSelectionManager.getInstance(controller.getContext()).findNoteAt(touchPoint, ymPage, scale);

        if(selectedNote != null) {
            textSelectionViewControll.showNoteActions(selectedNote);
            return true;
        } else {
            // The cast assumes BaseOverlayView is always a MainOverlayView.
            if(((MainOverlayView)pageView.findViewById(R.id.BaseOverlayView)).handleLinkTap(pageView.getYmPage(), touchPoint)) {
                return true;
            } else {
                //handle overlayItem tapping
                if(overlayGroup != null) {
                    OverlayItemVC tappedItem = overlayGroup.findItemAt(touchPoint);
                    if(tappedItem != null && tappedItem.getOverlayItem() != null) {
                        controller.notifyPageChanged(tappedItem.getOverlayItem());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean handleEdgeTap(MotionEvent event, ContentWrapperFragment wrapperFragment, HorizontalScrollVC controller) {

        // The setting is read again on every tap, so changes take effect without recreating this
        // listener.
        boolean tapSupported = new AppPreferences(controller.getContext()).isTapSupportEnabled();
        //handle tap only if reader setting has been activated
        if(tapSupported) {
            // getX() is view-relative. With a margin of 80 px and a view width of 1200, x < 80 is
            // a left-edge tap and x > 1120 is a right-edge tap.
            if (event.getX() < wrapperFragment.getResources().getDimensionPixelSize(R.dimen.single_tap_margin_focus_pdf)) {
                wrapperFragment.goToPreviousPage();
                return true;
            } else if (event.getX() > wrapperFragment.getView().getWidth() - wrapperFragment.getResources().getDimensionPixelSize(R.dimen.single_tap_margin_focus_pdf)) {
                wrapperFragment.goToNextPage();
                return true;
            }
        }
        return false;
    }

    /***
     * Handles taps at the left and right edge in pager mode by paging
     * the view pager or, if it can not page, by overswiping.
     */
    private static boolean handlePagerEdgeTap(MotionEvent event, ContentWrapperFragment wrapperFragment, HorizontalScrollVC controller) {
        // Edge taps only count when every shown page is displayed or empty. The second page may be
        // null, which is the single-page case.
        if ((wrapperFragment.getFirstPage().isContent() || wrapperFragment.getFirstPage().isBlank()) && (wrapperFragment.getSecondPage() == null || (wrapperFragment.getSecondPage().isContent() || wrapperFragment.getSecondPage().isBlank()))) {
            boolean tapSupported = new AppPreferences(controller.getContext()).isTapSupportEnabled();
            if(tapSupported) {
                if (event.getX() < wrapperFragment.getResources().getDimensionPixelSize(R.dimen.single_tap_margin_pager_pdf)) {

                    final ReaderPdfViewPager pdfViewPager = (ReaderPdfViewPager) ((Activity) controller.getContext()).findViewById(R.id.PDFReaderViewPager);

                    // If the pager can't go back, the activity overswipes and the method still
                    // returns false.
                    if( pdfViewPager.scrollToPreviousPage(controller.getResources().getBoolean(R.bool.option_smooth_scroll_enabled))) {
                        return true;
                    } else {
                        ((ContentActivity) controller.getContext()).onPageBoundary(true);
                    }
                } else if (event.getX() > wrapperFragment.getView().getWidth() - wrapperFragment.getResources().getDimensionPixelSize(R.dimen.single_tap_margin_pager_pdf)) {

                    final ReaderPdfViewPager pdfViewPager = (ReaderPdfViewPager) ((Activity) controller.getContext()).findViewById(R.id.PDFReaderViewPager);

                    // If the pager can't go forward, the activity overswipes and the method still
                    // returns false.
                    if(pdfViewPager.scrollToNextPage(controller.getResources().getBoolean(R.bool.option_smooth_scroll_enabled))) {
                        return true;
                    } else {
                        ((ContentActivity) controller.getContext()).onPageBoundary(false);
                    }

                }
            }
        }
        return false;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        if(!isPagingReady(pagingAdapter)) {
            return false;
        }

        if(gestureDetector != null){
            gestureDetector.setIsLongpressEnabled(false);
        }


        // Any exception thrown while handling the tap ends up in the catch, and the tap then
        // counts as unhandled.
        try {
            ContentWrapperFragment wrapperFragment = pagingAdapter.getCachedFragment(pagingAdapter.currentPosition);

            HorizontalScrollVC controller = wrapperFragment.getHorizontalScrollVC();
            LinearLayout container = (LinearLayout)controller.findViewById(R.id.PagesLayout);

            // Without a document the tap falls through and returns false.
            if(DocumentHolder.getInstance() != null && DocumentHolder.getInstance().document != null) {

                //do not handle events that are in selection => just pass them on to textSelection
                if(TextSelectionManager.getInstance(controller.getContext()).isActionModeActive()) {
                    // While text is selected, a tap only clears the selection and nothing else
                    // reacts to it.
                    wrapperFragment.clearSelections();
                    return true;
                }

                ContentWrapperFragment contentWrapperFragment = controller.getContentWrapperFragment();

                //get the touched page
                final float x = e.getRawX();
                final float y = e.getRawY();
                final PointF point = new PointF(x, y);
                final YMPage ymPage = findPageAt(contentWrapperFragment, point);

                //touch on empty margin => stop event handling
                if(ymPage == null) {
                    // The tap hit the empty margin, so no other handler runs.
                    return false;
                }

                PageScrollView pageScrollView = wrapperFragment.getPageScrollView(ymPage);

                //handle thumb interaction in pager mode
                if(ContentWrapperFragment.isNormalViewMode() && handleThumbTap(e, wrapperFragment)) {
                    // The cover thumb check runs before any overlay handling.
                    return true;
                }

                // touch point regarding page view's current scroll offsets
                Point touchPointInContent;

                // Zoom mode maps the view-relative point through the 2D scroll offsets. The other
                // modes pass raw coordinates to toPagePoint.
                if(ContentWrapperFragment.isZoomViewMode()) {
                    PageViewTwoDScrollVC tdsv = pageScrollView.getTwoDScrollVC();

                    touchPointInContent = new Point((int)e.getX() + tdsv.getScrollX(), tdsv.getScrollY() + (int)e.getY());
                } else {
                    touchPointInContent = toPagePoint(new PointF(e.getRawX(), e.getRawY()), pageScrollView, container, controller);
                }

                //handle overlay interaction
                if(ymPage.isContent()) {
                    // Overlay items have priority over edge taps and bookmarks. All of them are
                    // only checked on displayed pages.
                    if(handleOverlayTap(wrapperFragment, controller, pageScrollView, ymPage, touchPointInContent)) {
                        return true;
                    }

                    if (ContentWrapperFragment.isFitPageViewMode()) {
                        //handle taps at edges of screen
                        if(handleEdgeTap(e, wrapperFragment, controller)) {
                            return true;
                        }
                    }
                }

                // Pager edge taps are not gated on isContent. handlePagerEdgeTap checks the
                // display state of the pages itself.
                if(ContentWrapperFragment.isNormalViewMode()) {
                    if(handlePagerEdgeTap(e, wrapperFragment, controller)) {
                        return true;
                    }
                }

                // Bookmark taps are tried last.
                if (ymPage.isContent()) {
                    if(wrapperFragment.toggleToolbarIfAllowed()) {
                        return true;
                    }
                }
                return false;

            }
        } catch(Exception e2){
            // Tap handling never throws out of this method.
            ACRA.getErrorReporter().handleSilentException(e2);
        }
        return false;

    }

    //#### HELPER FUNCTIONS ####//

    /**
     * Returns a YMPage regarding the given point.
     *
     * @param contentWrapperFragment The ContentWrapperFragment to use.
     * @param point A Point containing x and y (raw) coordinates.
     * @return Returns a YMPage object or null.
     */
    public static YMPage findPageAt(ContentWrapperFragment contentWrapperFragment, PointF point) {
        // Side effect: sets the static horizontalOffset to 0, or to minus the first page's width
        // when the second page is chosen. toPagePoint reads this value, so it must be called for
        // the same touch right after.
        YMPage ymPage;
        try {
            horizontalOffset = 0;
            // With page mode 0 and two pages, the page is chosen by the x position of the touch.
            if(ReaderFragment.getDisplayMode() == 0 && contentWrapperFragment.getSecondPage() != null){
                float firstPageRightBound = contentWrapperFragment.getPageScrollView(contentWrapperFragment.getFirstPage()).getWidth();
                // The split point is rightBound + leftBound = width + (screen/2 - width), so it is
                // always half the screen. For example, 900 + (960 - 900) = 960 on a 1920 px wide
                // screen.
                float firstPageLeftBound = ((ContentActivity.getScreenSize().x / 2) - contentWrapperFragment.getPageScrollView(contentWrapperFragment.getFirstPage()).getWidth());

                if(ReaderFragment.getDisplayMode() == 0 && contentWrapperFragment.getSecondPage() != null && point.x > (firstPageRightBound + firstPageLeftBound)){
                    //we have to correct the horizontal offset used for calculating
                    //the position of the point inside the visible page
                    horizontalOffset -= contentWrapperFragment.getPageScrollView(contentWrapperFragment.getFirstPage()).getWidth();
                    ymPage = contentWrapperFragment.getSecondPage();
                } else {
                    ymPage = contentWrapperFragment.getFirstPage();
                }
            } else {
                // Otherwise the page is chosen by whether the current page is the second page, not
                // by where the touch is.
                if(contentWrapperFragment.getSecondPage() != null && contentWrapperFragment.getCurrentPage().pageNumber == contentWrapperFragment.getSecondPage().pageNumber){
                    //we have to correct the horizontal offset used for calculating
                    //the position of the point inside the visible page
                    horizontalOffset -= contentWrapperFragment.getPageScrollView(contentWrapperFragment.getFirstPage()).getWidth();
                    ymPage = contentWrapperFragment.getSecondPage();
                } else {
                    ymPage = contentWrapperFragment.getFirstPage();
                }
            }
        } catch(Exception e){
            //something went wrong - fall back to the first presented page by default
            new StringBuilder("Error getting YMPage for touch: ").append(point.x).append(", ").append(point.y).append(". Defaulting to first page: ").append(contentWrapperFragment.getFirstPage());
            ACRA.getErrorReporter().handleSilentException(e);
            // If any lookup throws, the first page is returned.
            ymPage = contentWrapperFragment.getFirstPage();
        }

        return ymPage;
    }

    /**
     * Returns a point regarding to the given touchPoint and the given scroll offset parameters.
     * Note: this point will consider the page view's padding.
     *
     * @param touchPoint the touched point
     * @param pageScrollView the scroll view of the touched page
     * @param pagesLayout the layout holding the pages
     * @param controller the horizontal scroll controller
     * @return the point inside the page
     */
    public static Point toPagePoint(PointF touchPoint, PageScrollView pageScrollView, LinearLayout pagesLayout, HorizontalScrollVC controller) {
        //the page's content is not displayed in the upper left corner
        //of the page itself, so we subtract the page view's padding
        final int PAGE_WIDTH = pageScrollView.findViewById(R.id.PageView).getPaddingLeft();
        // Despite the names, PAGE_WIDTH and PAGE_HEIGHT hold the left and top padding of the page
        // view.
        final int PAGE_HEIGHT = pageScrollView.findViewById(R.id.PageView).getPaddingTop();

        Point p = null;

        // A double page in page mode 0 adds no scroll offsets; only the layout position and
        // padding are subtracted.
        if(ReaderFragment.getDisplayMode() == 0 && pageScrollView.getYmPage().flagged){
            p = new Point(
                    //calculate the current offset on the focused page
                    //depending on the dual page offset in GestureListener and the position of the pages layout
                    (int)(horizontalOffset + touchPoint.x - pagesLayout.getX() - PAGE_WIDTH),
                    (int)(touchPoint.y - pagesLayout.getY() - PAGE_HEIGHT));
        } else {
            // Example: raw x 1500, horizontalOffset -900, scrollX 0, layout x 60 and padding 20
            // give x 520. The y value adds the page's scrollY the same way.
            p = new Point(
                    //calculate the current offset on the focused page
                    //depending on the dual page offset in GestureListener and the horizontal scroll position
                    (int)(horizontalOffset + touchPoint.x + controller.getScrollX() - pagesLayout.getX() - PAGE_WIDTH),
                    //add the vertical scrolled position of the page
                    (int)(touchPoint.y + pageScrollView.getScrollY() - pagesLayout.getY() - PAGE_HEIGHT));
        }

        return p;
    }
}
