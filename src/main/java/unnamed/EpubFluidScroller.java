/*
 * Scrolls the custom web view horizontally and vertically and computes its page sizes and scroll
 * limits from the display size and the web view's content metrics. A target offset is snapped to a
 * page step or screen height, clamped to the limits, then either set at once or animated. For
 * animation, startScroll stores the target and posts this Runnable, and run drives an android
 * Scroller frame by frame. Three layouts are handled: continuous (vertical), paginated (columns),
 * and neither, where scrolling starts two page widths in. The compute methods fill maxScrollX,
 * maxScrollY and the column offsets, which stay 0 until they are called.
 */
package unnamed;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.widget.Scroller;

import com.prirelix.tablisto.reader.epub.fluid.EpubFluidCustomScrollingWebView;

/**
 * Прокрутка содержимого {@link EpubFluidCustomScrollingWebView} и расчет ее границ
 */
public final class EpubFluidScroller implements Runnable {
	
	private final Scroller scroller;
	
	public EpubFluidCustomScrollingWebView webView;
	
	/** Размер экрана */
	protected final Point viewportSize = new Point();

	/** Начальное горизонтальное смещение */
	public int startOffset = 0;

	/** Начальное вертикальное смещение */
	public int verticalOffset = 0;
	
	/** Нижняя граница горизонтальной прокрутки */
	public int minColumnOffset = 0;

	/** Нижняя граница вертикальной прокрутки */
	public int maxColumnOffset = 0;

	/**
	 * Width of one page: the display width, a column width, or half the display width in landscape
	 * when neither continuous nor paginated.
	 */
	double pageWidth;

	/** Шаг горизонтального снапинга */
	double pageStep;

	/**
	 * Last offsets applied by the animation loop, compared with the Scroller's current position to
	 * decide whether to move the view.
	 */
	private int lastScrollY;
	
	private int lastScrollX;
	
	/**
	 * Offsets most recently requested; the snap methods step from these rather than from the
	 * view's actual scroll position.
	 */
	public int targetX;
	
	public int targetY;
	
	private final boolean smoothScrollEnabled;

	/**
	 * Scroll limits, left at 0 until computeRightLimit and computeMaxOffsetY run.
	 */
	public int maxScrollX = 0;

	public int maxScrollY = 0;
	
	final double viewportHeight;

	/** Запрошена новая анимация прокрутки */
	boolean scrollPending = false;

	boolean paginated = false;

	/** Идет анимация прокрутки */
	public boolean scrolling = false;

	/** Вертикальная прокрутка */
	private final boolean continuous;

	/**
	 * The viewport is the default display size of the hosting Activity, so the context must be an
	 * Activity. computeScrollSizes runs before startOffset is set because startOffset uses
	 * pageWidth: with pageWidth 1080 and neither mode, startOffset is 2160.
	 */
	public EpubFluidScroller(EpubFluidCustomScrollingWebView v,
			boolean continuous, boolean paginated) {

		((Activity) v.getContext()).getWindowManager().getDefaultDisplay()
				.getSize(viewportSize);
		this.continuous = continuous;
		this.paginated = paginated;
		this.webView = v;
		this.computeScrollSizes();

		if (continuous || paginated)
			startOffset = 0;
		else
			startOffset = (int) (pageWidth * 2.0);

		lastScrollX = startOffset;
		targetX = startOffset;

		viewportHeight = viewportSize.y;

		// Only continuous, non-paginated reading starts a quarter screen down, e.g. 480 for a
		// display 1920 high.
		if (continuous && !paginated)
			verticalOffset = (int) viewportHeight / 4;
		else
			verticalOffset = 0;

		lastScrollY = verticalOffset;
		targetY = verticalOffset;

		smoothScrollEnabled = v.getResources().getBoolean(
				R.bool.option_smooth_scroll_enabled);

		scroller = new Scroller(v.getContext());
	}

	/** Прокручивает по вертикали на direction экранов */
	public int snapToColumn(boolean anim, int direction) {
		int newPos = computeSnapPosition(direction, targetY, viewportSize.y, maxColumnOffset,
				maxScrollY, targetY, verticalOffset);
		targetY = scrollToY(anim, newPos, false, 1);
		return newPos;
	}

	/** Прокручивает по горизонтали на direction шагов */
	public int scrollHorizontalBy(boolean anim, int direction, boolean force) {
		// Both position and current position are targetX, so steps accumulate on the requested
		// offset even while an animation is still running.
		int newPos = computeSnapPosition(direction, targetX, (int) pageStep, minColumnOffset,
				maxScrollX, targetX, startOffset);
		targetX = scrollToX(anim, newPos, force, 1);
		return newPos;
	}

	/**
	 * выполняет прокрутку к указанному смещению, возвращает новое смещение
	 */
	public int scrollToX(boolean anim, int x, boolean force,
			final int snapMode) {
		if (webView == null) {
			x = -1;
			return x;
		}
		if (pageStep > 0.0) {
			// Snap mode 1 rounds to the nearest step, mode 2 always rounds up, and any other mode
			// rounds down. With pageStep 1080 and x 1700, the remainder is 620, above 540, so mode
			// 1 gives 2160. Only a positive remainder is adjusted.
			int remainder = x % (int) pageStep;
			if (remainder > 0) {
				if ((snapMode == 1 && remainder > pageStep / 2.0)
						|| (snapMode == 2 && remainder > 0)) {
					x = (int) (pageStep - remainder + x);
				} else {
					x = x - remainder;
				}
			}
		}

		// Unless forced, x is walked back one step at a time until it is at or below maxScrollX,
		// then raised to startOffset if it is below it.
		if (!force)
			for (; x > maxScrollX; x -= pageStep)
				;
		if (!force)
			if (x < startOffset) {
				x = startOffset;
			}
		if (anim & smoothScrollEnabled)
			startScroll(x, 0);
		else
			webView.setScrollX(x);

		targetX = x;
		return x;
	}

	/**
	 * выполняет прокрутку к указанному смещению, возвращает новое смещение
	 */
	public int scrollToY(boolean anim, int y, boolean force,
			final int snapMode) {
		if (webView == null) {
			y = -1;
			return y;
		}

		// режим 3 - без снапинга
		if (snapMode != 3) {
			// Mode 3 skips this, so the offset is used as given.
			int remainder = y % viewportSize.y;
			if (remainder > 0) {
				if ((snapMode == 1 && remainder > viewportSize.y / 2)
						|| (snapMode == 2 && remainder > 0)) {
					y = y + viewportSize.y - remainder;
				} else {
					y = y - remainder;
				}
			}
		}

		if (!force)
			for (; y > maxScrollY; y -= viewportSize.y)
				;
		if (!force)
			if (y < verticalOffset) {
				y = verticalOffset;
			}
		if (anim & smoothScrollEnabled)
			startScroll(0, y);
		else
			webView.setScrollY(y);

		targetY = y;
		return y;
	}
	
	/**
	 * вычисляет новую позицию при снапинге
	 */
	private int computeSnapPosition(int direction, int position, int pageStep,
			int minimumLimit, int maximumLimit, int currentPosition,
			int fallbackPosition) {

		if (webView == null) {
			position = -1;
		} else {
			int endCheckStep = 0;

			// On the last resource the forward bound is pulled in by one step.
			if (webView.jsController.isLastPage())
				endCheckStep = pageStep;

			// A backward step that would pass the minimum leaves fallbackPosition as passed in,
			// i.e. the start offset. With step 1080, position 500 and minimum 0, the result is the
			// start offset, unless the position is already below the minimum, in which case it is
			// returned unchanged.
			if (direction <= 0) {
				if (pageStep * direction + position >= minimumLimit) {
					fallbackPosition = position + pageStep * direction;
				} else if (currentPosition < minimumLimit) {
					return position;
				}
			}
			else if (pageStep * direction + position < maximumLimit - endCheckStep) {
				fallbackPosition = position + pageStep * direction;
			} else {
				// A forward step past the bound clamps to it, unless the position is already
				// beyond, which leaves it unchanged. From the bound itself (not on the last
				// resource) it goes one step past, where the end test opens the next resource.
				if (currentPosition > maximumLimit - endCheckStep) {
					return position;
				}
				// With maximum 5000 and step 1080, position 4500 clamps to 5000, and a later step
				// from 5000 gives 6080.
				fallbackPosition = currentPosition == maximumLimit ? maximumLimit + pageStep : maximumLimit - endCheckStep;
			}
			position = fallbackPosition;
		}

		return position;
	}

	private void startScroll(int x, int y) {
		if (webView != null) {
			targetX = x;
			targetY = y;
			scrollPending = true;
			// While an animation runs, the loop picks up scrollPending on its next frame, so
			// posting again is not needed.
			if (!scrolling)
				webView.post(this);
		}
	}

	@Override
	public void run() {
		if (webView == null)
			scrolling = false;
		else {
			if (scrollPending) {
				int oldx = webView.getScrollX();
				int oldy = webView.getScrollY();
				int dx = targetX - oldx;
				int dy = targetY - oldy;
				// A new target interrupts the running animation; the 750 ms scroll restarts from
				// the view's actual position.
				if (scrolling) {
					scroller.abortAnimation();
				}
				scroller.startScroll(oldx, oldy, dx, dy, 750);
				lastScrollX = oldx;
				lastScrollY = oldy;
				scrolling = true;
				scrollPending = false;
			}
			if (scroller.isFinished()) {
				scrolling = false;
				return;
			}
			boolean more = scroller.computeScrollOffset();
			int scrollX = scroller.getCurrX();
			int scrollY = scroller.getCurrY();
			int dx = lastScrollX - scrollX;
			int dy = lastScrollY - scrollY;
			// Only movement on the main axis moves the view: dy in continuous mode, dx otherwise.
			if ((!continuous && dx != 0) || (continuous && dy != 0)) {
				webView.scrollTo(scrollX, scrollY);
				lastScrollX = scrollX;
				lastScrollY = scrollY;
			}

			if (more)
				webView.post(this);
			else
				scrolling = false;
		}
	}

	/** Прокручивает к смещению относительно начальной позиции */
	public void scrollToOffset(int newPageStartX, int newPageStartY) {
		if (webView != null) {
			targetX = startOffset + newPageStartX;
			targetY = verticalOffset + newPageStartY;
			webView.scrollTo(targetX, targetY);
		}
	}

	public boolean isPastEnd(int x) {
		boolean past = true;

		// Paginated: true when x is more than 5 pixels from maxScrollX; otherwise true when x is
		// at or below it.
		if (paginated)
			past = Math.abs(x - maxScrollX) > 5;
		else
			past = (x <= maxScrollX);

		return past;
	}

	public static boolean isPositive(int x) {
		return x > 0;
	}

	public boolean isBeforeStart(int x) {
		boolean before = true;

		if (paginated)
			before = (x > startOffset);
		else
			before = (x >= startOffset);

		return before;
	}

	public boolean isNearEnd(int y) {
		int nearEndLimit = maxScrollY + verticalOffset;
		boolean reallyNearEnd = false;
		// True when y is more than 5 pixels away from maxScrollY plus the vertical offset.
		reallyNearEnd = Math.abs(y - nearEndLimit) > 5;
		return reallyNearEnd;
	}

	public int getMaxScrollX() {
		if (webView == null) {

			return -1;

		} else {

			if (webView.jsController.isLastPage()) {

				// On the last resource the limit is one display width short of maxScrollX.
				return maxScrollX - viewportSize.x;
			} else {
				return maxScrollX;
			}
		}
	}

	public int getMaxScrollY() {
		int newMax = -1;
		if (webView != null) {
			if (webView.jsController.isLastPage() && !paginated) {
				newMax = maxScrollY - viewportSize.y / 4;
			} else {
				newMax = webView.getContentHeightInc();
			}
		}
		return newMax;
	}

	public void computeLeftLimit() {
		if (webView == null) {
		} else {
			if (paginated)
				minColumnOffset = 0;
			else {
				// Two page widths minus the display width, or exactly two page widths on the first
				// resource; e.g. with pageWidth 1000 and width 2000, 0 versus 2000.
				minColumnOffset = (int) (pageWidth * 2.0 - viewportSize.x);

				if (webView.jsController.isFirstPage()) {
					minColumnOffset = (int) (pageWidth * 2.0);
				}
			}
		}
	}

	public void computeRightLimit() {
		int contentWidth = -1;
		if (webView != null) {

			if (continuous) {
				contentWidth = webView.getContentWidthInc();
			} else if (paginated) {
				// Floored at 0 so short content cannot produce a negative limit.
				contentWidth = webView.getContentWidthInc() - viewportSize.x
						- webView.getColumnCorrection();

				if (contentWidth < 0) {
					contentWidth = 0;
				}
			} else {
				// Content width minus three pages, and one page less when the page count is even
				// or the tiny-mode resource is set: 7000 wide with 1000-wide pages gives 4000 (7
				// pages), and 8000 wide also gives 4000 (8 pages).
				contentWidth =
						(int) (webView.getContentWidthInc() - pageWidth * 3.0);

				int pageCount = (int) Math.ceil(webView.getContentWidthInc() / pageWidth);

				if (pageCount % 2 == 0
						|| webView.getResources()
								.getBoolean(R.bool.reader_epub_fluid_tiny_mode)) {

					contentWidth = (int) (contentWidth - pageWidth);
				}
			}
			this.maxScrollX = contentWidth;
		}
	}

	public void computeMaxOffsetX() {
		if (webView == null) {
		} else {
			maxColumnOffset = (int) (viewportHeight - viewportSize.y);

			if (webView.jsController.isFirstPage()) {
				maxColumnOffset = verticalOffset;
			}
		}
	}

	public void computeMaxOffsetY() {
		int maxOffset = -1;
		if (webView != null) {
			// Content height minus screen height minus the top offset; content 1500 high on a 1920
			// screen gives a negative limit, after which scrollToY lifts y to verticalOffset.
			maxOffset = (int) (webView.getContentHeightInc()
					- viewportHeight - verticalOffset);
			this.maxScrollY = maxOffset;
		}
	}

	public void computeScrollSizes() {
		if (webView == null || continuous) {
			pageWidth = viewportSize.x;
		} else if (paginated) {
			pageWidth = webView.getColumnWidth();
		} else {
			if (webView
					.getResources()
					.getConfiguration()
					.orientation == Configuration.ORIENTATION_LANDSCAPE) {

				pageWidth = viewportSize.x / 2.0;

			} else {
				pageWidth = viewportSize.x;
			}
		}

		// The horizontal step is the full display width outside paginated mode, even when
		// pageWidth is half of it in landscape.
		if (paginated && webView != null) {
			pageStep = webView.getColumnWidth();
		} else
			pageStep = viewportSize.x;
	}
}
