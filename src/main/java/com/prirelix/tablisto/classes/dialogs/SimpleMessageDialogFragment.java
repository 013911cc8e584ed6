/*
 * Shows a one-button message dialog. When OK is pressed it closes and reports the stored action
 * type to the host activity's AttachmentCallback. The four factories differ only in the action
 * type they store (1 for createWithTitle, -1 for the others), whether a title is given, and
 * whether outside touches cancel. onCreateDialog reads the arguments once into fields that the OK
 * click listener later uses.
 */
package com.prirelix.tablisto.classes.dialogs;

import unnamed.R;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.AttachmentCallback;

public class SimpleMessageDialogFragment extends YMDialogFragment {
    public static final String MESSAGE_DIALOG_TAG = SimpleMessageDialogFragment.class
            .getSimpleName();
    public static final String HTTP_ERROR_TAG = MESSAGE_DIALOG_TAG + "_HTTP_ERROR";


    private AttachmentCallback listener;
    private int actionType;
    private ArrayList<Parcelable> parcelables;

    public SimpleMessageDialogFragment() {
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity, never a target fragment, must implement AttachmentCallback, or
        // attaching throws a ClassCastException naming the activity.
        super.onAttach(activity);
        try {
            listener = (AttachmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SimpleMessageDialogFragmentListener");
        }
    }

    public static SimpleMessageDialogFragment createWithTitle( String title, String message) {
        SimpleMessageDialogFragment fragment = new SimpleMessageDialogFragment();
        Bundle args = new Bundle();
        args.putInt("actionType", 1);
        args.putString("title", title);
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    public static SimpleMessageDialogFragment createErrorMessage(String title, String message) {
        SimpleMessageDialogFragment fragment = new SimpleMessageDialogFragment();
        Bundle args = new Bundle();
        args.putInt("actionType", -1);
        args.putString("title", title);
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only outside touches are disabled. The dialog is still cancelable, so the back key can close
     * it without the listener being called.
     */
    public static SimpleMessageDialogFragment createNonCancelable(String title, String message) {
        SimpleMessageDialogFragment fragment = new SimpleMessageDialogFragment();
        Bundle args = new Bundle();
        args.putInt("actionType", -1);
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("cancelOnTouchOutside",false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With no title stored, onCreateDialog hides the title view.
     */
    public static SimpleMessageDialogFragment createMessageOnly( String message) {
        SimpleMessageDialogFragment fragment = new SimpleMessageDialogFragment();
        Bundle args = new Bundle();
        args.putInt("actionType", -1);
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        actionType = getArguments().getInt("actionType");
        // None of these factories store parcelables or okayButtonLabel. For dialogs they build,
        // both read as null: the listener receives null parcelables and the button keeps the
        // layout's label.
        parcelables = getArguments().getParcelableArrayList("parcelables");
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String okayButtonLabel = getArguments().getString("okayButtonLabel");
        // Defaults to true when the key is absent, so of these factories only createNonCancelable
        // turns outside-touch cancel off.
        boolean cancelable = getArguments().getBoolean("cancelOnTouchOutside", true);

        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_Default_Dialog);
        dialog.setContentView(R.layout.dialog_simple_message);
        dialog.setCanceledOnTouchOutside(cancelable);

        //title
        TextView titleTxtvw = (TextView) dialog.findViewById(R.id.main_dialog_title);
        if (title != null && !title.isEmpty()) {
            titleTxtvw.setText(title);
        } else {
            titleTxtvw.setVisibility(View.GONE);
        }
        ((TextView) dialog.findViewById(R.id.main_dialog_message)).setText(message);
         Button okayButton = (Button) dialog.findViewById(R.id.main_dialog_simple_message_ok);
        if (okayButtonLabel != null) {
            okayButton.setText(okayButtonLabel);
        }
        if (okayButton != null) {
            okayButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses before notifying, and the callback's third argument is always null
                    // here.
                    dialog.dismiss();
                    listener.onAttachmentsChanged(actionType, parcelables, null);
                }
            });
        }

        return dialog;
    }
}
