/*
 * Shows one or two document pages inside a pager fragment, builds a scrollable page view for each,
 * and switches them between a centred default layout, a side-by-side layout and a zoomed layout.
 * The page pair comes from DocumentHolder for the fragment's index and orientation. setupPageViews
 * and createPageScrollView bind views to those pages, and resumePages and pausePages start and
 * stop rendering and overlays. scrollToPage animates a zoom into side-by-side mode, and
 * scrollCurrentPage with animateZoomIn animates back to the default layout. Layout decisions read
 * and write the static display mode in ReaderFragment and the static view mode in
 * HorizontalScrollVC, so every fragment shares them. Page events from the views are forwarded to
 * the registered ReaderViewCallback listeners.
 */
package com.prirelix.tablisto.reader.pdf;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.Note;
import com.prirelix.tablisto.classes.search.SearchResult;
import com.prirelix.tablisto.external.TwoDScrollView;
import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.app.ReaderFragment;
import com.prirelix.tablisto.reader.app.widgets.NoteIndicatorView;
import com.prirelix.tablisto.reader.document.YMPage;
import com.prirelix.tablisto.reader.draw.FreeHandDrawingView;
import com.prirelix.tablisto.reader.navigationslider.NavigationSliderVC;
import com.prirelix.tablisto.reader.overlay.MainOverlayView;
import com.prirelix.tablisto.reader.overlay.OverlayGroupView;
import com.prirelix.tablisto.reader.overlay.textselection.TextSelectionManager;
import com.prirelix.tablisto.reader.pdf.pageview.PageView;
import com.prirelix.tablisto.reader.pdf.pageview.PageViewTwoDScrollVC;
import com.prirelix.tablisto.reader.pdf.pageview.PdfPageView;
import com.prirelix.tablisto.reader.pdf.pageview.WebPageView;
import com.prirelix.tablisto.reader.pdf.pageview.YouTubePageView;
import com.prirelix.tablisto.reader.thumb.ThumbView;

import java.util.ArrayList;

import org.acra.ACRA;

import unnamed.AppConfig;
import unnamed.AppPreferences;
import unnamed.R;
import unnamed.DimensionUtils;
import unnamed.ClassInstanceFactory;
import unnamed.DoubleTapDetector;
import unnamed.DrawingController;
import unnamed.NoteEvents;
import unnamed.PageImageTarget;
import unnamed.PageLink;
import unnamed.PageNavigator;
import unnamed.PdfReaderCallback;
import unnamed.ReaderCallback;
import unnamed.DocumentPages;
import unnamed.DocumentHolder;
import unnamed.ReaderViewCallback;
import unnamed.ReadingTracker;
import unnamed.RenderTaskQueue;
import unnamed.ThumbManager;
import unnamed.ToggleListener;
import unnamed.AccountManager;

/**
 * Implements the page, toggle, reader, note and navigation callbacks so that its page views,
 * overlays and the document's note events can all report back to this one object.
 */
public class ContentWrapperFragment extends Fragment
        implements PdfReaderCallback, ToggleListener, ReaderCallback, NoteEvents.NoteListener, PageNavigator {

    /**
     * Left or only page of the pair; null when DocumentHolder returns no pages for this fragment's
     * index.
     */
    protected YMPage firstPage;
    /**
     * Second page of the pair; null when only one page is shown.
     */
    protected YMPage secondPage;
    /**
     * Page that navigation, zoom and drawing act on; set by setCurrentPage and cleared in
     * onDestroy.
     */
    protected YMPage currentPage;

    /**
     * Inflated layout kept so that resumePages can rebuild page views without waiting for a new
     * view.
     */
    private View rootView;
    private ViewGroup pagesLayout;
    /**
     * Pager slot index read from the arguments in onAttach; together with orientation it selects
     * which pages this fragment shows.
     */
    private int fragmentIndex;
    /**
     * Created anew by each call to updateFreeHandDrawing; clearPageSelection finishes its action
     * mode whenever it is set.
     */
    private DrawingController pagePositionTracker;
    /**
     * Distance from the bottom of the page, in pixels, inside which onReady shows the touch hint;
     * set from 100dp in onCreate.
     */
    private float touchHintThreshold;
    /**
     * Number of next-page taps after which the touch hint is no longer shown.
     */
    private int maxClicksToShowTouchHint;
    /**
     * Persistent store of the next-page tap count that goToNextPage increments and showTouchHint
     * checks.
     */
    private AppPreferences touchHintCounter;

    /**
     * Outer scroll container for the page pair; reached through getHorizontalScrollVC when this
     * field is still null.
     */
    private HorizontalScrollVC horizontalScrollVC;
    /**
     * Cached scroll views for the two page slots; onCreateView sets them to null so they are
     * rebuilt for the new layout.
     */
    private PageScrollView firstPageScrollView;
    private PageScrollView secondPageScrollView;

    /**
     * Event targets for page actions; setListener replaces the whole list with one callback.
     */
    private final ArrayList<ReaderViewCallback> listeners = new ArrayList<>();
    /**
     * Set when resumePages runs before the view exists, so that onViewCreated refreshes the page
     * images instead.
     */
    boolean needsRefresh = false;
    /**
     * Makes applyInitialFocus run the first image refresh only once per fragment.
     */
    private boolean pagesLoaded = false;
    /**
     * True between resumePages and pausePages; isShowing reports it and animation end handlers
     * check it before changing layout.
     */
    public boolean resumed = false;

    /**
     * Creates the fragment through the class ClassInstanceFactory resolves for this type, so a
     * registered subclass can take its place, and stores the pager index as an argument.
     */
    public static ContentWrapperFragment newInstance(int index) {
        Class<?> ymContentWrapperFragmentClass = ClassInstanceFactory.resolveClass(ContentWrapperFragment.class);

        ContentWrapperFragment fragment;
        // If the resolved class cannot be instantiated, the failure is reported silently through
        // ACRA and the base class is used instead.
        try {
            fragment = (ContentWrapperFragment) ymContentWrapperFragmentClass.newInstance();
        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
            fragment = new ContentWrapperFragment();
        }

        Bundle args = new Bundle();
        args.putInt("fragmentIndex", index);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        // Without arguments the index falls back to 1.
        fragmentIndex = getArguments() != null ? getArguments().getInt("fragmentIndex") : 1;
        // Pages are loaded here, before onCreateView, which only builds views when firstPage is
        // set.
        loadPages();

        super.onAttach(activity);
    }

    /**
     * Asks DocumentHolder for the pages of this fragment's index in the current orientation. Only
     * the first two entries are used, and a null or empty array leaves both pages null.
     */
    private void loadPages() {
        DocumentHolder readerManager = DocumentHolder.getInstance();
        final YMPage[] pages = readerManager.getPages(fragmentIndex, AppConfig.isLandscape(getActivity()));

        // Both pages are cleared first so that a shorter result does not leave a stale second page
        // behind.
        firstPage = null;
        secondPage = null;

        if (pages != null) {
            if (pages.length > 0) {
                firstPage = pages[0];
            }

            if (pages.length > 1) {
                secondPage = pages[1];
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        touchHintCounter = new AppPreferences(getActivity());
        // Converts the 100dp touch hint threshold to pixels for the device density.
        touchHintThreshold = DimensionUtils.dpToPixels(getContext(), 100);
        maxClicksToShowTouchHint = getResources().getInteger(R.integer.reader_pdf_max_clicks_to_show_touch_hint);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers for note events; onDestroyView removes this listener again.
        DocumentHolder.getInstance().addNoteListener(this);

        // Old scroll view references point into the previous layout, so they are cleared to make
        // setupPageViews bind views in the new one.
        firstPageScrollView = null;
        secondPageScrollView = null;

        rootView = inflater.inflate(R.layout.reader_fragment_pages, container, false);
        horizontalScrollVC = (HorizontalScrollVC) rootView.findViewById(R.id.HorizScrollView);

        if (firstPage != null) {
            setupPageViews(rootView);
        }

        // The double-tap detector is attached to each page's two-dimensional scroll so that a
        // double tap toggles zoom on the current page.
        if (firstPage != null) {
            firstPageScrollView.getTwoDScrollVC().setMultiTouchListener(multiTouchListener);
        }

        if (secondPage != null && secondPageScrollView != null) {
            secondPageScrollView.getTwoDScrollVC().setMultiTouchListener(multiTouchListener);
        }

        return rootView;
    }

    /**
     * Rebuilds the page views only when the shown pages differ from the ones already bound. Any
     * exception during the build is reported silently and the fragment keeps whatever views it
     * has.
     */
    private void setupPageViews(View rootView) {
        try {
            if (firstPageScrollView == null || firstPageScrollView.getYmPage() != firstPage ||
                    // rebuild when a shown page has changed
                    (secondPage != null && (secondPageScrollView == null || secondPageScrollView.getYmPage() != secondPage))) {
                firstPageScrollView = createPageScrollView(
                        (ViewGroup) rootView.findViewById(R.id.PageLayout1),
                        firstPage);
                // A lone page, or a single page in dual mode, fills the width centred. A flagged
                // page is not made current here.
                if (secondPage == null && (ReaderFragment.getDisplayMode() == 0 || firstPage.isSpread())) {
                    // The single page spans the full width and is centred horizontally.
                    firstPageScrollView.setLayoutParamsTo(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
                    if (!firstPage.flagged) {
                        setCurrentPage(firstPage);
                    }
                } else if (ReaderFragment.getDisplayMode() == 0) {
                    secondPageScrollView = createPageScrollView(
                            (ViewGroup) rootView.findViewById(R.id.PageLayout2),
                            secondPage);
                } else {
                    // In display mode 1 only the first slot is built here and the first page
                    // becomes current.
                    setCurrentPage(firstPage);
                }

                // The outer scroll view is told about this fragment both as listener and as
                // content wrapper after every rebuild.
                horizontalScrollVC.setContentWrapperHorizontalScrollVCListener(this);
                horizontalScrollVC.setContentWrapper(this);
            }

        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }
    }

    /**
     * Binds one page to the scroll view in the given slot layout, reusing the existing page view
     * when it already matches the page kind (web, YouTube or PDF) and inflating the matching
     * layout otherwise. It then sizes, pads and flags the page, and for PDF pages starts rendering
     * and binds the overlay and note indicator.
     */
    private PageScrollView createPageScrollView(ViewGroup pageLayout, YMPage page) {
        PageScrollView vertScrollView = (PageScrollView) pageLayout.findViewById(R.id.VertScrollView);

        PageViewTwoDScrollVC twoDScroll = (PageViewTwoDScrollVC) vertScrollView.findViewById(R.id.TwoDScroll);
        // Any page view still attached to the two-dimensional scroll is removed first so that the
        // old page does not stay under the new one.
        if (twoDScroll.getPageView() != null) {
            twoDScroll.removeView(twoDScroll.getPageView());
        }

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Activity.LAYOUT_INFLATER_SERVICE);

        PageView pageView = (PageView) vertScrollView.findViewById(R.id.PageView);
        if (page.isWebPage()) {
            if (pageView == null || !(pageView instanceof WebPageView)) {
                pageView = (PageView) inflater.inflate(R.layout.reader_fragment_page_pageview_web, twoDScroll, true).findViewById(R.id.PageView);
            }
        } else if (page.isYouTubePage()) {
            if (pageView == null || !(pageView instanceof YouTubePageView)) {
                pageView = (PageView) inflater.inflate(R.layout.reader_fragment_page_pageview_youtube, twoDScroll, true).findViewById(R.id.PageView);
            }
        } else {
            if (pageView == null || !(pageView instanceof PdfPageView)) {
                pageView = (PageView) inflater.inflate(R.layout.reader_fragment_page_pageview_pdf, twoDScroll, true).findViewById(R.id.PageView);
            }
        }

        // Detaches whatever view carries the PageView id and adds the chosen one, so the chosen
        // view ends up as the child of the two-dimensional scroll.
        twoDScroll.removeView(vertScrollView.findViewById(R.id.PageView));
        twoDScroll.addView(pageView);

        // The scroll view drops its cached page view before the new one is configured.
        vertScrollView.resetPageView();

        pageView.setYMPage(page);
        pageView.setContentWrapperHorizontalScrollVC(horizontalScrollVC);
        applyPagePadding(page, vertScrollView);
        // The page is fitted before updateFlag so that the flag is computed from the fitted width
        // against the screen width.
        fitPageToScreen(page);

        page.updateFlag(ContentActivity.getScreenSize().x, page.getWidth());

        // Only PDF pages get rendering, the overlay and the note indicator; web and YouTube pages
        // skip all three.
        if (page.isPdfPage()) {
            MainOverlayView mainOverlayView = (MainOverlayView) pageLayout.findViewById(R.id.BaseOverlayView);

            if (pageView instanceof PdfPageView) {
                renderPage((PdfPageView) pageView, page);
            }
            // The overlay is bound with the fitted page height, so it matches the size set by
            // fitPageToScreen.
            mainOverlayView.bindPage(page, this, page.getHeight());
            mainOverlayView.setBaseOverlayListener(this);

            updateNoteIndicator(pageLayout, page);
        }

        // YouTube pages also report their own events back to this fragment.
        twoDScroll.setPageViewTwoDScrollVCListener(this);
        if (page.isYouTubePage()) {
            ((YouTubePageView)pageView).setPageViewYouTubeListener(this);
        }
        return vertScrollView;
    }

    /**
     * Shows the note count on the page's indicator, inflating it from its stub the first time. The
     * indicator is hidden for blank pages, when notebooks are unsupported, or when there are no
     * notes and the always-show flag is off.
     */
    private void updateNoteIndicator(ViewGroup container, final YMPage page) {
        NoteIndicatorView view = (NoteIndicatorView) container.findViewById(R.id.reader_page_note_indicator);

        if (!page.isBlank() && getResources().getBoolean(R.bool.reader_notebook_supported)) {
            DocumentHolder readerManager = DocumentHolder.getInstance();
            // Counts only notes of the types listed as visible in the notebook.
            final int noteCount = readerManager.getNotesOfTypes(page.pageNumber, Note.visibleInNoteBook).size();

            if (noteCount > 0 || getResources().getBoolean(R.bool.reader_always_show_paperclip)) {
                if (view == null) {
                    // If the stub has already been replaced or is missing from the layout, nothing
                    // is shown.
                    ViewStub vs = (ViewStub) container.findViewById(R.id.reader_page_note_indicator_stub);
                    if (vs == null) {
                        return;
                    }
                    view = (NoteIndicatorView) vs.inflate();
                }
                view.setNumber(noteCount);
                // Pages with spreadType 1 put the indicator in position 1; every other spread type
                // uses position 0.
                view.setPosition(page.spreadType == 1 ? 1 : 0);

                view.setVisibility(View.VISIBLE);
                // Tapping the indicator asks the activity to switch item 1 for this page's number.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ContentActivity activity = (ContentActivity) getActivity();
                        activity.onItemChanged(1, true, page.pageNumber);
                    }
                });
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Finds the scroll view for a page, looking it up lazily from the view tree. Any page not
     * equal to firstPage maps to the second slot, and null is returned when the page is null or
     * the view does not exist yet.
     */
    public final PageScrollView getPageScrollView(YMPage page) {
        if (page != null && getView() != null) {
            if (page.equals(firstPage)) {
                if (firstPageScrollView == null) {
                    try {
                        ViewGroup pageLayout1 = (ViewGroup) getView().findViewById(R.id.PageLayout1);
                        firstPageScrollView = (PageScrollView) pageLayout1.findViewById(R.id.VertScrollView);
                    } catch (Exception e) {

                        new StringBuilder("getView() ").append(getView());
                        ACRA.getErrorReporter().handleSilentException(e);
                    }
                }
                return firstPageScrollView;
            } else {
                // The second slot layout may be absent, in which case the cached field stays null
                // and is returned as null.
                if (secondPageScrollView == null) {
                    ViewGroup pageLayout2 = (ViewGroup) getView().findViewById(R.id.PageLayout2);
                    if (pageLayout2 != null) {
                        secondPageScrollView = (PageScrollView) pageLayout2.findViewById(R.id.VertScrollView);
                    }
                }
                return secondPageScrollView;
            }
        }

        return null;
    }

    /**
     * Pads the page view by the default page margin only when the document's hideMargins flag is
     * set; otherwise all padding is zero.
     */
    private void applyPagePadding(YMPage page, PageScrollView pageScrollView) {

        int padding = 0;
        if (DocumentHolder.getInstance().document.hideMargins) {
            padding = getResources().getDimensionPixelSize(R.dimen.reader_page_margin_default);
        }

        // spreadType 0 leaves the right side unpadded and spreadType 1 the left side; any other
        // value pads all four sides.
        if (page.spreadType == 0) {
            pageScrollView.getPageView().setPadding(padding, padding, 0, padding);
        } else if (page.spreadType == 1) {
            pageScrollView.getPageView().setPadding(0, padding, padding, padding);
        } else {
            pageScrollView.getPageView().setPadding(padding, padding, padding, padding);
        }
    }

    /**
     * Starts loading the page image into the target through ThumbManager. The document path is
     * built from the signed-in account's uid, the license uid and the document's file extension.
     */
    private void renderPage(PageImageTarget target, YMPage page) {
        // A ThumbView target is bound to the page before the image request.
        if (target instanceof ThumbView) {
            ((ThumbView) target).setPage(page, true);
        }

        DocumentHolder readerManager = DocumentHolder.getInstance();

        License license = readerManager.license;

        String licenseUid = license.getUid();
        String filePath = AppConfig.getDocumentPath(
                AccountManager.getUser(getActivity()).getUid(), licenseUid, license.getDocument().getFileExtension());

        ThumbManager.getInstance().requestThumb(target,
                filePath, license.getUser().getUid(), true, page,
                true, licenseUid, readerManager.document.document, getResources().getDisplayMetrics());
    }

    /**
     * Reports whether the pages are currently resumed.
     */
    @Override
    public final boolean isShowing() {
        return resumed;
    }

    /**
     * Marks the pages as showing, reloads and rebinds them, and restores the default layout and
     * overlays. If the fragment is not yet attached or has no view, the work is deferred by
     * setting needsRefresh for onViewCreated.
     */
    public final void resumePages() {
        // Set before resetToDefaultLayout runs, because that method only refreshes page images
        // while resumed is true.
        resumed = true;
        if (getActivity() != null) {
            loadPages();
            if (rootView != null && firstPage != null) {
                setupPageViews(rootView);
            }
        }
        if (!isAdded() || getView() == null || firstPage == null) {

            needsRefresh = true;
        } else {
            // Resuming always returns the pages to the default layout before the overlays are
            // shown again.
            resetToDefaultLayout();
            if (firstPage.isPdfPage()) {
                OverlayGroupView overlayViewGroup = getPageScrollView(firstPage).getOverlayViewGroup();
                if(overlayViewGroup != null) {
                    overlayViewGroup.show();
                }
            }
            if (secondPage != null) {
                if(secondPage.isPdfPage()) {
                    OverlayGroupView overlayViewGroup = getPageScrollView(secondPage).getOverlayViewGroup();
                    if (overlayViewGroup != null) {
                        overlayViewGroup.show();
                    }
                }
            }
            needsRefresh = false;
        }

        // If either page is blank, tab toolbar 0 is hidden.
        if ((firstPage != null && firstPage.isBlank()) ||
                (secondPage != null && secondPage.isBlank())) {
            ContentActivity activity = (ContentActivity) getActivity();
            activity.setTabToolbarVisible(0, false, false);
        }

        if (isAdded()) {
            updateNavigationSlider();
        }
        // The relayout is posted even when the refresh was deferred.
        requestRelayout();
    }

    /**
     * Stops the pages when they leave the screen: clears selections, marks them not showing,
     * cancels pending render tasks, hides the PDF overlays and resets a PDF first page to the
     * default layout.
     */
    public final void pausePages() {
        // Selections are cleared first, while the overlays are still bound to their pages.
        clearSelections();
        resumed = false;

        if (firstPage != null) {
            // Render tasks are cancelled by page number, so any queued render for these pages is
            // dropped.
            RenderTaskQueue.getInstance().cancelPage(firstPage.pageNumber);
            if (secondPage != null) {
                if (getView() != null && isAdded()) {
                    if (secondPage.isPdfPage()) {
                        if (getView() != null) {
                            PageScrollView pageScrollView = getPageScrollView(secondPage);
                            OverlayGroupView overlayViewGroup = pageScrollView.getOverlayViewGroup();
                            if(overlayViewGroup != null){
                                overlayViewGroup.hide();
                            }
                        }
                        RenderTaskQueue.getInstance().cancelPage(secondPage.pageNumber);
                    } else {
                        getPageScrollView(secondPage).getPageView();
                    }
                }
            }
        }

        if (getView() != null && isAdded() && firstPage != null) {
            if (firstPage.isPdfPage()) {
                PageScrollView pageScrollView = getPageScrollView(firstPage);
                OverlayGroupView overlayViewGroup = pageScrollView.getOverlayViewGroup();
                if(overlayViewGroup != null) {
                    overlayViewGroup.hide();
                }
                resetToDefaultLayout();
            } else {
                getPageScrollView(firstPage).getPageView();
            }
        }
    }

    /**
     * Runs the first image refresh once the pages are focused; later calls do nothing because
     * pagesLoaded stays true.
     */
    public final void applyInitialFocus() {
        if (firstPage != null) {
            if (!pagesLoaded) {
                refreshPageImages(firstPage, secondPage, false);
                pagesLoaded = true;
            }
        }
    }

    /**
     * Refits each PDF page to the screen and compares the fitted size with the image size its view
     * holds. If either page differs, both views are passed to RenderTaskQueue to render again;
     * otherwise nothing is queued.
     */
    private void refreshPageImages(YMPage firstPage, YMPage secondPage, boolean instantRelease) {
        boolean sizeChanged = false;

        if (firstPage != null && firstPage.isPdfPage()) {
            fitPageToScreen(firstPage);

            PdfPageView firstPageView = (PdfPageView) getPageScrollView(firstPage).getPageView();
            // Example: a page fitted to 571x800 whose view still holds a 600x840 image marks the
            // size as changed.
            if (firstPage.size.width() != firstPageView.getPageViewImageWidth() ||
                    firstPage.size.height() != firstPageView.getPageViewImageHeight()) {
                sizeChanged = true;
            }
        }

        if (secondPage != null && secondPage.isPdfPage()) {
            fitPageToScreen(secondPage);

            PdfPageView secondPageView = (PdfPageView) getPageScrollView(secondPage).getPageView();
            if (secondPage.size.width() != secondPageView.getPageViewImageWidth() ||
                    secondPage.size.height() != secondPageView.getPageViewImageHeight()) {
                sizeChanged = true;
            }
        }

        if (sizeChanged) {
            PageView firstView = null;
            PageView secondView = null;

            // getPageScrollView returns null for a null second page, so secondView stays null when
            // only one page is shown.
            if(getPageScrollView(firstPage) != null) {
                firstView = getPageScrollView(firstPage).getPageView();
            }

            if(getPageScrollView(secondPage) != null) {
                secondView = getPageScrollView(secondPage).getPageView();
            }

            RenderTaskQueue.getInstance().updatePages(firstPage, firstView, secondPage,
                    secondView, instantRelease);
        }
    }

    /**
     * View mode 2 is the zoom mode read by the static helpers below; the value is shared by all
     * fragments through HorizontalScrollVC.
     */
    public static boolean isZoomViewMode() {
        return HorizontalScrollVC.getViewMode() == 2;
    }

    public static boolean isFitPageViewMode() {
        return HorizontalScrollVC.getViewMode() == 1;
    }

    public static boolean isNormalViewMode() {
        return HorizontalScrollVC.getViewMode() == 0;
    }

    /**
     * Asks a PDF page view to render the region currently visible. Fit-page and normal modes use
     * the vertical scroll offset with x at 0, while zoom mode uses both offsets of the
     * two-dimensional scroll; the region size is the vertical scroll view's size.
     */
    private void updatePageScroll(YMPage page, boolean instantRelease) {
        if (page.isPdfPage()) {
            PageScrollView vertScrollView = getPageScrollView(page);
            if (vertScrollView == null) {
                return;
            }

            PdfPageView pageView = (PdfPageView) vertScrollView.getPageView();

            if (pageView == null) {
                return;
            }

            if (isFitPageViewMode()) {
                pageView.showRegion(0, vertScrollView.getScrollY(), vertScrollView.getWidth(),
                        vertScrollView.getHeight(), instantRelease);
            } else if (isNormalViewMode()) {
                pageView.showRegion(0, vertScrollView.getScrollY(), vertScrollView.getWidth(),
                        vertScrollView.getHeight(), instantRelease);
            } else {
                // In zoom mode the horizontal offset comes from the inner two-dimensional scroll.
                TwoDScrollView twoDScroll = vertScrollView.getTwoDScrollVC();

                pageView.showRegion(twoDScroll.getScrollX(), twoDScroll.getScrollY(),
                        vertScrollView.getWidth(), vertScrollView.getHeight(), instantRelease);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The page references are dropped so the destroyed fragment no longer holds its pages.
        firstPage = null;
        secondPage = null;
        currentPage = null;
    }

    /**
     * Shows a thumbnail of the last page beside the first page, or of the cover elsewhere, when
     * both ends of the document have spreadType 2, one of them is on screen, display mode is 0 and
     * the side margin is wide enough; otherwise the thumbnail is hidden.
     */
    private void updateThumbCover() {
        DocumentPages document = DocumentHolder.getInstance().document;
        YMPage lastPage = document.getPage(document.getPageCount());
        YMPage coverPage = document.getPage(1);

        // Page 1 is treated as the cover and the page numbered by the page count as the last page.
        boolean isCoverVisible = firstPage.equals(coverPage);
        boolean isLastVisible = firstPage.equals(lastPage) ||
                (secondPage != null && secondPage.equals(lastPage));

        int thumbWidth = getResources().getDimensionPixelOffset(R.dimen.notebook_slider_thumbnail_width);
        int thumbPadding = getResources().getDimensionPixelOffset(R.dimen.reader_pdf_cover_thumb_margin);
        // Uses integer division of the margin. Example: screen width 1200 and page width 700 give
        // (1200 - 700) / 2 = 250, which passes if thumbnail width plus margin is below 250.
        boolean horizontalSpaceAvailable = (ContentActivity.getScreenSize().x - firstPage.getWidth()) / 2 > thumbWidth + thumbPadding;

        // The thumbnail is inflated from its stub only when first needed.
        ThumbView view = (ThumbView) getView().findViewById(R.id.pdf_cover_view_thumb);
        if (horizontalSpaceAvailable && ReaderFragment.getDisplayMode() == 0 &&
                (isCoverVisible || isLastVisible) && coverPage.spreadType == 2 && lastPage.spreadType == 2) {
            if (view == null) {
                ViewStub vs = (ViewStub) getView().findViewById(R.id.pdf_cover_view_thumb_stub);
                if(vs != null) {
                    view = (ThumbView) vs.inflate();
                }
            }

            if (view != null) {
                view.setVisibility(View.VISIBLE);
                // on the first page the thumb shows the last page, elsewhere the cover
                YMPage page = firstPage.pageNumber == 1 ? lastPage : coverPage;
                view.setPage(page, false);

                DocumentHolder readerManager = DocumentHolder.getInstance();
                License license = readerManager.license;
                String filePath = AppConfig.getDocumentPath(
                        AccountManager.getUser(getActivity()).getUid(), license.getUid(), license.getDocument().getFileExtension());

                ThumbManager.getInstance().requestThumb(view, filePath,
                        license.getUser().getUid(), false,
                        page, false, license.getUid(), readerManager.document.document,
                        getResources().getDisplayMetrics());
            }
        } else {
            if(view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reloads and binds the pages once the view exists, runs any image refresh deferred by
     * resumePages, applies page gravity and updates the cover thumbnail. Without a loaded document
     * nothing is built.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (DocumentHolder.getInstance().document == null) {
            return;
        }

        loadPages();

        if (firstPage != null) {
            setupPageViews(view);

            // needsRefresh is set by resumePages when it ran before the view existed; it is
            // cleared after the refresh.
            if (needsRefresh) {
                refreshPageImages(firstPage, secondPage, true);
                needsRefresh = false;
            }

            updatePageGravity(firstPage, getPageScrollView(firstPage));
            if (secondPage != null) {
                updatePageGravity(secondPage, getPageScrollView(secondPage));
            }

            updateThumbCover();
        }
    }

    /**
     * Calls onPrevious on every registered listener.
     */
    public final void notifyAllListeners() {
        for (ReaderViewCallback listener : listeners) {
            listener.onPrevious();
        }
    }

    /**
     * Returns the screen size less the page margin where padding applies. The margin is nonzero
     * only when hideMargins is set. side 0 trims the width once, side 1 trims it once, side 2
     * trims it twice, and any side of 0 or more trims the height twice; a negative side returns
     * the screen size unchanged. Example: screen 1200x800 with margin 20 gives 1180x760 for side 0
     * and 1160x760 for side 2.
     */
    public static Point getAvailablePageSize(Context context, int side) {
        int padding = 0;
        if (DocumentHolder.getInstance().document.hideMargins) {
            padding = context.getResources().getDimensionPixelSize(R.dimen.reader_page_margin_default);
        }
        Point size = new Point(ContentActivity.getScreenSize());
        if (side >= 0) {
            if (side == 0 || side == 2) {
                size.x -= padding;
            }

            if (side == 1 || side == 2) {
                size.x -= padding;
            }
            size.y -= padding + padding;
        }

        return size;
    }

    /**
     * Fits the page using the display mode currently shared through ReaderFragment.
     */
    private YMPage fitPageToScreen(YMPage page) {
        return fitPageSize(page, ReaderFragment.getDisplayMode());
    }

    /**
     * Scales the page's bounds by the smaller of the two ratios from computePageScale and stores
     * the result as the page size. On a tie the y ratio is used, and if anything throws the page
     * keeps its previous size and the error is reported silently.
     */
    private YMPage fitPageSize(YMPage page, int displayMode) {

        try {
            PointF size = computePageScale(getActivity(), page.getBounds().width(), page.getBounds().height(),
                    displayMode, page.spreadType);

            // Example: ratios 1.2 and 1.143 for a 500x700 page pick 1.143, giving 571x800.
            if (size.x < size.y) {
                page.setSize((int) (page.getBounds().width() * size.x),
                        (int) (page.getBounds().height() * size.x));
            } else {
                page.setSize((int) (page.getBounds().width() * size.y),
                        (int) (page.getBounds().height() * size.y));
            }

        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }
        return page;
    }

    /**
     * Only in display mode 1 does gravity change: spreadType 1 sits left, spreadType 0 sits right
     * and any other page is centred vertically only.
     */
    private static void updatePageGravity(YMPage page, PageScrollView pageScrollView) {
        if (ReaderFragment.getDisplayMode() == 1 &&
                pageScrollView != null) {
            int gravity = Gravity.CENTER_VERTICAL;
            if (page.spreadType == 1) {
                gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            } else if (page.spreadType == 0) {
                gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            }

            pageScrollView.setLayoutParamsTo(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, gravity);
        }
    }

    /**
     * Returns the width and height scale ratios that fit a page of the given size into the
     * available area. A ratio of Float.MAX_VALUE marks the axis that must not constrain the fit,
     * so fitPageSize then takes the other ratio.
     */
    private static PointF computePageScale(Context context, float pageWidth, float pageHeight,
                                           int displayMode, int side) {
        PointF result = new PointF();
        // In display mode 0 a page that is not spreadType 2 gets half the width. Example: screen
        // 1200x800, no margin, page 500x700 gives x = 600 / 500 = 1.2 and y = 800 / 700 ≈ 1.143.
        // The halving is integer division, so an odd width loses half a pixel.
        if (displayMode == 0 && side != 2) {
            Point sizeDualPage = getAvailablePageSize(context, side);

            result.set((sizeDualPage.x / 2) / pageWidth, ((float) sizeDualPage.y) / pageHeight);
        } else if (displayMode == 1 &&
                AppConfig.isLandscape(context)) {
            Point sizeSinglePage = getAvailablePageSize(context, side);

            result.set((float) sizeSinglePage.x / pageWidth, Float.MAX_VALUE);
        } else if (displayMode == 1) {
            // Display mode 1 in portrait keeps only the smaller of the two ratios, so the page
            // fits entirely on screen.
            Point sizeSinglePage = getAvailablePageSize(context, side);

            if ((((float) sizeSinglePage.x) / pageWidth) <= (((float) sizeSinglePage.y) / pageHeight)) {
                result.set((float) sizeSinglePage.x / pageWidth, Float.MAX_VALUE);
            } else {
                result.set(Float.MAX_VALUE, ((float) sizeSinglePage.y) / pageHeight);
            }

        } else {
            // Any other case keeps both ratios and fitPageSize picks the smaller one.
            Point size = getAvailablePageSize(context, side);

            result.set(((float) size.x) / pageWidth, ((float) size.y) / pageHeight);
        }

        return result;
    }

    /**
     * Makes the page current and zooms the outer scroll view onto it, either with a 350ms scale
     * and translate animation or at once, then enters side-by-side mode. It returns the page
     * height at the zoom scale, or 0 when the page has no scroll view.
     */
    public final int scrollToPage(YMPage page, final boolean scrollBottom, boolean animated) {
        int baseImageHeight = 0;

        setCurrentPage(page);

        final PageScrollView pageScrollView = getPageScrollView(currentPage);

        if (pageScrollView != null) {
            // The page slot layout is two levels above the scroll view; its position inside the
            // outer scroll view sets the zoom scale.
            LinearLayout pageLayout = (LinearLayout) ((ViewGroup) pageScrollView.getParent()).getParent();

            final PageView pageView = pageScrollView.getPageView();
            final OverlayGroupView overlayViewGroup = pageScrollView.getOverlayViewGroup();
            final HorizontalScrollVC horizontalScrollVC = getHorizontalScrollVC();
            final int horizontalWidth = horizontalScrollVC.getWidth();
            final int horizontalHeight = horizontalScrollVC.getHeight();

            final double scale;
            // A spreadType 2 page is scaled so its own width, less both side offsets and the left
            // padding, fills the outer width. Other pages are scaled so half the outer width, less
            // the slot's x, fills it. Example: width 1200 and slot x 100 give 1200 / (600 - 100) =
            // 2.4.
            if (currentPage.spreadType == 2) {
                scale = horizontalScrollVC.getWidth() /
                        (horizontalScrollVC.getWidth() - (pageLayout.getX() * 2) - pageView.getPaddingLeft());
            } else {
                scale = horizontalScrollVC.getWidth() /
                        ((horizontalScrollVC.getWidth() / 2) - pageLayout.getX());
            }

            // Example: an outer height of 800 at scale 2.4 returns 1920.
            baseImageHeight = (int) (horizontalHeight * scale);
            if (animated) {
                Animation zoomAnim = new ScaleAnimation((float) 1, (float) scale, (float) 1, (float) scale);
                zoomAnim.setFillEnabled(true);
                zoomAnim.setFillBefore(true);

                // Padding grows with the scale, so the part by which the padding grows is
                // subtracted to keep the page edge, not the padding, at the screen edge.
                final float accountForPaddingX;
                if (page.isSpread()) {
                    accountForPaddingX = (float) ((pageView.getPaddingLeft() * scale) -
                            pageView.getPaddingLeft());
                } else {
                    accountForPaddingX = (float) ((pageView.getPaddingLeft() * scale) -
                            pageView.getPaddingLeft() - (pageView.getPaddingRight() * scale - pageView.getPaddingRight()));
                }
                final float accountForPaddingY = (float) ((pageView.getPaddingTop() * scale) -
                        pageView.getPaddingTop());

                // The animation moves the slot's scaled top to 0; for a bottom scroll it moves
                // further up by the scaled height that lies below the screen.
                float scrollDeltaY = (float) (0 - (pageLayout.getY() * scale));
                if (scrollBottom) {
                    double scrollHeight = (baseImageHeight - (horizontalScrollVC.getHeight() + pageLayout.getY() * scale * 2) - accountForPaddingY);
                    scrollDeltaY -= scrollHeight;
                } else {
                    scrollDeltaY -= accountForPaddingY;
                }
                float scrollDeltaX;

                // The first page slides its scaled left offset off screen, while the second page
                // also shifts by the scaled half width.
                if (currentPage.equals(firstPage)) {
                    scrollDeltaX = (float) (0 - (scale * pageLayout.getX()) - accountForPaddingX);
                } else {
                    scrollDeltaX = (float) (0 - (scale * (horizontalWidth / 2)) - accountForPaddingX);
                }

                Animation scrollAnim = new TranslateAnimation(0, scrollDeltaX, 0, scrollDeltaY);
                scrollAnim.setFillEnabled(true);
                scrollAnim.setFillBefore(true);

                // Scale and translation share one interpolator and run above other views.
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(zoomAnim);
                animationSet.addAnimation(scrollAnim);
                animationSet.setZAdjustment(Animation.ZORDER_TOP);
                animationSet.setDuration((long) 350);

                // The quick switch flag makes showPage skip scroll rendering while the animation
                // runs; it is cleared when the animation ends.
                ContentActivity.setQuickSwitchActive(true);
                // The page number is captured so the end handler can tell whether the current page
                // changed while the animation ran.
                final int pageNumber = currentPage.pageNumber;
                // A hardware layer is used during the animation on JellyBean and later and
                // released when it ends.
                if (AppConfig.supportsJellyBean()) {
                    horizontalScrollVC.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
                animationSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        pageScrollView.getPageView().setRunningFocusAnimation(false);
                        horizontalScrollVC.setLayerType(View.LAYER_TYPE_NONE, null);
                        ContentActivity.setQuickSwitchActive(false);
                        // The layout only switches to side-by-side mode if the pages are still
                        // resumed and the same page is still current.
                        if (resumed && getCurrentPage() != null && pageNumber == getCurrentPage().pageNumber) {
                            enterSideBySideMode(scrollBottom);
                            if (overlayViewGroup != null) {
                                overlayViewGroup.highlightItems();
                            }
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                // The target region is rendered before the animation starts, at the width display
                // mode 1 would give the page. The current page view must be a PdfPageView here, as
                // it is cast.
                pageScrollView.getPageView().setRunningFocusAnimation(true);
                final PointF size = computePageScale(getActivity(), page.getBounds().width(), page.getBounds().height(),
                        1, page.spreadType);
                int renderHeight = horizontalScrollVC.getHeight();
                int scrolledX = 0;
                int scrolledY = 0;

                // For a bottom scroll the region starts at the returned image height less one
                // outer height.
                int renderWidth = (int) (size.x * page.getBounds().width());
                if (scrollBottom) {
                    scrolledY = baseImageHeight - renderHeight;
                }
                ((PdfPageView) pageScrollView.getPageView()).renderRegion(new Rect(scrolledX, scrolledY, renderWidth, scrolledY + renderHeight),
                        ((ContentActivity) getActivity()).getActiveNavigationSlider().getZoomScale(), renderWidth);

                horizontalScrollVC.startAnimation(animationSet);

            } else {
                // Without animation the layout switches right away and the quick switch flag is
                // cleared.
                enterSideBySideMode(scrollBottom);
                ContentActivity.setQuickSwitchActive(false);
                if (overlayViewGroup != null) {
                    overlayViewGroup.highlightItems();
                }
            }
            DocumentPages document = DocumentHolder.getInstance().document;

            // Records the zoom on the current page in ReadingTracker when a document is loaded and
            // the fragment is attached.
            if (document != null && isAdded()) {
                ReadingTracker.trackTwoPageZoomIn(DocumentHolder.getInstance().license, AccountManager.getUser(getActivity()).getUid(),
                        document.getPage(currentPage.pageNumber).pageNumber);
            }
        }

        return baseImageHeight;
    }

    /**
     * Leaves the zoomed state for the current page and returns to the default layout, animating
     * the zoom out when instantRelease is true and otherwise only resetting the overlay and
     * scroll.
     */
    public final void scrollCurrentPage(boolean instantRelease) {
        PageScrollView pageScrollView = getPageScrollView(currentPage);
        OverlayGroupView overlayViewGroup = pageScrollView.getOverlayViewGroup();

        // The scroll offset is read before resetToDefaultLayout, which scrolls back to the top.
        int scrollY = pageScrollView.getScrollY();

        // A planned offset set by enterSideBySideMode takes priority over the current scroll
        // position when it is above 0.
        if (getHorizontalScrollVC().getPlannedScrollToY() > 0) {
            scrollY = getHorizontalScrollVC().getPlannedScrollToY();
        }

        resetToDefaultLayout();

        DocumentPages document = DocumentHolder.getInstance().document;

        if (document != null) {
            ReadingTracker.clearTwoPageZoomIn();
        }

        if (instantRelease) {
            animateZoomIn(scrollY);
        } else {
            resetOverlay(overlayViewGroup);
        }
    }

    /**
     * Plays the zoom out from the current page to the default layout, starting at the zoomed scale
     * and offset and ending at scale 1 with no translation. The overlay is reset when the
     * animation ends.
     */
    private void animateZoomIn(int scrollY) {
        PageScrollView pageScrollView = getPageScrollView(currentPage);
        PageView pageView = pageScrollView.getPageView();
        final OverlayGroupView overlayViewGroup = pageScrollView.getOverlayViewGroup();
        final HorizontalScrollVC horizontalScrollVC = getHorizontalScrollVC();

        int layoutPaddingLeft = pageView.getPaddingLeft();
        int layoutPaddingRight = pageView.getPaddingRight();

        int availableScreenWidth;
        int horizontalPadding;

        // For a spread page the free width is the screen width less one page width; otherwise two
        // page widths are subtracted and twice the outer width is used.
        if (currentPage.isSpread()) {
            availableScreenWidth = ContentActivity.getScreenSize().x - currentPage.getWidth();
            horizontalPadding = horizontalScrollVC.getWidth() - layoutPaddingLeft - layoutPaddingRight;
        } else {
            availableScreenWidth = ContentActivity.getScreenSize().x - currentPage.getWidth() * 2;
            horizontalPadding = horizontalScrollVC.getWidth() * 2 - layoutPaddingLeft - layoutPaddingRight;
        }

        int availableScreenHeight = ContentActivity.getScreenSize().y - currentPage.getHeight();

        // The factor equals horizontalPadding divided by the shown page width. Example: screen
        // 1200, non-spread page width 500 and outer width 1200 without padding give 2400 / 1000 =
        // 2.4.
        float scaleFactor = horizontalPadding * (1000.0F / (ContentActivity.getScreenSize().x - availableScreenWidth)) / 1000.0F;

        Animation zoomAnim = new ScaleAnimation(scaleFactor, 1, scaleFactor, 1);
        zoomAnim.setFillEnabled(true);
        zoomAnim.setFillBefore(true);

        float scrollDeltaX;
        // Half the free width is computed in integer division before it is scaled.
        float leftDeltaX = 0.0F - availableScreenWidth / 2 * scaleFactor;

        // spreadType 1 starts one further screen width to the left; spreadType 0, 2 and any other
        // value start at the scaled half free width.
        if (currentPage.spreadType == 0 || currentPage.spreadType == 2) {
            scrollDeltaX = leftDeltaX;
        } else if (currentPage.spreadType == 1) {
            scrollDeltaX = 0.0F - (availableScreenWidth / 2 * scaleFactor + ContentActivity.getScreenSize().x);
        } else {
            scrollDeltaX = leftDeltaX;
        }
        scrollDeltaX += layoutPaddingLeft;

        // The start also subtracts the zoomed scroll offset, so the animation begins where the
        // zoomed view was.
        float scrollDeltaY = 0.0F - scaleFactor * (availableScreenHeight / 2)
                - scrollY + pageView.getPaddingTop();

        Animation scrollAnim = new TranslateAnimation(scrollDeltaX, 0, scrollDeltaY, 0);
        scrollAnim.setFillEnabled(true);
        scrollAnim.setFillBefore(true);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(zoomAnim);
        animationSet.addAnimation(scrollAnim);
        animationSet.setDuration(350);
        animationSet.setZAdjustment(Animation.ZORDER_TOP);

        if (AppConfig.supportsJellyBean()) {
            horizontalScrollVC.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // The hardware layer is released when the animation ends.
            @Override
            public void onAnimationEnd(Animation animation) {
                horizontalScrollVC.setLayerType(View.LAYER_TYPE_NONE, null);
                resetOverlay(overlayViewGroup);
            }
        });
        horizontalScrollVC.startAnimation(animationSet);
    }

    /**
     * Re-highlights the overlay items if an overlay is given and scrolls the outer view back to
     * the origin.
     */
    public final void resetOverlay(OverlayGroupView overlayViewGroup) {
        if(overlayViewGroup != null){
            overlayViewGroup.highlightItems();
        }
        getHorizontalScrollVC().scrollTo(0, 0);
    }

    /**
     * Switches to display mode 1 and view mode 1 with the pages left-aligned, refits both pages,
     * and converts the zoomed scroll position into the outer view's plannedScrollToY. The pager's
     * touchEnabled is set to false, and flags ask the current scroll view to restore and check its
     * scroll on the next layout.
     */
    public final void enterSideBySideMode(boolean scrollVertical) {
        DocumentPages document = DocumentHolder.getInstance().document;

        LinearLayout pagesLayout = (LinearLayout) getView().findViewById(R.id.PagesLayout);

        PageScrollView currentPageScrollView = getPageScrollView(currentPage);

        PageView pageView = currentPageScrollView.getPageView();

        ReaderFragment.setDisplayMode(1);
        // This call fills the cached horizontalScrollVC field if it is still empty.
        getHorizontalScrollVC();
        HorizontalScrollVC.setViewMode(1);
        FrameLayout.LayoutParams pagesLayoutParams = (FrameLayout.LayoutParams) pagesLayout.getLayoutParams();
        pagesLayoutParams.gravity = Gravity.LEFT;
        pagesLayout.setLayoutParams(pagesLayoutParams);

        unlockPagerSwipe();

        // applyPageLayout ignores a null page, so a single page needs no check here.
        applyPageLayout(firstPage);
        applyPageLayout(secondPage);

        // The page views drop their zoom before the new layout is measured.
        pageView.reset();
        if (secondPage != null) {
            getPageScrollView(secondPage).getPageView().reset();
        }

        PageScrollView scrollViewCurrentPage = getPageScrollView(currentPage);
        PageViewTwoDScrollVC scroll = (PageViewTwoDScrollVC) scrollViewCurrentPage.findViewById(R.id.TwoDScroll);
        int scrollYInFuture = scroll.getScrollYInFuture();
        int hideMarginsPadding = 0;
        // Example: a future offset of 1200 on a page height of 760 with a margin of 20 (760 + 20 +
        // 20 = 800) and a layout height of 1600 plans a scroll of 1200 × 800 / 1600 = 600.
        if (scrollYInFuture > 0) {
            if (document.hideMargins) {
                hideMarginsPadding = getResources().getDimensionPixelSize(R.dimen.reader_page_margin_default);
            }

            double imageHeightDouble = (double) currentPage.getHeight() + hideMarginsPadding + hideMarginsPadding;
            double viewHeightDouble = pageView.getLayoutHeight();
            int scrollYInCurrentPageView = (int) (scrollYInFuture * (imageHeightDouble / viewHeightDouble));

            getHorizontalScrollVC().plannedScrollToY = scrollYInCurrentPageView;
        }

        // Inner scrolls are reset and disabled before the pages are aligned vertically.
        resetPageScroll(firstPage);
        resetPageScroll(secondPage);
        getHorizontalScrollVC().alignPagesVertically();

        if (scrollVertical) {
            getPageScrollView(currentPage).pendingScrollRestore = true;
        }
        // The scroll check is requested on every switch, and the scroll restore only for a
        // vertical scroll.
        getPageScrollView(currentPage).pendingScrollCheck = true;

        requestRelayout();
    }

    /**
     * Posts a layout request and redraw to the view's queue, so it runs after the current pass.
     * The view is checked again in the task because it can be gone by then.
     */
    private void requestRelayout() {
        if (getView() != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        getView().requestLayout();
                        getView().invalidate();
                    }
                }
            });
        }
    }

    /**
     * Fits a page for side-by-side mode, sizes its view and overlay to the fitted size, and
     * reapplies its padding. The scroll view is set to pass touches through.
     */
    private void applyPageLayout(YMPage page) {
        if (page != null) {
            final PageView pageView = getPageScrollView(page).getPageView();
            MainOverlayView mainOverlayView = (MainOverlayView) pageView.findViewById(R.id.BaseOverlayView);

            fitPageToScreen(page);
            getPageScrollView(page).touchPassThrough = true;
            pageView.setLayoutParamsTo(page.getWidth(), page.getHeight());

            if (mainOverlayView != null) {
                mainOverlayView.updateScale(page, page.getWidth(), page.getHeight());
            }
            applyPagePadding(page, getPageScrollView(page));
        }
    }

    /**
     * Returns the pages to view mode 0, centred, scrolled to the top and fitted to the screen. It
     * refreshes page images only while resumed.
     */
    public final void resetToDefaultLayout() {
        if (getView() != null) {
            LinearLayout pagesLayout = (LinearLayout) getView().findViewById(R.id.PagesLayout);

            // Leaving zoom mode goes through side-by-side mode first, so the pages are refitted
            // for display mode 1.
            if (HorizontalScrollVC.getViewMode() == 2) {
                enterSideBySideMode(false);
            }

            // In landscape, display mode 1 is returned to dual-page mode 0.
            if (ReaderFragment.getDisplayMode() == 1 && AppConfig.isLandscape(getActivity())) {
                ReaderFragment.setDisplayMode(0);
            }

            HorizontalScrollVC.setViewMode(0);
            FrameLayout.LayoutParams pagesLayoutParams = (FrameLayout.LayoutParams) pagesLayout.getLayoutParams();
            pagesLayoutParams.gravity = Gravity.CENTER;
            pagesLayout.setLayoutParams(pagesLayoutParams);

            // restorePageLayout is called for firstPage without a null check, so a view with no
            // first page is not expected here.
            getHorizontalScrollVC().scrollTo(0, 0);
            restorePageLayout(firstPage);

            if (secondPage != null) {
                restorePageLayout(secondPage);
            }

            resetPageScroll(firstPage);
            resetPageScroll(secondPage);

            // Image refresh waits until the pages are resumed; resumePages sets the flag before
            // calling this method.
            if (resumed) {
                refreshPageImages(firstPage, secondPage, true);
            }
        }
        requestRelayout();
    }

    /**
     * Returns the cached outer scroll view, looking it up on first use; the result is null while
     * there is no view.
     */
    public final HorizontalScrollVC getHorizontalScrollVC() {
        if (horizontalScrollVC == null && getView() != null) {
            horizontalScrollVC = (HorizontalScrollVC) getView().findViewById(R.id.HorizScrollView);
        }

        return horizontalScrollVC;
    }

    /**
     * Returns the cached pages layout, looking it up on first use; the result is null while there
     * is no view.
     */
    public final ViewGroup getPagesLayout() {
        if (pagesLayout == null && getView() != null) {
            pagesLayout = (ViewGroup) getView().findViewById(R.id.PagesLayout);
        }

        return pagesLayout;
    }

    /**
     * Scrolls the page's inner two-dimensional scroll to the origin, disables its control and
     * syncs its layout params; a null page is skipped.
     */
    private void resetPageScroll(YMPage page) {
        if (page != null) {
            PageViewTwoDScrollVC twoDScroll = (PageViewTwoDScrollVC) getPageScrollView(page).findViewById(R.id.TwoDScroll);
            twoDScroll.scrollTo(0, 0);
            twoDScroll.setControlEnabled(false);
            twoDScroll.syncLayoutParams();
        }
    }

    /**
     * Fits a page for the default layout, sizes its view and overlay, and scrolls its scroll view
     * to the top. The page view is then released and the touch hint hidden.
     */
    private void restorePageLayout(YMPage page) {
        new StringBuilder("pageToPagerMode ").append(page);
        PageView pageView = getPageScrollView(page).getPageView();
        MainOverlayView mainOverlayView = (MainOverlayView) pageView.findViewById(R.id.BaseOverlayView);

        fitPageToScreen(page);
        // Touches are no longer passed through in the default layout.
        getPageScrollView(page).touchPassThrough = false;
        pageView.setLayoutParamsTo(page.getWidth(), page.getHeight());

        getPageScrollView(page).scrollTo(0, 0);

        if (mainOverlayView != null) {
            mainOverlayView.updateScale(page, page.getWidth(), page.getHeight());
            // touchEnabled on the pager is set to true only when the page has no active selection.
            if (!mainOverlayView.isSelectionActive()) {
                lockPagerSwipe();
            }
        }

        pageView.release();
        showTouchHint(false);
    }

    /**
     * Sets touchEnabled to true on the activity's pager when both the activity and the pager
     * exist.
     */
    public final void lockPagerSwipe() {
        Activity activity = this.getActivity();

        if (activity != null) {
            View viewPager = activity.findViewById(R.id.PDFReaderViewPager);
            if (viewPager != null) {
                ((ReaderPdfViewPager) viewPager).touchEnabled = true;
            }
        }
    }

    /**
     * Sets touchEnabled to false on the activity's pager when both the activity and the pager
     * exist.
     */
    public final void unlockPagerSwipe() {
        Activity activity = this.getActivity();

        if (activity != null) {
            View viewPager = activity.findViewById(R.id.PDFReaderViewPager);
            if (viewPager != null) {
                ((ReaderPdfViewPager) viewPager).touchEnabled = false;
            }
        }
    }

    public final YMPage getCurrentOrFirstPage() {
        return currentPage == null ? firstPage : currentPage;
    }

    public final YMPage getCurrentPage() {
        return currentPage;
    }

    /**
     * Makes a page current and clears the selection on a page other than it. A page that differs
     * from firstPage clears the first page's selection; otherwise the second page's selection is
     * cleared when it is a different page. A null page clears nothing but still replaces
     * currentPage.
     */
    public final void setCurrentPage(YMPage page) {
        if(page != null) {
            if (!page.equals(firstPage)) {
                clearPageSelection(firstPage);
            } else if (!page.equals(secondPage)) {
                clearPageSelection(secondPage);
            }
        }
        currentPage = page;
    }

    public final YMPage getSecondPage() {
        return secondPage;
    }

    public final YMPage getFirstPage() {
        return firstPage;
    }

    /**
     * Called when the view is ready: renders the visible region at once, updates the navigation
     * slider and shows the touch hint near the bottom of the current page.
     */
    @Override
    public final void onReady() {
        if (isAdded()) {
            updatePageScroll(currentPage, true);
            updateNavigationSlider();

            PageScrollView pageViewVertScroll = getPageScrollView(currentPage);

            // Example: page view height 3000, scroll view height 1000 and a 200px threshold show
            // the hint from scrollY 1800 onward.
            if (pageViewVertScroll != null &&
                    pageViewVertScroll.getScrollY() >= ((pageViewVertScroll.getPageView().getHeight() - pageViewVertScroll.getHeight()) - touchHintThreshold)) {
                showTouchHint(true);
            } else {
                showTouchHint(false);
            }
        }
    }

    /**
     * Shows or hides the touch hint, inflating it from its stub when first needed. Showing is
     * skipped after the stored tap count reaches the maximum, while hiding always proceeds.
     */
    private void showTouchHint(boolean show) {
        if (isAdded() && getView() != null && !(show && touchHintCounter.getTouchHelpClickCount() >= maxClicksToShowTouchHint)) {
            View view = getView().findViewById(R.id.reader_touch_hint);
            if (view == null) {
                ViewStub vs = (ViewStub) getView().findViewById(R.id.reader_touch_hint_stub);
                if (vs == null) {
                    return;
                }
                view = vs.inflate();
            }

            final int visibility = show ? View.VISIBLE : View.GONE;
            final View target = view;

            // The slide runs only from KitKat on, when visibility actually changes and no view
            // animation is running; otherwise visibility is set at once.
            if (visibility != target.getVisibility() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && target.getAnimation() == null) {
                // Showing slides in from one full view width to 0, while hiding slides out to half
                // the width.
                target.setTranslationX(show ? getView().getWidth() : 0);
                target.animate().translationX(show ? 0 : getView().getWidth() / 2).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The hint is visible while it slides, even when hiding, and gets its
                        // final visibility when the slide ends or is cancelled.
                        target.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        target.setVisibility(visibility);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        target.setVisibility(visibility);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
            } else {
                target.setVisibility(visibility);
            }

        }
    }

    /**
     * Counts the tap toward the hint limit and moves forward one step: beyond the last page the
     * activity is told about the end boundary instead.
     */
    public final void goToNextPage() {
        // The counter stops at the maximum so it does not grow without bound.
        if (touchHintCounter.getTouchHelpClickCount() < maxClicksToShowTouchHint) {
            touchHintCounter.setTouchHelpClickCount(touchHintCounter.getTouchHelpClickCount() + 1);
        }

        // The number checked is the page after the focused page, or after the first page when none
        // is focused.
        int nextPageNumber = horizontalScrollVC.getPageFocusedOrFirst().pageNumber + 1;
        if (nextPageNumber <= DocumentHolder.getInstance().document.getPageCount()) {
            // spreadType 2 and 1 pages move by a scroll change; other pages move through
            // adjustPagesAndScroll(2).
            if (getCurrentOrFirstPage().spreadType == 2 ||
                    getCurrentOrFirstPage().spreadType == 1) {
                horizontalScrollVC.notifyScrollChanged(false, true);
            } else {
                horizontalScrollVC.adjustPagesAndScroll(2);
            }
        } else {
            ContentActivity activity = (ContentActivity) getActivity();
            activity.onPageBoundary(false);
        }

        showTouchHint(false);
    }

    /**
     * Moves back one step, or reports the start boundary to the activity when the focused page is
     * page 1.
     */
    public final void goToPreviousPage() {
        int nextPageNumber = horizontalScrollVC.getPageFocusedOrFirst().pageNumber;
        // spreadType 2 and 0 pages move by a scroll change; other pages use
        // adjustPagesAndScroll(1).
        if (nextPageNumber > 1) {
            if (getCurrentOrFirstPage().spreadType == 2 ||
                    getCurrentOrFirstPage().spreadType == 0) {
                horizontalScrollVC.notifyScrollChanged(true, true);
            } else {
                horizontalScrollVC.adjustPagesAndScroll(1);
            }
        } else {
            ContentActivity activity = (ContentActivity) getActivity();
            activity.onPageBoundary(true);
        }
    }

    @Override
    public final void onHide() {

        updateNavigationSlider();
        showTouchHint(false);
    }

    /**
     * Passes the current zoom position to the active navigation slider in PDF coordinates. View
     * mode 1 unscales the vertical scroll offsets, view mode 2 multiplies the two-dimensional
     * scroll offsets by the page's inverse scale, and any other mode sets scale and location to 0.
     */
    private void updateNavigationSlider() {
        if (isAdded()) {
            NavigationSliderVC navigationSliderVC = ((ContentActivity) getActivity()).getActiveNavigationSlider();

            if (navigationSliderVC != null) {
                if (HorizontalScrollVC.getViewMode() == 1) {
                    PageScrollView pageViewVertScroll = getPageScrollView(currentPage);
                    if (pageViewVertScroll != null) {
                        Point remappedPoint = new Point();
                        currentPage.unscalePoint(currentPage.getHeight(),
                                new Point(pageViewVertScroll.getScrollX(), pageViewVertScroll.getScrollY()),
                                remappedPoint);
                        navigationSliderVC.setZoomLocationPdfX(remappedPoint.x);
                        navigationSliderVC.setZoomLocationPdfY(remappedPoint.y);
                    }
                } else if (HorizontalScrollVC.getViewMode() == 2) {
                    PageScrollView pageViewVertScroll = getPageScrollView(currentPage);

                    if (pageViewVertScroll != null) {
                        double zoomFactor = pageViewVertScroll.getYmPage().inverseScaleFor(pageViewVertScroll.getPageView().getHeight());
                        navigationSliderVC.setZoomLocationPdfX((float) (pageViewVertScroll.getTwoDScrollVC().getScrollX() * zoomFactor));
                        navigationSliderVC.setZoomLocationPdfY((float) (pageViewVertScroll.getTwoDScrollVC().getScrollY() * zoomFactor));
                    }
                } else {
                    navigationSliderVC.setZoomScale(0);
                    navigationSliderVC.setZoomLocationPdfX(0);
                    navigationSliderVC.setZoomLocationPdfY(0);
                }
            }
        }
    }

    @Override
    public final void onShow() {
        if (isAdded() && getView() != null) {
            // In portrait, or when the first page is not flagged, zooming out returns to the
            // default layout; otherwise it goes to side-by-side mode.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || !firstPage.flagged) {
                resetToDefaultLayout();
            } else {
                enterSideBySideMode(false);
            }

            // Clears the single-page zoom record when a document is loaded.
            DocumentPages document = DocumentHolder.getInstance().document;

            if (document != null) {
                ReadingTracker.clearOnePageZoomIn();
            }
        }
    }

    /**
     * The zoom out is animated only when the current or first page is flagged.
     */
    @Override
    public final void onDismiss() {
        if (isAdded() && getView() != null && getCurrentOrFirstPage() != null) {
            scrollCurrentPage(getCurrentOrFirstPage().flagged);
        }
    }

    /**
     * Removes the page's search highlights from its overlay if the page has a scroll view and
     * overlay.
     */
    public final void clearSearchResults(YMPage page) {
        PageScrollView pageScrollView = getPageScrollView(page);

        if (pageScrollView != null) {
            MainOverlayView mainOverlayView = (MainOverlayView) pageScrollView.findViewById(R.id.BaseOverlayView);
            if (mainOverlayView != null) {
                mainOverlayView.removeSelectionItems(page);
            }
        }
    }

    /**
     * Adds the search results to the page's overlay; pages without a scroll view or overlay are
     * skipped.
     */
    public final void showSearchResults(YMPage page, ArrayList<SearchResult> searchResults) {
        PageScrollView pageScrollView = getPageScrollView(page);
        if (pageScrollView != null) {
            MainOverlayView mainOverlayView = (MainOverlayView) pageScrollView.findViewById(R.id.BaseOverlayView);
            if (mainOverlayView != null) {
                mainOverlayView.addSelectionItems(page, searchResults);
            }
        }
    }

    /**
     * Calls onRefresh on every listener, then sets touchEnabled on the pager to false.
     */
    @Override
    public final void goBack() {

        for (ReaderViewCallback listener : listeners) {
            listener.onRefresh();
        }
        unlockPagerSwipe();
    }

    /**
     * Calls onNext on every listener; view mode 0 then sets the pager's touchEnabled to true and
     * zoom mode re-enables the current page's two-dimensional scroll control.
     */
    @Override
    public final void refresh() {

        for (ReaderViewCallback listener : listeners) {
            listener.onNext();
        }

        if (HorizontalScrollVC.getViewMode() == 0) {
            lockPagerSwipe();
        }

        if (currentPage != null &&
                HorizontalScrollVC.getViewMode() == 2) {
            PageScrollView pageScrollView = getPageScrollView(currentPage);
            if (pageScrollView != null) {
                PageViewTwoDScrollVC twoDScroll = (PageViewTwoDScrollVC) pageScrollView.findViewById(R.id.TwoDScroll);
                twoDScroll.setControlEnabled(true);
            }
        }
    }

    /**
     * Returns false while a selection is active or a page is neither PDF nor edge page; otherwise
     * returns the result of toggling the toolbar.
     */
    public final boolean toggleToolbarIfAllowed() {
        // Marker pages count like PDF pages, and a missing page does not block the toggle.
        if (!hasActiveOverlay() &&
                (firstPage == null || firstPage.isPdfPage() || firstPage.isMarker()) &&
                (secondPage == null || secondPage.isPdfPage() || secondPage.isMarker())) {
            ContentActivity activity = (ContentActivity) getActivity();
            return activity.toggleToolbar();
        }

        return false;
    }

    /**
     * Reports whether either page overlay has a selection; nothing is checked when the first page
     * has no scroll view.
     */
    public final boolean hasActiveOverlay() {
        boolean active = false;
        if (firstPage != null && getPageScrollView(firstPage) != null) {
            MainOverlayView mainOverlayViewFirst = (MainOverlayView) getPageScrollView(firstPage)
                    .findViewById(R
                            .id.BaseOverlayView);
            MainOverlayView mainOverlayViewSecond = null;
            if(secondPage != null && getPageScrollView(secondPage) != null) {
                mainOverlayViewSecond = (MainOverlayView) getPageScrollView(secondPage).findViewById(R.id.BaseOverlayView);
            }
            active = (mainOverlayViewFirst != null && mainOverlayViewFirst.isSelectionActive()) ||
                    (mainOverlayViewSecond != null && mainOverlayViewSecond.isSelectionActive());
        }

        return active;
    }

    /**
     * Clears any selection on both pages; null pages are skipped inside clearPageSelection.
     */
    public final void clearSelections() {

        clearPageSelection(firstPage);
        clearPageSelection(secondPage);
    }

    /**
     * Finishes the text selection action mode when it belongs to this page and clears any active
     * overlay selection.
     */
    private void clearPageSelection(YMPage page) {
        if (page != null) {
            TextSelectionManager textSelectionManager = TextSelectionManager.getInstance(getActivity());
            if (page.equals(textSelectionManager.currentPage)) {
                textSelectionManager.finishActionMode();
            }

            PageScrollView pageScrollView = getPageScrollView(page);
            if (pageScrollView != null) {
                MainOverlayView mainOverlayView = (MainOverlayView) pageScrollView.findViewById(R.id.BaseOverlayView);

                if (mainOverlayView != null && mainOverlayView.isSelectionActive()) {
                    mainOverlayView.clearSelection();
                }
            }
        }
        // The drawing action mode is finished on every call while a drawing controller exists,
        // even when the page is null.
        if(pagePositionTracker != null){
            pagePositionTracker.finishActionMode();
        }
    }

    /**
     * Forwards the toolbar visibility and thumbnail flag to every listener.
     */
    @Override
    public final void setToolbarState(boolean visible, boolean showThumbs) {
        for (ReaderViewCallback listener : listeners) {
            listener.setControlsVisible(visible, showThumbs);
        }
    }

    /**
     * Forwards a selected link to every listener through showPage.
     */
    @Override
    public final void onPageSelected(PageLink link) {
        for (ReaderViewCallback listener : listeners) {
            listener.showPage(link);
        }
    }

    /**
     * Updates the note indicators of both slots after the notes change.
     */
    private void refreshPageNotes() {
        if (getView() != null) {
            updateNoteIndicator((ViewGroup) getView().findViewById(R.id.PageLayout1), firstPage);
            if (secondPage != null) {
                updateNoteIndicator((ViewGroup) getView().findViewById(R.id.PageLayout2), secondPage);
            }
        }
    }

    /**
     * Note events are mapped to action codes for handleNoteChange: 2 for added, 1 for changed and
     * 0 for deleted.
     */
    @Override
    public final void onNoteAdded(int pageNumber, Note note) {
        handleNoteChange(pageNumber, note, 2);
    }

    @Override
    public final void onNoteChanged(int pageNumber, Note note) {
        handleNoteChange(pageNumber, note, 1);
    }

    @Override
    public final void onNoteDeleted(int pageNumber, Note note) {
        handleNoteChange(pageNumber, note, 0);
    }

    /**
     * Applies a note event to the page showing that note, if this fragment shows it. The
     * indicators are refreshed and the note view on the page's overlay is added, updated or
     * removed.
     */
    private void handleNoteChange(int pageNumber, Note note, int action) {
        boolean isFirstPage = firstPage != null && firstPage.pageNumber == pageNumber;
        boolean isSecondPage = secondPage != null && secondPage.pageNumber == pageNumber;

        if (isFirstPage || isSecondPage) {
            refreshPageNotes();

            final PageScrollView pageScrollView;
            // The first page wins when both pages carry the same number; otherwise the second
            // page's scroll view is used. The page view is cast to PdfPageView here.
            if (firstPage.pageNumber == pageNumber) {
                pageScrollView = getPageScrollView(firstPage);
            } else {
                pageScrollView = getPageScrollView(secondPage);
            }

            if (pageScrollView != null) {
                OverlayGroupView overlayGroupView = ((PdfPageView) pageScrollView.getPageView()).getOverlayView().getOverlayViewInflate();

                // Notes with author type other than 1 go to the generic overlay handlers; for
                // author type 1 only note types 1 and 8 are handled and other types are ignored.
                if (note.getAuthorType() != 1) {
                    if (action == 2) {
                        overlayGroupView.onNoteAdded(note);
                    } else if (action == 1) {
                        overlayGroupView.onNoteChanged(note);
                    } else if (action == 0) {
                        overlayGroupView.onNoteRemoved(note);
                    }
                } else {
                    // In these branches any action other than 2 or 1 removes the note view.
                    if (note.getNoteType() == 1) {
                        if (action == 2) {
                            overlayGroupView.addStickyNoteView(note);
                        } else if (action == 1) {
                            overlayGroupView.updateNoteView(note);
                        } else {
                            overlayGroupView.removeNoteView(note);
                        }
                    } else if (note.getNoteType() == 8) {
                        if (action == 2) {
                            overlayGroupView.addDrawingNote(note, true);
                        } else if (action == 1) {
                            overlayGroupView.updateNoteView(note);
                        } else {
                            overlayGroupView.removeNoteView(note);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces all listeners with the one callback, so at most one listener is notified after this
     * call.
     */
    public final void setListener(ReaderViewCallback callback) {
        listeners.clear();
        listeners.add(callback);
    }

    /**
     * Forwards the page number to every listener.
     */
    @Override
    public final void goToPage(int pageNumber) {
        for (ReaderViewCallback listener : listeners) {
            listener.setPageNumber(pageNumber);
        }
    }

    /**
     * Forwards the URL to every listener through showTitle.
     */
    @Override
    public final void openUrl(String url) {
        for (ReaderViewCallback listener : listeners) {
            listener.showTitle(url);
        }
    }

    /**
     * Unregisters the note listener added in onCreateView and tears down the web views of web
     * pages before the view hierarchy is destroyed.
     */
    @Override
    public void onDestroyView() {

        // peekInstance is used for the holder, so no note listener is removed when it returns
        // null.
        if (DocumentHolder.peekInstance() != null) {
            DocumentHolder.peekInstance().removeNoteListener(this);
        }

        if (firstPage != null) {
            if (firstPage.isWebPage()) {
                ViewGroup rl = getPageScrollView(firstPage).getPageView();
                WebView wv = (WebView) getPageScrollView(firstPage).getPageView().findViewById(R.id.PageViewWebView);
                destroyWebView(rl, wv);
            }

            if (getPageScrollView(firstPage) != null && getPageScrollView(firstPage).getPageView() != null) {
                getPageScrollView(firstPage).getPageView();
            }
        }


        if (secondPage != null) {
            if (secondPage.isWebPage()) {
                ViewGroup rl = getPageScrollView(secondPage).getPageView();
                WebView wv = (WebView) getPageScrollView(secondPage).getPageView().findViewById(R.id.PageViewWebView);
                destroyWebView(rl, wv);
            }

            if (getPageScrollView(secondPage) != null && getPageScrollView(secondPage).getPageView() != null) {
                getPageScrollView(secondPage).getPageView();
            }
        }

        super.onDestroyView();
    }

    /**
     * Stops and destroys a web view and removes it from its page view. The page is first replaced
     * with a blank page and loading stopped, and clearCache(false) clears the in-memory cache but
     * keeps disk files. The clients are detached before destroy.
     */
    private static void destroyWebView(ViewGroup pageView, WebView webView) {
        webView.loadUrl("about:blank");
        webView.stopLoading();
        webView.clearCache(false);
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.removeAllViews();
        webView.destroy();

        if (pageView != null) {
            pageView.removeView(webView);
        }
    }

    /**
     * Sets up freehand drawing on the current page, or on the first page when none is current. A
     * new drawing controller replaces the previous one on each call. The drawing view is sized and
     * offset to cover the visible area for the view mode, then drawing starts at the page's scale.
     */
    public final void updateFreeHandDrawing() {
        pagePositionTracker = new DrawingController(this);

        YMPage page = currentPage != null ? currentPage : firstPage;

        PageScrollView pageScrollView = getPageScrollView(page);
        PageView pageView = pageScrollView.getPageView();

        if (pageView instanceof PdfPageView) {
            FreeHandDrawingView freeHandDrawingView = ((PdfPageView) pageView).getFreeHandDrawingView();
            // In zoom mode the drawing view covers the two-dimensional scroll viewport and moves
            // with its scroll offsets.
            if (isZoomViewMode()) {
                freeHandDrawingView.setLayoutParamsTo(pageScrollView.getTwoDScrollVC().getWidth(), pageScrollView.getTwoDScrollVC().getHeight());
                freeHandDrawingView.setTranslationX(pageScrollView.getTwoDScrollVC().getScrollX());
                freeHandDrawingView.setTranslationY(pageScrollView.getTwoDScrollVC().getScrollY());
            } else if (isFitPageViewMode()) {
                freeHandDrawingView.setLayoutParamsTo(pageScrollView.getWidth(), pageScrollView.getHeight());
                freeHandDrawingView.setTranslationX(pageScrollView.getScrollX());
                freeHandDrawingView.setTranslationY(pageScrollView.getScrollY());
            } else {
                // In normal mode both PDF pages' drawing views take the current page view's size,
                // with no offset.
                if(firstPage.isPdfPage()) {
                    ((PdfPageView) getPageScrollView(firstPage).getPageView()).getFreeHandDrawingView().setLayoutParamsTo(pageView.getWidth(), pageView.getHeight());
                }
                if(secondPage != null && secondPage.isPdfPage()) {
                    ((PdfPageView) getPageScrollView(secondPage).getPageView()).getFreeHandDrawingView().setLayoutParamsTo(pageView.getWidth(), pageView.getHeight());
                }
                freeHandDrawingView.setTranslationX(0);
                freeHandDrawingView.setTranslationY(0);
            }
            // The scale is taken from the page view's height.
            pagePositionTracker.startDrawing(page.scaleFor(pageScrollView.getPageView().getHeight()));
        }
    }

    /**
     * Renders the visible region of the page without instant release.
     */
    @Override
    public final void showPage(YMPage page) {
        // Scroll rendering is skipped while the quick switch is active.
        if(isAdded() && !ContentActivity.isQuickSwitchActive()) {
            updatePageScroll(page, false);
        }
    }

    /**
     * Double tap toggles zoom on the current page's two-dimensional scroll, passing the
     * orientation and the pages layout's position.
     */
    final DoubleTapDetector multiTouchListener = new DoubleTapDetector() {
        @Override
        public final void onDoubleTap() {
            final PageScrollView pageViewVertScroll = getPageScrollView(currentPage);
            pageViewVertScroll.getTwoDScrollVC().toggleZoom(AppConfig.isLandscape(ContentWrapperFragment.this.getContext()),
                    getPagesLayout().getX(), getPagesLayout().getY());
        }
    };
}
