/*
 * Lets the user draw freehand strokes over one page and shows the strokes saved for that page.
 * Touch points are smoothed into cubic curves on a live StrokeRecord. On release the record joins
 * the controller's shared stroke list, undone entries after historyIndex are dropped, and redraw
 * replays this page's strokes up to historyIndex into an off-screen bitmap that onDraw copies.
 * setup must run before any touch or drawing because the page and controller are used unchecked,
 * and the bitmap takes the layout size set by setLayoutParamsTo or onMeasure.
 */
package com.prirelix.tablisto.reader.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.document.YMPage;
import com.prirelix.tablisto.reader.pdf.pageview.PageView;

import java.util.ArrayList;

import unnamed.DrawingController;
import unnamed.StrokeRecord;

public class FreeHandDrawingView extends View {

	@SuppressWarnings("unused")
	private final String tag = "FreeHandDrawingView";

	// layout
	YMPage ymPage;

	private DrawingController controller;

	/**
	 * Area touched since the last move or up event, in view coordinates: reset to the event point
	 * at each such event and grown by every smoothed segment, then used for a partial invalidate.
	 */
	private final RectF dirtyRect = new RectF();
	private final RectF tempRect = new RectF();
	/**
	 * Scratch path used only to measure segment bounds; it is never drawn.
	 */
	private final Path path = new Path();
	/**
	 * Size for the bitmap and for measuring; 0 means onMeasure takes the size from the parent's
	 * page.
	 */
	int layoutWidth = 0;
	int layoutHeight = 0;

	// bitmap
	private Bitmap bitmap = null;

	// canvas for drawing on bitmap
	private Canvas canvas = null;

	/**
	 * Stroke being drawn right now; finishStroke sets it to null, which stops onDraw from painting
	 * it live.
	 */
	private StrokeRecord currentStroke = new StrokeRecord();
	/**
	 * Pending touch points for smoothing, at most five; see addPoint.
	 */
	private ArrayList<PointF> points = new ArrayList<PointF>();

	/**********************************************************************************************/
	/**********************************************************************************************/

	public FreeHandDrawingView(Context context) {
		super(context);
	}

	public FreeHandDrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FreeHandDrawingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/*************************************************************************************/

	public final void setup(YMPage specialPage, DrawingController usedController) {
		this.ymPage = specialPage;
		this.controller = usedController;
		// Dropping the bitmap makes the next redraw allocate one for the new page at the current
		// layout size; otherwise an existing bitmap is reused at its old size and only cleared.
		releaseBitmap();
	}

	/**********************************************************************************************/
	/* private */

	private void startStroke(float x, float y) {

		Paint paint = controller.paint;
		// Sets the alpha on the controller's shared paint, which onDraw also uses for the live
		// stroke, then copies color, alpha and width into the record so later paint changes leave
		// it unchanged.
		paint.setAlpha(controller.alpha);

		currentStroke = new StrokeRecord();
		// Each stroke is tagged with its page number so redraw can filter the shared list by page.
		currentStroke.pageIndex = ymPage.pageNumber;
		currentStroke.color = paint.getColor();
		currentStroke.alpha = controller.alpha;
		currentStroke.thickness = (int) paint.getStrokeWidth();
		currentStroke.path.moveTo(x, y);
	}

	private void finishStroke() {

		if (!currentStroke.hidden) {
			// hidden is set only by addCurve, so this runs when fewer than five points arrived and
			// no curve exists. It adds a short line to the last touch point plus one, e.g. a tap
			// at (50, 80) ends at (51, 81), so a tap still leaves a mark.
			currentStroke.path.lineTo(dirtyRect.left + 1, dirtyRect.top + 1);
		}

		ArrayList<StrokeRecord> strokes = controller.strokes;
		// Entries after historyIndex were undone, and a new stroke discards them. E.g. with 5
		// strokes and historyIndex 2, entries 3 and 4 go, the new stroke lands at index 3 and
		// historyIndex becomes 3.
		if (strokes.size() > controller.historyIndex + 1) {
			ArrayList<StrokeRecord> removeStrokes = new ArrayList<StrokeRecord>(
					strokes.subList(controller.historyIndex + 1,
							strokes.size()));
			strokes.removeAll(removeStrokes);
		}

		strokes.add(currentStroke);

		controller.setHistoryIndex(strokes.size() - 1);

		currentStroke = null;

		redraw();
	}

	// end is the endpoint, c1 and c2 are the control points
	private void addCurve(PointF end, PointF c1, PointF c2) {

		currentStroke.hidden = true;
		currentStroke.path.cubicTo(c1.x, c1.y, c2.x, c2.y, end.x, end.y);
	}

	private void prepareBitmap() {

		// do not recreate bitmap if exist
		if (bitmap == null) {
			// Allocation waits until the layout size is known; at zero size no bitmap or canvas
			// exists yet.
			if (layoutWidth > 0 && layoutHeight > 0) {
				bitmap = Bitmap.createBitmap(layoutWidth, layoutHeight,
						Bitmap.Config.ARGB_8888);
				canvas = new Canvas(bitmap);
			}
		}
		// or clear content of the bitmap
		else {
			// A reused bitmap is cleared so that strokes of an earlier page, or undone strokes,
			// disappear.
			bitmap.eraseColor(Color.TRANSPARENT);
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
	}

	private void releaseBitmap() {

		bitmap = null;
		canvas = null;
	}

	public final void redraw() {

		prepareBitmap();

		// Works on a copy, so setting each stroke's color, alpha and width leaves the controller's
		// paint for the live stroke unchanged.
		Paint paint = new Paint(controller.paint);

		ArrayList<StrokeRecord> strokes = controller.strokes;
		int historyIndex = controller.historyIndex;
		// Only strokes up to historyIndex are replayed, which is how undo and redo appear; strokes
		// of other pages are skipped.
		for (int index = 0; index <= historyIndex; index++) {

			StrokeRecord stroke = strokes.get(index);

			// Render only strokes on current page
			if (stroke.pageIndex != this.ymPage.pageNumber) {
				// DO NOTHING
			}
			// Render stroke
			else {

				paint.setColor(stroke.color);
				paint.setAlpha(stroke.alpha);
				paint.setStrokeWidth(stroke.thickness);

				canvas.drawPath(stroke.path, paint);
			}
		}
		invalidate();
	}

	/**********************************************************************************************/
	/* Layout and user event handling */

	@Override
	protected void onDraw(Canvas canvas) {

		if (bitmap != null) {
			canvas.drawBitmap(bitmap, 0, 0, null);
		}

		// The live stroke is painted straight over the bitmap until finishStroke moves it into the
		// bitmap.
		if (currentStroke != null) {
			canvas.drawPath(currentStroke.path, controller.paint);
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {

		boolean handled = true;

		// On special pages, with pageType 0 or below, every event is consumed but nothing is
		// drawn.
		if (!ymPage.isSpecial()) {

			float eventX = event.getX();
			float eventY = event.getY();

			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:

				startStroke(eventX, eventY);
				// A fresh list, so points left over from the last stroke stay out of the
				// smoothing.
				points = new ArrayList<PointF>();
				points.add(new PointF(eventX, eventY));
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE:

				resetDirtyRect(eventX, eventY);

				// Batched historical samples are fed first, in order, so fast moves keep their
				// intermediate points.
				int historySize = event.getHistorySize();

				for (int pointIndex = 0; pointIndex < historySize; pointIndex++) {

					float historical_x = event.getHistoricalX(pointIndex);
					float historical_y = event.getHistoricalY(pointIndex);

					addPoint(historical_x, historical_y);
				}

				addPoint(eventX, eventY);

				// finishStroke runs after the last point is added, so its curve is part of the
				// stored stroke.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					finishStroke();
				}

				float width = controller.paint.getStrokeWidth();

				float halfWidth = width / 2;

				// Padding by half the stroke width keeps thick edges inside the repainted area,
				// e.g. width 8 and dirty x 100 to 120 repaints 96 to 124.
				invalidate((int) (dirtyRect.left - halfWidth),
						(int) (dirtyRect.top - halfWidth),
						(int) (dirtyRect.right + halfWidth),
						(int) (dirtyRect.bottom + halfWidth));
				break;

			default:
				// Other actions, such as cancel, are reported as unhandled.
				handled = false;
				break;
			}
		}

		return handled;
	}

	/*
	 * @param x
	 *
	 * @param y
	 */
	private void addPoint(float x, float y) {
		points.add(new PointF(x, y));

		// we need to have 5 points to smooth the line
		if (points.size() == 5) {

			PointF a = points.get(0);
			PointF ab = points.get(1);
			PointF b = points.get(2);
			PointF cd = points.get(3);
			PointF c = points.get(4);

			// Reuse point - we do not need this values
			cd.x = (b.x + c.x) / 2;
			// cd becomes the midpoint of b and c, e.g. b (10, 0) and c (20, 0) give cd (15, 0);
			// ending each curve on a midpoint lets consecutive curves join smoothly.
			cd.y = (b.y + c.y) / 2;

			// We have to draw every full "Path points next to each other"
			// to the bitmap
			addCurve(cd, ab, b);

			// The bounds path starts at a and uses the same points in a different order; only its
			// bounds are used.
			path.reset();
			path.moveTo(a.x, a.y);

			// curve used to compute the dirty area
			path.cubicTo(cd.x, cd.y, ab.x, ab.y, b.x, b.y);

			// Mark dirty area
			path.computeBounds(tempRect, false);
			expandDirtyRect(tempRect.left, tempRect.right, tempRect.top,
					tempRect.bottom);

			// Shift
			points.set(0, cd);
			// Leaves [cd, c], so the next curve starts at cd and three more points are needed
			// before the next segment.
			points.set(1, c);
			points.remove(4);
			points.remove(3);
			points.remove(2);
		}
	}

	/**
	 * updates drawing affected area
	 *
	 * @param left
	 * @param right
	 * @param top
	 * @param bottom
	 */
	private void expandDirtyRect(float left, float right, float top,
			float bottom) {
		if (left < dirtyRect.left) {
			dirtyRect.left = left;
		}
		if (right > dirtyRect.right) {
			dirtyRect.right = right;
		}
		if (top < dirtyRect.top) {
			dirtyRect.top = top;
		}
		if (bottom > dirtyRect.bottom) {
			dirtyRect.bottom = bottom;
		}
	}

	/**
	 * resets the drawing affected area to a single point
	 *
	 * @param x
	 * @param y
	 */
	private void resetDirtyRect(float x, float y) {
		dirtyRect.left = x;
		dirtyRect.right = x;
		dirtyRect.top = y;
		dirtyRect.bottom = y;
	}

	/**
	 * @return YMPage model for current drawing view
	 */
	public YMPage getYMPage() {
		return this.ymPage;
	}

	public void setLayoutParamsTo(int width, int height) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this
				.getLayoutParams();

		// A negative size, such as MATCH_PARENT or WRAP_CONTENT, leaves the params unchanged and
		// stores 0, so onMeasure falls back to the page size.
		if (width >= 0) {
			params.width = width;
			this.layoutWidth = width;
		} else {
			this.layoutWidth = 0;
		}

		if (height >= 0) {
			params.height = height;
			this.layoutHeight = height;
		} else {
			this.layoutHeight = 0;
		}

		setLayoutParams(params);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The parent must be a PageView; its page size is used only while a stored size is 0.
		if (this.layoutWidth == 0 || this.layoutHeight == 0) {
			PageView pageView = (PageView) getParent();
			if (pageView.getYmPage() != null) {

				this.layoutWidth = pageView.getYmPage().getWidth();
				this.layoutHeight = pageView.getYmPage().getHeight();

				// Height is capped at the screen height; width is not capped.
				if (this.layoutHeight > ContentActivity.getScreenSize().y) {
					this.layoutHeight = ContentActivity.getScreenSize().y;
				}
			}
		}

		// Replaces the size super.onMeasure chose with the stored size, which stays 0 x 0 while
		// the parent has no page.
		setMeasuredDimension(this.layoutWidth, this.layoutHeight);
	}
}
