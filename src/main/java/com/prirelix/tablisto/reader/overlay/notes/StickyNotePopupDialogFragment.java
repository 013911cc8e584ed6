/*
 * Shows a note's text in a movable dialog, either in a read-only link view or in an edit field,
 * and writes changes back through the DocumentHolder store. newInstance packs the page, the note
 * and the new-note flag into arguments that onCreate reads. onCreateDialog builds the views and
 * starts in edit mode for new notes or after a restore. Save, delete and cancel all end in
 * finishEditing, which saves or removes the note once and dismisses the dialog. Dragging the title
 * moves the dialog window.
 */
package com.prirelix.tablisto.reader.overlay.notes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.prirelix.tablisto.classes.dialogs.YMDialogFragment;
import com.prirelix.tablisto.classes.model.Note;
import com.prirelix.tablisto.reader.document.YMPage;
import com.prirelix.tablisto.reader.notebook.views.AutoLinkIABTextView;

import unnamed.R;
import unnamed.DocumentHolder;

public class StickyNotePopupDialogFragment extends YMDialogFragment implements DialogInterface.OnCancelListener, View.OnClickListener, View.OnTouchListener, AutoLinkIABTextView.OnLinkClickListener {
	public static final String TAG = StickyNotePopupDialogFragment.class.getSimpleName();

	private Note note;

	/**
	 * Offset from the raw touch point to the window position, captured on ACTION_DOWN of a title
	 * drag.
	 */
	private float dragStartX;
	private float dragStartY;
	private boolean dragging = false;

	private final static String PARAM_NOTE = "extra_parcelable_note";
	private final static String PARAM_NEW_NOTE = "extra_noteisnew";
	private final static String PARAM_PARENT_PAGE = "extra_parcelable_ympage";

	private DocumentHolder noteStore;

	private WindowManager.LayoutParams wmlp;

	private EditText contentEditText;
	private AutoLinkIABTextView linkTextView;
	private View editButton;
	private View saveButton;

	private YMPage page;
	private boolean isNewNote = false;
	/**
	 * Makes sure the soft keyboard is forced open only once, and tells dismiss whether to hide it.
	 */
	private boolean keyboardShown = false;
	/**
	 * Set by finishEditing so that saving, deleting or cancelling acts only once.
	 */
	private boolean dismissed = false;

	/**
	 * Passes everything through arguments, so the values come back when the framework recreates
	 * the fragment.
	 */
	public static StickyNotePopupDialogFragment newInstance(YMPage page, Note note, boolean isNewNote){
		final StickyNotePopupDialogFragment result = new StickyNotePopupDialogFragment();
		final Bundle args = new Bundle();
		args.putParcelable(PARAM_PARENT_PAGE, page);
		args.putParcelable(PARAM_NOTE, note);
		args.putBoolean(PARAM_NEW_NOTE, isNewNote);
		result.setArguments(args);
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		note = getArguments().getParcelable(PARAM_NOTE);
		isNewNote = getArguments().getBoolean(PARAM_NEW_NOTE);
		noteStore = DocumentHolder.getInstance();
		page = getArguments().getParcelable(PARAM_PARENT_PAGE);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.stickyNotePopupDialog);
		builder.setCancelable(true);
		builder.setOnCancelListener(this);
		final View dlgv = View.inflate(getActivity(), R.layout.dialog_stickynote, null);
		builder.setView(dlgv);
		AlertDialog result = builder.create();
		result.setCanceledOnTouchOutside(true);

		// No dimming, so the page stays fully visible behind the note.
		result.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		//Listeners.
		contentEditText = (EditText) dlgv.findViewById(R.id.dialog_stickynote_content);
		// Both views get the same text, but only one is shown at a time: the link view for
		// reading, the edit field for editing.
		contentEditText.setText(note.getContents());
		contentEditText.setOnClickListener(this);
		linkTextView = (AutoLinkIABTextView) dlgv.findViewById(R.id.dialog_stickynote_text);
		linkTextView.setText(note.getContents());
		linkTextView.setOnClickListener(this);
		linkTextView.setOnLinkClickListener(this);

		editButton = dlgv.findViewById(R.id.dialog_stickynote_edit);
		saveButton = dlgv.findViewById(R.id.dialog_stickynote_save);
		View deleteButton = dlgv.findViewById(R.id.dialog_stickynote_delete);
		saveButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		editButton.setOnClickListener(this);

		if(isNewNote){
			editButton.setVisibility(View.INVISIBLE);
			saveButton.setVisibility(View.VISIBLE);
			showEditor();
		}

		// Text saved by onSaveInstanceState replaces the note's contents and reopens the editor,
		// so unsaved edits survive recreation.
		if (savedInstanceState != null) {
			String text = savedInstanceState.getString("param_et_contents");
			if (text != null) {
				contentEditText.setText(text);
				showEditor();
			}
		}

		View title = dlgv.findViewById(R.id.dialog_stickynote_title);
		title.setOnTouchListener(this);

		return result;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Text is kept only while the editor is showing.
		if (contentEditText != null && contentEditText.getVisibility() == View.VISIBLE) {
			outState.putString("param_et_contents", contentEditText.getText().toString());
		}
	}

	//----------------------------------------------------------------------------------------
	// Listener implementation
	//----------------------------------------------------------------------------------------

	@Override
	public void onClick(View v) {
		// Tapping the text or the edit button switches to edit mode.
		if(v.getId() == R.id.dialog_stickynote_text || v.getId() == R.id.dialog_stickynote_edit){
			showEditor();
		}
		if(v.getId() == R.id.dialog_stickynote_delete){
			deleteNote();
		}
		if(v.getId() == R.id.dialog_stickynote_save){
			saveNote();
		}
	}

	private void showEditor(){
		contentEditText.setVisibility(View.VISIBLE);
		linkTextView.setVisibility(View.GONE);
		contentEditText.setFocusableInTouchMode(true);
		contentEditText.requestFocus();
		// Puts the cursor at the end of the text.
		contentEditText.setSelection(contentEditText.getText().length());
		editButton.setVisibility(View.INVISIBLE);
		saveButton.setVisibility(View.VISIBLE);

		if (!keyboardShown) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(contentEditText, InputMethodManager.SHOW_FORCED);
			keyboardShown = true;
		}
	}

	@Override
	public void dismiss() {
		// Hides the keyboard while the edit field still has a window token, before the dialog
		// goes; this is skipped when the fragment has no activity.
		if (keyboardShown && getActivity() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(contentEditText.getWindowToken(), 0);
		}
		super.dismiss();
	}

	private void deleteNote() {
		noteStore.deleteNote(page.pageNumber, note);
		finishEditing(false);
	}

	private void saveNote() {
		// Only the in-memory note gets the edited text until finishEditing saves it.
		note.setContents(contentEditText.getText().toString());
		finishEditing(true);
	}

	private void finishEditing(boolean save) {
		// Cancelling a new note calls deleteNote, whose nested finishEditing returns at once
		// because dismissed is already true, and then the dialog is dismissed once. For an
		// existing note, a cancel leaves the store untouched and the edits are not applied to the
		// note.
		if (!dismissed) {
			dismissed = true;
			if (save) {
				noteStore.saveNote(page.pageNumber, note, true);
			} else if (isNewNote) {
				deleteNote();
			}
			dismiss();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		boolean handled = false;
		float x = e.getRawX();
		float y = e.getRawY();
		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				dragging = true;
				wmlp = getDialog().getWindow().getAttributes();
				// For example, a window x of 0 and a raw touch at 300 give -300, so a move to 350
				// sets x to 50.
				dragStartX = wmlp.x - x;
				dragStartY = wmlp.y - y;
				handled = true;
				break;
			case MotionEvent.ACTION_MOVE:
				// A MOVE with no preceding DOWN on the title is ignored.
				if (dragging) {
					wmlp.x = (int) (x + dragStartX);
					wmlp.y = (int) (y + dragStartY);
					getDialog().getWindow().setAttributes(wmlp);
				}
				handled = true;
				break;
			case MotionEvent.ACTION_UP:
				dragging = false;
				handled = true;
				break;

		}
		// Only DOWN, MOVE and UP are consumed; other actions return false.
		return handled;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		finishEditing(false);
	}
}
