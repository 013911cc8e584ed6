package com.prirelix.tablisto.classes.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import unnamed.AppResources;
import unnamed.ManualLauncher;

public class PieceOfPaperDialogFragment extends YMDialogFragment {

	public final static String TAG = PieceOfPaperDialogFragment.class.getSimpleName();

	public PieceOfPaperDialogFragment() {
		// Empty constructor required for DialogFragment
	}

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
		final Dialog dialog = new Dialog(getActivity(), AppResources.StyleIds.PaperDialog);
		dialog.setContentView(AppResources.LayoutIds.dialog_piece_of_paper);
		dialog.setCanceledOnTouchOutside(true);
		Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "Handlee-Regular.ttf");
		// init
		((TextView) dialog.findViewById(AppResources.ViewIds.pieceOfPaperWelcome)).setTypeface(typeface);
		TextView pieceOfPaperLogin = (TextView) dialog.findViewById(AppResources.ViewIds.pieceOfPaperLogin);
		if (pieceOfPaperLogin != null) {
			pieceOfPaperLogin.setTypeface(typeface);
		}
		TextView pieceOfPaperLogin2 = (TextView) dialog.findViewById(AppResources.ViewIds.pieceOfPaperLogin2);
		if (pieceOfPaperLogin2 != null) {
			pieceOfPaperLogin2.setTypeface(typeface);
		}
		((TextView) dialog.findViewById(AppResources.ViewIds.pieceOfPaperRegister)).setTypeface(typeface);
		((TextView) dialog.findViewById(AppResources.ViewIds.pieceOfPaperStore)).setTypeface(typeface);
		if (getResources().getBoolean(AppResources.BoolId.dialog_piece_of_paper_show_enjoy)) {
			((TextView) dialog.findViewById(AppResources.ViewIds.pieceOfPaperEnjoy)).setTypeface(typeface);
		} else {
			dialog.findViewById(AppResources.ViewIds.pieceOfPaperEnjoy).setVisibility(View.GONE);
		}
		// show and hide views
		if(getResources().getBoolean(AppResources.BoolId.dialog_piece_of_paper_show_second_login_line)) {
			dialog.findViewById(AppResources.ViewIds.pieceOfPaperTextContainerLogin2).setVisibility(View.VISIBLE);
		} else {
			dialog.findViewById(AppResources.ViewIds.pieceOfPaperTextContainerLogin2).setVisibility(View.GONE);
		}
		// listeners
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == AppResources.ViewIds.pieceOfPaperTextContainerLogin) {
					LoginDialogFragment.newInstance(getResources().getInteger(AppResources.IntegerId.dialog_piece_of_paper_login_method_1))
							.show(getActivity().getSupportFragmentManager(), LoginDialogFragment.TAG);
				} else if (v.getId() == AppResources.ViewIds.pieceOfPaperTextContainerLogin2) {
					LoginDialogFragment.newInstance(getResources().getInteger(AppResources.IntegerId.dialog_piece_of_paper_login_method_2))
							.show(getActivity().getSupportFragmentManager(), LoginDialogFragment.TAG);
				} else if (v.getId() == AppResources.ViewIds.pieceOfPaperTextContainerRegister) {
					ManualLauncher.openRegisterForm(getActivity());
				} else if (v.getId() == AppResources.ViewIds.pieceOfPaperTextContainerStore) {
					dialog.dismiss();
				}
			}

		};
		return dialog;
	}

}
