/*
 * Asks whether to restore an archived license and passes the license id to the activity's
 * TextActionListener. It reuses the simple-choice layout: the okay button reports through
 * onTextCopied, and cancel only closes the dialog. When notes are supported, a third button made
 * with SimpleChoiceDialogFragment.createButton reports through onTextShared. In that case the
 * buttons are stacked vertically and cancel is moved to the bottom.
 */
package com.prirelix.tablisto.classes.dialogs;

import unnamed.R;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.TextActionListener;

public class UnArchiveLicenseDialogFragment extends YMDialogFragment {
    public static final String UNARCHIVE_DIALOG_TAG = UnArchiveLicenseDialogFragment.class.getSimpleName();

    private TextActionListener listener;

    /**
     * Read from the arguments in onCreateDialog and passed on by both reporting click listeners.
     */
    private String licenseId;

    public UnArchiveLicenseDialogFragment(){}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (TextActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement UnArchiveLicenseDialogFragment");
        }
    }

    /**
     * hasNotes chooses the message text and decides whether the notes button is added.
     */
    public static UnArchiveLicenseDialogFragment createWithLicense(String licenseId, boolean hasNotes){
        UnArchiveLicenseDialogFragment fragment = new UnArchiveLicenseDialogFragment();
        Bundle args = new Bundle();
        args.putString("licenseId",licenseId);
        args.putBoolean("supportsNotes", hasNotes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        licenseId = getArguments().getString("licenseId");
        boolean supportsNotes = getArguments().getBoolean("supportsNotes");
        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_Default_Dialog);
        //Dialog styling
        dialog.setContentView(R.layout.dialog_simple_choice);
        dialog.setCanceledOnTouchOutside(true);
        ((TextView)dialog.findViewById(R.id.main_dialog_title))
                .setText(getResources().getString(R.string.license_unarchive_title));
        ((TextView) dialog.findViewById(R.id.main_dialog_message))
                .setText(supportsNotes? getString(R.string.license_unarchive_notes)
                        :getString( R.string.license_unarchive_no_notes));

        Button okayButton = (Button) dialog.findViewById(R.id.main_dialog_simple_choice_go);
        okayButton.setText(R.string.license_unarchive_download);
        // Notifies the listener before dismissing.
        okayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTextCopied(licenseId);
                dismiss();
            }
        });
        Button cancelButton = (Button) dialog.findViewById(R.id.main_dialog_simple_choice_cancel);
        // Closes the dialog without telling the listener.
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        if(supportsNotes){
            LinearLayout wrapper = ((LinearLayout) dialog.findViewById(R.id.main_dialog_button_container));
            // Inserted at child index 1 of the button container, so the container must already
            // hold at least one child.
            Button notesButton = SimpleChoiceDialogFragment.createButton(wrapper, getString(R.string.license_unarchive_shownotes), 1);
            notesButton.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    listener.onTextShared(licenseId);
                    dismiss();
                }
            });
            ((LinearLayout) dialog.findViewById(R.id.main_dialog_button_container)).setOrientation(LinearLayout.VERTICAL);
            // Okay and cancel share one LayoutParams object with zero height and full width. In a
            // vertical LinearLayout a zero height leaves their size to weight.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) okayButton.getLayoutParams();
            params.height = 0;
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            okayButton.setLayoutParams(params);
            cancelButton.setLayoutParams(params);
            // Removing and re-adding cancel makes it the container's last child, below every other
            // button.
            wrapper.removeView(cancelButton);
            wrapper.addView(cancelButton);
        }
        return dialog;
    }


}
