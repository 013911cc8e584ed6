/*
 * Builds a choice dialog from fragment arguments and reports the user's pick to an
 * AttachmentListener. A static factory packs the action code, texts and optional parcelables into
 * the argument Bundle. onAttach resolves the listener from the target fragment or the host
 * activity. onCreateDialog reads the Bundle, and setupButtons wires either the layout's
 * okay/cancel pair or a list of SCButtons. Every callback passes back the action code with the
 * stored parcelables and extra string, so the receiver can match the answer to its request. The
 * static lastActionType is shared by all instances.
 */
package com.prirelix.tablisto.classes.dialogs;

import unnamed.R;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.AppConfig;
import unnamed.AttachmentListener;

public class SimpleChoiceDialogFragment extends YMDialogFragment {
    public static final String CHOICE_DIALOG_TAG = SimpleChoiceDialogFragment.class.getSimpleName();
    /**
     * While a fragment under this tag is already in the manager, show adds no second copy.
     */
    public static final String CHOICE_EOD_TAG = CHOICE_DIALOG_TAG + "_EOD";
    /**
     * Under this tag the back key runs the cancel path instead of the plain dialog cancel; see
     * handleBackPressed.
     */
    public static final String CHOICE_EXIT_TAG = CHOICE_DIALOG_TAG + "_EXIT";
    /**
     * Shared by every instance. Each factory overwrites it with its action code, and any
     * instance's onDestroy resets it to -1, so it holds the latest factory call's code only until
     * some dialog of this class is destroyed.
     */
    public static int lastActionType = -1;
    /**
     * Copied from the arguments in onCreateDialog and read by handleBackPressed and every listener
     * call, so it holds 0 until the dialog has been created.
     */
    protected int actionType;
    private AttachmentListener listener;

    public SimpleChoiceDialogFragment() {
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Only CHOICE_EOD_TAG is deduplicated: if the manager already holds a fragment under it,
        // the call returns without showing. Any other tag, including null, always reaches
        // super.show.
        if (tag != null && tag.equals(CHOICE_EOD_TAG) && manager.findFragmentByTag(tag) != null)
            return;
        super.show(manager, tag);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A target fragment, when set, takes precedence over the activity as the receiver.
        // Whichever is used must implement AttachmentListener, or attaching fails with a
        // ClassCastException that names that object.
        if (getTargetFragment() != null) {
            try {
                listener = (AttachmentListener) getTargetFragment();
            } catch (ClassCastException e) {
                throw new ClassCastException(getTargetFragment()
                        + " must implement SimpleChoiceDialogFragmentListener");
            }
        } else {
            try {
                listener = (AttachmentListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement SimpleChoiceDialogFragmentListener");
            }
        }
    }

    /**
     * The okay and cancel results carry the given parcelables and extra string back to the
     * listener. Null labels keep the layout's own button texts, and touching outside always
     * cancels.
     */
    public static SimpleChoiceDialogFragment newWithParcelables(
            int actionCode,
            ArrayList<Parcelable> parcelables,
            String extraString,
            String title,
            String message,
            String okayButtonLabel,
            String cancelButtonLabel) {
        SimpleChoiceDialogFragment fragment = new SimpleChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putInt("actionType", actionCode);
        lastActionType = actionCode;
        args.putParcelableArrayList("parcelables", parcelables);
        args.putString("extraString", extraString);
        args.putString("title", title);
        args.putString("message", message);
        args.putString("okayButtonLabel", okayButtonLabel);
        args.putString("cancelButtonLabel", cancelButtonLabel);
        args.putBoolean("cancelOnTouchOutside",true); //allow touch outside for choice here
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The okay/cancel pair is replaced by the given SCButtons, and a click reports the button's
     * own action code through onAttachmentsMoved. Parcelables and extra string are stored as null,
     * so that callback receives null for both.
     */
    public static SimpleChoiceDialogFragment newWithButtons(int actionCode,
                                                            String title,
                                                            String message,
                                                            ArrayList<SCButton> buttons,
                                                            boolean allowCancelOutSide) {
        SimpleChoiceDialogFragment fragment = new SimpleChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putInt("actionType", actionCode);
        lastActionType = actionCode;
        args.putParcelableArrayList("parcelables", null);
        args.putString("extraString", null);
        args.putString("title", title);
        args.putString("message", message);
        args.putParcelableArrayList("extraButtons", buttons);
        args.putBoolean("cancelOnTouchOutside", allowCancelOutSide);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Uses the fixed action type 3 and carries only an extra string. No labels are stored, so both
     * default buttons keep the layout texts.
     */
    public static SimpleChoiceDialogFragment newWithExtraString(String extraString,
                                                                String title,
                                                                String message,
                                                                boolean allowCancelOutSide) {
        SimpleChoiceDialogFragment fragment = new SimpleChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putInt("actionType", 3);
        lastActionType =  3;
        args.putParcelableArrayList("parcelables", null);
        args.putString("extraString", extraString);
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("cancelOnTouchOutside", allowCancelOutSide);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        actionType = getArguments().getInt("actionType");
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        boolean cancelable = getArguments().getBoolean("cancelOnTouchOutside");

        // Back is routed through handleBackPressed first, and the default dialog cancel runs only
        // when it returns false.
        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_Default_Dialog) {
            @Override public final void onBackPressed() {
                if(!handleBackPressed()) {
                    super.onBackPressed();
                }
            }
        };
        //Dialog styling
        dialog.setContentView(R.layout.dialog_simple_choice);
        dialog.setCanceledOnTouchOutside(cancelable);
        //title
        TextView titleTxtvw = (TextView) dialog.findViewById(R.id.main_dialog_title);
        if (!TextUtils.isEmpty(title)) {
            titleTxtvw.setText(title);
        } else {
            titleTxtvw.setVisibility(View.GONE);
        }
        //message
        TextView messageTxtvw = (TextView) dialog.findViewById(R.id.main_dialog_message);
        if (message != null && !message.isEmpty()) {
            messageTxtvw.setText(message);
        } else {
            messageTxtvw.setVisibility(View.GONE);
        }

        String okayButtonLabel = getArguments().getString("okayButtonLabel");
        String cancelButtonLabel = getArguments().getString("cancelButtonLabel");

        setupButtons(dialog, okayButtonLabel, cancelButtonLabel);

        return dialog;
    }

    protected final void setupButtons(final Dialog dialog, String okayButtonLabel, String cancelButtonLabel) {
        // A null or empty list means the default pair is used. A non-empty list hides that pair
        // and adds one button per entry.
        ArrayList<SCButton> customButtons = getArguments().getParcelableArrayList("extraButtons");
        Button okayButton = (Button) dialog.findViewById(R.id.main_dialog_simple_choice_go);
        Button cancelButton = (Button) dialog.findViewById(R.id.main_dialog_simple_choice_cancel);
        if (customButtons != null && !customButtons.isEmpty()) {
            okayButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        } else {
            if (okayButton != null) {
                if (okayButtonLabel != null) {
                    okayButton.setText(okayButtonLabel);
                }
                okayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOkayClicked();
                    }
                });
            }
            if (cancelButton != null) {
                if (cancelButtonLabel != null) {
                    cancelButton.setText(cancelButtonLabel);
                }
                cancelButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCancelClicked();
                    }
                });
            }
        }

        LinearLayout wrapper = (LinearLayout) dialog.findViewById(R.id.main_dialog_button_container);
        wrapper.setVisibility(View.VISIBLE);
        // A label counts as long from 8 characters: "Continue" (8) is long, "Cancel" (6) is not.
        // The text measured is the argument label or, when that was null, the layout's own text.
        boolean longLabels = (okayButton != null && okayButton.getText() != null && okayButton.getText().length() >= 8);
        boolean longCancelLabels = (cancelButton != null && cancelButton.getText() != null && cancelButton.getText().length() >= 8);

        if (customButtons != null && !customButtons.isEmpty()) {
            for (final SCButton scButton : customButtons) {
                // Inserting at scButton.position pushes down any child already at that index, so
                // with two entries both at position 0 the later one ends up above the earlier one.
                Button b = createButton(wrapper, scButton.label, scButton.position);
                // Copied into finals so that each click listener keeps its own button's code and
                // dismissal flag.
                final int actionCode = scButton.actionCode;
                final boolean dismissOnClick = scButton.dismissOnClick;
                b.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(dismissOnClick) {
                            dialog.dismiss();
                        }
                        // The listener gets the dialog's action type plus the clicked button's
                        // code. Parcelables and extra string are re-read from the arguments at
                        // click time.
                        listener.onAttachmentsMoved(actionType, getArguments().getParcelableArrayList("parcelables"), getArguments().getString("extraString"), actionCode);
                    }
                });
            }
            wrapper.setOrientation(LinearLayout.VERTICAL);
            // The hidden default buttons share one LayoutParams object with zero height and full
            // width, and both get the confirm background.
            LayoutParams params = (LayoutParams) okayButton.getLayoutParams();
            params.height = 0;
            params.width = LayoutParams.MATCH_PARENT;
            okayButton.setLayoutParams(params);
            cancelButton.setLayoutParams(params);
            okayButton.setBackgroundResource(R.drawable.button_confirm);
            cancelButton.setBackgroundResource(R.drawable.button_confirm);
        } else if (AppConfig.isSmallScreen(getActivity())
                && (longLabels || longCancelLabels)
                && okayButton != null && cancelButton != null) {
            // long labels on small screens: stack the buttons vertically
            wrapper.setOrientation(LinearLayout.VERTICAL);
            wrapper.setGravity(Gravity.CENTER_HORIZONTAL);
            LayoutParams params = (LayoutParams) okayButton.getLayoutParams();
            // Only the okay button gets the top margin, spacing it from its neighbour in the
            // vertical stack. requestLayout makes the changed margin take effect.
            params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.dialog_simplechoice_button_margin_top), 0, 0);
            wrapper.requestLayout();
        }
    }

    /**
     * Notifies the listener of acceptance first and then dismisses.
     */
    protected void onOkayClicked() {
        listener.onAttachmentsChanged(actionType,
                getArguments().getParcelableArrayList("parcelables"),
                getArguments().getString("extraString"));
        dismiss();
    }

    /**
     * Dismisses first, then reports removal. handleBackPressed also takes this path when it claims
     * the back key.
     */
    protected void onCancelClicked() {
        dismiss();
        listener.onAttachmentsRemoved(actionType,
                getArguments().getParcelableArrayList("parcelables"),
                getArguments().getString("extraString"));
    }

    /**
     * Java binds && before ||, so the test reads as (tag is CHOICE_EXIT_TAG) or (action type 11).
     * Either case consumes the back key by running the cancel path and returning true.
     */
    public final boolean handleBackPressed(){
        if(getTag() != null && getTag().equals(CHOICE_EXIT_TAG) || actionType == 11) {
            onCancelClicked();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any destroyed instance clears the shared value, even if a newer dialog set it later.
        lastActionType = -1;
    }

    /**
     * Creates a bordered button without a background, inserts it into wrapper at child index
     * position, and gives it full width with height shared by weight 1. addView runs before the
     * params are read so that they exist and are LinearLayout params. position must not exceed the
     * wrapper's current child count.
     */
    public static Button createButton(LinearLayout wrapper, String label, int position) {
        Button b = new Button(new ContextThemeWrapper(wrapper.getContext(), R.style.ButtonNoBackgroundWithBorders));
        wrapper.addView(b, position);
        b.setText(label);
        LayoutParams params = (LayoutParams) b.getLayoutParams();
        params.weight = 1.0f;
        params.width = LayoutParams.MATCH_PARENT;
        params.height = 0;
        params.gravity = Gravity.CENTER_HORIZONTAL;
        return b;
    }

    /**
     * Parcelable description of one custom button: the code returned on click, its label, its
     * insert index in the button container, and whether a click also dismisses the dialog.
     */
    public static class SCButton implements Parcelable{

        final int actionCode;
        final String label;
        int position;

        public boolean dismissOnClick = true;

        public SCButton(int actionCode, String label, int position) {
            this.actionCode = actionCode;
            this.label = label;
            this.position = position;
        }

        /**
         * The byte argument's value is never read; choosing this overload is what turns
         * dismiss-on-click off.
         */
        public SCButton(int actionCode, String label, int position, byte doNotDismiss) {
            this.actionCode = actionCode;
            this.label = label;
            this.position = position;
            this.dismissOnClick = false;
        }

        /**
         * Reads the fields in the order writeToParcel writes them (int, string, int, byte).
         * Changing one side without the other misreads every field after the change.
         */
        private SCButton(Parcel parcel){
            actionCode = parcel.readInt();
            label = parcel.readString();
            position = parcel.readInt();
            dismissOnClick = parcel.readByte() != 0;
        }

        @Override public int describeContents() {
            return 0;
        }

        @Override public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(actionCode);
            dest.writeString(label);
            dest.writeInt(position);
            // Stored as 1 or 0, and any non-zero byte reads back as true.
            dest.writeByte((byte) (dismissOnClick ? 1 : 0));
        }

        public static final Parcelable.Creator<SCButton> CREATOR = new Creator<SCButton>() {
            @Override public SCButton createFromParcel(Parcel source) {
                return new SCButton(source);
            }

            @Override public SCButton[] newArray(int size) {
                return new SCButton[size];
            }
        };
    }
}
