/*
 * Asks the user to confirm deleting (type 1), archiving (type 0) or updating (type 2) a list of
 * license GUIDs passed through newInstance. onAttach stores the host as a SelectionListener, and
 * onCreateDialog reads the type and list from the arguments. It then chooses title, message and
 * button labels for the type and adds to the message either a note on local-only documents
 * (archive) or the first license's update notice (update). The go and cancel buttons report the
 * outcome to the listener and close the dialog.
 */
package com.prirelix.tablisto.classes.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirelix.tablisto.classes.model.License;

import java.util.ArrayList;

import unnamed.R;
import unnamed.AppConfig;
import unnamed.DimensionUtils;
import unnamed.LicenseManager;
import unnamed.SelectionListener;

public class ArchiveUpdateDeleteDialogFragment extends YMDialogFragment {
    public static final String TAG = ArchiveUpdateDeleteDialogFragment.class.getSimpleName();

    /**
     * Holds 0, 1 or 2, read from the arguments; each button handler branches on it.
     */
    private int dialogType;

    /**
     * Holds the license GUIDs taken from the arguments; both click handlers read this list.
     */
    private ArrayList<String> licenses;

    private SelectionListener listener;

    @SuppressWarnings("UnusedDeclaration")
    public ArchiveUpdateDeleteDialogFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that is not a SelectionListener fails here with a ClassCastException carrying
            // the host's name.
            this.listener = (SelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ArchiveUpdateDeleteDialogFragmentListener");
        }
    }

    public static ArchiveUpdateDeleteDialogFragment newInstance(int dialogType, ArrayList<String> licensesToHandle) {
        ArchiveUpdateDeleteDialogFragment frag = new ArchiveUpdateDeleteDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialogType", dialogType);
        args.putStringArrayList("licensesToHandle", licensesToHandle);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Values are read again on each creation, so a dialog recreated by the system gets the
        // same type and list.
        dialogType = getArguments().getInt("dialogType");
        licenses = getArguments().getStringArrayList("licensesToHandle");


        Dialog dialog = new Dialog(getActivity(), R.style.Theme_Default_Dialog);
        dialog.setContentView(R.layout.dialog_simple_choice);
        dialog.setCanceledOnTouchOutside(true);

        // Zero means no resource has been chosen yet; confirmResId set to -1 means no confirmation
        // paragraph, because the check further down only adds it when the value is positive.
        int titleResId = 0;
        int textResId = 0;
        int confirmResId = 0;
        int goButtonResId = 0;

        if (dialogType == 1) {
            if (licenses.size() > 1) {
                textResId = R.string.license_delete_multiple;
            } else {
                textResId = R.string.license_delete_single;
            }
            confirmResId = R.string.license_delete_confirm;
            titleResId = R.string.license_delete_title;
            goButtonResId = R.string.license_delete_go_button;
        } else if (dialogType == 0) {
            if (licenses.size() > 1) {
                textResId = R.string.license_archive_message_multiple;
            } else if (licenses.size() == 1){
                textResId = R.string.license_archive_message_single;
            } else {
                textResId = R.string.message_archive_zero;
                goButtonResId = R.string.OK;
                confirmResId = -1;
            }
            if (goButtonResId == 0) {
                confirmResId = R.string.license_archive_confirm;
                goButtonResId = R.string.license_archive_go_button;
            }
            titleResId = R.string.license_archive_title;
        } else if (dialogType == 2) {
            textResId = R.string.license_update_message;
            titleResId = R.string.license_update_title;
            goButtonResId = R.string.license_update_go;
        }
        // Counts listed licenses whose document is local-only; unknown GUIDs and licenses without
        // a document are skipped.
        int nrOfLocalOnlyDocs = 0;
        for (String licenseGuid : licenses) {
            License licToCheck = LicenseManager.getInstance().getLicense(licenseGuid);
            if ((licToCheck != null) && (licToCheck.getDocument() != null) && licToCheck.getDocument().isLocalOnlyDocument()) {
                nrOfLocalOnlyDocs++;
            }
        }
        TextView titleText = (TextView) dialog.findViewById(R.id.main_dialog_title);
        titleText.setText(getResources().getString(titleResId));

        // [nr_of_docs] becomes the list size, for example "3" for three licenses.
        String text = getString(textResId).replace("[nr_of_docs]", "" + licenses.size());
        // Example: archiving 3 licenses of which 2 are local-only appends the multiple note with
        // [count] = 2; if all 3 were local-only, the go button would also take the delete label.
        if ((dialogType == 0) && (nrOfLocalOnlyDocs > 0)) {
            if (nrOfLocalOnlyDocs > 1) {
                text = text + "\n\n" + getString(R.string.license_archive_delete_multiple).replace("[count]", String.valueOf(nrOfLocalOnlyDocs));
            } else  {
                text = text + "\n\n" + getString(R.string.license_archive_delete_single);
            }
            if (nrOfLocalOnlyDocs == licenses.size()) {
                goButtonResId = R.string.license_delete_go_button;
            }
        } else if (dialogType == 2) {
            // Only the first license's update notice is shown; a null notice leaves just the blank
            // lines.
            String updateNotice = LicenseManager.getInstance().getLicense(licenses.get(0)).getUpdateNotice();
            text = text + "\n\n" + (updateNotice == null ? "" : updateNotice);
        }

        if (confirmResId > 0) {
            text += ("\n\n" + getString(confirmResId));
        }


        TextView messageText = (TextView) dialog.findViewById(R.id.main_dialog_message);
        messageText.setText(text);


        Button goButton = (Button) dialog.findViewById(R.id.main_dialog_simple_choice_go);

        // The label is set by resource id.
        goButton.setText(goButtonResId);

        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go sends delete as removeItems and archive as setItems, both with the whole
                // list, and update as removeItem with the first entry only.
                if (dialogType == 1) {
                    listener.removeItems(licenses);
                } else if (dialogType == 0) {
                    listener.setItems(licenses);
                } else if (dialogType == 2) {
                    if (licenses.size() > 0) {
                        listener.removeItem(licenses.get(0));
                    }
                }
                dismiss();
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.main_dialog_simple_choice_cancel);

        // With no licenses there is nothing to cancel, so the button is hidden. Otherwise cancel
        // reports back per type: updates re-add the first item, deletes call refreshItems, archives
        // call clear.
        if (licenses.size() > 0) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialogType == 2) {
                        if (licenses.size() > 0) {
                            listener.addItem(licenses.get(0));
                        }
                    } else {
                        if (dialogType == 1) {
                            listener.refreshItems();
                        } else if (dialogType == 0) {
                            listener.clear();
                        }
                    }
                    dismiss();
                }
            });
        } else {
            cancelButton.setVisibility(View.GONE);
        }


        // A label of 8 or more characters counts as too long, so a 7-character label keeps the
        // buttons side by side.
        int minLength = 8;
        boolean goButtonTooLong = false;
        if ((goButton != null) && (goButton.getText() != null) && goButton.getText().length() >= minLength) {
            goButtonTooLong = true;
        }
        boolean cancelButtonTooLong = false;
        if ((cancelButton != null) && (cancelButton.getText() != null) && cancelButton.getText().length() >= minLength) {
            cancelButtonTooLong = true;
        }

        LinearLayout buttonContainer = (LinearLayout) dialog.findViewById(R.id.main_dialog_button_container);

        // stack long button labels vertically on small screens
        if ((AppConfig.isSmallScreen(getActivity())) && (goButtonTooLong || cancelButtonTooLong) && (goButton != null) && (cancelButton != null)) {
            buttonContainer.setOrientation(LinearLayout.VERTICAL);
            buttonContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            // Only the go button gets a 20 dp top margin, converted to pixels, to space it from
            // the other button once they are stacked; requestLayout applies the changed
            // parameters.
            LinearLayout.LayoutParams goButtonLayoutParams = (LinearLayout.LayoutParams) goButton.getLayoutParams();
            int topMarginPixels = (int) DimensionUtils.dpToPixels(getActivity(), 20);
            goButtonLayoutParams.setMargins(0, topMarginPixels, 0, 0);
            buttonContainer.requestLayout();
        }

        return dialog;
    }
}
