/*
 * Text view that shows a Note's contents and underlines them only when the note's type and style
 * are both 4. While action mode is active, it collapses to ten lines with a trailing ellipsis.
 */
package com.prirelix.tablisto.reader.notebook.views;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.prirelix.tablisto.YMTextView;
import com.prirelix.tablisto.classes.model.Note;

import unnamed.ScrollStateListener;

public class NotebookTextView extends YMTextView {

	@SuppressWarnings("FieldCanBeLocal")
	private final int collapsedLines = 10;

	private Note note;
	private ScrollStateListener owner = null;
	private boolean actionModeActive = false;
	
	public NotebookTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public NotebookTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NotebookTextView(Context context) {
		super(context);
	}

	/**
	 * The underline flag is settled before the text is set, so a reused view drops an underline
	 * left by the previous note.
	 */
	public final void bind(ScrollStateListener scrollOwner, Note note) {
		this.owner = scrollOwner;
		this.note = note;

		// underline
		if (note.getNoteType() == 4 && note.getStyle() == 4) {
			setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		} else {
			// XOR is applied only after confirming the bit is set, so this branch can clear the
			// underline but never turn it on.
			if ((getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) > 0) {
				setPaintFlags(getPaintFlags() ^ Paint.UNDERLINE_TEXT_FLAG);
			}
		}

		setText(note.getContents());
	}

	public Note getNote() {
		return note;
	}

	/**
	 * Leaving action mode restores an unlimited line count and removes the ellipsis. Both branches
	 * keep multi-line wrapping.
	 */
	public void setActionModeActive(boolean newState) {
		actionModeActive = newState;
		if (actionModeActive) {
			setEllipsize(TextUtils.TruncateAt.END);
			setSingleLine(false);
			setMaxLines(collapsedLines);
		} else {
			setEllipsize(null);
			setSingleLine(false);
			setMaxLines(Integer.MAX_VALUE);
		}
	}
	
}
