package com.prirelix.tablisto.reader.pdf;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.document.YMPage;
import com.prirelix.tablisto.reader.overlay.textselection.TextSelectionManager;
import com.prirelix.tablisto.reader.pdf.pageview.PageView;
import com.prirelix.tablisto.reader.pdf.pageview.PageViewTwoDScrollVC;

import org.acra.ACRA;

import unnamed.AccountManager;
import unnamed.AppConfig;
import unnamed.R;
import unnamed.DimensionUtils;
import unnamed.DocumentHolder;
import unnamed.DoubleTapDetector;
import unnamed.PageLink;
import unnamed.PageScrollListener;
import unnamed.PdfReaderCallback;
import unnamed.ReadingTracker;

@SuppressWarnings("unused")
public class HorizontalScrollVC extends HorizontalScrollView implements PageScrollListener {

	/**
	 * The ContentWrapperFragment hosting this view.
	 */
	private ContentWrapperFragment contentWrapper;

	private float downX;
	private float lastX;

	private float downY;
	private float lastY;

	/**
	 * Vertical scroll position to apply to the focused page on next layout, -1
	 * if none.
	 */
	public int plannedScrollToY = -1;

	private boolean listenersAttached = false;

	/**
	 * Whether horizontal scrolling has started. Will be set at the start of a
	 * horizontal swipe - Will be cleared after a up/cancel motion event.
	 */
	private boolean horizontalDragging = false;

	/** Whether a vertical drag is in progress; it is dispatched to the page. */
	public boolean verticalDragging = false;

	private final boolean scrollDisabled = false;

	/**
	 * The current view mode; horizontal dragging is handled in mode 1, mode 2
	 * is set once a single page is zoomed.
	 */
	private static int viewMode = 0;

	public HorizontalScrollVC(Context context) {
		super(context);
	}

	public HorizontalScrollVC(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontalScrollVC(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public final void setContentWrapper(ContentWrapperFragment contentWrapper) {
		this.contentWrapper = contentWrapper;
		setSmoothScrollingEnabled(true);
	}

	/**
	 * Registers this controller as listener of both page scroll views and
	 * restores the scroll positions.
	 */
	private void restoreScrollPosition() {
		// The flag limits registration to the first layout that has a first page.
		if (!listenersAttached
				&& contentWrapper != null
				&& contentWrapper.getFirstPage() != null) {

			contentWrapper.getPageScrollView(contentWrapper.getFirstPage()).setPageScrollViewControllerListener(this);
			if (contentWrapper.getSecondPage() != null) {
				contentWrapper.getPageScrollView(contentWrapper.getSecondPage()).setPageScrollViewControllerListener(this);
			}
			listenersAttached = true;
		}
		if (contentWrapper != null && contentWrapper.getCurrentPage() != null && contentWrapper.getSecondPage() != null
				&& contentWrapper.getCurrentPage().equals(contentWrapper.getSecondPage())) {
			// When the second page is focused, every layout pins the horizontal scroll to one
			// available page width so that page stays in view.
			if (getScrollX() != ContentWrapperFragment.getAvailablePageSize(getContext(), -1).x) {
				scrollTo(ContentWrapperFragment.getAvailablePageSize(getContext(), -1).x, getScrollY());
			}
		}

		restorePlannedScroll();
	}

	PdfReaderCallback horizontalScrollListener;

	public void setContentWrapperHorizontalScrollVCListener(PdfReaderCallback horizontalScrollListener) {
		this.horizontalScrollListener = horizontalScrollListener;
	}

	/**
	 * @return whether the listener reports its content as showing
	 */
	public final boolean isContentScrollable() {
		// Without a listener the content is reported as not scrollable.
		return horizontalScrollListener != null ? horizontalScrollListener.isShowing() : false;
	}

	public final void notifyContentChanged() {
		if (horizontalScrollListener != null) {
			horizontalScrollListener.onHide();
		}
	}

	/**
	 * Given a forward/backward dragging motion, this method determines if the
	 * motion done was in the right direction for the (forward/backward switch).
	 * 
	 * @param forward the given flag. True expects the drag to have moved right
	 *            from its start, false expects it to have moved left
	 * @return whether the direction of the drag motion matches the expectation
	 */
	public final boolean isDraggingForward(boolean forward) {
		// Forward expects a rightward drag. Equal positions give false in both directions.
		return forward ? downX < lastX : downX > lastX;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Never intercepting lets children see touches first; this view only handles what they
		// leave.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {

			/*
			 * avoid working with unparsed elements at any time
			 */
			if (contentWrapper == null
					|| contentWrapper.getFirstPage() == null
					|| contentWrapper.getPageScrollView(contentWrapper.getFirstPage()) == null
					|| contentWrapper.getActivity() == null
					|| ((ContentActivity) contentWrapper.getActivity()).needsReload
					|| pageTouchHelper == null) {
				return false;
			}
			// When the double tap helper takes the event, drag handling is skipped and the event
			// counts as handled.
			if (!pageTouchHelper.onTouchEvent(ev)) {
				if (viewMode == 1) {
					if (ContentActivity.isQuickSwitchActive()) {
						return false;
					}

					// While action mode is active with selection source 2, touches extend the text
					// selection instead of scrolling, and they are reported as not consumed.
					if (TextSelectionManager.peekInstance() != null && TextSelectionManager.peekInstance().isActionModeActive()
							&& TextSelectionManager.peekInstance().selectionSource == 2) {
						forwardToTextSelection(ev);
						return false;
					}

					float x = ev.getX();
					float y = ev.getY();

					switch (ev.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// The other page is aligned before the gesture so both pages sit at
							// the same height during a swipe. The down position is the reference
							// for the drag distances and for isDraggingForward.
							alignPagesVertically();
							downX = x;
							downY = y;
							lastX = x;
							lastY = y;
							// falls through
						default:
							// Down falls through to here, so the page receives it along with every
							// action not listed.
							dispatchToPage(ev);
							break;
						case MotionEvent.ACTION_MOVE:
							float xDiff = Math.abs(x - downX);
							float yDiff = Math.abs(y - downY);
							float minDistance = DimensionUtils.dpToPixels(getContext(), 20);

							/*
							 * Short moves and multi-touch gestures are ignored.
							 */
							if ((xDiff < minDistance && yDiff < minDistance) || ev.getPointerCount() != 1) {
								// The 20 dp dead zone is measured from the down position, so small
								// jitter starts neither drag mode.
								break;
							}

							/*
							 * verticalDragging started or did continue?
							 * don't do anything, but dispatch to the page
							 * view.
							 */
							if (verticalDragging || (!horizontalDragging && xDiff < yDiff * 1.7f)) {
								verticalDragging = true;
								dispatchToPage(ev);
							}

							/*
							 * User starts dragging to the side. Skip this
							 * if the drag is too short or there is no second
							 * page.
							 */
							else if (xDiff > ContentWrapperFragment.getAvailablePageSize(getContext(), -1).x / 30 && hasNextPage()) {
								horizontalDragging = true;
								smoothScrollBy((int) (lastX - x), 0);
							}
							lastX = x;
							lastY = y;
							break;
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP:
							dispatchToPage(ev);
							if (horizontalDragging) {
								// The last delta is applied first, then the view snaps. A scroll
								// offset under half the view width settles on page 1; otherwise it
								// settles on page 2 if it exists.
								scrollBy((int) (lastX - x), (int) (lastY - y));
								final boolean leftHalf = getScrollX() < getWidth() / 2;
								if (leftHalf) {
									animateToPage(1, 300);
								}
								else if (contentWrapper.getSecondPage() != null) {
									animateToPage(2, 300);
								}
							}
							// Both flags reset on up and cancel whether or not a drag took place.
							horizontalDragging = false;
							verticalDragging = false;
							break;
					}
					return true;
				}
				else {
					// In other view modes only up and cancel are forwarded, and only when a page
					// is focused.
					switch (ev.getAction()) {
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							if (contentWrapper.getCurrentPage() != null) {
								dispatchToPage(ev);
							}
							break;
					}
				}
			}
			else {
				return true;
			}
		} catch (IllegalArgumentException t) {
			Object[] emails = { t };
		} catch (Exception e) {
			ACRA.getErrorReporter().handleSilentException(e);
		} finally {
			// This runs on every path, including the early returns.
			requestDisallowInterceptTouchEvent(false);
		}
		return false;
	}

	private void forwardToTextSelection(MotionEvent event) {
		if (TextSelectionManager.peekInstance() != null && TextSelectionManager.peekInstance().getSelectionView() != null) {
			// The page's vertical scroll is added so the point is in page content coordinates
			// rather than screen coordinates.
			Point screen = new Point((int) event.getX(), (int) event.getY() + contentWrapper.getPageScrollView(contentWrapper.getCurrentPage()).getScrollY());

			TextSelectionManager.peekInstance().getSelectionView().handleTouch(event.getAction(), screen);
		}
	}

	/**
	 * Forwards a copy of the event to the scroll view of the focused page.
	 * 
	 * @param event the event
	 */
	private void dispatchToPage(MotionEvent event) {
		if (contentWrapper.getCurrentPage() != null) {
			// The page receives a copy that is recycled right after, so the page must not keep it
			// past the call, and it cannot alter the event this view still reads.
			MotionEvent copy = MotionEvent.obtain(event);
			contentWrapper.getPageScrollView(contentWrapper.getCurrentPage()).handleTouchEvent(copy);
			copy.recycle();
		}
	}

	/**
	 * @param num the page number (1,2)
	 * @param duration the animation duration
	 */
	public final void animateToPage(final int num, int duration) {
		int x = 0;
		if (num == 1) {
			contentWrapper.setCurrentPage(contentWrapper.getFirstPage());
		}
		else {
			// Page 2 starts one view width to the right.
			x = getWidth();
			contentWrapper.setCurrentPage(contentWrapper.getSecondPage());
		}
		ObjectAnimator scrollXAnimator = ObjectAnimator.ofInt(this, "scrollX", x);
		scrollXAnimator.setDuration(duration);
		if (AppConfig.supportsJellyBean()) {
			// A hardware layer is used only for the animation and is dropped when it ends.
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		scrollXAnimator.start();

		scrollXAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {

				setLayerType(View.LAYER_TYPE_NONE, null);

				if (horizontalScrollListener != null) {
					horizontalScrollListener.onReady();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		horizontalDragging = false;
		if (DocumentHolder.getInstance().document != null) {
			ReadingTracker.trackTwoPageZoomIn(DocumentHolder.getInstance().license, AccountManager.getUser(getContext()).getUid(), DocumentHolder.getInstance().document.getPage(contentWrapper.getCurrentPage().pageNumber).pageNumber);
		}
	}

	/**
	 * Aligns the vertical scroll position of the other page with the focused
	 * page.
	 */
	public final void alignPagesVertically() {
		YMPage otherPageToAlign = contentWrapper.getSecondPage();
		// The other page is the first one when the second is focused, and the second one
		// otherwise.
		if (contentWrapper.getCurrentPage() != null && contentWrapper.getSecondPage() != null
				&& contentWrapper.getCurrentPage().equals(contentWrapper.getSecondPage())) {
			otherPageToAlign = contentWrapper.getFirstPage();
		}
		if (otherPageToAlign != null) {
			PageScrollView otherPageScrollView = contentWrapper.getPageScrollView(otherPageToAlign), fromPageScrollView = contentWrapper.getPageScrollView(contentWrapper.getCurrentPage());
			if (fromPageScrollView != null) {
				// Only the vertical offset is copied; the other page keeps its horizontal
				// position.
				otherPageScrollView.scrollTo(otherPageScrollView.getScrollX(), fromPageScrollView.getScrollY());
			}
		}
	}

	final DoubleTapDetector pageTouchHelper = new DoubleTapDetector() {

		@Override
		public void onDoubleTap() {
			getContentWrapperFragment().scrollCurrentPage(true);
		}
	};

	/**
	 * Scrolls to the page closest to the given coordinates.
	 * 
	 * @param x the x position
	 * @param y the y position
	 */
	public final void snapToPage(float x, float y) {
		Point tmp = ContentWrapperFragment.getAvailablePageSize(getContext(), -1);
		YMPage page = contentWrapper.getFirstPage();
		// The right half of the available width picks the second page if there is one, and the
		// lower half scrolls to the end. With 800 × 1000 available, (500, 600) picks the second
		// page and its end.
		if (x >= tmp.x / 2 && contentWrapper.getSecondPage() != null) {
			page = contentWrapper.getSecondPage();
		}
		boolean scrollToEnd = false;

		if (y > tmp.y / 2) {
			scrollToEnd = true;
		}
		contentWrapper.scrollToPage(page, scrollToEnd, true);
	}

	/**
	 * Switches to single page mode for the focused (or first) page, applying
	 * the given zoom and scroll offsets.
	 * 
	 * @param zoomScale the zoom factor to apply to the single page
	 * @param zoomX the horizontal scroll offset, ignored if negative
	 * @param zoomY the vertical scroll offset, ignored if negative
	 */
	public final void focusPageAt(float zoomScale, int zoomX, int zoomY) {
		if (contentWrapper.getCurrentOrFirstPage() != null) {
			final PageScrollView psv = contentWrapper.getPageScrollView(contentWrapper.getCurrentOrFirstPage());
			final PageViewTwoDScrollVC sc = psv.getTwoDScrollVC();
			final PageView pv = sc.getPageView();

			contentWrapper.unlockPagerSwipe();
			setViewMode(2);
			sc.setControlEnabled(true);
			// Only exactly 1.00001f skips zoomTo; any other value, including 1, is applied.
			if (zoomScale != 1.00001f) {
				pv.zoomTo(zoomScale, 0, 0);
			}

			psv.touchPassThrough = false;
			// Scroll offsets are applied only when both are non-negative.
			if (zoomX >= 0 && zoomY >= 0) {
				sc.accumulateScroll(zoomX, zoomY);
			}
			ReadingTracker.trackOnePageZoomIn(DocumentHolder.getInstance().license, AccountManager.getUser(getContext()).getUid(), DocumentHolder.getInstance().document.getPage(getPageFocusedOrFirst().pageNumber).pageNumber);
		}
	}

	private void restorePlannedScroll() {
		// -1 means nothing is planned. A plan is applied once on the next layout and then cleared.
		if (plannedScrollToY != -1) {
			PageScrollView currentSV = contentWrapper.getPageScrollView(contentWrapper.getCurrentPage());
			currentSV.scrollTo(getScrollX(), plannedScrollToY);
			plannedScrollToY = -1;
		}
	}

	public int getPlannedScrollToY() {
		return plannedScrollToY;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		restoreScrollPosition();
	}

	private boolean hasNextPage() {
		return contentWrapper.getSecondPage() != null;
	}

	/**
	 * @return the currently focused page
	 */
	public YMPage getPageFocused() {
		return contentWrapper.getCurrentPage();
	}

	/**
	 * Will return the current page, or the first page as a fallback
	 */
	public YMPage getPageFocusedOrFirst() {
		return contentWrapper.getCurrentOrFirstPage();
	}

	/**
	 * @return the current view mode
	 */
	public static int getViewMode() {
		return viewMode;
	}

	/**
	 * The mode is static, so it is shared by every instance.
	 */
	public static void setViewMode(int newViewMode) {
		viewMode = newViewMode;
	}

	public ContentWrapperFragment getContentWrapperFragment() {
		return contentWrapper;
	}

	@Override
	public final void onScrollViewReady(PageScrollView psv) {
		if (horizontalScrollListener != null) {
			final PageView pageView = (PageView) psv.findViewById(R.id.PageView);
			// Only the scroll view of the focused page reports readiness.
			if (pageView.getYmPage() == getPageFocused()) {
				horizontalScrollListener.onReady();
			}
		}
	}

	public final void notifyScrollChanged(boolean canGoNext, boolean canGoPrevious) {
		if (horizontalScrollListener != null) {
			horizontalScrollListener.setToolbarState(canGoNext, canGoPrevious);
		}
	}

	public final void notifyPageChanged(final PageLink page) {
		if (horizontalScrollListener != null) {
			horizontalScrollListener.onPageSelected(page);
		}
	}

	/**
	 * Scrolls both pages vertically and animates to the given page.
	 * 
	 * @param pageToChangePosition the page to animate to (1,2). For 1, both
	 * pages are scrolled to the bottom of the focused page.
	 */
	public final void adjustPagesAndScroll(int pageToChangePosition) {
		int scrollY = 0;
		ContentWrapperFragment owner = getContentWrapperFragment();

		if (pageToChangePosition == 1) {
			// For page 1, both pages scroll to the bottom of the focused page: content 3000 px
			// high in a 1200 px view gives 1800. For page 2, both scroll to the top.
			scrollY = owner.getPageScrollView(owner.getCurrentPage()).getChildAt(0).getHeight() - owner.getPageScrollView(owner.getCurrentPage()).getHeight();
		}
		owner.getPageScrollView(owner.getFirstPage()).animateScrollTo(scrollY);
		owner.getPageScrollView(owner.getSecondPage()).animateScrollTo(scrollY);
		animateToPage(pageToChangePosition, 600);
	}
};
