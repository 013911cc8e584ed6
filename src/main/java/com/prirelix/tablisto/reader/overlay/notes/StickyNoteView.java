/*
 * Draws a note as an icon on a page and keeps its screen position in step with the note's stored
 * page coordinates. onMeasure and layout size and place the icon from pageHeight and the page's
 * scale. The setX and setY overrides map a new screen position back to page coordinates and save
 * it in the note. Tapping opens StickyNotePopupDialogFragment for the note, and a long press
 * starts a system drag with an enlarged shadow.
 */
package com.prirelix.tablisto.reader.overlay.notes;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.Note;
import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.document.YMPage;

import unnamed.R;
import android.support.v4.content.ContextCompat;
import unnamed.DocumentHolder;
import unnamed.NoteItemView;

public class StickyNoteView extends ImageView implements View.OnClickListener, View.OnLongClickListener, NoteItemView {
	public static String TAG = "StickyNoteView";

	protected final YMPage page;
	/**
	 * screenPoint is in parent coordinates and notePoint in the note's page coordinates;
	 * page.scalePoint and unscalePoint convert between them using pageHeight.
	 */
	protected final Point screenPoint = new Point();
	protected final Point notePoint = new Point();
	protected Note note;
	protected int pageHeight;

	public StickyNoteView(Context context, YMPage page, OnDragListener dragListener, Note note, int pageHeight) {
		super(context);
		this.pageHeight = pageHeight;
		this.page = page;
		setNote(note);
		setBackgroundColor(Color.TRANSPARENT);
		// Author type 1 gets icon_sticky_note, and any other value gets icon_sticky_note_teacher.
		if (note.getAuthorType() == 1) {
			setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_sticky_note));
		} else {
			setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_sticky_note_teacher));
		}
		setOnClickListener(this);
		setOnDragListener(dragListener);
		setOnLongClickListener(this);
		setVisibility(VISIBLE);
	}

	/*-------------------------------------------------------------------------------------*/
	/* region Listeners */
	/*-------------------------------------------------------------------------------------*/

	@Override
	public void onClick(View view) {
		this.openPopup(false);
	}

	@Override
	public boolean onLongClick(View view) {
		DragShadowBuilder shadow = new NoteDragShadow(this);
		// The view itself is passed as the drag's local state, while the clip data carries only
		// the view's string and empty text.
		startDrag(ClipData.newPlainText(this.toString(), ""), shadow, this, 0);
		return true;
	}

	/* endregion */
	/*-------------------------------------------------------------------------------------*/

	public final void openPopup(boolean isNew){
		StickyNotePopupDialogFragment fragment = StickyNotePopupDialogFragment.newInstance(page, getNote(), isNew);
		FragmentManager fm = ((ContentActivity) getContext()).getSupportFragmentManager();
		fragment.show(fm, StickyNotePopupDialogFragment.TAG);
	}

	final class NoteDragShadow extends DragShadowBuilder {

		public NoteDragShadow(View view) {
			super(view);
		}

		@Override
		public final void onDrawShadow(Canvas canvas) {
			View view = this.getView();
			if (view != null) {
				// The shadow is drawn at 1.5 times the icon size, matching the size set in
				// onProvideShadowMetrics.
				canvas.scale(1.5f, 1.5f);
				view.draw(canvas);
			}
		}

		@Override
		public final void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
			View view = this.getView();
			if (view != null) {
				shadowSize.set((int) (view.getWidth() * 1.5), (int) (view.getHeight() * 1.5));
				int x = shadowSize.x / 2;
				// The finger sits at the horizontal center and 120 scaled by the page from the
				// top, for example 60 px at scale 0.5.
				int y = (int) (120 * page.scaleFor(pageHeight));
				shadowTouchPoint.set(x, y);
			}
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		double pageScale = page.scaleFor(pageHeight);
		// Half the drawable's intrinsic size, scaled with the page; a 96 px icon at scale 0.5
		// measures 24 px.
		int w = (int) ((getDrawable().getIntrinsicWidth() / 2) * pageScale);
		int h = (int) ((getDrawable().getIntrinsicHeight() / 2) * pageScale);
		setMeasuredDimension(w, h);
	}

	@Override
	public void layout(int l, int t, int r, int b) {
		ViewGroup tp = (ViewGroup) getParent();

		int cr = getMeasuredWidth() / 2;
		int cb = getMeasuredHeight() / 2;

		// The note's stored point is mapped to screen space, and the view is centered on it.
		notePoint.x = getNote().getX();
		notePoint.y = getNote().getY();

		page.scalePoint(pageHeight, notePoint, screenPoint);

		l = screenPoint.x - cr;
		t = screenPoint.y - cb;
		r = screenPoint.x + cr;
		b = screenPoint.y + cb;

		// Bounds are shifted, not shrunk, to stay inside the parent; with parent width 500, view
		// width 40 and center 490, this gives l 460 and r 500.
		if (l < 0) {
			l = 0;
			r = getMeasuredWidth();
		}
		if (t < 0) {
			t = 0;
			b = getMeasuredHeight();
		}
		if (r > tp.getWidth()) {
			r = tp.getWidth();
			l = tp.getWidth() - getMeasuredWidth();
		}
		if (b > tp.getHeight()) {
			b = tp.getHeight();
			t = tp.getHeight() - getMeasuredHeight();
		}

		// Translations left by setX and setY are cleared because the bounds now hold the position.
		super.setTranslationX(0);
		super.setTranslationY(0);

		super.layout(l, t, r, b);
	}

	@Override
	public void setX(float x) {
		ViewGroup tp = (ViewGroup) getParent();

		// Clamps the center inside the parent, converts it back to page coordinates and stores it
		// in the note with DatabaseManager before placing the view. screenPoint.y keeps its last
		// value from layout or setY.
		float minX = getWidth() / 2;
		float maxX = tp.getWidth() - (getWidth() / 2);

		if (x < minX) x = minX;
		if (x > maxX) x = maxX;

		screenPoint.x = ((int) x);

		page.unscalePoint(pageHeight, screenPoint, notePoint);
		getNote().setX(notePoint.x, DatabaseManager.getHelper());
		DocumentHolder.getInstance().refreshNote(getNote());

		super.setX(x - (getWidth() / 2));
	}

	@Override
	public void setY(float y) {
		ViewGroup tp = (ViewGroup) getParent();

		float minY = getHeight() / 2;
		float maxY = tp.getHeight() - (getHeight() / 2);

		if (y < minY) y = minY;
		if (y > maxY) y = maxY;

		screenPoint.y = (int) y;

		page.unscalePoint(pageHeight, screenPoint, notePoint);
		getNote().setY(notePoint.y, DatabaseManager.getHelper());
		DocumentHolder.getInstance().refreshNote(getNote());

		super.setY(y - (getHeight() / 2));
	}

	@Override
	public void setPageHeight(int height) {
		// Relayout runs onMeasure and layout again with the new scale.
		pageHeight = height;
		requestLayout();
	}

	@Override
	public final boolean accepts(Note otherNote) {
		// Matching relies on Note.equals.
		return this.getNote().equals(otherNote);
	}

	@Override
	public Note getNote() {
		return note;
	}

	@Override
	public void setNote(Note note) {
		this.note = note;
	}
}
