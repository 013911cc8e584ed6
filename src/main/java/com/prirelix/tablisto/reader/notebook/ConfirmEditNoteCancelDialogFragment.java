/*
 * Asks whether to keep an edit that was left unsaved, carrying the note and the new text in its
 * arguments. Yes puts the new contents on the note and returns it to the parent fragment through
 * onActivityResult with request code 99981 and result 8. No dismisses the dialog and, for a type-2
 * note whose contents are still null, reports the note with result 7.
 */
package com.prirelix.tablisto.reader.notebook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.prirelix.tablisto.classes.dialogs.YMDialogFragment;
import com.prirelix.tablisto.classes.model.Note;

import unnamed.R;

public class ConfirmEditNoteCancelDialogFragment extends YMDialogFragment {

	private String newContents;
	private Note note;

	public static ConfirmEditNoteCancelDialogFragment newInstance(Note note, String newContents){
		Bundle args = new Bundle();
		args.putParcelable("param_note", note);
		args.putString("param_note_newcontents", newContents);
		
		ConfirmEditNoteCancelDialogFragment dialog = new ConfirmEditNoteCancelDialogFragment();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		note = args.getParcelable("param_note");
		newContents = args.getString("param_note_newcontents");
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.notebook_dialog_oncancel_title);
		builder.setMessage(R.string.notebook_dialog_oncancel_message);
		builder.setPositiveButton(R.string.notebook_dialog_yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveEditedNote();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.notebook_dialog_no, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Only a type-2 note that never had contents is reported; other notes are left
				// unchanged without any callback.
				if(note.getNoteType() == 2 && note.getContents() == null){
					notifyNoteDiscarded();
				}
			}
		});
		return builder.create();
	}
	
	private void saveEditedNote() {
		note.setContents(newContents);
		Intent intent = new Intent();
		intent.putExtra("param_note", note);
		// getParentFragment must be non-null, so this dialog has to be shown from a child fragment
		// manager.
		getParentFragment().onActivityResult(99981, 8, intent);
	}
	
	private void notifyNoteDiscarded(){
		Intent i = new Intent();
		i.putExtra("param_note", note);
		getParentFragment().onActivityResult(99981, 7, i);
	}
}
