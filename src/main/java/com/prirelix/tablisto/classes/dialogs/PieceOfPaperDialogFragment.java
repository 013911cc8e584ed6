/*
 * Builds a cancel-on-outside-touch welcome dialog and routes taps on its rows to login,
 * registration or closing the dialog. The dialog applies one handwriting font from the assets to
 * its text labels. newInstance stores a store position in the arguments. onCreateDialog inflates
 * the layout, and resource booleans decide which optional rows stay visible. One shared click
 * listener dispatches on the tapped container's id. The two login rows open the same
 * LoginDialogFragment and differ only in the login-method integer each reads from resources.
 */
package com.prirelix.tablisto.classes.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import unnamed.R;
import unnamed.ManualLauncher;

public class PieceOfPaperDialogFragment extends YMDialogFragment {

	public final static String TAG = PieceOfPaperDialogFragment.class.getSimpleName();

	public PieceOfPaperDialogFragment() {
		// Empty constructor required for DialogFragment
	}

	/**
	 * Stores the position under the "positionOfStore" key in the arguments bundle, which the
	 * framework keeps when it recreates the fragment through the empty constructor.
	 */
	public static PieceOfPaperDialogFragment newInstance(int positionOfStore) {
		PieceOfPaperDialogFragment dialog = new PieceOfPaperDialogFragment();
		Bundle arguments = new Bundle();
		arguments.putInt("positionOfStore", positionOfStore);
		dialog.setArguments(arguments);
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (getArguments() != null) {
			getArguments().getInt("positionOfStore");
		}
		final Dialog dialog = new Dialog(getActivity(), R.style.PaperDialog);
		dialog.setContentView(R.layout.dialog_piece_of_paper);
		dialog.setCanceledOnTouchOutside(true);
		// The font is loaded once per dialog creation and shared by every label that gets it
		// below.
		Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "Handlee-Regular.ttf");
		// init
		((TextView) dialog.findViewById(R.id.pieceOfPaperWelcome)).setTypeface(typeface);
		// The two login labels are null-checked so the layout may leave them out. The welcome,
		// register and store labels are cast and used without a check, so the layout must contain
		// them.
		TextView pieceOfPaperLogin = (TextView) dialog.findViewById(R.id.pieceOfPaperLogin);
		if (pieceOfPaperLogin != null) {
			pieceOfPaperLogin.setTypeface(typeface);
		}
		TextView pieceOfPaperLogin2 = (TextView) dialog.findViewById(R.id.pieceOfPaperLogin2);
		if (pieceOfPaperLogin2 != null) {
			pieceOfPaperLogin2.setTypeface(typeface);
		}
		((TextView) dialog.findViewById(R.id.pieceOfPaperRegister)).setTypeface(typeface);
		((TextView) dialog.findViewById(R.id.pieceOfPaperStore)).setTypeface(typeface);
		// A resource flag decides the enjoy line per build. When it is off, the font is skipped
		// and GONE also removes the line's space from the layout.
		if (getResources().getBoolean(R.bool.dialog_piece_of_paper_show_enjoy)) {
			((TextView) dialog.findViewById(R.id.pieceOfPaperEnjoy)).setTypeface(typeface);
		} else {
			dialog.findViewById(R.id.pieceOfPaperEnjoy).setVisibility(View.GONE);
		}
		// show and hide views
		if(getResources().getBoolean(R.bool.dialog_piece_of_paper_show_second_login_line)) {
			// The listener is still attached to this container further down, but a GONE row cannot
			// receive taps.
			dialog.findViewById(R.id.pieceOfPaperTextContainerLogin2).setVisibility(View.VISIBLE);
		} else {
			dialog.findViewById(R.id.pieceOfPaperTextContainerLogin2).setVisibility(View.GONE);
		}
		// listeners
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dispatch is on the container ids, not the label ids, because the listener is
				// attached to the containers.
				if (v.getId() == R.id.pieceOfPaperTextContainerLogin) {
					// The login dialog is shown on top while this dialog stays open underneath,
					// since neither login branch dismisses it.
					LoginDialogFragment.newInstance(getResources().getInteger(R.integer.dialog_piece_of_paper_login_method_1))
							.show(getActivity().getSupportFragmentManager(), LoginDialogFragment.TAG);
				} else if (v.getId() == R.id.pieceOfPaperTextContainerLogin2) {
					LoginDialogFragment.newInstance(getResources().getInteger(R.integer.dialog_piece_of_paper_login_method_2))
							.show(getActivity().getSupportFragmentManager(), LoginDialogFragment.TAG);
				} else if (v.getId() == R.id.pieceOfPaperTextContainerRegister) {
					ManualLauncher.openRegisterForm(getActivity());
				} else if (v.getId() == R.id.pieceOfPaperTextContainerStore) {
					// Only the store row closes this dialog. The login and register rows leave it
					// showing.
					dialog.dismiss();
				}
			}

		};
		dialog.findViewById(R.id.pieceOfPaperTextContainerLogin).setOnClickListener(listener);
		dialog.findViewById(R.id.pieceOfPaperTextContainerLogin2).setOnClickListener(listener);
		dialog.findViewById(R.id.pieceOfPaperTextContainerRegister).setOnClickListener(listener);
		dialog.findViewById(R.id.pieceOfPaperTextContainerStore).setOnClickListener(listener);
		return dialog;
	}

}
