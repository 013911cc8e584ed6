/*
 * Drives an EPUB reader screen: it loads one spine resource at a time into a WebView, restores a
 * reading position inside it, and runs a sliding panel for moving to the previous or next
 * resource. Navigation requests resolve an EpubResource through BookManager, record the target in
 * readingState, and call showPageWhenLaidOut, which waits for the WebView to get a width before
 * loadPage builds styled HTML and posts it. When reloadCurrentPage is later called, the stored
 * readingState is applied to scroll to the rangy selection, anchor or page percent. Scroll and
 * progress callbacks turn percentages into book page numbers for the registered
 * SliderSelectionListeners. bindItemView must run first, since it sets the context, book, handler
 * and views the other methods use.
 */
package unnamed;

import android.support.v4.view.GestureDetectorCompat;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.app.ReaderFragment;
import com.prirelix.tablisto.reader.article.ArticleCustomScrollingWebView;
import com.prirelix.tablisto.reader.article.ArticleNavigationContainer;
import com.prirelix.tablisto.reader.epub.EpubContentProvider;
import com.prirelix.tablisto.reader.navigationslider.NavigationSliderContainerVC;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.siegmann.epublib.domain.Resource;

import org.acra.ACRA;


public final class ReaderPagerController implements SliderAdapterListener, ArticleNavigationListener, ReaderHost, EpubFluidReaderListener {
	
	public ArticleCustomScrollingWebView articleWebView;
	
	Context context;
	
	View containerView;
	ArticleNavigationContainer navigationContainer;
	View pagerWrapper;
	
	AppPreferences readerSettings;
	private boolean actionBarTitleSupported;
	/**
	 * True only when the resource flag allows the fluid tiny mode and vertical scrolling is
	 * enabled in the preferences; it switches gestures from horizontal panel dragging to vertical
	 * scrolling.
	 */
	boolean fluidMode;
	
	BookManager book;
	
	protected ChapterStyler pageHtmlBuilder;
	Handler handler;
	private final float minPreviewAlpha = 0.3f;
	/**
	 * Guards the one-time view lookup in bindItemView, so later binds refresh settings but keep
	 * the same views and gesture detector.
	 */
	private boolean initialized = false;
	/**
	 * Receives page and rangy changes; setCallback keeps out duplicates.
	 */
	private final List<SliderSelectionListener> listeners = new ArrayList<SliderSelectionListener>();
	/**
	 * Spine index of the resource loaded or being loaded; -1 means none, which
	 * getCurrentPageNumber and getPageNumber treat as no visible content.
	 */
	private int currentResourceId = -1;
	View bookBackgroundOverlay;
		
	private int fontSizePercent = -1;
	private String fontFamily = null;
	/**
	 * Last page sent to ReadingTracker, so notifyPageChanged reports a page only when it differs
	 * from the previous report.
	 */
	private int lastPageNumber = -1;
	
	License license;
	
	private ViewGroup nightLoadingWheel;
	private ViewGroup loadingWheel;
	
	GestureDetectorCompat gestureDetector;
	/**
	 * Set by openNavigationPanel; both flags can be true at once, and onScroll then picks the
	 * panel from the drag direction.
	 */
	boolean previousPanelOpen = false;
	boolean nextPanelOpen = false;
	/**
	 * While true, the touch listener forwards raw events to the WebView instead of the gesture
	 * detector.
	 */
	boolean webViewTouchMode = false;
	
	/**
	 * Target position kept between a navigation request and reloadCurrentPage, which applies it
	 * once the page has loaded.
	 */
	private ReadingStateHolder readingState = null;
	
	@Override
	public final void bindItemView(Context context, View containerView, License license, NavigationSliderContainerVC sliderContainerVC) {
		this.context = context;
		this.license = license;
		this.book = BookManager.getInstance();
		this.handler = new Handler();
		this.containerView = containerView;
		
		this.readerSettings = new AppPreferences(context);
		boolean isVerticalScrollingEnabled = readerSettings.isVerticalScrollingEnabled();
		// Both values are read again on every bind, so a changed preference takes effect without
		// rebuilding the views.
		boolean fluidReaderTinyModeAllowed = this.context.getResources().getBoolean(R.bool.reader_epub_fluid_tiny_mode);
		actionBarTitleSupported = this.context.getResources().getBoolean(R.bool.reader_action_bar_title_supported);
		this.fluidMode = fluidReaderTinyModeAllowed && isVerticalScrollingEnabled;
		
		this.pageHtmlBuilder = new ChapterStyler(context);
		
		if (!initialized) {
			initialized = true;
			
			// Landscape passes 0 to setDisplayMode and any other orientation passes 1.
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				ReaderFragment.setDisplayMode(0);
			}
			else{
				ReaderFragment.setDisplayMode(1);
			}
			
			pagerWrapper = containerView.findViewById(R.id.PagerWrapper);
			
			articleWebView = (ArticleCustomScrollingWebView) containerView.findViewById(R.id.ArticleWebView);
			articleWebView.setupScrollPoller();
			articleWebView.setWebviewPagerListener(this);
									
			bookBackgroundOverlay = containerView.findViewById(R.id.BookBackgroundOverlayTweak);
			
			// Both loading wheels are looked up in the WebView's parent, not in containerView.
			ViewGroup parent = (ViewGroup) articleWebView.getParent();
			this.nightLoadingWheel = ((ViewGroup) parent.findViewById(R.id.main_loading_wheel_nightmode));
			this.loadingWheel = ((ViewGroup) parent.findViewById(R.id.main_loading_wheel));

			this.navigationContainer = ((ArticleNavigationContainer)containerView.findViewById(R.id.article_navigation_container));
			this.navigationContainer.setArticleNavigationListener(this);
			
			gestureDetector = new GestureDetectorCompat(context, new ScrollGestureListener());
		}

		// Used by onScrollEnd as the delay before the overlay is hidden.
		overlayHideDelay = DimensionUtils.getAnimationDurationMs();
	}
	
	private int overlayHideDelay;
	
	public final void setOverlayVisible(boolean visible) {		
		if (visible) {
			// show overlay, must have initialized 
			bookBackgroundOverlay.setBackgroundColor(ReaderBackground.getBackgroundColor(context, true));
			bookBackgroundOverlay.setVisibility(View.VISIBLE);
		}
		else {
			// hide overlay
			bookBackgroundOverlay.setVisibility(View.GONE);
		}
	}
	
	@Override
	public final int getCount() {
		return book.pageCount;
	}
	
	@Override
	public final License getLicense() {
		return license;
	}
	
	/**
	 * Decodes the resource bytes as UTF-8 and wraps them with the current font, font size, display
	 * mode and book-edge flags. The finally block closes the resource even when reading or
	 * building fails. isFirstPage and isLastPage read currentResourceId, so loadPage sets it
	 * before calling here.
	 */
	private String loadPageHtml(Resource resource) throws IOException {		
		try {
		String template = new String(resource.getData(), "UTF-8");
		return pageHtmlBuilder.buildPage(template, readerSettings.getFontFamily(), readerSettings.getFontSize(context.getResources().getInteger(R.integer.reader_epub_font_size_default)), readerSettings.getEpubDisplayMode(), isFirstPage(), isLastPage(), fluidMode);
		} finally {
		resource.close();
		}
	}
	
	/**
	 * Returns false without changing any state when no resource contains epubPageNumber. Otherwise
	 * it replaces readingState, and either applies it straight to the loaded page (same spine
	 * index and no force) or loads the resource, leaving the state for reloadCurrentPage.
	 */
	public final boolean goToPosition(int epubPageNumber, double percentPage, String rangyString, boolean forceReload) {
		EpubResource epubResource = book.findResourceByPage(epubPageNumber);
		if (epubResource != null) {
			readingState = new ReadingStateHolder();
			readingState.rangyString = rangyString;
			readingState.realPageNumber = epubPageNumber;
			readingState.secondaryProgressPercent = percentPage;
			
			if (epubResource.spineIndex == currentResourceId && !forceReload) {
				// Don't reload fragment, we are already here and force not set
				applyReadingState(readingState, true);
			}
			else {
				showPageWhenLaidOut(epubResource, forceReload);
			}
			
			return true;
		}
		else {
			// debug arguments, not logged
			Object[] debugArgs = {epubPageNumber};
			return false;
		}
	}
	
	/**
	 * Picks one way to position the page, in priority order: the -2.0 progress value passed
	 * through as -2, a rangy string, an anchor (empty means stay on the current page), else a page
	 * number and percent. Nothing happens when the state is null or its page is outside the book.
	 */
	private void applyReadingState(ReadingStateHolder setReadingState, boolean force) {
		if (setReadingState != null) {
			EpubResource epubResource = book.findResourceByPage(setReadingState.realPageNumber);
			if (epubResource == null) {
				// debug arguments, not logged
				Object[] debugArgs = {setReadingState.realPageNumber};
			}
			else {
				if (setReadingState.secondaryProgressPercent == -2.0) {
					articleWebView.scrollToPercent(-2, 0.0, 0, force);
				}
				else {
					if (setReadingState.rangyString != null) {
						updateProgress(epubResource);
					}
					else if (setReadingState.anchorString != null) {
						if ("".equals(setReadingState.anchorString)) {
							articleWebView.scrollToCurrentPage(force);
						}
						else {
							articleWebView.navigateToAnchor(setReadingState.anchorString);
						}
					}
					else {
						// Converts the book page to a one-based page inside the resource: page 12
						// in a resource starting at page 10 gives 3.
						int pageNumber = setReadingState.realPageNumber - epubResource.startPage + 1;
						articleWebView.scrollToPercent(pageNumber, setReadingState.secondaryProgressPercent, epubResource.getPageCount(), force);
					}
				}
			}
		}
	}

	/**
	 * Restores the rangy selection along with a rough percent through the resource. Example: page
	 * 12, start page 10, 8 pages gives 2, so 100*2/8 = 25. A page at or before the start, or a
	 * resource with no pages, gives 0 and avoids dividing by zero.
	 */
	private void updateProgress(EpubResource epubResource) {
		int pageNumber = readingState.realPageNumber - epubResource.startPage;
		
		final float percent;
		if (pageNumber <= 0 || epubResource.getPageCount() == 0) {
			percent = 0;
		}
		else {
			// The int cast drops the fraction, so 2 of 3 pages gives 66, not 66.67.
			percent = (int) (100.0 * pageNumber / epubResource.getPageCount());
		}
		
		articleWebView.restoreReadingState(readingState.rangyString, percent);
	}
	
	/**
	 * A null anchor becomes empty so applyReadingState still takes the anchor branch; the page is
	 * set to the resource's start page so the lookup there finds this same resource.
	 */
	private void openAnchor(EpubResource epubResource, String anchor) {
		readingState = new ReadingStateHolder();
		readingState.anchorString = (anchor == null) ? "" : anchor;
		readingState.realPageNumber = epubResource.startPage;
		
		if (currentResourceId == epubResource.spineIndex) {
			// Don't reload fragment, we are already here
			applyReadingState(readingState, true);
		}
		else {
			showPageWhenLaidOut(epubResource, false);	
		}
	} 
	
	@Override
	public final void refresh() {
		if (articleWebView != null) {
			boolean fluidTinyModeAllowed = context.getResources().getBoolean(R.bool.reader_epub_fluid_tiny_mode);
			// The scroll percent is taken before the mode switch below, so the reload returns to
			// the same relative spot.
			double percentPage = articleWebView.percentForScroll(articleWebView.getScrollX(), articleWebView.getScrollY());

			if (fluidMode != readerSettings.isVerticalScrollingEnabled() && fluidTinyModeAllowed) {
				fluidMode = readerSettings.isVerticalScrollingEnabled();
				articleWebView.setVerticalScrollingEnabled(fluidMode);
				// Any open panel and touch listener from the old mode are dropped before the
				// reload.
				resetNavigationState();
				articleWebView.updatePageNumber(articleWebView.getScrollX(), articleWebView.getScrollY());
			}
			
			// Forced so the page HTML is rebuilt with current settings even when the same resource
			// is shown.
			goToPosition(getCurrentPageNumber(), percentPage, null, true);
		}
	}
	
	private void showPageWhenLaidOut(final EpubResource epubResource, final boolean forceReload) {
		 // when the pager is created, all views still have size 0 and are not laid out
		if (articleWebView.getWidth() > 0) {
			// WebView is laid out
			loadPage(epubResource, forceReload);
		}
		else {
			// Orientation and book id are captured now so the listener can drop a load that no
			// longer matches the screen or the book once layout happens.
			final int orientation = context.getResources().getConfiguration().orientation;
			final String sourceId = book.document.bookId; 
			
			// attach an onGlobalLayoutListener to wait until the WebView gets a size 
			articleWebView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@SuppressLint("NewApi")
				@Override
				public final void onGlobalLayout() {
					// The listener is removed only once a book is present; while book.document is
					// null it stays attached and runs again on the next layout pass.
					if (book.document != null) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				            articleWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				        } else {
				        	articleWebView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				        }

						boolean webviewIsNull = (articleWebView == null);
						boolean orientationChanged = (context.getResources().getConfiguration().orientation != orientation);
						boolean sourceChanged = (!sourceId.equals(book.document.bookId));
						
						if (webviewIsNull || orientationChanged || sourceChanged) {
							// Stop loading sequence; debug arguments, not logged
							Object[] debugArgs = {webviewIsNull, orientationChanged, sourceChanged};
							return;
						}							
						
						loadPage(epubResource, forceReload);
					}
				}
			});
		}
	}
	
	private void loadPage(EpubResource epubResource, boolean force) {
		if (epubResource != null && (epubResource.spineIndex != currentResourceId || force)) {
			Resource resource = ResourceLoader.loadResource(context, book, epubResource);
			// The index is recorded before the HTML is built or posted, so isFirstPage and
			// isLastPage inside loadPageHtml already refer to this resource. A second non-forced
			// call for the same index is also ignored while this load is still pending. The
			// previous index is restored when building the HTML throws.
			final int previousResourceId = currentResourceId;
			// Any IOException here is reported silently through ACRA and the old index is
			// restored, so a later non-forced request for this resource can still load it.
			currentResourceId = epubResource.spineIndex;
			
			try {
				final String html = loadPageHtml(resource);
	
				// Posted with a 25 ms delay; the run is skipped if the WebView was destroyed
				// meanwhile. Overlay and loading wheel stay up until reloadCurrentPage or the
				// delayed task in onScrollEnd hides them.
				handler.postDelayed(new Runnable() {
					
					@Override
					public final void run() {
						if (!articleWebView.isDestroyed()) {
							setOverlayVisible(true);
							showLoading();
							
							// The base URL is the content provider authority, so relative links in
							// the chapter resolve through it; the license uid is passed as the
							// history URL.
							articleWebView.loadDataWithBaseURL(EpubContentProvider.authority, html, "application/xhtml+xml", "UTF-8", license.getUid());
							updateTitle();
						}
					}
				}, 25);	
			} 
			catch (IOException e) {
				currentResourceId = previousResourceId;
				ACRA.getErrorReporter().handleSilentException(e);
			} 
		}
	}
	
	@Override
	public final void setCallback(SliderSelectionListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}
	
	private void notifyPageChanged(int epubPageNumber) {
		// In paged mode any open navigation panel is reset on each page change; fluid mode keeps
		// it.
		if (!fluidMode) {
			resetNavigationState();
		}
			
		// Tracking uses getPageNumber, which counts in the PDF page numbering, while listeners
		// below get the EPUB page number; both are shifted down by one.
		int realPageNumber = getPageNumber() - 1;
		
		if (lastPageNumber != realPageNumber) {
			lastPageNumber = realPageNumber;
			ReadingTracker.trackTwoPageZoomedInGotoPage(license, AccountManager.getUser(context).getUid(), realPageNumber);
		}
		
		for (SliderSelectionListener listener : listeners) {
			listener.onPositionSelected(epubPageNumber - 1);
		}
	}
	
	/**
	 * Maps a percent through the loaded resource to a book page by flooring: start page 10 with 8
	 * pages at 37.5% gives 10 + floor(3.0) = 13. Returns -1 when no resource is loaded, and
	 * callers then skip notification.
	 */
	private int pageNumberForPercent(double percentPage) {
		EpubResource epubResource = book.findBySpineIndex(currentResourceId);
		if (epubResource != null) {
			return epubResource.startPage + (int) (Math.floor(percentPage * epubResource.getPageCount() / 100));
		}
		else {
			return -1;
		}
	}
	
	@Override
	public final void onProgressChanged(double percent) {		
		// Skipped once the activity is finishing; context is assumed to be a ContentActivity.
		if (context != null && !((ContentActivity)context).isFinishing()) {
			int epubPageNumber = pageNumberForPercent(percent);
			if (epubPageNumber >= 0) {
				notifyPageChanged(epubPageNumber);
			}
		}
	}

	@Override
	public final void onRangyChanged(String rangyString) {
		for (SliderSelectionListener listener : listeners) {
			listener.onNameChanged(rangyString);
		}
	}
	
	@Override
	public final void onSeekPercent(double percent) {
		int epubPageNumber = pageNumberForPercent(percent);
		if (epubPageNumber >= 0) {
			notifyPageChanged(epubPageNumber);
		}
	}
	
	@Override
	public final void reloadCurrentPage() {
		// Hides the loading UI, re-enables touch and applies the stored readingState without
		// forcing.
		if (articleWebView != null) {
			hideLoading();
			setOverlayVisible(false);
			articleWebView.setTouchEnabled(true);
			
			applyReadingState(readingState, false);
		}

		if (navigationContainer != null) { 
			// The navigation container is refreshed for the current resource and parked at the
			// pager's width, just off the right edge.
			navigationContainer.showArticleNavigation(book.findBySpineIndex(currentResourceId));
			navigationContainer.setX(pagerWrapper.getWidth());

			if (articleWebView != null) {
				articleWebView.updatePageNumber(articleWebView.getScrollX(), articleWebView.getScrollY());
			}
		}
	}
	
	@Override
	public final void onScrollEnd(double percent) {
		// hide load overlay when the chapter is loaded AND the right scroll position is set 		
		handler.postDelayed(new Runnable() {
			
			@Override
			public final void run() {
				if (!articleWebView.isDestroyed()) {
					if (bookBackgroundOverlay != null) {
						hideLoading();
						setOverlayVisible(false);
					}
				}
			}
		}, overlayHideDelay);
		
		int epubPageNumber = pageNumberForPercent(percent);
		if (epubPageNumber >= 0) {
			notifyPageChanged(epubPageNumber);
		}
	}
	
	public final void showLoading() {
		if (nightLoadingWheel != null && loadingWheel != null){
			// Both wheels are hidden first so only one is visible; display mode 1 selects the
			// nightLoadingWheel.
			hideLoading();
			if (readerSettings.getEpubDisplayMode() == 1){
				nightLoadingWheel.setVisibility(View.VISIBLE);
				ViewAnimations.setFrameAnimationRunning(nightLoadingWheel.findViewById(R.id.progress_animation), true);
			}
			else{
				loadingWheel.setVisibility(View.VISIBLE);
				ViewAnimations.setFrameAnimationRunning(loadingWheel.findViewById(R.id.progress_animation), true);
			}
		}
	}
	
	public final void hideLoading() {
		if (loadingWheel != null){ 
			loadingWheel.setVisibility(View.GONE);
			ViewAnimations.setFrameAnimationRunning(loadingWheel.findViewById(R.id.progress_animation), false);
		}
		if (nightLoadingWheel != null){ 
			nightLoadingWheel.setVisibility(View.GONE);
			ViewAnimations.setFrameAnimationRunning(nightLoadingWheel.findViewById(R.id.progress_animation), false);
		}
	}
	
	@Override
	public final void goToAdjacentPage(boolean goingToPreviousPage) {
		// Does nothing at the first resource when going back or at the last resource when going
		// forward.
		if ((goingToPreviousPage && !isFirstPage()) || (!goingToPreviousPage && !isLastPage())) {
			// Start panning the previous/next webview if not on edge of book
			openNavigationPanel(goingToPreviousPage);
		}
	}
	
	@Override
	public final void onPageTurnStarted(boolean goingToPreviousPage) {
		// Same edge check as goToAdjacentPage, but also animates the panel fully open.
		if ((goingToPreviousPage && !isFirstPage()) || (!goingToPreviousPage && !isLastPage())) {
			openNavigationPanel(goingToPreviousPage);
			snapNavigation(goingToPreviousPage);
		}
	}
	
	private void openNavigationPanel(boolean goingToPreviousPage) {
		if (navigationContainer != null) {
			// WebView touch is turned off while the panel is up; touches go to touchListener,
			// which resetNavigationState removes again.
			articleWebView.setTouchEnabled(false);
			
			if (goingToPreviousPage) {
				previousPanelOpen = true;
				navigationContainer.showPreviousArticles();
			}
			else {
				nextPanelOpen = true;
				navigationContainer.showNextArticles();
			}

			containerView.setOnTouchListener(touchListener);
		}
	}
	
	final float getEdgeThreshold() {
		// Integer division runs before the float conversion: a 1003 px container gives 250.
		return containerView.getWidth() / 4;
	}
	
	/**
	 * Chooses where a dragged page comes to rest from its x offset. With a 400 px panel and a 1000
	 * px container (threshold 250): beyond 650 px either way opens the adjacent article, within
	 * 200 px slides back, and in between snaps the panel open. A positive offset means the
	 * previous-side panel.
	 */
	final void settleNavigation() {
		if (pagerWrapper.getX() > 0) {
			if (pagerWrapper.getX() > navigationContainer.getWidth() + getEdgeThreshold()) {
				navigationContainer.openAdjacentArticle(false);
			}
			else if (pagerWrapper.getX() < navigationContainer.getWidth() / 2) {
				slideNavigation(true);
			}
			else {
				snapNavigation(true);
			}
		}
		else {
			if (pagerWrapper.getX() < - (navigationContainer.getWidth() + getEdgeThreshold())) {
				navigationContainer.openAdjacentArticle(true);
			}
			else if (pagerWrapper.getX() < - navigationContainer.getWidth() / 2) {
				snapNavigation(false);
			}
			else {
				slideNavigation(true);
			}
		}
	}
	
	/**
	 * Clears the panel flags on both the container and this class and hands touch back to the
	 * WebView.
	 */
	private void resetNavigationState() {
		navigationContainer.setHasNavigationBeenVisible(false);
		navigationContainer.setIsNavigationOpened(false);
		
		previousPanelOpen = false;
		nextPanelOpen = false;
		
		articleWebView.setTouchEnabled(true);
		containerView.setOnTouchListener(null);
	}
	
	/**
	 * Resets the views at once rather than animating, and clears webViewTouchMode so later touches
	 * go to the gesture detector again.
	 */
	final void closeNavigation() {
		slideNavigation(false);
		articleWebView.setTouchEnabled(true);
		containerView.requestLayout();
		navigationContainer.setHasNavigationBeenVisible(false);
		navigationContainer.setIsNavigationOpened(false);
		
		webViewTouchMode = false;
	}
	
	final void slideNavigation(boolean slideOpen) {
		// The panel's hidden spot depends on which side the page is on: off the left edge at minus
		// its width, or off the right edge at the pager's width.
		int pw = (pagerWrapper.getX() >= 0) ? -navigationContainer.getWidth() : pagerWrapper.getWidth();
		
		if (slideOpen) {
			// Animate back
			navigationContainer.animate().translationX(pw).start();
			pagerWrapper.animate().translationX(0).alpha(1).start();
		}
		else {
			// Reset immediately
			pagerWrapper.setTranslationX(0);
			pagerWrapper.setAlpha(1);
			navigationContainer.setTranslationX(pw);
		}
		
		// Both branches mark navigation closed; only slideOpen decides between animating and
		// jumping.
		navigationContainer.setPreviewAlpha(1, slideOpen);
		navigationContainer.setIsNavigationOpened(false);
	}
	
	/**
	 * Animates the previous page screen and the previous/next page button
	 * panel to their open state
	 */
	final void snapNavigation(boolean previousPage) {
		// pw is the page's target offset and npw the panel's: previous moves the page right by the
		// panel width and puts the panel at 0; next moves the page left and puts the panel flush
		// with the right edge.
		int pw;
		int npw;
		
		if (previousPage) {
			pw = navigationContainer.getWidth();
			npw = 0;
			if (navigationContainer.getX() > pagerWrapper.getX()) {
				// Correct panel offset if coming from closed state
				navigationContainer.setX(- navigationContainer.getWidth());
			}
		}
		else {
			pw = - navigationContainer.getWidth();
			npw = pagerWrapper.getWidth() - navigationContainer.getWidth();
			if (navigationContainer.getX() < 0) {
				navigationContainer.setX(pagerWrapper.getWidth());
			}
		}
		
		// In fluid mode the panel's contents are chosen here, since onScroll does not do it in
		// that mode.
		if (fluidMode) {
			if (previousPage){
				navigationContainer.showPreviousArticles();
			}
			else{
				navigationContainer.showNextArticles();
			}
		}
		
		navigationContainer.animate().translationX(npw).start();
		navigationContainer.setPreviewAlpha(1, true);
		// The page is faded to minPreviewAlpha while pushed aside.
		pagerWrapper.animate().translationX(pw).alpha(minPreviewAlpha).start();
		
		navigationContainer.setHasNavigationBeenVisible(true);
		navigationContainer.setIsNavigationOpened(true);
		
		webViewTouchMode = false;
	}
	
	@Override
	public final void navigateToHref(String resourceHref) {
		// Strips the content provider authority so what is left matches the book's resource hrefs.
		resourceHref = resourceHref.replaceFirst(EpubContentProvider.authority, "");
		
		String resourceMapHref = null;
		
		// Only the part before the first '#' is used to find the resource, while the full href is
		// passed on to keep the anchor: "ch2.xhtml#sec3" looks up "ch2.xhtml".
		if (resourceHref.contains("#")) {
			int anchorIndex = resourceHref.indexOf("#");
			resourceMapHref = resourceHref.substring(0, anchorIndex);
		}
		else {
			resourceMapHref = resourceHref;
		}
	
		navigateToFragment(resourceHref, resourceMapHref);
	}
	
	/**
	 * The anchor keeps its '#' and comes from the last one, so "ch2.xhtml#sec3" gives "#sec3"; no
	 * '#' gives an empty anchor, which stays on the resource's current position. An unknown href
	 * only shows a snackbar.
	 */
	private void navigateToFragment(String targetHref, String readingStateHref) {
		EpubResource epubResource = book.findByHref(readingStateHref);
		
		if (epubResource != null) {
			// Format inner resource reference into a valid anchor
			String anchor = null;
			int fragmentIndex = targetHref.lastIndexOf("#");
			
			if (fragmentIndex >= 0) {
				anchor = targetHref.substring(fragmentIndex);
			}
			else {
				anchor = "";
			}
			
			openAnchor(epubResource, anchor);	
		}
		else {
			ManualLauncher.showSnackbarShort(articleWebView, R.string.toc_reference_not_found);
		}
	}
	
	/**
	 * Same anchor handling as navigateToFragment, but the resource is found by its id instead of
	 * its href.
	 */
	public final void navigateToReference(String targetHref, String resourceId) {
		EpubResource epubResource = book.findByResourceId(resourceId);
		
		if (epubResource != null) {
			// Format inner resource reference into a valid anchor
			String anchor = null;
			int fragmentIndex = targetHref.lastIndexOf("#");
			
			if (fragmentIndex >= 0) {
				anchor = targetHref.substring(fragmentIndex);
			}
			else {
				anchor = "";
			}
			
			openAnchor(epubResource, anchor);	
		}
		else {
			ManualLauncher.showSnackbarShort(articleWebView, R.string.toc_reference_not_found);
		}
	}
	
	/**
	 * Filled by goToPosition or openAnchor; applyReadingState reads the fields in a fixed
	 * priority, so at most one positioning branch runs.
	 */
	final class ReadingStateHolder {
		
		@Override
		public final String toString() {
			return "SetReadingStateHolder [rangyString=" + rangyString
					+ ", anchorString=" + anchorString + ", realPageNumber="
					+ realPageNumber + ", secondaryProgressPercent="
					+ secondaryProgressPercent + "]";
		}
		
		String rangyString;
		String anchorString;
		int realPageNumber;
		double secondaryProgressPercent;
	}

	final class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public final boolean onDown(MotionEvent e) {
			// Returning true from onDown is needed for the detector to deliver later scroll, tap
			// and fling events.
			webViewTouchMode = false;
			return true;
		}
		
		@Override
		public final boolean onSingleTapUp(MotionEvent e) {
			return ((ContentActivity)context).toggleToolbar();
		}
		
		@Override
		public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			super.onScroll(e1, e2, distanceX, distanceY);
			
			// distanceX is the change since the last event, so subtracting it moves the page along
			// with the finger.
			float pageX = pagerWrapper.getX() - distanceX;
			// The panel follows the page: on the left side it sits just left of the page, on the
			// right side just after it.
			float previewX = (pageX > 0) ?  pageX - navigationContainer.getWidth() : pagerWrapper.getWidth() + pageX;
			
			if (previousPanelOpen && nextPanelOpen) {
				if (pageX > 0) {
					navigationContainer.showPreviousArticles();
				}
				else {
					navigationContainer.showNextArticles();
				}
			}
			else if ((nextPanelOpen && pageX > 0) || (previousPanelOpen && pageX < 0)) {
				if (navigationContainer.navigationVisibleBefore) {
					closeNavigation();
					return true;
				}
				else {
					webViewTouchMode = true;
					articleWebView.setTouchEnabled(true);
					articleWebView.dispatchTouchEvent(e1);
					return articleWebView.dispatchTouchEvent(e2);
				}
			}
			
			if (!fluidMode) {
				navigationContainer.setHasNavigationBeenVisible(true);
				
				updatePreviewAlpha(pageX);
	
				pagerWrapper.setTranslationX(pageX);
				navigationContainer.setTranslationX(previewX);
			}
			else {
				// Fluid mode scrolls the WebView vertically instead, clamped to between 0 and
				// content height minus view height.
				int scrollY = (int) (articleWebView.getScrollY() + distanceY);
				if (scrollY > articleWebView.getContentHeightDefault() - articleWebView.getHeight()) {
					scrollY = articleWebView.getContentHeightDefault() - articleWebView.getHeight();
				}
				else if (scrollY < 0) {
					scrollY = 0;
				}
				
				articleWebView.scrollTo(0, scrollY);
			}
			
			return true;
		}
		
		/**
		 * Fades the page as the panel comes in and fades the panel once dragged past it. With a
		 * 400 px panel: pageX 100 gives diff 300 and page alpha 0.3 + 0.7*0.75 = 0.825; pageX 500
		 * gives diff -100 and panel alpha (-200+400)/400 = 0.5, floored at 0 from pageX 600 on.
		 */
		private void updatePreviewAlpha(float pageX) {
			int diffScreen = navigationContainer.getWidth() - (int) Math.abs(pageX);
			
			final float previewAlpha;
			final float pageAlpha;
			
			if (diffScreen < 0) {
				// still negative, grow preview alpha back to normal
				previewAlpha = Math.max(0, (float) (2 * diffScreen + navigationContainer.getWidth()) / (float) navigationContainer.getWidth());  
				pageAlpha = minPreviewAlpha;
			}
			else{
				pageAlpha = minPreviewAlpha + (1 - minPreviewAlpha) * ((float) diffScreen / (float) navigationContainer.getWidth());
				previewAlpha = 1;
			}

			pagerWrapper.setAlpha(pageAlpha);
			navigationContainer.setPreviewAlpha(previewAlpha, false);
		}

		@Override
		public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// In fluid mode, flings under 100 px sideways or with more vertical than horizontal
			// travel are ignored so vertical scrolling is not read as navigation.
			if (fluidMode && 
					(Math.abs(e1.getX() - e2.getX()) < 100 || Math.abs(e1.getX() - e2.getX()) < Math.abs(e1.getY() - e2.getY()))
			) {
				// short or mostly vertical fling in fluid mode: no navigation
			}
			else {
				boolean leftToRight = (velocityX > 0);
				
				// A fling opens the adjacent article only when the panel is already open and
				// pushed at least a quarter of the container past its edge on the fling side; a
				// fling back toward the page slides it closed, and any other fling snaps open in
				// its direction.
				boolean opensLeft = (leftToRight && navigationContainer.getX() >= getEdgeThreshold() && navigationContainer.getX() < pagerWrapper.getX());
				boolean opensRight = (!leftToRight && navigationContainer.getX() + navigationContainer.getWidth() <= containerView.getWidth() - getEdgeThreshold() && navigationContainer.getX() > pagerWrapper.getX()); 
				
				if (navigationContainer.navigationOpened && (opensLeft || opensRight)) {
					// Opens next/previous article
					navigationContainer.openAdjacentArticle(!leftToRight);
				}
				else if (navigationContainer.navigationOpened && ((leftToRight && pagerWrapper.getX() < navigationContainer.getX()) || (!leftToRight && navigationContainer.getX() < pagerWrapper.getX()))) {
					slideNavigation(true);
				}
				else {
					snapNavigation(leftToRight);
				}
			}
			
			// Every fling is reported as consumed, so touchListener does not also settle on
			// ACTION_UP.
			return true;
		}
	}
	
	/**
	 * Installed by openNavigationPanel. On ACTION_UP a WebView-forwarded gesture closes the panel,
	 * and a gesture the detector did not consume is settled by position.
	 */
	private final View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public final boolean onTouch(View v, MotionEvent event) {
			
			boolean consumed;
			if (webViewTouchMode) {
				consumed = articleWebView.dispatchTouchEvent(event);
				if (event.getAction() == MotionEvent.ACTION_UP) {
					closeNavigation();
				}
			}
			else {
				consumed = gestureDetector.onTouchEvent(event);
				if (event.getAction() == MotionEvent.ACTION_UP && !consumed) {
					settleNavigation();
				}
			}
				
			return consumed;
		}
		
	};
	
	/**
	 * Defaults to 1 with no loaded resource, but returns -1 when the loaded index is missing from
	 * the book.
	 */
	public final int getCurrentPageNumber() {
		int pageNumber = 1; // default when no Epub content is visible
		
		if (articleWebView != null && currentResourceId != -1) {
			double percentPage = articleWebView.percentForScroll(articleWebView.getScrollX(), articleWebView.getScrollY());
			pageNumber = pageNumberForPercent(percentPage);
		}
		return pageNumber;
	}
	
	/**
	 * Same scheme as pageNumberForPercent but counted in the resource's PDF pages from
	 * startPdfPage; -1 when the index is not in the book.
	 */
	public final int getPageNumber() {
		int pageNumber = -1;
		
		if (articleWebView != null && currentResourceId != -1) {
			double percentPage = articleWebView.percentForScroll(articleWebView.getScrollX(), articleWebView.getScrollY());
			EpubResource epubResource = book.findBySpineIndex(currentResourceId);
			
			if (epubResource != null) {
				int pdfPageProgress = (int) Math.floor(percentPage * epubResource.getPdfPageCount() / 100);
				pageNumber = epubResource.startPdfPage + pdfPageProgress;
			}
		}
		else {
			pageNumber = 1;
		}

		return pageNumber;
	}

	@Override
	public final int getCurrentPage() {
		return fontSizePercent;
	}
	
	@Override
	public final void goToPage(int fontSizePercent, boolean flagHasChanged) {
		// The previous value is kept so the WebView can rescale from it; before any call it is -1,
		// and the resource default is used instead.
		final int previousFontSizePercent = this.fontSizePercent;
		this.fontSizePercent = fontSizePercent;
		
		// Integer arithmetic on a 16 dp base: 125 gives 20 dp, and 110 gives 17 dp after
		// truncation.
		int fontSizeDp = fontSizePercent * 16 / 100;
		int fontSizePixels = (int) DimensionUtils.dpToPixels(context, fontSizeDp);
		articleWebView.getSettings().setDefaultFontSize(fontSizePixels);
		
		if (articleWebView != null && flagHasChanged) {
			int oldPercent = (previousFontSizePercent <= 0) ? articleWebView.getResources().getInteger(R.integer.reader_epub_font_size_default) : previousFontSizePercent;
			articleWebView.onViewportChanged(oldPercent, fontSizePercent);
		}
	}
	
	@Override
	public final String getCurrentHref() {
		return fontFamily;
	}
	
	@Override
	public final void goToHref(String fontFamily, boolean flagHasChanged) {
		this.fontFamily = fontFamily;
		
		if (articleWebView != null && flagHasChanged) {
			articleWebView.onContentReady(fontFamily);
		}
	}
	
	@Override
	public final boolean isFirstPage() {
		// Only spine index 0 counts as first; currentResourceId -1 is neither first nor last.
		return currentResourceId == 0;
	}
	
	@Override
	public final boolean isLastPage() {
		// Last means the resource ends on the book's final page; false when no resource is loaded.
		EpubResource epubResource = book.findBySpineIndex(currentResourceId);
		return (epubResource != null) && (epubResource.endPage == book.pageCount);
	}

	@Override
	public final void updateBackground(boolean rebuildHtml) {
		// Only shows or hides the overlay; no HTML is rebuilt here.
		setOverlayVisible(rebuildHtml);
	}
	
	@Override
	public final void setSwipeEnabled(boolean enabled) {
		if (articleWebView != null) {
			articleWebView.pagePrevious(enabled);
		}
	}
	
	@Override
	public final void setLoading(boolean isLoading) {
		if (articleWebView != null) {
			articleWebView.pageNext(isLoading);
		}
	}
	
	@Override
	public final void onArticleSelected(EpubResource epubResource) {
		// Loads without forcing, so selecting the loaded resource again only resets the panel and
		// scrolls to the top.
		showPageWhenLaidOut(epubResource, false);
		setOverlayVisible(true);
		closeNavigation();
		
		previousPanelOpen = false;
		nextPanelOpen = false;
		
		articleWebView.scrollTo(0, 0);
	}
	
	final void updateTitle() {
		// The title is set only when the resource flag allows it and the context is an Activity.
		if (actionBarTitleSupported && context instanceof Activity) {
			((Activity) context).setTitle(getCurrentTitle());
		}
	}
	
	private String getCurrentTitle() {
		EpubResource epubResource = book.findBySpineIndex(currentResourceId);
		// Null when no resource is loaded or the index is not in the book.
		return (epubResource != null) ? epubResource.title : null;
	}
	
}
