/*
 * Builds an AlertDialog from a layout and wires three ways to leave it: the keyboard Go action,
 * the go button and the cancel button, along with the back key. Each path dismisses the dialog
 * before calling the listener. Submitting reads the password field and the remember checkbox from
 * the kept dialog view. The listener is the host activity, captured in onAttach, so the fragment
 * must be attached before any handler runs.
 */
package com.prirelix.tablisto.reader.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.prirelix.tablisto.classes.dialogs.YMDialogFragment;

import unnamed.R;
import unnamed.PdfPasswordDialogFragmentListener;

/**
 * Password prompt for a PDF. The host activity gets onPasswordEntered(password, remember) on submit,
 * or onCancelled on cancel or back.
 */
public class PdfPasswordDialogFragment extends YMDialogFragment
{
	public static final String TAG = PdfPasswordDialogFragment.class.getSimpleName();

	/**
	 * Kept so submitPassword can read the fields after the dialog has been dismissed.
	 */
	private View dialogView;
	private PdfPasswordDialogFragmentListener listener;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		try
		{
			// The host activity must implement PdfPasswordDialogFragmentListener; otherwise attaching fails with
			// a ClassCastException.
			listener = (PdfPasswordDialogFragmentListener) activity;
		}
		catch (final ClassCastException e)
		{
			// Replaces the cast failure with a message that names the activity.
			throw new ClassCastException(activity.toString() + " must implement PdfPasswordDialogFragmentListener");
		}
	}

	/**
	 * The arguments bundle is empty; the dialog needs no input.
	 */
	public static PdfPasswordDialogFragment newInstance()
	{
		final PdfPasswordDialogFragment frag = new PdfPasswordDialogFragment();

		final Bundle args = new Bundle();
		frag.setArguments(args);

		return frag;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialogView = inflater.inflate(R.layout.dialog_pdf_password, null);

		final AlertDialog.Builder b = new AlertDialog.Builder(
				new ContextThemeWrapper(getActivity(), android.R.style.Theme_Dialog));

		b.setTitle(getString(R.string.document_pdf_password_title));

		final AlertDialog dialog = b.create();
		dialog.setView(dialogView);
		// Touches outside are ignored, so the dialog closes only through the handlers below.
		dialog.setCanceledOnTouchOutside(false);

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(final DialogInterface dialogInterface, final int keyCode, final KeyEvent event) {

				// Back dismisses the dialog and reports a cancel. Returning false lets the
				// dialog's default key handling run as well.
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					dialog.dismiss();
					listener.onCancelled();
				}

				return false;
			}
		});

		// hook up handlers
		final EditText pw = (EditText) dialogView.findViewById(R.id.main_dialog_password_password);
		pw.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				// Only IME_ACTION_GO submits; the editor's default handling still runs because
				// false is returned.
				if (actionId == EditorInfo.IME_ACTION_GO)
				{
					dialog.dismiss();
					submitPassword();
				}
				return false;
			}
		});

		final View go = dialogView.findViewById(R.id.main_dialog_password_go);
		go.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				dialog.dismiss();
				submitPassword();
			}
		});

		final View cancel = dialogView.findViewById(R.id.main_dialog_password_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				dialog.dismiss();
				listener.onCancelled();
			}
		});

		return dialog;
	}

	private void submitPassword()
	{
		// Before onCreateDialog has run, nothing is reported.
		if (dialogView != null)
		{
			String password = null;
			final EditText pw = (EditText) dialogView.findViewById(R.id.main_dialog_password_password);
			// The password stays null if the field has no text. The remember flag comes from the
			// checkbox.
			if (pw.getText() != null) {
				password = pw.getText().toString();
			}

			final CheckBox b = (CheckBox) dialogView.findViewById(R.id.main_dialog_password_remember);

			listener.onPasswordEntered(password, b.isChecked());
		}
	}

}
