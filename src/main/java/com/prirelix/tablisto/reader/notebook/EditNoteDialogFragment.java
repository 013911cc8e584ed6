/*
 * Dialog for typing a note's text, given the note's background and a width passed in its
 * arguments. Save sends edited text to the parent fragment with result 8 when it differs from the
 * stored contents. Cancel, whether from the button, back or a touch outside, sends unsaved text
 * with result 6, or result 7 for an empty type-2 note that never had contents. Every result uses
 * request code 99981 and goes through getParentFragment().onActivityResult, so the dialog must be
 * a child fragment.
 */
package com.prirelix.tablisto.reader.notebook;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.prirelix.tablisto.classes.dialogs.YMDialogFragment;
import com.prirelix.tablisto.classes.model.Note;

import unnamed.R;

public class EditNoteDialogFragment extends YMDialogFragment implements View.OnClickListener {

	private Note note;
	private EditText editText;
    
    public static EditNoteDialogFragment newInstance(Note note, int width) {

    	Bundle args = new Bundle();
    	
    	args.putParcelable("param_note", note);
    	args.putInt("param_dialog_width", width);
    	
    	EditNoteDialogFragment dialog = new EditNoteDialogFragment();
    	dialog.setArguments(args);
    	
    	return dialog;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	Bundle args = getArguments();
    	note = (Note) args.getParcelable("param_note");
    }

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
    	View view = View.inflate(getActivity(), R.layout.notebook_dialog_edit, null);

        NotebookFragment.applyNoteBackground(view, note);
        
        editText = (EditText) view.findViewById(R.id.notebook_dialog_edit_edittext);
        
        if ( Build.VERSION.SDK_INT <  Build.VERSION_CODES.JELLY_BEAN ) {
            editText.setBackgroundDrawable(null);
        } else {
        	editText.setBackground(null);
        }
        
        editText.setText(note.getContents());
        // The cursor goes to the end of any existing text; null contents put it at 0.
        editText.setSelection(note.getContents() != null ? note.getContents().length() : 0);
        
        TextView tv = (TextView) view.findViewById(R.id.notebook_dialog_title);
        
        // The edit title is used only for a stored note that has contents; otherwise the new-note
        // title is shown.
        if (note.isStoredPersistantly() && note.getContents() != null) {
			tv.setText(getString(R.string.notebook_dialog_title_edit));
		} else {
			tv.setText(getString(R.string.notebook_dialog_title_new));
		}
        
        view.findViewById(R.id.notebook_dialog_cancel).setOnClickListener(this);
        view.findViewById(R.id.notebook_dialog_save).setOnClickListener(this);
        
		 Dialog dialog = new AlertDialog.Builder(getActivity(), R.style.Notebook_Note_Dialog)
    	 .setView(view)
    	 .setCancelable(true)
    	 .create();
		 
		 dialog.setCancelable(true);
		 dialog.setCanceledOnTouchOutside(true);
		 
		 
		// The edit text's horizontal padding is added to the requested width; for example 600 plus
		// 16 and 16 of padding gives 632.
		int dialogWidth = getArguments().getInt("param_dialog_width") + (editText.getPaddingLeft() + editText.getPaddingRight());
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
	    lp.width  = dialogWidth;
	    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
	    lp.gravity = Gravity.CENTER_VERTICAL;
	    dialog.getWindow().setAttributes(lp);
        
	    // With this fragment as the listener, onCancel runs for the cancel button as well as for
	    // back and outside touches.
	    dialog.setOnCancelListener(this);
	    dialog.setOnDismissListener(this);
        
        return dialog;        
    }

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.notebook_dialog_cancel) {
			// cancel() rather than dismiss(), so that onCancel decides what to report.
			getDialog().cancel();
		} else if (id == R.id.notebook_dialog_save) {
			String email = editText.getText().toString();
			// Unchanged text saves nothing. With null contents, "" does not equal null, so saving
			// empty text on a new note still calls saveContents.
			if (!email.equals(note.getContents())) {
				saveContents(email);
			}
			getDialog().dismiss();
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		String edited = editText.getText().toString();
		// Text counts as unchanged when it equals the contents, or when it is empty and the
		// contents are null. Unchanged text reports nothing, except that an empty type-2 note
		// without contents is reported as discarded.
		if (edited.equals(note.getContents()) || (note.getContents() == null && edited.length() == 0)) {
			if(note.getContents() == null && edited.length() == 0 && note.getNoteType() == 2){
				discardNewNote();
			}
		} else {
			returnUnsavedEdit(edited);
		}
	}
	
	private void returnUnsavedEdit(String newContents) {
		Intent i = new Intent();
		i.putExtra("param_note", note);
		i.putExtra("param_note_newcontents", newContents);
		getParentFragment().onActivityResult(99981, 6, i);
	}
	
	private void saveContents(String newContents){
		note.setContents(newContents);
		Intent intent = new Intent();
		intent.putExtra("param_note", note);
		getParentFragment().onActivityResult(99981, 8, intent);
		
	}
	
	private void discardNewNote(){
		Intent i = new Intent();
		i.putExtra("param_note", note);
		getParentFragment().onActivityResult(99981, 7, i);
	}


}
