/*
 * Supplies one ContentWrapperFragment per pager position and keeps the reader in step as the user
 * pages. Fragments are kept in a map of weak references by position. The map is filled when an
 * item is built or instantiated and cleared when it is destroyed, and every cached fragment gets
 * the reader callback. bindItemView must run first: it sets the license and the document holder
 * that getCount and page tracking read, picks the display mode once by orientation and attaches
 * lazily built gesture detectors to the pager. Selecting a page pauses the old fragment, resumes
 * the new one, logs the visit and tells the slider listeners; the first showCurrentPage also
 * restores the saved zoom and scroll from the database.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.DocumentReadingState;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.reader.app.ReaderFragment;
import com.prirelix.tablisto.reader.document.YMPage;
import com.prirelix.tablisto.reader.navigationslider.NavigationSliderContainerVC;
import com.prirelix.tablisto.reader.pdf.ContentWrapperFragment;
import com.prirelix.tablisto.reader.pdf.HorizontalScrollVC;
import com.prirelix.tablisto.reader.pdf.ReaderPdfViewPager;
import com.prirelix.tablisto.reader.pdf.pageview.PageView;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public final class ReaderPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener, SliderAdapterListener
{
    /**
     * Slider listeners told of each selected position; setCallback adds each one only once.
     */
    private final List<SliderSelectionListener> listeners;
    /**
     * Stays true until showCurrentPage finds a cached fragment, so saved reading state is restored
     * on the first such call only, unless this public flag is set again.
     */
    public boolean needsRestore;
    private License license;
    /**
     * 0 means not yet computed; getCount fills it and bindItemView clears it.
     */
    private int cachedCount;
    /**
     * Guards the one-time choice of display mode in bindItemView.
     */
    private boolean initialized;
    /**
     * Weak references let fragments be collected while they are still listed; getCachedFragment
     * treats a cleared reference like a missing one.
     */
    private final Hashtable<Integer, WeakReference<ContentWrapperFragment>> fragments;
    /**
     * The position treated as selected; onPageSelected updates it, and instantiateItem compares
     * new items against it.
     */
    public int currentPosition;
    private ReaderViewCallback callback;
    private Context context;
    /**
     * Last ViewPager scroll state; it starts at 0, the idle state.
     */
    public int scrollState;
    ReaderPdfViewPager pdfViewPager;
    GestureDetector gestureDetector;
    ScaleGestureDetector scaleDetector;
    ZoomListener longPressDetector;
    private DocumentHolder readerManager;
    
    public ReaderPagerAdapter(final Context context, final ReaderViewCallback callback, final FragmentManager fragmentManager) {
        super(fragmentManager);
        this.listeners = new ArrayList<SliderSelectionListener>();
        this.needsRestore = true;
        this.cachedCount = 0;
        this.initialized = false;
        this.fragments = new Hashtable<Integer, WeakReference<ContentWrapperFragment>>();
        this.currentPosition = 0;
        this.scrollState = 0;
        this.callback = callback;
        this.context = context;
    }
    
    /**
     * Built once; the handler receives its detector after construction because the detector needs
     * the handler first.
     */
    private GestureDetector getGestureDetector() {
        if (this.gestureDetector == null) {
            final GestureListener gestureHandler = new GestureListener(this);
            this.gestureDetector = new GestureDetector(this.context, (GestureDetector.OnGestureListener)gestureHandler);
            gestureHandler.gestureDetector = this.gestureDetector;
        }
        return this.gestureDetector;
    }
    
    private ScaleGestureDetector getScaleDetector() {
        if (this.scaleDetector == null) {
            this.scaleDetector = new ScaleGestureDetector(this.context, (ScaleGestureDetector.OnScaleGestureListener)new ScaleListener(this));
        }
        return this.scaleDetector;
    }
    
    /**
     * Created once, with 8 dp converted to pixels for this context.
     */
    private ZoomListener getLongPressDetector() {
        if (this.longPressDetector == null) {
            this.longPressDetector = new ZoomListener(this, (int)DimensionUtils.dpToPixels(this.context, 8));
        }
        return this.longPressDetector;
    }
    
    @Override
    public final void bindItemView(final Context context, final View view, final License license, final NavigationSliderContainerVC navigationSliderContainerVC) {
        // Clearing the count makes getCount ask the document holder again after a rebind.
        this.cachedCount = 0;
        this.license = license;
        this.context = context;
        this.readerManager = DocumentHolder.getInstance();
        if (!this.initialized) {
            this.initialized = true;
            // Landscape picks display mode 0 and any other orientation picks mode 1; later binds
            // keep the first choice even after rotation.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ReaderFragment.setDisplayMode(0);
            }
            else {
                ReaderFragment.setDisplayMode(1);
            }
        }
        // The context must be an Activity for this cast. When the pager is found, the detectors
        // are attached and the data change makes the pager read the count again.
        if ((this.pdfViewPager = (ReaderPdfViewPager)((Activity)context).findViewById(R.id.PDFReaderViewPager)) != null) {
            this.pdfViewPager.setGestureListeners(this.getGestureDetector(), this.getScaleDetector(), this.getLongPressDetector());
            this.notifyDataSetChanged();
        }
    }
    
    /**
     * FragmentStatePagerAdapter calls this when it has no fragment for the position; a cached
     * fragment that is still alive is returned instead of a new one.
     */
    @Override
    public final Fragment getItem(final int n) {
        return this.getPageFragment(n);
    }
    
    @Override
    public final int getCount() {
        // Returns 0 until bindItemView sets the holder, and a stored 0 is fetched again on each
        // call; otherwise it returns the value getCurrentPage gave the first time.
        if (this.cachedCount == 0 && this.readerManager != null) {
            this.cachedCount = this.readerManager.getCurrentPage();
        }
        return this.cachedCount;
    }
    
    @Override
    public final Object instantiateItem(final ViewGroup viewGroup, final int n) {
        ContentWrapperFragment fragment;
        // A live cached fragment is returned without calling the superclass; only its callback is
        // registered again.
        if ((fragment = this.getCachedFragment(n)) == null) {
            fragment = (ContentWrapperFragment)super.instantiateItem(viewGroup, n);
            this.cacheFragment(n, fragment);
            // A new fragment at the selected position goes through onPageSelected, which pauses
            // and resumes it, logs it and notifies listeners once it has a first page.
            if (n == this.currentPosition) {
                this.onPageSelected(n);
            }
        }
        else {
            this.cacheFragment(n, fragment);
        }
        return fragment;
    }
    
    /**
     * Overwrites any earlier entry for the position, and attaches the callback on every store so
     * reused fragments keep it.
     */
    private void cacheFragment(final int n, final ContentWrapperFragment contentWrapperFragment) {
        this.fragments.put(n, new WeakReference<ContentWrapperFragment>(contentWrapperFragment));
        if (this.callback != null) {
            contentWrapperFragment.setListener(this.callback);
        }
    }
    
    private ContentWrapperFragment getPageFragment(final int n) {
        ContentWrapperFragment contentWrapperFragment;
        if ((contentWrapperFragment = this.getCachedFragment(n)) == null) {
            contentWrapperFragment = ContentWrapperFragment.newInstance(n);
            this.cacheFragment(n, contentWrapperFragment);
        }
        return contentWrapperFragment;
    }
    
    public final ContentWrapperFragment getCachedFragment(final int n) {
        final WeakReference<ContentWrapperFragment> weakReference = this.fragments.get(n);
        return (weakReference != null) ? weakReference.get() : null;
    }
    
    /**
     * The entry is dropped after the superclass removes the fragment, so a later request for that
     * position builds or restores a new one.
     */
    @Override
    public final void destroyItem(final ViewGroup viewGroup, final int n, final Object o) {
        super.destroyItem(viewGroup, n, o);
        this.fragments.remove(n);
    }
    
    @Override
    public final void destroyItem(final View view, final int n, final Object o) {
        // The View overload forwards to the ViewGroup one, so the view must be a ViewGroup.
        this.destroyItem((ViewGroup)view, n, o);
    }
    
    /**
     * Needs readerManager from bindItemView. Fragments without a first page are not tracked, and a
     * missing user is logged with an empty uid.
     */
    private void trackPage(final ContentWrapperFragment contentWrapperFragment) {
        if (contentWrapperFragment != null && contentWrapperFragment.getFirstPage() != null) {
            final User user = this.readerManager.license.getUser();
            String uid;
            if (user != null) {
                uid = user.getUid();
            }
            else {
                uid = "";
            }
            ReadingTracker.trackTwoPageZoomedInGotoPage(this.license, uid, contentWrapperFragment.getFirstPage().pageNumber);
        }
    }
    
    public final void showCurrentPage() {
        final ContentWrapperFragment cachedFragment = this.getCachedFragment(this.currentPosition);
        if (cachedFragment != null) {
            // A paused fragment is resumed; a fragment already running is resumed again only when
            // its first page is page 1.
            if (!cachedFragment.resumed) {
                cachedFragment.resumePages();
            }
            else if (cachedFragment.getFirstPage() != null && cachedFragment.getFirstPage().pageNumber == 1) {
                cachedFragment.resumePages();
            }
            this.trackPage(cachedFragment);
            // Restoration runs only for the first fragment shown, after its page visit is logged.
            if (this.needsRestore) {
                this.needsRestore = false;
                this.restoreReadingState(cachedFragment);
            }
        }
    }
    
    @Override
    public final void onPageScrolled(final int n, final float n2, final int n3) {
        // ViewPager reports the left page of a drag. A position equal to currentPosition with a
        // non-zero offset means the next page is coming in, so item n + 1 is fetched and focused.
        // A position of currentPosition - 1 means the previous page is coming in.
        if (n == this.currentPosition && n2 != 0.0f && n <= this.getCount()) {
            final ViewPager viewPager = (ViewPager)((Activity)this.context).findViewById(R.id.PDFReaderViewPager);
            if (viewPager != null) {
                // If the fragment is still cached this only returns it; otherwise the superclass
                // builds or restores it.
                final ContentWrapperFragment contentWrapperFragment = (ContentWrapperFragment)this.instantiateItem((ViewGroup)viewPager, n + 1);
                if (contentWrapperFragment != null) {
                    contentWrapperFragment.applyInitialFocus();
                }
            }
        }
        if (n == this.currentPosition - 1 && n2 != 0.0f && n >= 0) {
            final ViewPager viewPager2 = (ViewPager)((Activity)this.context).findViewById(R.id.PDFReaderViewPager);
            if (viewPager2 != null) {
                final ContentWrapperFragment contentWrapperFragment2 = (ContentWrapperFragment)this.instantiateItem((ViewGroup)viewPager2, n);
                if (contentWrapperFragment2 != null) {
                    contentWrapperFragment2.applyInitialFocus();
                }
            }
        }
    }
    
    @Override
    public final void onPageSelected(final int currentPosition) {
        // The old position's fragment is paused before currentPosition moves, so this path leaves
        // only the new fragment resumed.
        final ContentWrapperFragment cachedFragment = this.getCachedFragment(this.currentPosition);
        if (cachedFragment != null) {
            cachedFragment.pausePages();
        }
        this.currentPosition = currentPosition;
        new StringBuilder("onPageSelected position %d, this ").append(this);
        final ContentWrapperFragment cachedFragment2 = this.getCachedFragment(currentPosition);
        if (cachedFragment2 != null) {
            cachedFragment2.resumePages();
            // Tracking and the listeners wait for a first page; a fragment without one is resumed
            // but not reported.
            if (cachedFragment2.getFirstPage() != null) {
                this.trackPage(cachedFragment2);
                this.notifyPositionSelected(this.currentPosition);
            }
        }
    }
    
    @Override
    public final void onPageScrollStateChanged(final int scrollState) {
        // The state is stored before the pager is told, so anyone reading scrollState sees the new
        // value.
        this.scrollState = scrollState;
        if (this.pdfViewPager != null) {
            this.pdfViewPager.onScrollIdle(scrollState);
        }
    }
    
    @Override
    public final void setCallback(final SliderSelectionListener pageSelectionListener) {
        if (!this.listeners.contains(pageSelectionListener)) {
            this.listeners.add(pageSelectionListener);
        }
    }
    
    private void notifyPositionSelected(final int n) {
        for (final SliderSelectionListener pageSelectionListener : this.listeners) {
            pageSelectionListener.onPositionSelected(n);
        }
    }
    
    /**
     * A SQLException is swallowed and leaves readingState null, so nothing is restored. Every
     * saved value is read for the saved active slider index.
     */
    private void restoreReadingState(final ContentWrapperFragment contentWrapperFragment) {
        DocumentReadingState readingState = null;
        try {
            readingState = DatabaseManager.getHelper().getDocumentReadingStateDao().findReadingState(this.readerManager.license.getDocument().getUid(), this.readerManager.license.getDocument().getEAN(), this.readerManager.license.getDocument().getEANExtra(), this.readerManager.license.getDocument().getUser().getUid());
        }
        catch (SQLException ex) {}
        if (contentWrapperFragment != null && readingState != null) {
            final HorizontalScrollVC horizontalScrollVC = contentWrapperFragment.getHorizontalScrollVC();
            final double zoomFactor = readingState.getZoomFactor(readingState.getSavedActiveSliderIndex());
            // In landscape with a positive zoom, the target is the second page when its number
            // equals the saved progress, and the first page otherwise.
            if (zoomFactor > 0.0 && this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                YMPage page = contentWrapperFragment.getFirstPage();
                if (contentWrapperFragment.getSecondPage() != null && contentWrapperFragment.getSecondPage().pageNumber == readingState.getSavedProgress(readingState.getSavedActiveSliderIndex())) {
                    page = contentWrapperFragment.getSecondPage();
                }
                // At zoom 1.0 on a spread page only the vertical offset is planned: the saved zoom
                // location is scaled to the size scrollToPage returns, and its y goes into
                // plannedScrollToY. Other cases scroll to the page and reapply the zoom.
                if (zoomFactor == 1.0 && page.isSpread()) {
                    final int scrollToPage = contentWrapperFragment.scrollToPage(page, false, false);
                    final Point point = new Point();
                    page.scalePointF(scrollToPage, readingState.getZoomLocation(readingState.getSavedActiveSliderIndex()), point);
                    horizontalScrollVC.plannedScrollToY = point.y;
                }
                else {
                    contentWrapperFragment.scrollToPage(page, false, false);
                    this.restoreZoom(contentWrapperFragment, page, horizontalScrollVC, readingState);
                }
            }
            else if (zoomFactor > 0.0 && this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && readingState.getZoomFactor(readingState.getSavedActiveSliderIndex()) > 1.0) {
                this.restoreZoom(contentWrapperFragment, contentWrapperFragment.getFirstPage(), horizontalScrollVC, readingState);
            }
        }
        else {
            new StringBuilder("restoreReadingState selectedFragment or readingState is null, selectedFragment ").append(contentWrapperFragment);
        }
    }
    
    // applies the saved zoom after layout, then refocuses the page view
    private void restoreZoom(final ContentWrapperFragment contentWrapperFragment, final YMPage ymPage, final HorizontalScrollVC horizontalScrollVC, final DocumentReadingState documentReadingState) {
        // Looked up at once, so the page's scroll view must already exist when restoreZoom is
        // called.
        final PageView pageView = (PageView)contentWrapperFragment.getPageScrollView(ymPage).findViewById(R.id.PageView);
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                // After 100 ms the fragment may be gone, so the activity state, the fragment's
                // added state and its view are checked again.
                if (horizontalScrollVC != null && !((Activity)ReaderPagerAdapter.this.context).isFinishing() && contentWrapperFragment.isAdded() && contentWrapperFragment.getView() != null) {
                    final PointF zoomLocation = documentReadingState.getZoomLocation(documentReadingState.getSavedActiveSliderIndex());
                    // The target size is the page view height times the zoom: a view 1000 pixels
                    // tall at zoom 2.0 gives 2000, and the saved zoom location is scaled to that
                    // size before focusing.
                    final int n = (int)(pageView.getHeight() * documentReadingState.getZoomFactor(documentReadingState.getSavedActiveSliderIndex()));
                    final Point point = new Point();
                    ymPage.scalePointF(n, zoomLocation, point);
                    horizontalScrollVC.focusPageAt((float)documentReadingState.getZoomFactor(documentReadingState.getSavedActiveSliderIndex()), point.x, point.y);
                    // 250 ms later the page view is asked to handle focus, after the same checks,
                    // and this step is skipped in normal view mode.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            if (pageView != null && horizontalScrollVC != null && !((Activity)ReaderPagerAdapter.this.context).isFinishing() && contentWrapperFragment.isAdded() && contentWrapperFragment.getView() != null && !ContentWrapperFragment.isNormalViewMode()) {
                                pageView.handleFocus(false);
                            }
                        }
                    }, 250L);
                }
            }
        }, 100L);
    }
    
    @Override
    public final void setSwipeEnabled(final boolean b) {
        if (this.pdfViewPager != null) {
            this.pdfViewPager.scrollToPreviousPage(b);
        }
    }
    
    @Override
    public final void setLoading(final boolean b) {
        this.pdfViewPager.scrollToNextPage(b);
    }
}
