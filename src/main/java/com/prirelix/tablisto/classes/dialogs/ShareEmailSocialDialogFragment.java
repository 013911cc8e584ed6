/*
 * Offers three ways to share a selected text quote: by mail, directly on Facebook when a resource
 * flag enables it, and through the generic share helper. newInstance stores the license id, the
 * quote text and the page number as arguments. onCreateDialog reads them back into fields, which
 * the button handlers pass to ShareHelper. Each handler dismisses the dialog after the share call
 * returns.
 */
package com.prirelix.tablisto.classes.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prirelix.tablisto.classes.model.user.User;

import unnamed.R;
import unnamed.ShareHelper;
import unnamed.AccountManager;

public class ShareEmailSocialDialogFragment extends YMDialogFragment {

	public final static String TAG = ShareEmailSocialDialogFragment.class.getSimpleName();

	private String selectedText, licenseId;
	private int contentPageNr;

	public ShareEmailSocialDialogFragment() {
		// Empty constructor required for DialogFragment
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	public static ShareEmailSocialDialogFragment newInstance(final String licenseId, final String selectedText,
															 final int contentPageNr) {
		// instance
		ShareEmailSocialDialogFragment dialog = new ShareEmailSocialDialogFragment();
		// put parameters
		Bundle arguments = new Bundle();
		arguments.putString("licenseId", licenseId);
		arguments.putString("selectedText", selectedText);
		arguments.putInt("contentPageNr", contentPageNr);
		// set
		dialog.setArguments(arguments);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The fields are refilled from the arguments on every dialog creation, so they hold their
		// values after recreation too.
		selectedText = getArguments().getString("selectedText");
		licenseId = getArguments().getString("licenseId");
		contentPageNr = getArguments().getInt("contentPageNr");
		// init new dialog with custom-theme
		final Dialog dialog = new Dialog(getActivity(), R.style.Theme_Default_Dialog);
		dialog.setContentView(R.layout.dialog_share_email_social);
		dialog.setCanceledOnTouchOutside(true);
		// fill UI
		// init TextViews
		TextView titleView = (TextView) dialog.findViewById(R.id.main_dialog_title);
		titleView.setText(getString(R.string.menu_share));
		TextView subtitleView = (TextView) dialog.findViewById(R.id.main_dialog_message);
		subtitleView.setText(getString(R.string.message_share_using_title) + "...");
		// sharing
		final Button emailButton = (Button) dialog.findViewById(R.id.main_dialog_share_email);
		emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareHelper.shareQuoteByMail(getActivity(), licenseId, selectedText, contentPageNr);
				// Dismissing after the share call keeps the fragment attached while the call uses
				// getActivity.
				dialog.dismiss();
			}
		});
		// The Facebook button is wired and made visible only when the flag is set. Otherwise it
		// keeps whatever visibility the layout gives it.
		if (getResources().getBoolean(R.bool.option_support_share_facebook_direct)) {
			final Button facebookButton = (Button) dialog.findViewById(R.id.main_dialog_share_facebook);
			facebookButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShareHelper.shareOnFacebook(getActivity(), licenseId, selectedText, contentPageNr);
					dialog.dismiss();
				}
			});
			facebookButton.setVisibility(View.VISIBLE);
		}
		final Button socialButton = (Button) dialog.findViewById(R.id.main_dialog_share_social);
		socialButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current user is read at tap time, so the uid passed to the share helper
				// reflects the account at that moment.
				final User user = AccountManager.getUser(getActivity());
				ShareHelper.shareText(getActivity(), licenseId, false, selectedText, contentPageNr, null, user.getUid());
				// user wants to use the generic share option
				dialog.dismiss();
			}
		});

		return dialog;
	}

}
