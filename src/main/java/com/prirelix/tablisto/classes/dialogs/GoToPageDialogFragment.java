/*
 * Lets the reader jump to a page by typing a value in a dialog. The raw text is passed to the host
 * activity's GoToPageListener.goToPage without parsing, either from the Go button or the
 * keyboard's Go action. ePub content uses a number keypad, and other content a text keyboard.
 */
package com.prirelix.tablisto.classes.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import unnamed.R;
import unnamed.DimensionUtils;
import unnamed.GoToPageListener;

public class GoToPageDialogFragment extends YMDialogFragment {

    public static final String TAG = GoToPageDialogFragment.class.getSimpleName();
    private EditText pageInput;
    /**
     * The host activity, which onAttach casts and which must implement GoToPageListener.
     */
    private GoToPageListener listener;

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        try {
            listener = (GoToPageListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement GoToPageDialogFragmentListener");
        }
    }

    @Override
    public void onDestroy() {
        // Hides the keyboard that the dialog opened, both from the input and from the activity,
        // before the fragment is torn down.
        DimensionUtils.hideKeyboard(pageInput);
        DimensionUtils.hideKeyboard(getActivity());
        super.onDestroy();
    }

    public static GoToPageDialogFragment newInstance(boolean isEpub) {
        GoToPageDialogFragment inst = new GoToPageDialogFragment();
        final Bundle args = new Bundle();
        args.putBoolean("isEpub", isEpub);
        inst.setArguments(args);
        return inst;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Read with no default check, so a fragment made without newInstance has no arguments and
        // throws here.
        final boolean epub = getArguments().getBoolean("isEpub");

        Dialog dialog = new Dialog(getActivity(), R.style.Theme_Default_Dialog);
        dialog.setContentView(R.layout.reader_dialog_go_to_page);
        dialog.setCanceledOnTouchOutside(true);
        // Opens with the keyboard already visible, so the user can type a page right away.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        ((TextView) dialog.findViewById(R.id.main_dialog_title))
                .setText(getString(R.string.go_to_page));
        Button gotoPageButton = ((Button) dialog
                .findViewById(R.id.reader_dialog_goto_page_number_button_go));
        pageInput = ((EditText) dialog
                .findViewById(R.id.reader_dialog_goto_page_number_input));

        // set input numbers
        if (!epub)
            pageInput.setInputType(InputType.TYPE_CLASS_TEXT);
        else
            pageInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        //Handle enter
        pageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Go action submits. Returning false lets the editor's default handling
                // of the action continue.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    listener.goToPage(pageInput.getText().toString());
                    dismiss();
                }
                return false;
            }

        });

        gotoPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.goToPage(pageInput.getText().toString());
                dismiss();
            }

        });

        ((Button) dialog.findViewById(R.id.reader_dialog_goto_page_number_button_cancel))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }

                });

        return dialog;
    }
}
