/*
 * Scroll container for a single page view that filters and routes touches, drives animated zoom in
 * and out, and sizes itself around the page. onTouchEvent ignores input until
 * setControlEnabled(true) and a DoubleTapDetector are set. It gives the detector the first chance
 * at each event, then sends the event to the text selection view or to the base scrolling. When
 * scrolling comes to rest it asks the page view to re-render through handleFocus. The zoom
 * animations scale and move the page view and then call its zoomTo, which queues a scroll offset
 * through accumulateScroll; onLayout applies that offset after the next layout pass.
 */
package com.prirelix.tablisto.reader.pdf.pageview;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.prirelix.tablisto.external.TwoDScrollView;
import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.app.ReaderFragment;
import com.prirelix.tablisto.reader.document.YMPage;
import com.prirelix.tablisto.reader.overlay.MainOverlayView;
import com.prirelix.tablisto.reader.overlay.textselection.TextSelectionManager;
import com.prirelix.tablisto.reader.pdf.ContentWrapperFragment;
import com.prirelix.tablisto.reader.pdf.HorizontalScrollVC;

import org.acra.ACRA;

import unnamed.AppConfig;
import unnamed.R;
import unnamed.DoubleTapDetector;
import unnamed.ToggleListener;

public class PageViewTwoDScrollVC extends TwoDScrollView {

	/**
	 * Receives each event first while control is enabled; while it is null, onTouchEvent rejects
	 * every touch.
	 */
	private DoubleTapDetector multiTouchListener;
	/**
	 * 1 marks a multi-pointer gesture, during which DOWN and MOVE events are not forwarded to the
	 * base scrolling; 2 is the value set on every other exit.
	 */
	private int touchMode;
	/**
	 * While false, touches are rejected, onScrollChanged does nothing and canPageZoom returns
	 * false.
	 */
	private boolean controlEnabled = false;
	MainOverlayView baseOverlayView;
	ToggleListener pageViewListener = null;
	/**
	 * Offsets summed by accumulateScroll and applied once by applyPendingScroll after the next
	 * layout pass, then reset to zero.
	 */
	public int pendingScrollY = 0;
	public int pendingScrollX = 0;

	public PageViewTwoDScrollVC(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public PageViewTwoDScrollVC(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageViewTwoDScrollVC(Context context) {
		super(context);
	}
	
	public void setMultiTouchListener(DoubleTapDetector m) {
		multiTouchListener = m;
	}

	/**
	 * The lookup result is cached; if no view with that id exists, the field stays null and the
	 * lookup runs again on the next call.
	 */
	public MainOverlayView getBaseOverlayView() {
		if (baseOverlayView == null) {
			baseOverlayView = (MainOverlayView) this.findViewById(R.id.BaseOverlayView);
		}
		return baseOverlayView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		boolean touchHandled = false;
		try {
			// Returning false here means Android sends this view no further events of the current
			// gesture.
			if (!controlEnabled || multiTouchListener == null) {
				touchMode = 2;
				return touchHandled;
			}
			// Casting the context to ContentActivity throws if it is another type; the catch below
			// reports that silently and rejects the event.
			if (((ContentActivity)getContext()).needsReload) {
				touchMode = 2;
				return touchHandled;
			}

			// When the detector consumes the event, no scrolling happens for it.
			if (multiTouchListener.onTouchEvent(ev)) {
				touchHandled = true;
			} else if (controlEnabled) {

				// The zoom animations set this flag for their full 400 ms, so touches are refused
				// until onAnimationEnd clears it.
				if (ContentActivity.isQuickSwitchActive()) {
					touchMode = 2;
					return false;
				}

				// With an active action mode whose selection source is 2, touches drive the
				// selection handles instead of scrolling.
				if (TextSelectionManager.peekInstance() != null &&
						TextSelectionManager.peekInstance().isActionModeActive() &&
						TextSelectionManager.peekInstance().selectionSource == 2) {
					handleSelectionTouch(ev);
				}
				//if there is no active selection
				else if (!getBaseOverlayView().isSelectionVisible()) {
					// ACTION_DOWN and ACTION_MOVE break out to the pass-through below; every other
					// action returns early.
					switch (ev.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							// fingerDown is read by onScrollChanged and by PdfPageView.handleFocus
							// to decide whether to render.
							getPageView().setFingerDown(true);
							break;
						case MotionEvent.ACTION_MOVE:
							break;
						case MotionEvent.ACTION_UP:
							super.onTouchEvent(ev);

							// If no fling is running, the region is rendered at once. Otherwise a
							// check runs 250 ms later and renders only if the fling has stopped by
							// then; a longer fling is handled by onScrollChanged once it finishes.
							if (this.scroller.isFinished()) {
								getPageView().handleFocus(true);
							} else {
								postDelayed(new Runnable() {

									@Override
									public void run() {
										if (PageViewTwoDScrollVC.this.scroller != null &&
												PageViewTwoDScrollVC.this.scroller.isFinished() && getPageView() != null) {

											if (getPageView().getYmPage().isPdfPage()) {
												getPageView().handleFocus(false);
											}
										}
									}
								}, 250);
							}
							// This is cleared only after handleFocus(true) above, because
							// PdfPageView.handleFocus with didDown true renders only while
							// fingerDown is still set.
							getPageView().setFingerDown(false);
							touchMode = 2;
							return true;
						case MotionEvent.ACTION_CANCEL:
							getPageView().setFingerDown(false);
							// falls through
						default:
							// these events skip the extra pass to the scroll view below
							if (ev.getPointerCount() > 1) {
								// Later MOVE events in this gesture skip the base scrolling
								// through the touchMode check below.
								touchMode = 1;
							} else {
								// ACTION_UP returns above, so super sees each event once.
								super.onTouchEvent(ev);
								touchMode = 2;
							}
							return true;
					}

					//only pass the event on when not in multi-pointer mode
					if (touchMode != 1) {
						// Reached only for DOWN and MOVE.
						super.onTouchEvent(ev);
					}
				}

				// Also reached when a selection is visible but no action mode is active; that
				// event is consumed without scrolling.
				touchHandled = true;
			} else {
				touchMode = 2;
			}
		} catch (Exception ex) {
			// Any failure while handling the touch is reported without crashing, and the event is
			// rejected.
			ACRA.getErrorReporter().handleSilentException(ex);
			return false;
		}
		return touchHandled;
	}

	private void handleSelectionTouch(MotionEvent ev) {
		if (TextSelectionManager.peekInstance() != null &&
				TextSelectionManager.peekInstance().getSelectionView() != null) {
			//transform point to page coordinates and send it to selection touchhandler
			Point p = new Point();
			// Adds the scroll offset to map a view-relative touch into content coordinates, for
			// example a touch at (100,50) with scroll (300,1200) becomes (400,1250).
			p.x = (int) (ev.getX() + this.getScrollX());
			p.y = (int) ev.getY() + this.getScrollY();
			TextSelectionManager.peekInstance().getSelectionView().handleTouch(ev.getAction(), p);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Never intercepts, so children see touches first and this view scrolls only from events
		// that reach its own onTouchEvent.
		return false;
	}

	//
	// Zoom Stuff
	//
	private FrameLayout.LayoutParams selfLayoutParams = null;
	private FrameLayout.LayoutParams childLayoutParams = null;

	@Override
	protected void onScrollChanged(int currentX, int currentY, int oldX, int oldY) {
		if (controlEnabled) {
			super.onScrollChanged(currentX, currentY, oldX, oldY);

			// Renders once movement has settled with no finger down. This covers ended flings and
			// the scrollBy from applyPendingScroll after a zoom.
			if (scroller.isFinished() && !getPageView().isFingerDown()) {
				getPageView().handleFocus(false);
			}
		}
	}

	/**
	 * Caches both layout params on the first call; syncLayoutParams reuses the cached gravity.
	 */
	private void ensureLayoutParams() {
		if (selfLayoutParams == null) {
			selfLayoutParams = (FrameLayout.LayoutParams) this.getLayoutParams();
		}
		if (childLayoutParams == null) {
			// Requires the child to already be attached, since getChildAt(0) is dereferenced.
			childLayoutParams = (FrameLayout.LayoutParams) this.getChildAt(0).getLayoutParams();
		}
	}

	public void setControlEnabled(boolean enabled) {
		ensureLayoutParams();
		controlEnabled = enabled;
	}

	public final void syncLayoutParams() {

		final PageView pageview = getPageView();

		if (selfLayoutParams != null) {
			// Does nothing until setControlEnabled has cached the params; width and height come
			// from the page view, and gravity stays as first cached.
			setLayoutParamsTo(pageview.getLayoutWidth(), pageview.getLayoutHeight(), selfLayoutParams.gravity);
		}
	}

	//
	// these functions tinker with nested TwoDScrollView / PageView to figure out larger concepts
	//

	public final void zoomAtPoint(float scale, final float focusX, final float focusY, boolean delta, float touchx, float touchy) {

		// The focus is shifted by the touch or layout offset; with delta it is also moved into
		// content coordinates. For example, focus (500,800), offset (0,100) and delta false gives
		// zoomTo(scale, 500, 700).
		float pointX = focusX - touchx;
		float pointY = focusY - touchy;

		if (delta) {
			pointX += getScrollX();
			pointY += getScrollY();
		}

		getPageView().zoomTo(scale, pointX, pointY);
	}

	public YMPage getYmPage() {
		return getPageView() != null ? getPageView().getYmPage() : null;
	}

	public PageView getPageView() {
		// Looked up on every call without caching; returns null when no view with that id exists.
		return (PageView) findViewById(R.id.PageView);
	}

	public final void accumulateScroll(int x, int y) {
		pendingScrollX += x;
		pendingScrollY += y;
	}

	private void applyPendingScroll() {
		if (pendingScrollX != 0 || pendingScrollY != 0) {
			scrollBy(pendingScrollX, pendingScrollY);
			// Zeroed after use so an offset is applied once only.
			pendingScrollX = 0;
			pendingScrollY = 0;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The pending scroll runs after super.onLayout so it is applied against the freshly laid
		// out, resized child.
		super.onLayout(changed, l, t, r, b);

		//apply pending scroll after the layout pass
		applyPendingScroll();
	}

	/**
	 * Scroll Y including the scroll that is still pending until the next layout.
	 */
	public int getScrollYInFuture() {
		return getScrollY() + pendingScrollY;
	}

	private boolean canPageZoom() {
		// Only PDF or numbered pages count as zoomable, and only while control is enabled.
		return controlEnabled && getPageView() != null && (getPageView().getYmPage().isPdfPage() || getPageView().getYmPage().isNumbered());
	}

	public final void animateZoomIn(float touchx, float touchy, int verticalScroll, float verticalScrollByTouch, float verticalScrollByTouch2) {

		final float touchX = touchx;
		final float touchY = touchy;
		final float verticalScrollX = verticalScrollByTouch;
		final float verticalScrollY = verticalScrollByTouch2;

		// The zoom-in always doubles the page.
		int zoomFactor = 2;
		float factor = 1.00001f;

		final PageView pageview = getPageView();
		pageview.getHorizontalScrollVC().focusPageAt(factor, 0, verticalScroll);

		// Also caches the layout params that syncLayoutParams needs.
		setControlEnabled(true);

		Animation scaleAnimation = new ScaleAnimation(1.f, zoomFactor, 1.f, zoomFactor);
		scaleAnimation.setFillEnabled(true);
		scaleAnimation.setFillBefore(true);

		// toPageCoordinates returns the negated translation of doubling around the touch point,
		// with the layout offset removed; negating it again, plus padding, gives the translation
		// the animation must reach.
		Point capo = pageview.toPageCoordinates(zoomFactor,
				touchX - verticalScrollX,
				touchY - verticalScrollY);
		float capoX = (capo.x + pageview.getPaddingLeft());
		float capoY = (capo.y + pageview.getPaddingTop());

		//reuse capo as target
		float targetX = 0 - capoX;
		float targetY = 0 - capoY;

		//after scaling
		targetX -= ((verticalScrollX * zoomFactor) / 2);
		// Compensates for the layout offset being doubled by the scale, for example an offset of
		// 40 moves the target by another 40.
		targetY -= ((verticalScrollY * zoomFactor) / 2);

		// maxY is the bottom edge of the doubled page after the translation. If it ends above the
		// visible bottom, the page is pushed down to fill the gap, less three top paddings. For
		// example, screen 1800, offset 100, page 600 tall and targetY -300 give maxY 900 and diff
		// 800.
		float maxY = getYmPage().getHeight() * zoomFactor + targetY;

		if (maxY < ContentActivity.getScreenSize().y - verticalScrollY) {
			//push it down by the empty space below the page at scale 2
			float diff = (float)ContentActivity.getScreenSize().y -verticalScrollY - maxY;
			targetY += diff;
			targetY -=(pageview.getPaddingTop() * 3);
		}

		Animation translateAnimation = new TranslateAnimation(
				0f,
				targetX,
				0f,
				targetY);

		translateAnimation.setFillEnabled(true);
		translateAnimation.setFillBefore(true);

		// true makes the scale and the translation share one interpolator, so both run in step for
		// 400 ms.
		AnimationSet set = new AnimationSet(true);

		set.addAnimation(scaleAnimation);
		set.addAnimation(translateAnimation);
		set.setZAdjustment(Animation.ZORDER_TOP);
		set.setDuration(400);
		set.setStartOffset(0);
		set.setFillEnabled(true);
		set.setFillBefore(true);

		// Blocks touches in onTouchEvent until onAnimationEnd clears the flag.
		ContentActivity.setQuickSwitchActive(true);

		//hardware layer while the animation runs
		if (AppConfig.supportsJellyBean()) {
			// A hardware layer is used only where AppConfig reports Jelly Bean support.
			pageview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}

		final float zF = zoomFactor;

		AnimationListener ls = new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				//remove the layer after the animation
				pageview.setLayerType(View.LAYER_TYPE_NONE, null);
				ContentActivity.setQuickSwitchActive(false);

				//just zoom
				if (pageview instanceof PdfPageView) {
					// The sharp overlay is hidden before the real zoom replaces the animated one.
					PdfPageViewSharpImageView psv = ((PdfPageView) pageview).getSharpImageViewInflate();
					if (psv != null) {
						psv.setVisibility(View.GONE);
					}
				}

				// Applies the same doubling for real. zoomTo queues the scroll, and the posted
				// requestLayout triggers onLayout, which applies it.
				zoomAtPoint(zF, touchX, touchY, false, verticalScrollX, verticalScrollY);
				//refresh layout
				post(new Runnable() {
					@Override
					public void run() {
						requestLayout();
						invalidate();
					}
				});
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		};

		set.setAnimationListener(ls);
		pageview.startAnimation(set);
	}

	public final void animateZoomOut(final boolean restore, final float touchx, final float touchy) {
		final PageView pageview = getPageView();

		// Half of the vertical space left around the unzoomed page, clamped at zero, used to
		// centre it. For example, screen 1800, page 1500 and paddings of 20 each give 130.
		float diff = (ContentActivity.getScreenSize().y - getYmPage().getHeight() - pageview.getPaddingTop() - pageview.getPaddingBottom()) / 2;
		diff = diff < 0 ? 0 : diff;

		float diffx = (ContentActivity.getScreenSize().x - getYmPage().getWidth() - pageview.getPaddingLeft() - pageview.getPaddingRight()) / 2;
		diffx = diffx < 0 ? 0 : diffx;

		//zoom out to 1*
		final float zoomFactor = 1 / (float)((ContentActivity)getContext()).getActiveNavigationSlider().getZoomScale();
		// Focuses on the centre of the visible area, in content coordinates.
		final float touchX = getScrollX() + getWidth() / 2;
		float touchY = getScrollY() + getHeight() / 2;

		//
		// if zoom out is happening after swipe (vertically scolling) left or right, we need to
		// adjust the zoom out target point to top area, so we dont replay the whole swipe animation again.
		//
		if (getScrollY() > ((pageview.getYmPage().getHeight() + pageview.getPaddingTop() + pageview.getPaddingBottom()) - getHeight() * (1 + (1 - zoomFactor)))) {
			// When the view is scrolled near the bottom, the focus row is moved so the shrinking
			// page keeps its lower area in place.
			float overflow = pageview.getYmPage().getHeight() - getScrollY() - getHeight();
			touchY = (pageview.getYmPage().getHeight() - (overflow / (1 - zoomFactor))) - pageview.getPaddingTop() - pageview.getPaddingBottom();
		}

		//original coordinates
		Point capo = pageview.toPageCoordinates(zoomFactor,
				touchX - touchx,
				touchY - touchy);

		// The negated page offset after scaling, corrected for the top padding shrinking with the
		// page.
		float capoTargetY = 0 - (capo.y - pageview.getPaddingTop() * (1 - zoomFactor));

		//horizontal target follows the current scroll
		float targetX = getScrollX() + (pageview.getPaddingLeft() * (1 - zoomFactor)) + diffx;
		// Uses the current scroll when the computed offset lies below it, then adds the vertical
		// centring space minus the touch offset.
		float targetY = (capoTargetY > getScrollY() ? getScrollY() + (pageview.getPaddingTop() * (1 - zoomFactor)) : capoTargetY) + (diff - touchy);

		ContentActivity.setQuickSwitchActive(true);

		final float zoomTouchY = touchY;

		AnimationListener ls = new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				ContentActivity.setQuickSwitchActive(false);

				if (getPageView() != null) {

					if (getPageView().getYmPage().isPdfPage()) {
						//hide overlay
						((PdfPageView)pageview).getSharpImageViewInflate().setVisibility(View.GONE);
					}

					//just zoom
					pageview.zoomTo(zoomFactor, touchX - touchx, zoomTouchY - touchy);
					// The page is now at scale 1, so a zoomable page fires onShow.
					notifyZoomListener();

					if (restore) {
						// restore additionally reports a dismissal to the listener.
						pageViewListener.onDismiss();
					}
				}
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}
		};

		Animation scaleAnimation = new ScaleAnimation(1.f, zoomFactor, 1.f, zoomFactor);
		scaleAnimation.setFillEnabled(true);
		scaleAnimation.setFillBefore(true);

		Animation translateAnimation = new TranslateAnimation(0f, targetX, 0f, targetY);
		translateAnimation.setFillEnabled(true);
		translateAnimation.setFillBefore(true);

		AnimationSet s = new AnimationSet(true);
		s.addAnimation(scaleAnimation);
		s.addAnimation(translateAnimation);
		s.setZAdjustment(Animation.ZORDER_TOP);
		s.setDuration(400);
		s.setFillEnabled(true);
		s.setFillBefore(true);
		s.setStartOffset(0);
		s.setAnimationListener(ls);

		pageview.startAnimation(s);
	}

	/**
	 * A double tap with no touch point: zoom mode zooms back out; otherwise a portrait page zooms
	 * in around the middle of its visible part. layoutX and layoutY are the pages layout offset.
	 */
	public final void toggleZoom(boolean landscape, float layoutX, float layoutY) {
		if (ContentWrapperFragment.isZoomViewMode()) {
			animateZoomOut(false, layoutX, layoutY);
		} else if (!landscape) {
			// Display mode 1 is set before the zoom-in starts.
			ReaderFragment.setDisplayMode(1);
			int scrollY = ((View) getParent()).getScrollY();
			// Zooms around the horizontal middle of this view and the vertical middle of the
			// parent's visible area, in the parent's content coordinates.
			animateZoomIn(getWidth() / 2f, scrollY + ((View) getParent()).getHeight() / 2f, scrollY, layoutX, layoutY);
		}
	}

	//
	// tells the listener to show when the page is zoomed out
	//
	public final void notifyZoomListener() {
		getPageView();

		// onShow fires only for a zoomable page whose slider scale is at most one.
		if (canPageZoom() &&
				PageView.isScaleAtMostOne(((ContentActivity)getContext()).getActiveNavigationSlider().getZoomScale())) {
			if (pageViewListener != null) {
				pageViewListener.onShow();
			}
		}
	}

	public void setPageViewTwoDScrollVCListener(ToggleListener pvll) {
		pageViewListener = pvll;
	}

	public void setLayoutParamsTo(int width, int height, int gravity) {
		FrameLayout.LayoutParams parms = (FrameLayout.LayoutParams) this.getLayoutParams();

		// A negative value leaves that field unchanged; PdfPageView.zoomTo passes -1 for width and
		// gravity to change only the height.
		if (width >= 0) {
			parms.width = width;
		}
		if (height >= 0) {
			parms.height = height;
		}
		if (gravity >= 0) {
			parms.gravity = gravity;
		}

		setLayoutParams(parms);
	}

	public int getLayoutWidth() {
		return this.getLayoutParams().width;
	}

	public int getLayoutHeight() {
		return this.getLayoutParams().height;
	}

	public Point getMeasureSizeInZoomMode() {
		// Each dimension is the smaller of the screen size and the page view's layout size, for
		// example screen 1080x1920 and page 2160x1500 give 1080x1500.
		int screenWidth = (ContentActivity.getScreenSize().x > getPageView().getLayoutWidth()) ?
				getPageView().getLayoutWidth() :
				ContentActivity.getScreenSize().x;

		int screenHeight = (ContentActivity.getScreenSize().y > getPageView().getLayoutHeight()) ?
				getPageView().getLayoutHeight() :
				ContentActivity.getScreenSize().y;

		return new Point(screenWidth, screenHeight);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super runs first, and its size is then replaced; the result is 0x0 when no page view is
		// found.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		//size of the zoomed pageview, limited to the screen in zoom mode
		int widthMy = 0;
		int heightMy = 0;

		if (getPageView() != null) {
			HorizontalScrollVC hsVC = getPageView().getHorizontalScrollVC();

			//in zoom mode
			if (ContentWrapperFragment.isZoomViewMode()
					&& hsVC != null && hsVC.isContentScrollable()) {
				Point measure = getMeasureSizeInZoomMode();

				widthMy = measure.x;
				heightMy = measure.y;

			} else if (getYmPage() != null) {
				// Outside zoom mode the size is the unzoomed page plus the page view's padding.
				widthMy = getYmPage().getWidth() + getPageView().getPaddingLeft();
				widthMy += getPageView().getPaddingRight();

				heightMy = getYmPage().getHeight() + getPageView().getPaddingTop() + getPageView().getPaddingBottom();
			}
		}

		// The size ignores the measure specs from the parent.
		this.setMeasuredDimension(widthMy, heightMy);
	}
}
