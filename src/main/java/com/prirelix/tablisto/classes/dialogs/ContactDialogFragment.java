/*
 * Lets the user send a contact message to the API path set in the config, with name, e-mail,
 * message type and text. onCreateDialog fills the explanatory texts and wires the send button, and
 * a click runs validateInput and then submit. submit queues an ApiRequestTask whose result goes to
 * handleResponse. The CircularProgressButton shows progress 1 while sending, 100 on success and -1
 * on error, and injectDependencies returns it to 0 after 1.5 seconds. The started flag, true
 * between onStart and onStop, decides whether the server's reply appears as a dialog or as a
 * toast.
 */
package com.prirelix.tablisto.classes.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.prirelix.tablisto.classes.model.user.User;

import org.acra.ACRA;
import org.json.JSONObject;

import unnamed.R;
import unnamed.ApiRequestTask;
import unnamed.AppConfig;
import unnamed.DimensionUtils;
import android.support.v4.util.ArrayMap;
import unnamed.ServerRequest;
import unnamed.TaskManager;
import unnamed.ManualLauncher;
import unnamed.AccountManager;

public class ContactDialogFragment extends YMDialogFragment {
    public static final String TAG = ContactDialogFragment.class.getSimpleName();
    /**
     * True only between onStart and onStop. handleResponse shows a toast while stopped, because
     * committing a dialog fragment after the state has been saved throws.
     */
    private boolean started;
    private EditText nameInput;
    private EditText messageInput;
    private CircularProgressButton sendButton;
    private RadioButton generalRadio;

    @SuppressWarnings("UnusedDeclaration")
    public ContactDialogFragment() {
    }


    public static ContactDialogFragment newInstance() {
        ContactDialogFragment frag = new ContactDialogFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    public static ContactDialogFragment newInstanceWithMessage(String defaultMessage) {
        ContactDialogFragment frag = new ContactDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", defaultMessage);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onStart() {
        started = true;
        super.onStart();
    }

    @Override
    public void onStop() {
        started = false;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The keyboard is hidden both through the name input and through the activity.
        DimensionUtils.hideKeyboard(nameInput);
        DimensionUtils.hideKeyboard(getActivity());
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_Default_Dialog);
        dialog.setContentView(R.layout.dialog_contact);
        // Tapping outside does not close the dialog, so typed text is not lost by a stray tap.
        dialog.setCanceledOnTouchOutside(false);

        TextView titleText = (TextView) dialog.findViewById(R.id.main_dialog_title);
        titleText.setText(R.string.contact);

        String message = getString(R.string.contact_title, getString(R.string.app_name));
        message += (" " + getString(R.string.contact_message, getString(R.string.app_name)));
        TextView messageText = (TextView) dialog.findViewById(R.id.main_dialog_message);
        // Text containing a web address is parsed as HTML; otherwise e-mail addresses and phone
        // numbers are auto-linked instead.
        if (message.contains("http://") || message.contains("https://")) {
            messageText.setText(Html.fromHtml(message));
        } else {
            messageText.setText(message);
            messageText.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        }
        messageText.setMovementMethod(LinkMovementMethod.getInstance());


        TextView messageTextMoreInfo = (TextView) dialog.findViewById(R.id.main_dialog_message_more_info);
        String messageMoreInfo = getString(R.string.contact_message_more_info, getString(R.string.app_name));
        // The more-info text follows the same rule as the message above.
        if (messageMoreInfo.contains("http://") || messageMoreInfo.contains("https://")) {
            messageTextMoreInfo.setText(Html.fromHtml(messageMoreInfo));
        } else {
            messageTextMoreInfo.setText(messageMoreInfo);
            messageTextMoreInfo.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        }
        messageTextMoreInfo.setMovementMethod(LinkMovementMethod.getInstance());

        nameInput = (EditText) dialog.findViewById(R.id.contact_input_name);
        messageInput = (EditText) dialog.findViewById(R.id.contact_input_message);

        generalRadio = (RadioButton) dialog.findViewById(R.id.contact_radio_general);

        sendButton = (CircularProgressButton) dialog.findViewById(R.id.contact_send_button);
        sendButton.setIndeterminateProgressMode(true);
        sendButton.setIndeterminateProgressMode(true);
        User user = AccountManager.getUser(getActivity());

        // For users who are not registered normal users the name field takes their e-mail address
        // instead; validateInput and submit read it that way.
        if (!user.isRegistedNormalUser()) {
            nameInput.setHint(getString(R.string.email));
        } else {
            nameInput.setHint(getString(R.string.name));
        }

        // Only newInstanceWithMessage puts a "message" key, so newInstance leaves the message
        // field empty.
        if (getArguments().containsKey("message")) {
            messageInput.setText(getArguments().getString("message"));
        }
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (validateInput()) {
                    submit();
                } else {
                    // Invalid input briefly shows the error state and then returns the button to
                    // idle.
                    sendButton.setProgress(-1);
                    injectDependencies();
                }
            }
        });

        return dialog;
    }

    /**
     * Checks the e-mail first and the message only if that passes, so at most one toast is shown;
     * the message only has to be non-empty.
     */
    public boolean validateInput() {
        boolean valid = true;
        // the e-mail address is only checked when it comes from the input field
        User user = AccountManager.getUser(getActivity());
        if (!user.isRegistedNormalUser()) {
            if (!DimensionUtils.isValidEmail(nameInput.getText().toString())) {
                valid = false;
                ManualLauncher.showToast(getActivity().getApplicationContext(), R.string.message_invalid_email);
            }
        }

        if (valid) {
            String message = messageInput.getText().toString();
            if (TextUtils.isEmpty(message)) {
                valid = false;
                ManualLauncher.showToast(getActivity().getApplicationContext(), R.string.message_empty_message);
            }
        }

        return (valid);
    }

    public void submit() {
        final User user = AccountManager.getUser(getActivity());
        // With indeterminate mode on, progress 1 shows a spinning button until a result arrives.
        sendButton.setProgress(1);

        ArrayMap params = new ArrayMap();
        // The common parameters go in first, so any later put with the same key replaces them.
        TaskManager.addCommonParams(getActivity(), params, user);



        String name = nameInput.getText().toString();
        // "naam" always carries the field text, even when that field holds an e-mail address.
        params.put("naam", name);
        String email = user.getUserName();
        if (!user.isRegistedNormalUser()) {
            email = nameInput.getText().toString();
        }
        params.put("email", email);

        // Defaults to "technical" unless the general radio button is checked.
        String type = "technical";
        if (generalRadio.isChecked()) {
            type = "general";
        }

        params.put("msgType", type);

        String content = messageInput.getText().toString();
        params.put("bericht", content);
        // The token is the MD5 hex of a fixed prefix joined with the user's uid.
        String csrfToken = DimensionUtils.md5Hex("YOUR_CSRF_SALT" + user.getUid());
        params.put("csrftoken", csrfToken);

        // The "rf" parameter is set to "json", and handleResponse reads the reply from
        // jsonResponse.
        params.put("rf", "json");
        // The URL joins the url_api and path_contact config properties.
        ServerRequest request = new ServerRequest(params, AppConfig.configProperties.getProperty("url_api") + AppConfig.configProperties.getProperty("path_contact"));
        TaskManager.getInstance().executeTask(new ApiRequestTask() {
            @Override
            protected void onResult(ServerRequest request) {
                handleResponse(request);
            }

            @Override
            protected void onRequestCancelled(ServerRequest request) {
                // On cancellation the button shows the error state, a toast explains it, and the
                // button resets after the delay.
                sendButton.setProgress(-1);
                ManualLauncher.showToastById(getActivity(), R.string.server_error_cancelled);
                injectDependencies();
            }
        }, request);
    }

    // resets the send button to its idle state after a short delay
    public void injectDependencies() {
        // After 1500 ms the button goes back to idle, but only while the fragment is still added,
        // since the dialog may be gone by then.
        sendButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sendButton != null && ContactDialogFragment.this.isAdded()) {
                    sendButton.setProgress(0);
                }
            }
        }, 1500);
    }

    public void handleResponse(ServerRequest request) {
        // The reply is ignored when the fragment is no longer added.
        if (sendButton != null && ContactDialogFragment.this.isAdded() ) {
            try {
                // Status "OK" means success. The server's message goes into a receipt dialog if
                // started, or a toast otherwise, and dismissAllowingStateLoss is used because this
                // may run after the state has been saved.
                if ("OK".equals(request.jsonResponse.getString("status"))) {
                    sendButton.setProgress(100);
                    if (started) {
                        SimpleMessageDialogFragment receiptDialog = SimpleMessageDialogFragment.createMessageOnly(request.jsonResponse.getString("message"));
                        receiptDialog.show(getActivity().getSupportFragmentManager(), SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
                    } else {
                        ManualLauncher.showToastText(getActivity().getApplicationContext(), request.jsonResponse.getString("message"));
                    }
                    dismissAllowingStateLoss();
                } else {
                    sendButton.setProgress(-1);
                    // The error branch expects "message" to be an object with err_mes; any other
                    // shape throws and is handled by the catch.
                    JSONObject jError = request.jsonResponse.getJSONObject("message");
                    ManualLauncher.showToastText(getActivity().getApplicationContext(), getString(R.string.server_error_general, jError.getString("err_mes")));
                }
            } catch (Exception ex) {
                // Any failure, including a missing JSON field, is reported silently to ACRA and
                // shown to the user as a cancelled request.
                ACRA.getErrorReporter().handleSilentException(ex);
                sendButton.setProgress(-1);
                ManualLauncher.showToastById(getActivity(), R.string.server_error_cancelled);
            }
            // This runs on every path; after a success the dialog is usually dismissed, so the
            // isAdded check stops the reset.
            injectDependencies();


        }
    }
}
