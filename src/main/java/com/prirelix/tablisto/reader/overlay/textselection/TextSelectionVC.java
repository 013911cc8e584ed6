/*
 * Draws one item view for each type-4 note of a page plus the page's current selection, sizes each
 * view to the scaled bounding box of its note's rectangles, and adds two drag handles when the
 * active note's selection source is 1. populate removes all children, rebuilds item views tagged
 * with their note ids, adds the handles and calls layoutSelection to place everything at the given
 * zoom. handleTouch turns a handle drag into a rebuilt selection note through TextSelectionManager
 * and then repopulates. The page and zoomLevel stored by populate are used afterwards by refresh,
 * handleTouch and createNote, so populate must run first.
 */
package com.prirelix.tablisto.reader.overlay.textselection;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.prirelix.tablisto.classes.model.Note;
import com.prirelix.tablisto.reader.document.YMPage;

import java.util.ArrayList;
import java.util.List;

import unnamed.AccountManager;
import unnamed.R;
import unnamed.DimensionUtils;
import unnamed.DocumentHolder;
import unnamed.PageNavigator;

/**
 * The overlay which appears when selecting and editing text regions in document
 * pages. Views are created in populate and positioned in layoutSelection.
 */
public class TextSelectionVC extends RelativeLayout {

	/**
	 * The hosting page for this overlay.
	 */
	private YMPage page;
	/**
	 * Created together in populate and reused across repopulations until resetSelection nulls
	 * both.
	 */
	private TextSelectionHandleView selectionHandleLeft = null;
	private TextSelectionHandleView selectionHandleRight = null;

	/**
	 * Set on ACTION_DOWN over a handle; any action other than down or move clears it.
	 */
	private TextSelectionHandleView activeHandle = null;
	/**
	 * Stays -1 until populate or layoutSelection stores a zoom; refresh and handleTouch reuse the
	 * stored value.
	 */
	private int zoomLevel = -1;

	/**
	 * Receives goBack from commitNote and refresh from resetSelection, so it must be set before
	 * those run unless skipUICallback or noRefresh is true.
	 */
	private PageNavigator baseOverlayListener;

	public TextSelectionVC(Context context) {
		super(context);
	}

	public TextSelectionVC(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextSelectionVC(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public YMPage getYMPage() {
		return page;
	}

	/**
	 * Gathers all notes belonging to the page, augmented by the current
	 * selection if it is not already contained.
	 * 
	 * @param pageToCollect the given page
	 */
	private ArrayList<Note> collectNotes(YMPage pageToCollect) {
		final ArrayList<Note> notes = DocumentHolder.getInstance().getNotesOfType(pageToCollect, 4);

		final Note n = TextSelectionManager.getInstance(getContext()).getNoteOnPage(pageToCollect);
		// Adding to a copy leaves the list returned by getNotesOfType unchanged; contains relies
		// on Note.equals, so the selection appears once.
		final ArrayList<Note> result = new ArrayList<Note>(notes);
		if (n != null && !result.contains(n)) {
			result.add(n);
		}
		return result;
	}

	/**
	 * Refreshes the item view of the given note.
	 * 
	 * @param n the note
	 */
	public final void updateNoteView(Note n) {
		// Item views carry Integer note ids as tags, so the autoboxed id matches through equals.
		final TextSelectionItemView tsiv = (TextSelectionItemView) findViewWithTag(n.getId());
		if (tsiv != null) {
			tsiv.updatePaint();
		}
	}

	public final void retagSelectionView(Note n) {
		// The literal autoboxes to Integer 0, so this finds the item view tagged with id 0 and
		// retags it with the note's id so later lookups by that id succeed.
		final TextSelectionItemView view = (TextSelectionItemView) findViewWithTag(0);
		if (view != null) {
			view.updatePaint();
			view.setTag(Integer.valueOf(n.getId()));
		}
	}

	public final void refresh() {
		populate(page, zoomLevel);
	}

	/**
	 * Adds necessary views and positions them via
	 * {@link #layoutSelection(int)}. Selection handles are added if a note is
	 * active on the page.
	 * 
	 * @param pageToSet the hosting page instance
	 * @param zoom the given zoom level
	 */
	public final void populate(YMPage pageToSet, int zoom) {
		// Because every child is removed here, the lookup in the loop finds no existing item view
		// and each note gets a new view.
		removeAllViews();

		// A negative zoom leaves the stored level alone, but bind and layoutSelection still
		// receive the given value.
		if (zoom >= 0) {
			zoomLevel = zoom;
		}

		page = pageToSet;
		final Note activeNote = TextSelectionManager.getInstance(getContext()).getNoteOnPage(pageToSet);
		for (Note n : collectNotes(pageToSet)) {
			TextSelectionItemView v = (TextSelectionItemView) findViewWithTag(n.getId());
			if (v == null) {
				v = new TextSelectionItemView(getContext());
				v.bind(n, zoom);
				v.setTag(Integer.valueOf(n.getId()));
				addView(v);
			}
		}

		// Handle views detached by removeAllViews are re-added rather than recreated while both
		// exist.
		if (activeNote != null && TextSelectionManager.getInstance(getContext()).selectionSource == 1) {
			if (selectionHandleLeft == null || selectionHandleRight == null) {
				selectionHandleLeft = new TextSelectionHandleView(getContext());
				selectionHandleLeft.setTag("selectionHandleLeft");
				selectionHandleLeft.initDefaults(true);
				selectionHandleRight = new TextSelectionHandleView(getContext());
				selectionHandleRight.setTag("selectionHandleRight");
				selectionHandleRight.initDefaults(false);
			}
			addView(selectionHandleLeft);
			addView(selectionHandleRight);
		}
		layoutSelection(zoom);
	}

	public final void layoutSelection(int zoom) {
		if (page != null) {
			zoomLevel = zoom;
			final Point viewRectPoint = new Point();
			final Point leftPoint = new Point();
			final Point rightPoint = new Point();
			final Note activeNote = TextSelectionManager.getInstance(getContext()).getNoteOnPage(page);

			for (Note n : collectNotes(page)) {
				final TextSelectionItemView v = (TextSelectionItemView) findViewWithTag(n.getId());
				if (v != null) {
					positionItemView(v, viewRectPoint, leftPoint, rightPoint, n.getRects(), zoom);
				}
			}

			if (activeNote != null && selectionHandleLeft != null && selectionHandleRight != null) {
				final double scale = page.scaleFor(zoom);
				int handleWidth = getResources().getDimensionPixelSize(R.dimen.reader_textselection_handle_width);
				int handleHeight = getResources().getDimensionPixelSize(R.dimen.reader_textselection_handle_height);
				// Handles grow at a sixth of the page scale's growth: scale 1 keeps the base size,
				// scale 4 gives 1 + 3/6 = 1.5, so a 30 px width becomes 45.
				final int scaledWidth = (int) (handleWidth * (1 + ((scale - 1) / 6)));
				final int scaledHeight = (int) (handleHeight * (1 + ((scale - 1) / 6)));

				final Point result = new Point();
				// The left handle sits below the first rectangle's bottom-left corner, shifted
				// left by its width; the right handle starts at the last rectangle's bottom-right.
				// Both read the rectangle list, so it must not be empty.
				page.scalePoint(zoom, new Point(activeNote.getRects().get(0).left, activeNote.getRects().get(0).bottom), result);
				selectionHandleLeft.setLayoutParamsTo(result.x - scaledWidth, result.y, scaledWidth, scaledHeight);

				final Point result1 = new Point();
				page.scalePoint(zoom, new Point(activeNote.getRects().get(activeNote.getRects().size() - 1).right, activeNote.getRects().get(activeNote.getRects().size() - 1).bottom), result1);
				selectionHandleRight.setLayoutParamsTo(result1.x, result1.y, scaledWidth + 1, scaledHeight + 1);
			}
		}
	}

	public final void positionItemView(TextSelectionItemView v, Point viewRectPoint, Point leftPoint, Point rightPoint, ArrayList<Rect> rects, int zoom) {
		// The three points are scratch objects reused for every note. Rects (10,20,50,30) and
		// (5,32,40,42) give a box from (5,20) to (50,42) before scaling.
		viewRectPoint.set(minLeft(rects), minTop(rects));
		page.scalePoint(zoom, viewRectPoint, leftPoint);
		viewRectPoint.set(maxRight(rects), maxBottom(rects));
		page.scalePoint(zoom, viewRectPoint, rightPoint);
		v.setLayoutParamsTo(leftPoint.x, leftPoint.y, rightPoint.x - leftPoint.x, rightPoint.y - leftPoint.y, zoom);
	}

	public final boolean hasActiveHandle() {
		return activeHandle != null;
	}

	private boolean isTouchOnHandle(float touchX, float touchY, TextSelectionHandleView stsHandle) {
		if (selectionHandleLeft != null && selectionHandleLeft.getVisibility() == View.VISIBLE) {
			// The hit area extends a third of the handle's size on each side: a 30x30 handle at
			// (100,200) accepts x strictly between 90 and 140 and y strictly between 190 and 240.
			if (touchX > (stsHandle.getX() - stsHandle.getWidth() / 3) && touchX < (stsHandle.getX() + stsHandle.getWidth() + stsHandle.getWidth() / 3)) {
				if (touchY > (stsHandle.getY() - stsHandle.getHeight() / 3) && touchY < (stsHandle.getY() + stsHandle.getHeight() + stsHandle.getHeight() / 3)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Point p = new Point((int) event.getX(), (int) event.getY());
		return handleTouch(event.getAction(), p);
	}

	/**
	 * Interprets the given touch events assuming that selection has been
	 * already (partially) applied.
	 * 
	 * @param action the MOTION_EVENT action
	 * @param p the event position
	 */
	public final boolean handleTouch(int action, Point p) {
		// Without action mode or a selected note on this page the touch is reported as unconsumed.
		if (TextSelectionManager.getInstance(getContext()).isActionModeActive() && TextSelectionManager.getInstance(getContext()).getNoteOnPage(page) != null) {
			// Masking strips the pointer index, so pointer-down and pointer-up actions reach the
			// default branch and drop the active handle.
			final int pointerid = ((action) & MotionEvent.ACTION_MASK);
			switch (pointerid) {
				case MotionEvent.ACTION_DOWN:
					// The right handle is tested first, so it wins where both hit areas overlap.
					if (isTouchOnHandle(p.x, p.y, selectionHandleRight)) {
						activeHandle = selectionHandleRight;
						return true;
					} else if (isTouchOnHandle(p.x, p.y, selectionHandleLeft)) {
						activeHandle = selectionHandleLeft;
						return true;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// Source 2 rebuilds the selection on move even when no handle is grabbed.
					if (activeHandle != null || TextSelectionManager.getInstance(getContext()).selectionSource == 2) {
						Point topleft = new Point();
						Point bottomright = new Point();
						Note activeNote = TextSelectionManager.getInstance(getContext()).getNoteOnPage(page);
						if (activeNote != null) {
							if (activeHandle != null && activeHandle.equals(selectionHandleLeft)) {
								// Dragging the left handle moves the start: the touch point,
								// shifted left a quarter width and up one handle height, is
								// unscaled to page coordinates while the end stays one pixel
								// inside the last rectangle.
								page.unscalePoint(zoomLevel, new Point(p.x - activeHandle.getWidth() / 4, p.y - activeHandle.getHeight()), topleft);
								bottomright.set(activeNote.getRects().get(activeNote.getRects().size() - 1).right - 1, activeNote.getRects().get(activeNote.getRects().size() - 1).bottom - 1);
							} else {
								// Otherwise the end moves: without a handle, a 110 dp width and 5
								// px height stand in for the offsets, and the start stays one
								// pixel inside the first rectangle.
								int w = (activeHandle != null) ? activeHandle.getWidth() : (int) DimensionUtils.dpToPixels(getContext(), 110);
								int h = (activeHandle != null) ? activeHandle.getHeight() : 5;
								page.unscalePoint(zoomLevel, new Point(p.x - w / 2, p.y - h), bottomright);
								topleft.set(activeNote.getRects().get(0).left + 1, activeNote.getRects().get(0).top + 1);
							}
							// The active note is rebuilt from both page-space corners, then
							// populate redraws the views and handles to match.
							TextSelectionManager.getInstance(getContext()).buildNoteFromSelection(page, AccountManager.getUser(getContext()), topleft, bottomright, TextSelectionManager.getInstance(getContext()).getNoteOnPage(page));
							populate(page, zoomLevel);
							return true;
						}
					}
					break;
				default:
					activeHandle = null;
					break;
			}
		}
		return false;
	}

	public final void removeNoteView(Note n) {
		removeView(findViewWithTag(n.getId()));
	}

	/**
	 * Removes the view of the current unsaved selection and the selection
	 * handles.
	 */
	private void clearSelection() {
		Note sel = TextSelectionManager.getInstance(getContext()).getNoteOnPage(page);
		// Persisted notes keep their item views; only an unsaved selection's view is removed.
		if (sel != null && !sel.isStoredPersistantly()) {
			removeNoteView(sel);
		}
		if (selectionHandleLeft != null) {
			removeView(selectionHandleLeft);
		}
		if (selectionHandleLeft != null) {
			removeView(selectionHandleRight);
		}
	}

	public final void resetSelection(boolean noRefresh) {
		clearSelection();
		// Nulling both handles makes the next populate create new ones.
		selectionHandleLeft = null;
		selectionHandleRight = null;
		activeHandle = null;
		if (!noRefresh) {
			notifyOverlayRefreshed();
		}
	}

	private void notifyOverlayChanged() {
		baseOverlayListener.goBack();
	}

	private void notifyOverlayRefreshed() {
		baseOverlayListener.refresh();
	}

	private static int minLeft(List<Rect> rs) {
		// An empty list returns Integer.MAX_VALUE here and Integer.MIN_VALUE from the max helpers.
		int min = Integer.MAX_VALUE;
		for (Rect r : rs) {
			min = r.left < min ? r.left : min;
		}
		return min;
	}

	private static int maxRight(List<Rect> rs) {
		int max = Integer.MIN_VALUE;
		for (Rect r : rs) {
			max = r.right > max ? r.right : max;
		}
		return max;
	}

	private static int minTop(List<Rect> rs) {
		int min = Integer.MAX_VALUE;
		for (Rect r : rs) {
			min = r.top < min ? r.top : min;
		}
		return min;
	}

	private static int maxBottom(List<Rect> rs) {
		int max = Integer.MIN_VALUE;
		for (Rect r : rs) {
			max = r.bottom > max ? r.bottom : max;
		}
		return max;
	}

	/**
	 * Yields a zero-size selection: the screen point is unscaled to page coordinates and passed as
	 * both corners. A null point returns null.
	 */
	public final Note createNote(Point screen, int zoom, Note toCloneProperties) {
		Note result = null;
		if (screen != null) {
			final Point point = new Point();

			page.unscalePoint(zoom, screen, point);

			result = TextSelectionManager.getInstance(getContext()).buildNoteFromSelection(page, AccountManager.getUser(getContext()), point, point, toCloneProperties);
		}
		return result;
	}

	public final boolean commitNote(Point p, int zoom, Note toCloneProperties, boolean skipUICallback) {
		boolean result = false;
		// A supplied note is committed as is; only a null one triggers building a new note from p.
		Note created = toCloneProperties == null ? createNote(p, zoom, toCloneProperties) : toCloneProperties;
		if (created != null) {
			// Selecting before populate lets populate treat the note as active and add handles.
			TextSelectionManager.getInstance(getContext()).setSelectedNote(created);
			populate(page, zoom);
			if (!skipUICallback) {
				notifyOverlayChanged();
			}
			result = true;
		}
		return result;
	}

	public void setBaseOverlayListener(PageNavigator baseOverlayListener) {
		this.baseOverlayListener = baseOverlayListener;
	}

	public TextSelectionHandleView getSelectionHandleLeft() {
		return selectionHandleLeft;
	}

	public TextSelectionHandleView getSelectionHandleRight() {
		return selectionHandleRight;
	}

	public final void showNoteActions(Note note) {
		TextSelectionManager.getInstance(getContext()).beginSelection(this, null, zoomLevel, note, 1);
	}

	public final ArrayList<View> findViewsByTag(Object tag) {
		// Unlike findViewWithTag, this collects every direct child whose tag equals the given one,
		// without descending; a null tag yields an empty list.
		final ArrayList<View> result = new ArrayList<View>();
		int count = getChildCount();
		for (int index = 0; index < count; index++) {
			View view = getChildAt(index);
			if (tag != null && tag.equals(view.getTag())) {
				result.add(view);
			}
		}
		return result;
	}
}
