/*
 * Shows a dialog for rating one document, identified by ean and an optional eanExtra, and sends
 * the chosen rating to the server. newInstance packs the arguments, and onCreateDialog reads them
 * back and restores an in-progress rating and the saved flag after recreation. setupSendButton
 * picks the mode from actionType: 12 uses a progress send button, and any other value uses the
 * inherited yes/no buttons, whose handlers both save. saveRating posts the request. Its callback
 * goes through handleResponse, which updates the cached document, shows toasts and drives the
 * button's progress states. The isSaved flag feeds onDismiss, which warns when a changed rating
 * was never applied.
 */
package com.prirelix.tablisto.classes.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.prirelix.tablisto.classes.connect.ApiClientYmExchange;
import com.prirelix.tablisto.classes.connect.response.YMResponse;
import com.prirelix.tablisto.classes.main.collections.details.RatingView;
import com.prirelix.tablisto.classes.model.collection.DocumentInfoExtended;
import com.prirelix.tablisto.classes.model.collection.Rating;
import com.prirelix.tablisto.classes.model.user.User;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import unnamed.R;
import unnamed.CollectionCache;
import unnamed.ManualLauncher;
import unnamed.AccountManager;

public class RatingDialogFragment extends SimpleChoiceDialogFragment {

    public static final String TAG = RatingDialogFragment.class.getSimpleName();

    private boolean isStarted;
    /**
     * Becomes true only in applyRatingToDocument. It is kept across recreation through the saved
     * state, so onDismiss does not warn about a rating that was already applied.
     */
    private boolean isSaved = false;
    /**
     * The rating the dialog opened with. onDismiss compares the view's current value against it to
     * detect an unsaved change.
     */
    private int myRating;
    private String ean, eanExtra;

    private ViewGroup scrollView;
    private TextView titleView, messageView;
    private CircularProgressButton sendButton;
    private RatingView ratingView;

    public static RatingDialogFragment newInstance(int actionType, final String ean,
                                                   final String eanExtra, final int myRating,
                                                   final String title, final String msg) {
        RatingDialogFragment frag = new RatingDialogFragment();
        final Bundle args = new Bundle();
        args.putString("PARAM_EAN", ean);
        args.putString("PARAM_EAN_EXTRA", eanExtra);
        args.putString("title", title);
        args.putString("message", msg);
        args.putInt("PARAM_MY_RATING", myRating);
        args.putInt("actionType", actionType);
        frag.setArguments(args);
        return (frag);
    }

    @Override
    public void onStart() {
        isStarted = true;
        super.onStart();
    }

    @Override
    public void onStop() {
        isStarted = false;
        super.onStop();
    }

    @Override
    public Dialog onCreateDialog(final Bundle state) {
        // After recreation only the saved flag comes from state. The remaining values are still
        // read from the arguments, which the framework keeps.
        if (state != null) {
            isSaved = state.getBoolean("BUNDLE_SAVED_RAGING");
        }
        ean = getArguments().getString("PARAM_EAN");
        eanExtra = getArguments().getString("PARAM_EAN_EXTRA", null);
        // actionType is an inherited field, and setupSendButton and saveRating both branch on it.
        actionType = getArguments().getInt("actionType");
        myRating = getArguments().getInt("PARAM_MY_RATING");
        final String title = getArguments().getString("title", null);
        final String msg = getArguments().getString("message", null);
        // instantiate dialog
        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_Default_Dialog);
        dialog.setContentView(R.layout.dialog_rating);
        dialog.setCanceledOnTouchOutside(false);
        // initialise dialog content views
        scrollView = (ViewGroup) dialog.findViewById(R.id.scroll_view);
        messageView = (TextView) scrollView.findViewById(R.id.dialog_msg);
        titleView = (TextView) scrollView.findViewById(R.id.dialog_title);
        ratingView = (RatingView) scrollView.findViewById(R.id.doc_rating);
        // A fresh dialog starts from the passed rating. After recreation the value stored by
        // onSaveInstanceState is used instead, so a rotation does not lose an edit.
        if (state == null) {
            ratingView.setRating(myRating);
        } else {
            ratingView.setRating(state.getDouble("BUNDLE_SET_RATING"));
        }
        // setup view
        final User user = AccountManager.getUser(getActivity());
        // Users who are not registered see a faded, non-editable rating and a login hint. A
        // non-null msg argument still replaces that hint, because it is set afterwards.
        if (user.isRegistedNormalUser()) {
            ratingView.enableEditing();
        } else {
            ratingView.setAlpha(0.2F);
            messageView.setText(R.string.message_rate_login);
        }
        if (title != null) {
            titleView.setText(title);
        }
        if (msg != null) {
            messageView.setText(msg);
        }
        // Must run after scrollView is assigned, because setupSendButton looks the button up
        // inside it.
        setupSendButton(dialog);
        return dialog;
    }

    private void setupSendButton(final Dialog dialog) {
        sendButton = (CircularProgressButton) scrollView.findViewById(R.id.send_button);
        // action type 12 uses the send button, the others use the yes/no choice buttons
        if (actionType == 12) {
            final User user = AccountManager.getUser(getActivity());
            sendButton.setIndeterminateProgressMode(true);
            sendButton.setIndeterminateProgressMode(true);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // For a user who is not registered, the button reads OK and only closes the
                    // dialog without sending.
                    if (!user.isRegistedNormalUser()) {
                        dismiss();
                    } else {
                        // Passing true has no effect on the done flag here, because isDoneReading
                        // only counts it for action type 10. Only an existing done state from the
                        // cache is sent.
                        saveRating(true);
                    }
                }
            });
            if (!user.isRegistedNormalUser()) {
                sendButton.setText(R.string.OK);
            }
        } else {
            // Every action type other than 12 hides the send button and hands the dialog to the
            // parent's two-button setup. Type 10 uses the show-related texts, and all other types
            // use the alternative text pair.
            sendButton.setVisibility(View.GONE);
            String yesText;
            String noText;
            if (actionType == 10) {
                yesText = getString(R.string.reader_dialog_show_related_yes);
                noText = getString(R.string.reader_dialog_show_related_no);
            } else {
                yesText = getString(R.string.reader_dialog_show_related_yes_bliyoo);
                noText = getString(R.string.reader_dialog_show_related_no_bliyoo);
            }
            super.setupButtons(dialog, yesText, noText);
        }
    }

    @Override
    protected final void onOkayClicked() {
        // Okay and cancel both send the rating and differ only in the done flag. The cache and
        // isSaved are updated at once, before the server answers, so onDismiss will not warn even
        // if the request later fails.
        saveRating(true);
        applyRatingToDocument();
        super.onOkayClicked();
    }

    @Override
    protected final void onCancelClicked() {
        saveRating(false);
        applyRatingToDocument();
        super.onCancelClicked();
    }

    public final void saveRating(final boolean done) {
        final User user = AccountManager.getUser(getActivity());
        // Progress 1 starts the indeterminate spinner. The callbacks then set 100 for success or
        // -1 for error, and scheduleProgressReset returns the button to 0.
        sendButton.setProgress(1);
        final DocumentInfoExtended doc = CollectionCache.getInstance().findExtendedByEan(ean, eanExtra);
        // action type 10 asks whether the document has been read to the end
        final boolean isDoneReading = (doc != null && doc.isDoneReading()) || (done && actionType == 10);
        final ApiClientYmExchange.ApiClientInterface apiClient = ApiClientYmExchange.getApiClient(getContext());
        // The rating is sent as the text form of its numeric value, so a rating of 4 becomes
        // "4.0".
        final String rating = "" + ratingView.getRating();
        // A missing eanExtra is sent as an empty string, while the cache lookups keep using null.
        final String extra = (eanExtra == null ? "" : eanExtra);
        final String loginHash = user.getLoginHash();
        final String uid = user.getUid();
        final int isDone = (!isDoneReading ? 0 : 1);
        apiClient.saveUserRatingForDocument(rating, ean, extra, loginHash, uid, isDone, new Callback<YMResponse>() {
            // On any success callback, whatever the response status, the done-reading flag is
            // written to the cache before the shared response handling runs.
            private void handleResponse(final YMResponse r) {
                setDoneReading(isDoneReading);
                RatingDialogFragment.this.handleResponse(r);
            }
            @Override
            public void success(YMResponse ymResponse, Response response) {
                handleResponse(ymResponse);
            }
            @Override
            public void failure(RetrofitError error) {
                // On a transport failure the cache is left unchanged. The button shows the error
                // state and returns to idle after the delay.
                sendButton.setProgress(-1);
                if (isAdded()) {
                    ManualLauncher.showToastText(getActivity(),
                            getString(R.string.server_error_cancelled));
                }
                scheduleProgressReset();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!isAdded()) {
            return;
        }
        // Warns only when nothing was applied and the view's rating differs from the rating the
        // dialog opened with.
        if (!isSaved && myRating != ratingView.getRating()) {
            ManualLauncher.showToastText(getActivity(),
                    getString(R.string.message_changes_not_saved));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // These keys must match the ones onCreateDialog reads back.
        state.putBoolean("BUNDLE_SAVED_RAGING", isSaved);
        state.putDouble("BUNDLE_SET_RATING", ratingView.getRating());
    }

    public final void scheduleProgressReset() {
        // The reset runs 1.5 seconds later. It checks isAdded again because the fragment may have
        // been removed by then.
        sendButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sendButton != null && isAdded()) {
                    sendButton.setProgress(0);
                }
            }
        }, 1500L);
    }

    public final void handleResponse(final YMResponse output) {
        // Responses that arrive after the fragment is detached are dropped, so no toast or dismiss
        // touches a missing activity.
        if (sendButton == null || !isAdded()) {
            return;
        }
        if (output.isSuccessStatus()) {
            sendButton.setProgress(100);
            if (isAdded()) {
                ManualLauncher.showToastText(getActivity(),
                        getString(R.string.message_rate_saved));
            }
            // Success applies the rating to the cache before dismissing, so isSaved is already
            // true when onDismiss checks it and no warning appears.
            applyRatingToDocument();
            dismiss();
        } else {
            sendButton.setProgress(-1);
            ManualLauncher.showToastText(getActivity(),
                    getString(R.string.server_error_cancelled));
        }
        scheduleProgressReset();
    }

    private void applyRatingToDocument() {
        // applies the chosen rating to the cached document
        final DocumentInfoExtended doc = CollectionCache.getInstance().findExtendedByEan(ean, eanExtra);
        if (doc != null) {
            if (doc.getRating() == null) {
                doc.setRating(new Rating());
            }
            // The cached rating is truncated to an int, so a view value of 3.5 would be stored as
            // 3.
            doc.getRating().setMyRating((int) ratingView.getRating());
        }
        // The flag is set even when the document is not found in the cache.
        isSaved = true;
    }

    private void setDoneReading(boolean done) {
        // applies the done-reading state to the cached document
        final DocumentInfoExtended doc = CollectionCache.getInstance().findExtendedByEan(ean, eanExtra);
        if (doc != null) {
            doc.setIsDoneReading(done);
        }
    }


}
