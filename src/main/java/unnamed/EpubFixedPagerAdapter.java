/*
 * Supplies a ViewPager with one WebView per fixed-layout position and fills each with spread HTML
 * built off the main thread. instantiateItem reuses a parked WebView or creates and configures
 * one, records it in a position-keyed cache of weak references, and submits a PageLoader to a
 * thread pool. The loader builds the HTML through SpreadPageRenderer and posts it through the
 * handler to loadPageContent, which writes into whatever WebView the cache holds for that position
 * at that moment. destroyItem blanks a view and parks it for reuse, PageWebViewClient turns
 * in-book XHTML links into listener navigation, and releaseAll shuts the pool and destroys every
 * WebView.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.reader.document.YMPage;
import com.prirelix.tablisto.reader.epub.EpubContentProvider;
import com.prirelix.tablisto.reader.epub.fixed.EpubFixedWebView;
import com.prirelix.tablisto.reader.epub.fixed.ReaderEpubFixedFragment;
import com.prirelix.tablisto.reader.navigationslider.NavigationSliderContainerVC;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.siegmann.epublib.domain.MediaType;
import nl.siegmann.epublib.service.MediatypeService;

import org.acra.ACRA;

public final class EpubFixedPagerAdapter extends PagerAdapter
		implements ViewPager.OnPageChangeListener, SliderAdapterListener,
		ReaderHost {
	/**
	 * Bound to the looper of the thread that constructs the adapter; PageLoader posts its results
	 * through it so the WebView is only touched on that thread, never on a pool thread.
	 */
	final Handler handler = new Handler();
	public PageEventListener listener;
	/**
	 * Format template for buildPageHtml, read lazily by a PageLoader that finds it still null;
	 * several loaders running together may each read it.
	 */
	protected String containerHtml;
	/**
	 * Set once by measureViewport on the first instantiateItem and reused for every page built
	 * afterwards.
	 */
	Point viewportSize;

	final Context context;
	private final License license;
	private final ExecutorService executor;

	/**
	 * Keys are pager positions whose views are attached; the weak references mean this map alone
	 * does not keep a WebView alive, so every lookup checks get() for null.
	 */
	private final SparseArray<WeakReference<EpubFixedWebView>> webViewCache = new SparseArray<WeakReference<EpubFixedWebView>>();
	// WebView kept from destroyItem for reuse by the next instantiateItem
	private EpubFixedWebView currentWebView;
	/**
	 * -1 means not read yet; getCount copies BookManager's pageCount once, so a later change to
	 * that count is not seen by the pager.
	 */
	private int itemCount = -1;

	public EpubFixedPagerAdapter(final Context context, final License license) {
		this.context = context;
		this.license = license;
		// Up to five pages build at once and finish in any order, which is why every result is
		// routed back by position rather than by submission order.
		executor = Executors.newFixedThreadPool(5);
	}

	@Override
	public final void bindItemView(final Context context, final View view,
			final License license, final NavigationSliderContainerVC container) {
	}

	@Override
	public final License getLicense() {
		return license;
	}

	@Override
	public final void goToPage(final int page, final boolean animated) {
	}

	@Override
	public final int getCurrentPage() {
		return 0;
	}

	@Override
	public final String getCurrentHref() {
		return null;
	}

	@Override
	public final void goToHref(final String href, final boolean animated) {
	}

	/**
	 * Maps a position to a spread index through BookManager, passing true as its second argument.
	 */
	public static int getSpreadIndex(final int position) {
		return BookManager.getInstance().getPageNumber(position, true);
	}

	@Override
	public final void setCallback(final SliderSelectionListener p) {
	}

	@Override
	public final void refresh() {
	}

	@Override
	public final int getCount() {
		if (itemCount < 0) {
			itemCount = BookManager.getInstance().pageCount;
		}

		return itemCount;
	}

	@Override
	public final boolean isViewFromObject(final View view, final Object obj) {
		// The WebView returned by instantiateItem is itself the key object, so identity comparison
		// is enough.
		return view == obj;
	}

	private void measureViewport(final Activity activity) {
		final Rect rectgle = new Rect();
		final Window window = activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		final int statusBarHeight = rectgle.top; // status bar height

		final Display display = activity.getWindowManager().getDefaultDisplay();
		final Point size = new Point();
		display.getSize(size);

		// Usable height drops the top of the visible frame; a 1080x1920 display whose visible
		// frame starts at 63px gives a 1080x1857 viewport.
		viewportSize = new Point(size.x, size.y - statusBarHeight);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public final Object instantiateItem(final ViewGroup container,
			final int position) {
		EpubFixedWebView wv;

		if (viewportSize == null) {
			// The context must be an Activity at this point, otherwise the cast throws
			// ClassCastException.
			measureViewport((Activity) context);
		}

		BookManager.getInstance();

		// When the handler belongs to this same thread, the posted result cannot run before this
		// method returns, so the cache entry put below already exists when loadPageContent looks
		// for it.
		loadContentAsync(position);

		// A parked view keeps its settings and client from creation and was reset to about:blank
		// in destroyItem.
		if (currentWebView != null) {
			wv = currentWebView;
			currentWebView = null;
		} else {
			wv = new EpubFixedWebView(container.getContext(), listener);
			wv.setWebViewClient(new PageWebViewClient());

			final WebSettings mWebSettings = wv.getSettings();
			mWebSettings.setJavaScriptEnabled(true);
			mWebSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);

			mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
			// Wide viewport plus overview mode let the page's own viewport scale decide the
			// initial zoom; zoom stays pinch-only because the on-screen controls are hidden.
			mWebSettings.setUseWideViewPort(true);
			mWebSettings.setLoadWithOverviewMode(true);

			mWebSettings.setSupportZoom(true);
			mWebSettings.setBuiltInZoomControls(true);
			mWebSettings.setDisplayZoomControls(false);

			// These two setters only exist from API 16, hence the version guard.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mWebSettings.setAllowFileAccessFromFileURLs(false);
				mWebSettings.setAllowUniversalAccessFromFileURLs(false);
			}

			wv.setBackgroundColor(Color.WHITE);

			wv.loadUrl("about:blank");
		}

		final WeakReference<EpubFixedWebView> rf = new WeakReference<EpubFixedWebView>(wv);
		// put replaces any earlier entry for the same position.
		webViewCache.put(position, rf);
		container.addView(wv);

		// The container must be the ViewPager itself; only the current item is marked selected
		// here, while focusPage handles later changes of selection.
		if (position == ((ViewPager) container).getCurrentItem()) {
			wv.setPageSelected(ReaderEpubFixedFragment.hasMediaOverlay(position));
		}

		return wv;
	}

	@Override
	public final void destroyItem(final ViewGroup container, final int position,
			final Object o) {
		// Positions no longer in the cache, for example after releaseAll, are ignored; otherwise
		// the view is blanked and parked, and any view parked earlier is destroyed first, so at
		// most one spare WebView is kept.
		if (webViewCache.get(position) != null) {
			final EpubFixedWebView wv = (EpubFixedWebView) o;
			wv.stopLoading();

			wv.clearView();
			wv.loadUrl("about:blank");

			if (currentWebView != null) {
				destroyWebView(null, currentWebView);
			}

			currentWebView = wv;
			container.removeView(wv);
			webViewCache.remove(position);
		}
	}

	@Override
	public final void setSwipeEnabled(boolean enabled) {
		if (listener != null)
			listener.onPreviousSpread();
	}

	@Override
	public final void setLoading(boolean loading) {
		if (listener != null) {
			listener.onNextSpread();
		}
	}

	public final void releaseAll(final ViewGroup container) {
		// Shutting the pool first makes loadContentAsync skip new work; tasks already queued still
		// run, but their posted loads find no cache entry and do nothing.
		executor.shutdown();

		// Keys are copied before removal because removing from a SparseArray while walking it by
		// index would shift the remaining keys.
		final int[] positions = new int[webViewCache.size()];

		for (int i = 0; i < webViewCache.size(); i++) {
			final int position = webViewCache.keyAt(i);
			positions[i] = position;
		}

		for (final int position : positions) {
			final WeakReference<EpubFixedWebView> rf = webViewCache.get(position);
			final EpubFixedWebView wv = rf.get();

			if (wv != null) {
				destroyWebView(container, wv);
			}

			rf.clear();
			webViewCache.remove(position);
		}

		if (currentWebView != null) {
			destroyWebView(container, currentWebView);
			currentWebView = null;
		}
	}

	/**
	 * Resets zoom on every live cached page except the one at position.
	 */
	public final void zoomOutOthers(final int position) {
		for (int i = 0; i < webViewCache.size(); i++) {
			final int key = webViewCache.keyAt(i);

			if (key != position) {
				final WeakReference<EpubFixedWebView> weakWebView = webViewCache.get(key);

				if (weakWebView != null && weakWebView.get() != null) {
					final EpubFixedWebView wv = weakWebView.get();
					wv.zoomOutFully();
				}
			}
		}
	}

	/**
	 * All other live pages are unselected before the target is selected, so at most one cached
	 * page ends up selected by this call.
	 */
	public final void focusPage(final int position) {
		for (int i = 0; i < webViewCache.size(); i++) {
			final int key = webViewCache.keyAt(i);

			if (key != position) {
				final WeakReference<EpubFixedWebView> weakWebView = webViewCache.get(key);

				if (weakWebView != null && weakWebView.get() != null) {
					final WebView wv = weakWebView.get();
					((EpubFixedWebView) wv).setPageUnselected();
				}
			}
		}

		final WeakReference<EpubFixedWebView> weakWebView = webViewCache.get(position);

		if (weakWebView != null && weakWebView.get() != null) {
			final EpubFixedWebView wv = weakWebView.get();
			wv.setPageSelected(ReaderEpubFixedFragment.hasMediaOverlay(position));
		}
	}

	/**
	 * Does nothing when no live WebView is cached for the position; the same holds for resumeAt.
	 */
	public final void pauseAt(int position) {
		final WeakReference<EpubFixedWebView> weakWebView = webViewCache.get(position);

		if (weakWebView != null && weakWebView.get() != null) {
			weakWebView.get().toggleReadAloud();
		}
	}

	public final void resumeAt(int position) {
		final WeakReference<EpubFixedWebView> weakWebView = webViewCache.get(position);

		if (weakWebView != null && weakWebView.get() != null) {
			weakWebView.get().onAudioPlaybackEnded();
		}
	}

	/**
	 * Loading is stopped and both clients detached before destroy(); container is null when the
	 * view was already removed from its parent, as with the parked view.
	 */
	private static void destroyWebView(final ViewGroup container, final EpubFixedWebView wv) {
		wv.stopLoading();

		wv.setWebChromeClient(null);
		wv.setWebViewClient(null);
		wv.destroy();

		if (container != null) {
			container.removeView(wv);
		}
	}

	// Loads the built page content into the WebView shown at the given position
	final void loadPageContent(int position, String pageBody) {
		final WeakReference<EpubFixedWebView> weakWebView = webViewCache.get(position);

		if (weakWebView != null && weakWebView.get() != null) {
			EpubFixedWebView webView = weakWebView.get();
			// With position 7 the history URL is position-7; PageWebViewClient parses a position-
			// prefix from view.getUrl() to recover the position.
			String Uri = "position-" + String.valueOf(position);

			webView.loadDataWithBaseURL(EpubContentProvider.authority, pageBody, "application/xhtml+xml",
					"UTF-8", Uri);
			webView.setBackgroundColor(Color.WHITE);
		}

	}

	private void loadContentAsync(final int position) {
		// After releaseAll the pool is shut down and submit would throw
		// RejectedExecutionException, so the request is dropped instead.
		if (executor == null || executor.isShutdown()) {
			return;
		}

		executor.submit(new PageLoader(position));
	}

	class PageLoader implements Runnable {
		private int position;

		public PageLoader(int position) {
			this.position = position;
		}

		@Override
		public void run() {
			try {
				String content;

				if (containerHtml == null) {
					containerHtml = SpreadPageRenderer.getContainerHtml(context);
				}

				content = SpreadPageRenderer.buildPageHtml(position, containerHtml,
						viewportSize, context);

				final String href = content;

				// The HTML is handed back through the handler because WebView calls must happen on
				// its UI thread.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						loadPageContent(position, href);
					}
				});
			} catch (Exception ex) {
				ACRA.getErrorReporter().handleSilentException(ex);
			}
		}
	}

	@Override
	public final void onPageSelected(int position) {
	}

	@Override
	public final void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public final void onPageScrollStateChanged(final int state) {
	}

	/**
	 * onNavigate receives a spread index computed through getSpreadIndex.
	 */
	public interface PageEventListener {
		public void onNextSpread();

		public void onPreviousSpread();

		public void onNavigate(int position);
	}

	public final class PageWebViewClient extends EpubWebClient {
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// Local resources return false and load normally; other URLs are handled only when the
			// current document carries a position- URL, or when they are external.
			boolean result = isLocalResource(url);

			if (!result) {
				if (view.getUrl().startsWith("position-")) {
					int position = (Integer.valueOf(view.getUrl().replace("position-", "")));

					final MediaType type = MediatypeService.determineMediaType(url);

					if (type != null && type.equals(MediatypeService.XHTML)) {
						// With the provider authority stripped, authority/OEBPS/p5.xhtml becomes
						// OEBPS/p5.xhtml, the form findByHref and isPageOf compare against.
						String resourceHref = url.replace(EpubContentProvider.authority, "");
						if (resourceHref.startsWith("/"))
							resourceHref = resourceHref.replaceFirst("/", "");
						// A link to one of the spread's own pages falls through with result false,
						// so the WebView follows it itself.
						if (!isPageOf(resourceHref, position)) {
							BookManager c = BookManager.getInstance();
							EpubResource toc_resource = c.findByHref(resourceHref);

							if (toc_resource != null && listener != null) {
								// spineIndex is 0-based while page numbers are 1-based, so spine
								// item 4 is page 5, mapped to its spread index.
								int spread_index = getSpreadIndex((toc_resource.spineIndex + 1));

								view.stopLoading();
								listener.onNavigate(spread_index);
							} else {
								ManualLauncher.showSnackbarShort(view, R.string.toc_reference_not_found);
							}

							// The click is consumed whether navigation happened or only the
							// not-found snackbar was shown.
							result = true;
						}
					}
				} else {
					// Outside a position document, external URLs are handed to the reader instead
					// of loading in the page.
					if (isExternalUrl(url)) {
						openInReader(url, view);
						result = true;
					}
				}
			}

			return result;
		}

		/**
		 * Suffix match against the hrefs of the first and, if present, second page at position;
		 * pageNumber - 1 turns each page number into a spine index.
		 */
		private boolean isPageOf(String href, int position) {
			boolean result = false;

			BookManager c = BookManager.getInstance();
			YMPage pages[] = c.getPagesRange(position, 0, false);
			if (pages.length > 0) {
				result = href.endsWith(c.findBySpineIndex(pages[0].pageNumber - 1).href);
				if (!result) {
					if (pages.length > 1) {
						result = href.endsWith(c.findBySpineIndex(pages[1].pageNumber - 1).href);
					}
				}
			}

			return result;
		}

		@Override
		public final void onLoadResource(final WebView view, final String url) {
			// External URLs requested as resources are also stopped and handed to the reader.
			if (!isLocalResource(url)) {
				if (isExternalUrl(url)) {
					final Object[] args = new Object[] { url };

					openInReader(url, view);
				}
			}
		}

		private void openInReader(final String url, final WebView webView) {
			// The context must implement ReaderListener, otherwise the cast throws
			// ClassCastException.
			webView.stopLoading();
			((ReaderListener) context).onQueryChanged(url);
		}
	}
}
