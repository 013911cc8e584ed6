package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.app.ReaderFragment;
import com.prirelix.tablisto.reader.epub.EpubContentProvider;
import com.prirelix.tablisto.reader.epub.fluid.EpubFluidCustomScrollingWebView;
import com.prirelix.tablisto.reader.epub.fluid.PageNumberView;
import com.prirelix.tablisto.reader.navigationslider.NavigationSliderContainerVC;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.siegmann.epublib.domain.Resource;

import org.acra.ACRA;

/**
 * Обертка над {@link EpubFluidCustomScrollingWebView} - для чтения ePub. 
 *
 */
public final class EpubFluidReaderController
		implements SliderAdapterListener, ReaderHost, EpubFluidReaderListener {
	
	Context context;

	/**
	 * Книга, для показа
	 */
	BookManager book;

	protected EpubCssBuilder pagination;

	/**
	 * The web view containing the book page
	 */
	public EpubFluidCustomScrollingWebView webView;

	ImageView backgroundOverlay;

	PageNumberView pageNumberView;

	Handler handler;

	AppPreferences settings;

	License license;

	private boolean tinyMode;

	private ViewGroup nightModeLoadingWheel;

	private ViewGroup loadingWheel;

	private boolean initialized = false;

	/**
	 * Navigation slider
	 */
	private NavigationSliderContainerVC navigationSlider = null;

	private final List<SliderSelectionListener> pageListeners = new ArrayList<>();

	/**
	 * Индекс загруженного ресурса
	 */
	private int currentPageIndex = -1;

	/**
	 * Задержка перед скрытием индикатора загрузки после прокрутки
	 */
	private int scrollDelay;

	/**
	 * Кешированные настройки масштаба
	 */
	private int fontSizePercent = -1;
	/**
	 * Кешированные настройки семейства шрифта
	 */
	private String fontName = null;
	/**
	 * Последний номер страницы, отправленный в трекинг
	 */
	private int lastReportedPage = -1;
	/**
	 * Состояние, применяемое после загрузки страницы
	 */
	private ReadingStateHolder pendingReadingState = null;
	/**
	 * @param context Android context
	 * @param view view, в которой находится WebView
	 * @param license лицензия
	 * @param navigationSlider slider навигации
	 */
	@SuppressWarnings("boxing")
	@Override
	public final void bindItemView(final Context context,
			final View view, final License license, final NavigationSliderContainerVC navigationSlider) {
		
		this.context = context;
		this.license = license;
		this.navigationSlider = navigationSlider;
		this.book = BookManager.getInstance();
		this.handler = new Handler();
		this.settings = new AppPreferences(context);

		boolean vScrollEnabled = this.settings.isVerticalScrollingEnabled();
		boolean isExplicitTinyMode =  this.context.getResources().getBoolean(
				R.bool.reader_epub_fluid_tiny_mode);

		// Tiny mode needs both the resource flag and vertical scrolling; refresh re-evaluates it
		// when the scrolling setting changes.
		this.tinyMode = isExplicitTinyMode && vScrollEnabled;
		this.pagination = new EpubCssBuilder(context, this.tinyMode);
		// Views are looked up only on the first bind. Later binds replace context, license,
		// settings and the CSS builder but keep the same web view, overlay and wheels.
		if (!this.initialized) {
			this.initialized = true;

			// Choose the display mode
			Configuration config = context.getResources().getConfiguration();
			// Display mode 0 means landscape and 1 portrait; the page number view is configured
			// with the portrait flag.
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				ReaderFragment.setDisplayMode(0);
			}
			else {
				ReaderFragment.setDisplayMode(1);
			}

			// Get the web view out of the layout
			this.webView =
					(EpubFluidCustomScrollingWebView) view.findViewById(R.id.EpubWebView);
			// Get the page number view
			this.pageNumberView = (PageNumberView) view.findViewById(R.id.EpubPageNumberView);
			if (this.pageNumberView != null) {
				this.pageNumberView.configure(context, 
						ReaderFragment.getDisplayMode() == 1, 
						this.book.pageCount, this.tinyMode);
			}
			this.webView.setupScrollPoller();
			this.webView.setWebviewPagerListener(this);
			// Grab the background overlay
            this.backgroundOverlay = (ImageView)view.findViewById(R.id.BookBackgroundOverlayTweak);
			
			// Both loading wheels are looked up in the web view's parent, so the layout must keep
			// them inside that container.
			ViewGroup r = (ViewGroup) this.webView.getParent();
			this.nightModeLoadingWheel = (ViewGroup) r.findViewById(R.id.main_loading_wheel_nightmode);
			this.loadingWheel = (ViewGroup) r.findViewById(R.id.main_loading_wheel);
		}
		
		// Read on every bind; used as the delay before hiding the loading wheel after a scroll
		// ends.
		this.scrollDelay = DimensionUtils.getAnimationDurationMs();
	}
	
	/**
	 * Show or hide the background overlay
	 *
	 * @param isVisible whether the overlay should be visible
	 */
	public final void setBackgroundOverlay(final boolean isVisible) {
		
	    // The page image is used only when the resource flag allows it; otherwise a visible
	    // overlay falls back to a plain background color.
	    if (isVisible && this.context.getResources().getBoolean(
	    		R.bool.reader_show_epub_page_images)) {
            // Pull up the correct background drawable
            int drawable;
            // Check to see if we're in portrait or landscape mode
            Configuration config = this.backgroundOverlay.getResources().getConfiguration();
            // Portrait uses the "left" drawables, landscape the plain ones; display mode 1 picks
            // night, 2 sepia, any other value the default.
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (this.settings.getEpubDisplayMode() == 1) {
                    drawable = R.drawable.epub_bg_book_left_night;
                }
                else if (this.settings.getEpubDisplayMode() == 2) {
                    drawable = R.drawable.epub_bg_book_left_sepia;
                }
                else {
                    drawable = R.drawable.epub_bg_book_left;
                }
            }   
            else {
                if (this.settings.getEpubDisplayMode() == 1) {
                    drawable = R.drawable.epub_bg_book_night;
                }
                else if (this.settings.getEpubDisplayMode() == 2) {
                    drawable = R.drawable.epub_bg_book_sepia;
                }
                else {
                    drawable = R.drawable.epub_bg_book;
                }
            }
            this.backgroundOverlay.setImageResource(drawable);

			this.backgroundOverlay.setBackgroundColor(
					Color.parseColor(ReaderBackground.getBackgroundColorHex(this.context, true)));

            this.backgroundOverlay.setVisibility(View.VISIBLE);
        }
        else if (isVisible) {
            this.backgroundOverlay.setImageDrawable(null);
			this.backgroundOverlay.setBackgroundColor(
					ReaderBackground.getBackgroundColor(this.context, true));
            this.backgroundOverlay.setVisibility(View.VISIBLE);
        }
        else {
            this.backgroundOverlay.setVisibility(View.GONE);
        }
    }

	@Override
	public final int getCount() {
		return this.book.pageCount;
	}

	@Override
	public final License getLicense() {
		return this.license;
	}

	/**
	 *
	 * @param pageIndex реальный индекс страницы
	 * @return {@code true} если навигация выполнена успешно
	 * @deprecated остановиться на {@link #goToPosition(int, double, String, boolean)}.
	 */
	@Deprecated
	private boolean goToPageIndex(final int pageIndex) {
		// Starts at percent 0, with no rangy state and no forced reload.
		return this.goToPosition(pageIndex, 0, null, false);
	}

	/**
	 * Строит HTML страницы из ресурса с учетом текущих настроек чтения
	 *
	 * @param book книга
	 * @param r ресурс страницы
	 * @param w ширина области отображения
	 * @param h высота области отображения
	 * @return HTML страницы
	 * @throws IOException при ошибке чтения ресурса
	 */
	private String buildPageHtml(final BookManager book, final Resource r, final int w, final int h) throws IOException {
		// Build the page
        try {
        String pageHtml = new String(
        		r.getData(), "UTF-8");
        String fontFamily = this.settings.getFontFamily();
        int fontSize = this.settings.getFontSize(
        		this.context.getResources().getInteger(R.integer.reader_epub_font_size_default));
        int displayMode = this.settings.getEpubDisplayMode();
        book.isSimpleLayout();
        // isFirstPage and isLastPage read currentPageIndex, which loadPage sets before calling
        // here, so they describe the page being built.
        pageHtml =
        		this.pagination.buildPageHtml(
        				pageHtml, fontFamily, 
        				fontSize, 
	            				displayMode, 
	            				w, h, isFirstPage(), isLastPage());

        return pageHtml;
        } finally {
        // Clean up
        r.close();
        }
	}

	/**
	 *
	 * @param fragmentNumber реальный номер страницы
	 * @param yPercent вторичная позиция прокрутки
	 * @param rangyString сериализованное состояние rangy
	 * @param fullyLoadPage принудительно перезагрузить страницу
	 * @return {@code true} в случае, если перемещение выполнено, {@code false} иначе
	 */
	public final boolean goToPosition(final int fragmentNumber, final double yPercent,
			final String rangyString, final boolean fullyLoadPage) {
		
		// Returns false only when the book has no resource for fragmentNumber. Each call replaces
		// the pending state, so only the latest request is applied.
		boolean run = true;
		if (run) {
			final EpubResource page = this.book.findResourceByPage(fragmentNumber);
			if (page != null) {
				this.pendingReadingState = new ReadingStateHolder();
				this.pendingReadingState.rangyString = rangyString;
				this.pendingReadingState.realPageNumber = fragmentNumber;
				this.pendingReadingState.secondaryProgressPercent = yPercent;

				// A different resource, or a forced reload, needs a fresh load, and the state is
				// applied later by reloadCurrentPage; on the same resource it is applied at once
				// with animation.
				if (page.spineIndex != this.currentPageIndex || fullyLoadPage) {
					this.loadPageWhenLaidOut(page, fullyLoadPage);
				}
				else {
					this.applyReadingState(this.pendingReadingState, true);
				}
			}
			else {
				Object[] logArgs = {fragmentNumber};
				run = false;
			}
		}
		
		return run;
	}

	/**
	 * Применяет сохраненное состояние чтения к загруженной странице
	 *
	 * @param state состояние
	 * @param effectiveScroll прокручивать с анимацией
	 */
	private void applyReadingState(final ReadingStateHolder state, final boolean effectiveScroll) {
		// Checked in order: the -2.0 percent marker, rangy state, anchor, then plain percent. Only
		// the first one present is applied.
		if (state == null) {
			return;
		}

		final EpubResource page = this.book.findResourceByPage(state.realPageNumber);
		if (page == null) {
			Object[] logArgs = {state.realPageNumber};
			return;
		}

		// -2.0 is what goToAdjacentPage passes when stepping back to the previous resource.
		if (state.secondaryProgressPercent == -2.0) {
			this.webView.scrollToPercent(
					-2, 0.0, 0, effectiveScroll);
		}
		else if (state.rangyString != null) {
			this.updateProgressForPage(page);
		}
		else if (state.anchorString != null) {
			// An empty anchor, from a link with no '#', keeps the current page of the resource.
			if ("".equals(state.anchorString)) {
				this.webView.scrollToCurrentPage(effectiveScroll);
			} else {
				this.webView.navigateToAnchor(state.anchorString);
			}
		}
		else {
			// The first argument is the 1-based page inside the resource, e.g. realPageNumber 12
			// with startPage 10 gives 3.
			this.webView.scrollToPercent(
					(state.realPageNumber - page.startPage) + 1,
					state.secondaryProgressPercent,
					page.getPageCount(),
					effectiveScroll);
		}
	}
	
	/**
	 *
	 * @param page ресурс загруженной страницы
	 */
	private void updateProgressForPage(final EpubResource page) {
		// Reads pendingReadingState rather than a parameter; applyReadingState is always called
		// with that holder here. Example: page 12, startPage 10, page count 8 gives (2 * 100) / 8
		// = 25 percent.
		int virtualPageNumber = this.pendingReadingState.realPageNumber - page.startPage;
		int overallPageCount = page.getPageCount();
		float secondaryPercentage = 0;
		// Stays 0 on the resource's first page and when the page count is 0, which also avoids
		// dividing by zero.
		if (virtualPageNumber > 0 && overallPageCount != 0) {
			secondaryPercentage = (int)((virtualPageNumber * 100.0) / overallPageCount);
		}
		
		this.webView.restoreReadingState(this.pendingReadingState.rangyString, secondaryPercentage);
	}

	/**
	 * Переходит к указанной позиции по соответствующему совпадению в ref'e
	 * @param page ресурс, который найден по соответствующей ссылке
	 * @param match локальная ссылка внутри ресурса
	 */
	private void goToAnchor(final EpubResource page, final String match) {
		this.pendingReadingState = new ReadingStateHolder();
		// A null match is stored as empty so applyReadingState still takes the anchor branch; the
		// state starts at the resource's first page.
		this.pendingReadingState.anchorString = match == null ? "" : match;
		this.pendingReadingState.realPageNumber = page.startPage;

		if (this.currentPageIndex == page.spineIndex) {
			this.applyReadingState(this.pendingReadingState, true);
		}
		else {
			this.loadPageWhenLaidOut(page, false);
		}
	}

	@Override
	public final void refresh() {
		if (this.webView != null) {
			// The scroll percent is captured before the mode or CSS builder changes, so the same
			// relative position is restored after the forced reload.
			double y = this.webView.percentForScroll(this.webView.getScrollX(), this.webView.getScrollY());
			
			// Tiny mode follows the scrolling setting only where the resource flag allows it;
			// otherwise the mode and CSS builder stay as they are.
			if ((this.tinyMode != this.settings.isVerticalScrollingEnabled())
					&& this.context.getResources().getBoolean(
							R.bool.reader_epub_fluid_tiny_mode)) {

				this.tinyMode = this.settings.isVerticalScrollingEnabled();
				this.webView.setVerticalScrollingEnabled(this.tinyMode);
				
				if (this.pageNumberView != null) {
					this.pageNumberView.configure(
							this.context, 
							ReaderFragment.getDisplayMode() == 1, 
							this.book.pageCount, this.tinyMode);
				}

				this.pagination = new EpubCssBuilder(this.context, this.settings.isVerticalScrollingEnabled());
			}
			// Forces a reload at the slider's current page even when no setting changed.
			this.goToPosition(this.currentPageNumber(), y, null, true);
		}
	}

	/**
	 * Load a new page into the view once the web view has been laid out
	 *
	 * @param page the resource object to load
	 * @param forceReload whether we should force the page to be loaded, regardless of whether 
	 *        it is the same as the currently loaded page
	 */
	private void loadPageWhenLaidOut(final EpubResource page, final boolean forceReload) {
		// A width of zero means the view is not laid out yet, and the HTML would be built for a
		// zero-sized area.
		if (this.webView.getWidth() > 0) {
			this.loadPage(page, forceReload);
		} else {
			// Captured now so the deferred load can be dropped if the orientation or the current
			// resource changes before layout.
			final int orientationAtRequest = context.getResources().getConfiguration().orientation;
			final String currentResourceId = book.document.bookId;
			this.webView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {
					// While book.document is null the listener stays registered and runs
					// again on the next layout.
					if (book.document != null) {
						// removeOnGlobalLayoutListener exists only from API 16; older releases use
						// the deprecated removeGlobalOnLayoutListener.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							webView.getViewTreeObserver().removeOnGlobalLayoutListener(
									this);

						} else {
							webView
									.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);

						}

						boolean isBadCallback = true;

						if (webView != null) {
							if(context.getResources().getConfiguration().orientation
									== orientationAtRequest) {

								if (currentResourceId
										.equals(book.document.bookId)) {

									isBadCallback = false;
								}
							}
						}

						// A stale callback loads nothing; the flags record which check failed.
						if (! isBadCallback) {
							loadPage(page, forceReload);
						} else {
							Object[] badCallbackFlags = {webView == null, context.getResources()
									.getConfiguration().orientation
									!= orientationAtRequest, ! currentResourceId
									.equals(book.document.bookId)};
						}
					}
				}
			});
        }
	}

	/**
	 * Load a new page into the view if the provided resource is different than the currently loaded
	 * resource
	 *
	 * @param page the resource object to load
	 * @param forceReload whether we should force the page to be loaded, regardless of whether 
	 *        it is the same as the currently loaded page
	 */
	private void loadPage(final EpubResource page, final boolean forceReload) {
		// A resource that is already shown is skipped unless forceReload is set; a null page does
		// nothing.
		if (page != null && (!(page.spineIndex == this.currentPageIndex) || forceReload)) {
			// Get the resource contents
			final Resource r = ResourceLoader.loadResource(this.context, this.book, page);
			// Set before building the HTML so isFirstPage and isLastPage inside buildPageHtml
			// refer to this resource.
			final int previousPageIndex = this.currentPageIndex;
			this.currentPageIndex = page.spineIndex;
			try {
				final String text = this.buildPageHtml(this.book, r, this.webView.getWidth(), this.webView.getHeight());


				// The view work runs 25 ms later on the handler and is skipped if the web view has
				// been destroyed by then.
				this.handler.postDelayed(new Runnable() {
					public void run() {
						if (!webView.isDestroyed()) {
							setBackgroundOverlay(true);

							showLoading();

							if (pageNumberView != null) {
								updatePageNumberView(page);

								// Hidden while the page loads; reloadCurrentPage shows it again.
								pageNumberView.setVisibility(View.GONE);
							}

							// The base URL is the content provider authority, which navigateToHref
							// strips from clicked links; the license UID is passed as the history
							// URL.
							webView
									.loadDataWithBaseURL(
											EpubContentProvider.authority,
											text,
											"application/xhtml+xml",
											"UTF-8",
											license.getUid());
						}
					}
				}, 25);
			} catch (IOException e) {
				this.currentPageIndex = previousPageIndex;
				ACRA.getErrorReporter().handleSilentException(e);
			}
		}
	}

	/**
	 *
	 * @param page ресурс, для которого показываются номера страниц
	 */
	public final void updatePageNumberView(final EpubResource page) {
		// Half the CSS margin plus the dimension resource, e.g. a margin of 40 adds 20 pixels.
		int bottomMargin = this.pagination.margin / 2;
		bottomMargin += this.context.getResources().getDimensionPixelOffset(
				R.dimen.reader_epub_page_number_bottom_margin);

		if (this.pageNumberView != null) {
			this.pageNumberView.setBottomMargin(bottomMargin);
			this.pageNumberView.setNumberOfRealPageNumbersInResource(page.getPageCount());
			this.pageNumberView.setStartRealPageNumber(page.startPage);
			this.pageNumberView.setDisplayMode(this.settings.getEpubDisplayMode());
			this.pageNumberView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Добавляет обработчик событий навигации
	 * @param callback обработчик
	 */
	@Override
	public final void setCallback(final SliderSelectionListener callback) {
        // Registering the same listener twice has no effect.
        if (!this.pageListeners.contains(callback)) {
            this.pageListeners.add(callback);
        }
    }

	/**
	 *
	 * @param realPageNumber реальный номер страницы, начиная с 1
	 */
	private void notifyPageChanged(final int realPageNumber) {
		// Input is 1-based; tracking and listeners receive the 0-based value. Tracking is sent
		// only when the page differs from the last reported one, listeners are told on every call.
		int currentPageNumber = realPageNumber - 1;		
		if (lastReportedPage != currentPageNumber) {
			lastReportedPage = currentPageNumber;
			// Трекинг перемотки
			ReadingTracker.trackTwoPageZoomedInGotoPage(
					this.license, 
					AccountManager.getUser(this.context).getUid(), 
					currentPageNumber);
		}
		
		// Уведомляем всех о перемотке страницы
		for (SliderSelectionListener i: this.pageListeners) {
			i.onPositionSelected(realPageNumber - 1);
		}
	}

	/**
	 * @param percent процент от начала документа
	 * @return номер страницы, согласно percent'у
	 */
	private int pageFromPercent(final double percent) {
		// Returns -1 while no resource is loaded. Example: startPage 10, page count 8, 50 percent
		// gives 10 + 4 = 14; 100 percent gives startPage + page count.
		int fragmentPageNumber = -1;
		EpubResource page = this.book.findBySpineIndex(this.currentPageIndex);
		if (page != null) {
			fragmentPageNumber = page.startPage + (int) Math.floor(page.getPageCount() * percent / 100.0);
		}
		return fragmentPageNumber;
	}

	/**
	 * Уведомление о перемоте
	 *
	 * @param percent величина прогресса
	 */
	@Override
	public final void onProgressChanged(final double percent) {
		// Requires the context to be a ContentActivity; nothing is reported once it is finishing.
		if (this.context != null && !((ContentActivity)this.context).isFinishing()) {
			int realPageNumber = this.pageFromPercent(percent);
			if (realPageNumber >= 0) {
				this.notifyPageChanged(realPageNumber);
			}
		}
	}

	/**
	 *
	 * @param rangyString состояние, сериализованное в строку
	 */
	@Override
	public final void onRangyChanged(final String rangyString) {
		for (SliderSelectionListener i: this.pageListeners) {
			i.onNameChanged(rangyString);
		}
	}

	/**
	 *
	 * @param percent процент от начала документа
	 */
	@Override
	public final void onSeekPercent(final double percent) {
		// Unlike onProgressChanged, there is no activity state check here.
		final int realPageNumber = this.pageFromPercent(percent);
		if (realPageNumber >= 0) {
			notifyPageChanged(realPageNumber);
		}
	}

	@Override
	public final void reloadCurrentPage() {
		if (this.webView != null) {
			// Runs after a page has loaded: the pending state is applied without animation, and
			// the page number update is posted so it reads the scroll position after that.
			this.hideLoading();
			this.applyReadingState(this.pendingReadingState, false);

			if (this.pageNumberView != null) {
				this.pageNumberView.setVisibility(View.VISIBLE);
			}
			
			this.webView.post(new Runnable() {
				@Override
				public void run() {
			        if (EpubFluidReaderController.this.webView != null
			        		&& !EpubFluidReaderController.this.webView.isDestroyed()) {
			            // Обновляем номер страницы
			        	EpubFluidReaderController.this.webView.updatePageNumber(
			        			EpubFluidReaderController.this.webView.getScrollX(), 
			        			EpubFluidReaderController.this.webView.getScrollY());
					}					
				}
			});
		}
	}

	/**
	 * Уведомление о завершении перемотки
	 *
	 * @param percent процент от начала документа
	 */
	@Override
	public final void onScrollEnd(final double percent) {
		// The wheel and overlay are hidden after one animation duration, only if the web view
		// still exists and the overlay was bound.
		this.handler.postDelayed(new Runnable() {
			public void run() {
				if (!webView.isDestroyed() && backgroundOverlay != null) {
					hideLoading();
					setBackgroundOverlay(false);
				}
			}
		}, this.scrollDelay);
		int realPageNumber = pageFromPercent(percent);
		if (realPageNumber >= 0) {
			this.notifyPageChanged(realPageNumber);
		}
	}

	/**
	 * Показывает индикатор загрузки для текущего режима отображения
	 */
	public final void showLoading() {
		// Does nothing unless both wheels exist. Both are hidden first so only the one for the
		// current display mode runs; mode 1 uses the night wheel.
		if (this.nightModeLoadingWheel != null && this.loadingWheel != null) {
			this.hideLoading();
			if (this.settings.getEpubDisplayMode() == 1) {
				this.nightModeLoadingWheel.setVisibility(View.VISIBLE);
				View progressImage = this.nightModeLoadingWheel
						.findViewById(R.id.progress_animation);

				ViewAnimations.setFrameAnimationRunning(progressImage, true);
			}
			else {
				this.loadingWheel.setVisibility(View.VISIBLE);
				View progressImage = this.loadingWheel.findViewById(R.id.progress_animation);

				ViewAnimations.setFrameAnimationRunning(progressImage, true);
			}
		}
	}

	/**
	 * Скрывает оба индикатора загрузки
	 */
	public final void hideLoading() {
		if (this.loadingWheel != null) {
			this.loadingWheel.setVisibility(View.GONE);
			View progressImage =
					this.loadingWheel.findViewById(
							R.id.progress_animation);

			ViewAnimations.setFrameAnimationRunning(progressImage, false);
		}
		if (this.nightModeLoadingWheel != null) {
			this.nightModeLoadingWheel.setVisibility(View.GONE);
			View progressImage =
					this.nightModeLoadingWheel.findViewById(
							R.id.progress_animation);

			ViewAnimations.setFrameAnimationRunning(progressImage, false);
		}			
	}

	@Override
	public final void goToAdjacentPage(final boolean goOneBack) {
		if (goOneBack) {
			// Back opens the previous resource at its first page with the -2.0 marker; forward
			// opens the next one at its first page with percent 0.
			EpubResource page =
					this.book.findBySpineIndex(this.currentPageIndex-1);
			if (page != null) {
				this.goToPosition(
						page.startPage, -2.0, null, false);
			}
		} else {
			EpubResource page =
					this.book.findBySpineIndex(this.currentPageIndex+1);
			if (page != null) {
				this.goToPageIndex(page.startPage);
			}
		}
	}

	@Override
	public final void onPageTurnStarted(final boolean goOneBack) {
	}

	@Override
	public final void navigateToHref(final String href) {
		// Вырезаем префикс из ссылки
		String handledHref = href.replaceFirst(EpubContentProvider.authority, "");
		// replaceFirst above reads the authority as a regular expression. The page part ends at
		// the first '#', the anchor starts at the last, e.g. "ch2.xhtml#s1" gives "ch2.xhtml" and
		// "#s1".
		final String pageHref;
	    if (handledHref.contains("#")) {
	    	pageHref = handledHref.substring(0, handledHref.indexOf("#"));
	    }
	    else {
	    	pageHref = handledHref;
	    }
		
		this.navigateToHrefWithAnchor(handledHref, pageHref);
	}

	/**
	 *
	 * @param href ссылка с якорем
	 * @param pageHref ссылка на ресурс без якоря
	 */
	private void navigateToHrefWithAnchor(final String href, final String pageHref) {
		// Get the resource and section HTML
    	final EpubResource page =
    			this.book.findByHref(pageHref);
    	if (page != null) {
			// Сохраняем якорную часть ссылки (часть после последнего символа '#')
    		int anchorIndex = href.lastIndexOf("#");
			// The anchor keeps its leading '#'; a link without one gives an empty anchor.
			final String anchor = anchorIndex >= 0 ? href.substring(anchorIndex) : "";
    		
    		this.goToAnchor(page, anchor);
    	}
    	else {
    		// An unknown resource only shows a snackbar; the current position is kept.
    		ManualLauncher.showSnackbarShort(this.webView, 
					R.string.toc_reference_not_found);
    	}
	}
	
	/**
     * Open a Chapter within the book pages at the resource href and scroll to the anchor
     *
     * @param fullHref ссылка с якорем
	 * @param pageHref ссылка на ресурс
     */
    public final void navigateToChapter(final String fullHref, final String pageHref) {
    	// Get the resource and section HTML
    	final EpubResource page =
    			this.book.findByResourceId(pageHref);
    	if (page != null) {
			// Сохраняем якорную часть ссылки (часть после последнего символа '#')
    		int anchorIndex = fullHref.lastIndexOf("#");
			// Same anchor rule as navigateToHrefWithAnchor, but the resource is found with
			// findResource.
			final String anchor = anchorIndex >= 0 ? fullHref.substring(anchorIndex) : "";
    		
    		this.goToAnchor(page, anchor);
    	}
    	else {
    		ManualLauncher.showSnackbarShort(this.webView, 
					R.string.toc_reference_not_found);
    	}
    }
    
    /**
     * @return Number of the current page, 1-based
     */
    private int currentPageNumber() {
    	// Slider progress is 0-based; without an active slider page 1 is returned.
    	int curPage = 1;
        if (this.navigationSlider != null && this.navigationSlider.getActiveSlider() != null) {
        	curPage = this.navigationSlider.getActiveSlider().getProgress() + 1;
        }
        return curPage;
    }

	@Override
	public final int getCurrentPage() {
		// Returns the cached font-size percent, -1 until goToPage has run.
		return this.fontSizePercent;
	}

	@Override
	public final void goToPage(final int percent, final boolean forceReload) {
		// The default font size is applied on every call; the viewport change is sent only when
		// forceReload is set.
		int lastFontSize = this.fontSizePercent;
		this.fontSizePercent = percent;
		
		// percent scales a 16 dp base with integer division, e.g. 150 gives 24 dp and 110 gives 17
		// dp, then converted to pixels.
		if (this.webView != null) {
			int newFontSizePx = (int) DimensionUtils.dpToPixels(
					this.context, (percent * 16) / 100);
			this.webView.getSettings().setDefaultFontSize(newFontSizePx);
		}

		if (!(this.webView == null || !forceReload)) {
			// With no previous value the default font-size resource is passed as the old size.
			if (lastFontSize <= 0) {
				lastFontSize = this.webView.getResources().getInteger(
						R.integer.reader_epub_font_size_default);
			}
			this.webView.onViewportChanged(lastFontSize, percent);
		}
	}

	@Override
	public final String getCurrentHref() {
		// Returns the value stored by goToHref, null until then.
		return this.fontName;
	}

	@Override
	public final void goToHref(final String href, final boolean pullPage) {
		// href is stored in fontName; onContentReady runs only when pullPage is true.
		this.fontName = href;
		if (!(this.webView == null || !pullPage)) {
			this.webView.onContentReady(href);
		}
	}

	@Override
	public final boolean isFirstPage() {
		// Index 0 is the first spine item; -1, before any load, counts as not first.
		return this.currentPageIndex == 0;
	}

	@Override
	public final boolean isLastPage() {
		EpubResource resource = this.book.findBySpineIndex(this.currentPageIndex);
		// True when the resource ends on the book's final page; false while nothing is loaded.
		return resource != null && resource.endPage == this.book.pageCount;
	}

	@Override
	public final void updateBackground(final boolean hasLoaded) {
		this.setBackgroundOverlay(hasLoaded);
	}
	
	@Override
	public final void setSwipeEnabled(final boolean pullPrev) {
		// Forwards to pagePrevious; does nothing before the web view is bound.
		if (this.webView != null) {
			this.webView.pagePrevious(pullPrev);
		}
	}

	@Override
	public final void setLoading(final boolean pullNext) {
		if (this.webView != null) {
			this.webView.pageNext(pullNext);
		}
	}

	/**
	 * Holder состояния, которое будет применяться, после загрузки данных о новой странице
	 */
	final class ReadingStateHolder {

		/**
		 * Позиция прокрутки, которую нужно установить для выставления состояния
		 */
		String rangyString;
	    /**
	     * Якорная ссылка, по которой выполнен переход
	     */
	    String anchorString;
	    /**
	     * Реальный номер страницы, по которому нужно перейти
	     */
	    int realPageNumber;
	    /**
	     * Вторичная позиция прокрутки, которую нужно установить для выставления состояния
	     */
	    double secondaryProgressPercent;
	    
		@Override
	    public final String toString() {
	    	return "SetReadingStateHolder [rangyString=" + this.rangyString
	    			+ ", anchorString=" + this.anchorString
	    			+ ", realPageNumber=" + this.realPageNumber
	    			+ ", secondaryProgressPercent=" + this.secondaryProgressPercent + "]";
	    }
	}
}
