/*
 * A non-cancelable dialog fragment that shows a title, a message and two buttons from a layout,
 * and forwards the choice to the host activity. newInstance packs the strings into the arguments
 * bundle, and onCreateDialog reads them back and builds an AlertDialog. The host must implement
 * ConflictResolverListener: onAttach casts it, and the OK and cancel buttons call onSyncSuccess
 * and onSyncFailure on it. When a label is null, the button keeps its layout text.
 */
package com.prirelix.tablisto.classes.syncable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.prirelix.tablisto.classes.dialogs.YMDialogFragment;

import java.util.ArrayList;

import unnamed.ConflictResolverListener;
import unnamed.R;

public class SyncConflictResolverDialogFragment extends YMDialogFragment{
	public static final String TAG =  SyncConflictResolverDialogFragment.class.getSimpleName();
	
	private ConflictResolverListener resolverListener;

	/** Maps the attaching activity to the resolver listener used for the button callbacks */
	@Override public void onAttach(Activity a) {
		super.onAttach(a);

		try {
			// A host that does not implement the listener fails here with its name in the message,
			// instead of failing later on the first button click.
			resolverListener = (ConflictResolverListener) a;
		} 
		catch (ClassCastException e) {
			throw new ClassCastException(a.toString() + " must implement ISyncConflictResolverActivity");
		}
	}

	/** Builds the fragment */
	public static SyncConflictResolverDialogFragment newInstance(final String title, 
																 final String message, 
																 final String okayButtonLabel, 
																 final String cancelButtonLabel) {
		final SyncConflictResolverDialogFragment fragment = new SyncConflictResolverDialogFragment();

		final Bundle args = new Bundle();
		// Stored as null here, so onCreateDialog always reads null parcelables and extraString.
		args.putParcelableArrayList("parcelables",  null);
		args.putString("extraString", null);
		args.putString("title",  title);
		args.putString("message",  message);
		args.putString("okayButtonLabel",  okayButtonLabel);
		args.putString("cancelButtonLabel",  cancelButtonLabel);
		
		fragment.setArguments(args);
		// The back key won't dismiss the fragment, so a choice is normally made through one of the
		// two buttons.
		fragment.setCancelable(false);
		return fragment;
	}
	
	private ArrayList<Parcelable> parcelables;
	private String extraString;
	
	/** Initialize the dialog */
	@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
		parcelables = getArguments().getParcelableArrayList("parcelables");
		extraString = getArguments().getString("extraString");
		
		final String title = getArguments().getString("title");
		final String message = getArguments().getString("message");
		final String okayButtonLabel = getArguments().getString("okayButtonLabel");
		final String cancelButtonLabel = getArguments().getString("cancelButtonLabel");

		LayoutInflater i = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflated with no parent, because the AlertDialog hosts the view through setView.
		View v = i.inflate(R.layout.dialog_simple_choice, null);
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(title);

		final AlertDialog dialog = b.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setView(v);
		dialog.setMessage(message);

		Button okBtn = (Button) v.findViewById(R.id.main_dialog_simple_choice_go);
		// If the layout has no such button, no callback is wired for it; a null label leaves the
		// layout's text in place.
		if (okBtn != null){
			if (okayButtonLabel != null ) { 
				okBtn.setText(okayButtonLabel);
			}
			okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is dismissed before the listener runs, so the listener sees it
					// already closing.
					dialog.dismiss(); 
					resolverListener.onSyncSuccess();
				}
			});
		}
		Button cancelBtn = (Button) v.findViewById(R.id.main_dialog_simple_choice_cancel);
		if (cancelBtn != null){
			if (cancelButtonLabel != null ) { 
				cancelBtn.setText(cancelButtonLabel);
			}
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss(); 
					// The cancel button reports failure, the opposite of the OK button's
					// onSyncSuccess.
					resolverListener.onSyncFailure();
				}
			});
		}
		return dialog;
	}
}
