/*
 * Every touch goes first through the gesture detector, the scale detector and the long-press
 * listener given to setGestureListeners, and only then, if allowed, to the ViewPager base class.
 * An action-mode text selection with source 2 also receives each single-finger event, shifted by
 * layout offsets. Multi-finger events reach the base pager only as a cancel copy, so pinching
 * zooms instead of paging. Swipes and the scroll helpers report the first and last page to
 * ContentActivity through onPageBoundary. scrollWithAnimation sets the direction flags and the
 * quick switch, and onScrollIdle later aligns the new page and clears them.
 */
package com.prirelix.tablisto.reader.pdf;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.app.ReaderFragment;
import com.prirelix.tablisto.reader.document.YMPage;
import com.prirelix.tablisto.reader.overlay.textselection.TextSelectionManager;
import com.prirelix.tablisto.reader.pdf.pageview.PageView;

import org.acra.ACRA;

import unnamed.R;
import unnamed.DimensionUtils;
import unnamed.ZoomListener;
import unnamed.DocumentHolder;
import unnamed.ReaderPagerAdapter;

/**
 * Pager that feeds every touch to the gesture, scale and long-press detectors before deciding
 * whether to page. Paging is held back while touch is disabled, the quick switch is active
 * or the activity needs a reload.
 */
public class ReaderPdfViewPager extends ViewPager {
	
	
	/**
	 * setGestureListeners must run before touches arrive, because registerGesture leaves every
	 * detector alone while gestureDetector is null.
	 */
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleGestureDetector;
	private ZoomListener gestureListener;
	/**
	 * Starts true and turns false on the first layout that has an adapter and a document while
	 * DocumentHolder is not busy, so the adapter is refreshed on that layout only.
	 */
	private boolean needsAdapterRefresh = true;
	/**
	 * Read once from a boolean resource. When false, ACTION_MOVE never reaches the base pager, so
	 * dragging does not move pages, and only then does scrollByDirection switch pages.
	 */
	private final boolean smoothScrollEnabled;
    /**
     * When false, neither onTouchEvent nor onInterceptTouchEvent passes events to the base pager,
     * though registerGesture still feeds the detectors.
     */
    boolean touchEnabled;
    /**
     * Set only by scrollWithAnimation when smoothScroll is true; while either is set, onScrollIdle
     * schedules the page alignment instead of ending the quick switch.
     */
    private boolean scrollingBackward, scrollingForward;


    public ReaderPdfViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		smoothScrollEnabled = context.getResources().getBoolean(R.bool.option_smooth_scroll_enabled);
        touchEnabled = true;
	}
	
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		super.onLayout(changed, l, t, r, b);
		
		if(needsAdapterRefresh && getAdapter() != null && !DocumentHolder.getInstance().busy && DocumentHolder.getInstance().document != null) {
			needsAdapterRefresh = false;
            getAdapter().notifyDataSetChanged();
			((ReaderPagerAdapter) getAdapter()).notifyDataSetChanged();
		}
	}
	
	public void setGestureListeners(GestureDetector gestureDetector, ScaleGestureDetector scaleGestureDetector, ZoomListener gestureListener) {
		this.gestureDetector = gestureDetector;
		this.scaleGestureDetector = scaleGestureDetector;
		this.gestureListener = gestureListener;
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		boolean consumed = false;
		
		try {
			registerGesture(ev);
			
			if(ev.getPointerCount() > 1) {
				//if there are multiple fingers down, we don't want the
				//ViewPager to react to the event, so we just send cancel
				MotionEvent eventCopy = MotionEvent.obtain(ev);
				eventCopy.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(eventCopy);
				// The copy comes from the MotionEvent pool, so it is recycled here; ev itself
				// stays with the caller.
				eventCopy.recycle();
			} else {
				
				// getCachedFragment can return null when the current item has no cached fragment,
				// and every later use checks for that.
				ContentWrapperFragment contentWrapperFragment = ((ReaderPagerAdapter) getAdapter()).getCachedFragment(getCurrentItem());
				
				//forward the event to an active drawn selection
				if(DocumentHolder.getInstance().document != null && contentWrapperFragment != null && contentWrapperFragment.getFirstPage() != null && contentWrapperFragment.getPageScrollView(contentWrapperFragment.getFirstPage()) != null
					&& TextSelectionManager.peekInstance() != null && TextSelectionManager.peekInstance().isActionModeActive()) {
					
					// Only selections with source 2 follow the pager's touches; other sources get
					// nothing here.
					if(TextSelectionManager.peekInstance().selectionSource == 2) {

						dispatchSelectionEvent(ev, contentWrapperFragment);
					}
				}
				
				// Any of these leaves consumed false, so the base pager sees nothing and the event
				// is reported as not handled.
				if(ContentActivity.isQuickSwitchActive() || !touchEnabled || contentWrapperFragment == null || !contentWrapperFragment.isAdded() 
						|| contentWrapperFragment.getActivity() == null || ((ContentActivity)contentWrapperFragment.getActivity()).needsReload) {
					consumed = false;
					
				} else {
				
					// With smooth scrolling off, the base pager still gets down, up and other
					// actions but no moves, so it never drags.
					if(smoothScrollEnabled || ev.getAction() != MotionEvent.ACTION_MOVE) {
						consumed = super.onTouchEvent(ev);
					} 
					

					if((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
						// This runs even when moves are withheld above, so a swipe past the first
						// or last page still reaches onPageBoundary.
						checkEdgeSwipe(ev);
					}
				}
			}
			
		} catch (IllegalArgumentException e) {
			
		} catch (Exception e) {
			ACRA.getErrorReporter().handleSilentException(e);
		}
		// After a caught exception the last value assigned to consumed is returned.
		// IllegalArgumentException is dropped, and any other exception goes silently to ACRA.
		return consumed;
	}

    /**
     * Switches to the previous or next page without animation if smooth scrolling is disabled
     */
    public final void scrollByDirection(boolean backwards) {
        // Passing false makes scrollToPreviousPage and scrollToNextPage use setCurrentItem without
        // animation rather than arrowScroll.
        if(!smoothScrollEnabled) {
            if(backwards) {
                scrollToPreviousPage(smoothScrollEnabled);
            } else {
                scrollToNextPage(smoothScrollEnabled);
            }
        }
    }
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		try {
			boolean consumed = false;
			
			registerGesture(ev);
			
			// Declining to intercept here leaves the gesture with the child views.
			if(!touchEnabled || ContentActivity.isQuickSwitchActive()) {
				consumed = false;
			} else {
                
                consumed = super.onInterceptTouchEvent(ev);
			}
			return consumed;
		} catch (IllegalArgumentException e) {
			
		} catch (Exception e) {
			ACRA.getErrorReporter().handleSilentException(e);
		}
		// Reached only after a caught exception, and returning true makes the pager take the
		// gesture from its children.
		return true;
	}
	
	/**
	 * Sends all multitouch events (containing more than one finger) to the scale detector and cancels any other action on the gesturelisteners 
	 */
	private void registerGesture(MotionEvent ev) {
		try {
			// With no adapter, fragment or gesture detector, or during a quick switch or pending
			// reload, the event reaches none of the detectors.
			if(getAdapter() == null) {
				new StringBuilder("registerGesture adapter is null ").append(ev.getAction());
			} else {
				
				ContentWrapperFragment contentWrapperFragment = ((ReaderPagerAdapter) getAdapter()).getCachedFragment(getCurrentItem());
				
				if(contentWrapperFragment == null) {
					new StringBuilder("registerGesture contentWrapperFragment is null ").append(ev.getAction());
				} else if(gestureDetector == null || ContentActivity.isQuickSwitchActive() || ((ContentActivity)contentWrapperFragment.getActivity()).needsReload) {
					new StringBuilder("registerGesture SOMETHING is null ").append(ev.getAction());
				} else {
					// Long press is re-enabled on every event, so the check further down is false
					// only if the detector's listener turned it off during this same event.
					gestureDetector.setIsLongpressEnabled(true);
					boolean cancelled = false;
					
					if(ev.getPointerCount() == 1) {
						// The return value tells whether the detector's listener handled the
						// event. When true, the long-press listener and scale detector are skipped
						// for this event.
						cancelled = gestureDetector.onTouchEvent(ev);
					} else {
						// With two or more fingers, a cancel copy drops any pending tap or long
						// press, and the scale detector still gets the real event.
						cancelGestureDetector(ev, gestureDetector);
						cancelled = false;
					}
					
					
					if(!cancelled) {
						//feed the long-press detector if there are less than two fingers down
						if(ev.getPointerCount() == 1) {
							if(gestureDetector.isLongpressEnabled()) {
								gestureListener.onTouch(ev);
							} else {
								cancelGestureListener(ev, gestureListener);
							}
						} else {
							cancelGestureListener(ev, gestureListener);
						}
						
						scaleGestureDetector.onTouchEvent(ev);
					} else {
						//pass pointer-up events to the scale detector
						if((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
							scaleGestureDetector.onTouchEvent(ev);
						}
					}
				}
			}
		} catch (IllegalArgumentException e) {
			
		} catch (Exception e) {
			ACRA.getErrorReporter().handleSilentException(e);
		}
	}
	
	private static void cancelGestureDetector(MotionEvent ev, GestureDetector gestureDetector) {
		
		if(gestureDetector != null) {
			MotionEvent copy = MotionEvent.obtain(ev);
			copy.setAction(MotionEvent.ACTION_CANCEL);
			gestureDetector.onTouchEvent(copy);
			copy.recycle();
		}
	}
	
	private static void cancelGestureListener(MotionEvent ev, ZoomListener gestureListener) {
		
		if(gestureListener != null) {
			MotionEvent copy = MotionEvent.obtain(ev);
			copy.setAction(MotionEvent.ACTION_CANCEL);
			gestureListener.onTouch(copy);
			copy.recycle();
		}
	}
	
	
	
	/**
	 * Turns raw screen coordinates into selection coordinates by subtracting the left or top of
	 * PagesLayout plus the page view's padding converted by dpToPixels. For example, with rawX
	 * 500, PagesLayout left 40 and a converted padding of 16, horizontalOffset is 56 and the
	 * point's x is 444.
	 */
	private void dispatchSelectionEvent(MotionEvent ev, ContentWrapperFragment contentWrapperFragment) {
		
		int horizontalOffset = 0, verticalOffset = 0;

		if(TextSelectionManager.peekInstance() != null && TextSelectionManager.peekInstance().getSelectionView() != null) {
			YMPage targetPage = TextSelectionManager.getInstance(getContext()).getSelectionView().getYMPage();

			PageView pageView = contentWrapperFragment.getPageScrollView(targetPage).getPageView();

			// A display mode other than 0 shifts only vertically. Mode 0 shifts only horizontally,
			// so verticalOffset stays 0.
			if(ReaderFragment.getDisplayMode() != 0) {
				verticalOffset = (int) (contentWrapperFragment.getView().findViewById(R.id.PagesLayout).getTop() + DimensionUtils.dpToPixels(getContext(), pageView.getPaddingTop()));

			} else {
				// spreadType 2 and spreadType 0 compute the same offset.
				if(targetPage.spreadType == 2) {
					horizontalOffset = (int) (contentWrapperFragment.getView().findViewById(R.id.PagesLayout).getLeft() + DimensionUtils.dpToPixels(getContext(), pageView.getPaddingLeft()));
				} else {
					if(targetPage.spreadType == 0) {
						horizontalOffset = (int) (contentWrapperFragment.getView().findViewById(R.id.PagesLayout).getLeft() + DimensionUtils.dpToPixels(getContext(), pageView.getPaddingLeft()));
					} else {
						// Any spreadType other than 0 or 2 is measured from the left of
						// PageLayout2 inside PagesLayout, with no padding.
						horizontalOffset = contentWrapperFragment.getView().findViewById(R.id.PagesLayout).getLeft() + contentWrapperFragment.getView().findViewById(R.id.PageLayout2).getLeft();
					}
				}
			}
			
			Point point = new Point((int)(ev.getRawX() - horizontalOffset), (int)ev.getRawY() - verticalOffset);
			
			TextSelectionManager.getInstance(getContext()).getSelectionView().handleTouch(ev.getAction(), point);
		}
	}
	
	
	/**
	 * Returns true only when a page switch was started. At item 0 it calls onPageBoundary(true)
	 * and returns false, and it returns false when there is no adapter. getContext must be a
	 * ContentActivity for the boundary call.
	 */
	public final boolean scrollToPreviousPage(boolean instantScroll) {

		
		boolean success = false;
		
		if(getAdapter() != null) {
			int currentItem = getCurrentItem();
			
			if(currentItem > 0) {
				if(instantScroll) {
					success = arrowScroll(View.FOCUS_LEFT);
				} else {
					setCurrentItem(currentItem - 1, instantScroll);
					success = true;
				}
			} else {
				((ContentActivity) getContext()).onPageBoundary(true);
			}
		}

		
		return success;
	}
	
	public final boolean scrollToNextPage(boolean instantScroll) {
				
		
		boolean success = false;
		
		if(getAdapter() != null) {
			int currentItem = getCurrentItem();
			
			// The last index is count - 1. With 10 items and the current item at 9,
			// onPageBoundary(false) is called instead.
			if(currentItem < getAdapter().getCount() - 1) {
				if(instantScroll) {
					success = arrowScroll(View.FOCUS_RIGHT);
				} else {
					setCurrentItem(currentItem + 1, instantScroll);
					success = true;
				}
				
			} else {
				((ContentActivity) getContext()).onPageBoundary(false);
			}
		}

		return success;
	}
	
	/**
	 * Direction comes from comparing the current x with the first historical sample of this move,
	 * with a 5 px dead zone. For example, a history x of 300 and a current x of 290 gives 290 + 5
	 * < 300, which counts as forward.
	 */
	private void checkEdgeSwipe(MotionEvent ev) {
		ContentWrapperFragment contentWrapperFragment = ((ReaderPagerAdapter) getAdapter()).getCachedFragment(getCurrentItem());
		
		if (contentWrapperFragment != null && contentWrapperFragment.isAdded() && DocumentHolder.getInstance().document != null) {

			
			if(ev.getHistorySize() > 0 && ev.getX() + 5 < ev.getHistoricalAxisValue(MotionEvent.AXIS_X, 0)) {
				//scrolling forward
				YMPage currentPage = contentWrapperFragment.getSecondPage();
				if(currentPage == null) {
					currentPage = contentWrapperFragment.getFirstPage();
				}
				
				if(currentPage == null) {
					//no page available, so we just quit
					return;
				}
				
				// Page numbers here run from 1 to getPageCount(). With 120 pages, page 120 gives
				// 121 > 120 and reports the end boundary.
				if(currentPage.pageNumber + 1 > DocumentHolder.getInstance().document.getPageCount()) {
					((ContentActivity)contentWrapperFragment.getActivity()).onPageBoundary(false);
				}
			}
			
			if(contentWrapperFragment.getFirstPage() != null && ev.getHistorySize() > 0 && ev.getX() - 5 > ev.getHistoricalAxisValue(MotionEvent.AXIS_X, 0)) {
				//scrolling backward
				YMPage currentPage = contentWrapperFragment.getFirstPage();
				
				if(currentPage != null && currentPage.pageNumber == 1) {
					((ContentActivity)contentWrapperFragment.getActivity()).onPageBoundary(true);
				}
			}
		}
	}

    /**
     * Switches to the next/previous page by an arrow scroll
     */
    public final void scrollWithAnimation(boolean isBackwards, boolean smoothScroll) {
        // The current fragment's page is scrolled first. With smoothScroll, the quick switch stays
        // on, blocking the pager's touch handling, until onScrollIdle finishes.
        ContentWrapperFragment contentWrapperFragment = ((ReaderPagerAdapter) getAdapter()).getCachedFragment(getCurrentItem());

        scrollingBackward = smoothScroll && isBackwards;
        scrollingForward = smoothScroll && !isBackwards;

        if(contentWrapperFragment != null) {
            contentWrapperFragment.scrollCurrentPage(true);
        }
        if(scrollingBackward || scrollingForward) {
            ContentActivity.setQuickSwitchActive(true);
        }

        if(isBackwards) {
            arrowScroll(View.FOCUS_LEFT);
        } else {
            arrowScroll(View.FOCUS_RIGHT);
        }
    }

    /**
     * On idle with a direction flag set, the page is aligned 500 ms later. Backward uses the
     * fragment's second page when present, and otherwise its first page. The flags are cleared
     * then, and the quick switch ends on the next call that finds both flags false, or at once if
     * the adapter or fragment is gone.
     */
    public final void onScrollIdle(int scrollState) {
        if((scrollState == SCROLL_STATE_IDLE) && (scrollingBackward || scrollingForward)) {
            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // thread that has one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if(getAdapter() == null) {
                        ContentActivity.setQuickSwitchActive(false);
                    } else {
                        final ContentWrapperFragment fragment = ((ReaderPagerAdapter) getAdapter()).getCachedFragment(getCurrentItem());

                        if(fragment == null || !fragment.isAdded()) {
                            ContentActivity.setQuickSwitchActive(false);
                        } else {
                            if(scrollingBackward && fragment.getSecondPage() != null) {
                                fragment.scrollToPage(fragment.getSecondPage(), true, true);
                            } else {
                                fragment.scrollToPage(fragment.getFirstPage(), false, true);
                            }

                            scrollingBackward = false;
                            scrollingForward = false;
                        }
                    }
                }}, 500);

        } else if(!scrollingBackward && !scrollingForward) {
            ContentActivity.setQuickSwitchActive(false);
        }
    }
	
}
