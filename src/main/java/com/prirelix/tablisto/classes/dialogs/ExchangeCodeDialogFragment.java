/*
 * Shows a dialog where the user enters an exchange code, types it or scans it as a barcode, sends
 * it to the server and reports the outcome. The code goes through isCodeValid, then submitCode,
 * which posts it with the common request params and an optional document id; onExchangeResponse
 * handles the reply. On an "OK" status it shows the server message, passes the refreshUser flag
 * and documentId to every listener, and dismisses. The send button's progress state shows idle,
 * busy, error or done, and resetSendButton returns it to idle. The listener list is shared by
 * onAttach, addListener and the response handler, and onDestroy sets it to null.
 */
package com.prirelix.tablisto.classes.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.dd.CircularProgressButton;
import com.prirelix.tablisto.classes.exchangecode.BarCodeScannerActivity;
import com.prirelix.tablisto.classes.model.user.User;

import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.json.JSONObject;

import unnamed.AccountManager;
import unnamed.ApiRequestTask;
import unnamed.AppConfig;
import unnamed.R;
import android.support.v4.content.ContextCompat;
import unnamed.DimensionUtils;
import android.support.v4.util.ArrayMap;
import unnamed.ServerRequest;
import unnamed.TaskManager;
import unnamed.ManualLauncher;

public class ExchangeCodeDialogFragment extends YMDialogFragment {

    public static final String TAG = ExchangeCodeDialogFragment.class.getSimpleName();

    private CircularProgressButton sendButton;
    private EditText codeInput;
    /**
     * Holds the host activity, added in onAttach, and any listener passed to addListener. It is
     * null after onDestroy, so each use checks for null first.
     */
    private List<ExchangeCodeCallbackListener> listeners = new ArrayList<ExchangeCodeCallbackListener>();
    /**
     * Read from the "uid" argument. When set, it is sent as the doc query parameter and handed
     * back to listeners on success.
     */
    private String documentId;
    /**
     * True between onStart and onStop. A success message is shown as a dialog only while this is
     * true, and as a toast otherwise.
     */
    private boolean started;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement ExchangeCodeCallbackListener; a failed cast is
            // rethrown with the activity's name in the message.
            if (listeners != null) {
                listeners.add((ExchangeCodeCallbackListener) activity);
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ExchangeCodeCallbackListener");
        }
    }

    public interface ExchangeCodeCallbackListener {
        void onExchangeCompleted(boolean refreshUser, String documentId);
    }

    /**
     * The arguments bundle is empty, so documentId stays null and no doc parameter is added.
     */
    public static ExchangeCodeDialogFragment newInstance() {
        final ExchangeCodeDialogFragment inst = new ExchangeCodeDialogFragment();
        final Bundle args = new Bundle();
        inst.setArguments(args);
        return inst;
    }

    public final void addListener(ExchangeCodeCallbackListener listener) {
        if (listeners != null) {
            listeners.add(listener);
        }
    }

    public static ExchangeCodeDialogFragment newInstanceWithUid(String uid) {
        final ExchangeCodeDialogFragment inst = new ExchangeCodeDialogFragment();
        final Bundle args = new Bundle();
        args.putString("uid", uid);
        inst.setArguments(args);
        return inst;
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
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (getArguments() != null) {
            // Returns null when "uid" is absent, which is what newInstance gives.
            documentId = getArguments().getString("uid", null);
        }

        Dialog dialog = new Dialog(getActivity(), R.style.Theme_Default_Dialog);
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.setContentView(R.layout.dialog_exchange_code);
        dialog.setCanceledOnTouchOutside(true);

        codeInput = ((EditText) dialog.findViewById(R.id.code_input));
        // The AllCaps filter also applies to text set through setCodeText, so a scanned "ab12" is
        // shown and sent as "AB12".
        codeInput.setFilters(new InputFilter[] {
                new InputFilter.AllCaps()
        });
        setupBarcodeButton(dialog);
        setupSendButton(dialog);

        return dialog;
    }

    private void setupBarcodeButton(Dialog dialog) {
        ImageButton button = ((ImageButton) dialog.findViewById(R.id.button_barcode));
        // The scan button is shown only when the exchange_code_support_camera resource is true and
        // the device reports at least one camera.
        if (getResources().getBoolean(R.bool.exchange_code_support_camera)
                && DimensionUtils.getCameraCount(getActivity()) > 0) {

            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    requestCameraPermission();
                }
            });
        } else {
            button.setVisibility(View.GONE);
        }
    }

    public final void setCodeText(String text) {
        // Before onCreateDialog has run codeInput is null, and the text is dropped.
        if (codeInput != null) {
            codeInput.setText(text);
        }
    }

    private void setupSendButton(Dialog dialog) {
        sendButton = (CircularProgressButton) dialog.findViewById(R.id.send_button);
        sendButton.setIndeterminateProgressMode(true);
        sendButton.setIndeterminateProgressMode(true);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (isCodeValid()) {
                    submitCode();
                } else {
                    // An empty code sets the button to the error state (-1), and resetSendButton
                    // brings it back to idle after the delay.
                    sendButton.setProgress(-1);
                    resetSendButton();
                }
            }
        });
    }

    public final void requestCameraPermission() {
        // With the permission already granted, the scanner opens at once. Otherwise the system
        // prompt is requested on the activity, so its result is delivered to the activity, not to
        // this fragment.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            onCameraPermissionGranted();
        } else {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    public final void onCameraPermissionGranted() {
        // Skips the launch if the fragment is no longer attached when the grant arrives.
        if (isAdded()) {
            launchBarcodeScanner();
        }
    }

    public final void injectDependencies() {
        // Shows the camera-permission-denied toast, but only while the fragment is attached.
        if (isAdded()) {
            ManualLauncher.showToast(getActivity(),
                    R.string.message_barcode_scanner_permission_denied);
        }
    }

    private void launchBarcodeScanner() {
        // Started from the fragment, so the scan result is delivered to this fragment with request
        // code 8.
        startActivityForResult(new Intent(getActivity(), BarCodeScannerActivity.class), 8);
    }

    public final boolean isCodeValid() {
        boolean isValid = true;
        // Only emptiness is checked: a code made of spaces passes and is sent to the server.
        if (TextUtils.isEmpty(codeInput.getText().toString())) {
            ManualLauncher.showToast(getActivity().getApplicationContext(),
                    R.string.message_empty_code);
            isValid = false;
        }
        return isValid;
    }

    public final void submitCode() {
        DimensionUtils.hideKeyboard(codeInput);

        final User user = AccountManager.getUser(getActivity());
        // With indeterminate mode on, progress 1 shows the spinning busy state until the response
        // arrives.
        sendButton.setProgress(1);

        ArrayMap<String, String> params = new ArrayMap<String, String>();
        TaskManager.addCommonParams(getActivity(), params, user);
        params.put("code", codeInput.getText().toString());
        // The endpoint is the "url_api_exchange" property followed directly by
        // "path_exchange_code", with nothing between them.
        String url = AppConfig.configProperties.getProperty("url_api_exchange")
                + AppConfig.configProperties.getProperty("path_exchange_code");

        if (documentId != null) {
            // For documentId "42", the request goes to the joined URL plus "?doc=42".
            url = url + "?doc=" + documentId;
        }
        ServerRequest request = new ServerRequest(params, url);

        // Successful requests go to onExchangeResponse. A cancelled request shows the error state
        // and a cancellation toast, then resets the button.
        TaskManager.getInstance().executeTask(new ApiRequestTask() {
            @Override
            protected final void onResult(ServerRequest serverRequest) {
                onExchangeResponse(serverRequest);
            }

            @Override
            protected final void onRequestCancelled(ServerRequest serverRequest) {
                sendButton.setProgress(-1);
                ManualLauncher.showToastById(getActivity(),
                        R.string.server_error_cancelled);
                resetSendButton();
            }
        }, request);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DimensionUtils.hideKeyboard(codeInput);
        DimensionUtils.hideKeyboard(getActivity());
        // After this, a late response notifies no one and addListener does nothing.
        listeners = null;
    }

    public final void resetSendButton() {
        // The 1500 ms delay keeps the error or done state visible before it returns to idle (0).
        // The runnable checks isAdded again, because the fragment may be gone by then.
        sendButton.postDelayed(new Runnable() {
            @Override
            public final void run() {
                if (sendButton != null && isAdded()) {
                    sendButton.setProgress(0);
                }
            }
        }, 1500);
    }

    public final void onExchangeResponse(ServerRequest serverRequest) {
        // A response that arrives after the fragment is detached is ignored entirely, including
        // the button reset.
        if (sendButton != null && isAdded()) {
            try {
                JSONObject json = serverRequest.jsonResponse;
                if ("OK".equals(json.getString("status"))) {
                    sendButton.setProgress(100);
                    // A fragment dialog cannot be shown safely once the activity has stopped, so
                    // the message falls back to a toast.
                    if (started) {
                        SimpleMessageDialogFragment.createMessageOnly(
                                serverRequest.jsonResponse.getString("message"))
                                .show(getActivity().getSupportFragmentManager(),
                                        SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);

                    } else {
                        ManualLauncher.showToastText(getActivity().getApplicationContext(),
                                serverRequest.jsonResponse.getString("message"));
                    }

                    // Defaults to false when the response has no refreshUser key.
                    boolean refreshUser = serverRequest.jsonResponse.optBoolean("refreshUser", false);

                    if (listeners != null) {
                        for (ExchangeCodeCallbackListener listener : listeners) {
                            listener.onExchangeCompleted(refreshUser, documentId);
                        }
                    }

                    DimensionUtils.hideKeyboard(codeInput);
                    // Listeners run before dismiss, while the fragment is still attached. The state
                    // may be saved by now (see above), so the dismiss allows state loss.
                    dismissAllowingStateLoss();

                } else {

                    sendButton.setProgress(-1);

                    // On failure, "message" is expected to be a JSON object, and its "err_mes"
                    // text is put into the general server-error string.
                    JSONObject message = serverRequest.jsonResponse.getJSONObject("message");
                    ManualLauncher.showToastText(getActivity().getApplicationContext(),
                            getString(R.string.server_error_general, message.getString("err_mes")));
                }
            } catch (Exception e) {
                // Any parsing problem, such as a missing "status" or a null jsonResponse, is
                // reported to ACRA without crashing and shown as a cancelled request.
                ACRA.getErrorReporter().handleSilentException(e);
                sendButton.setProgress(-1);
                ManualLauncher.showToastById(getActivity(),
                        R.string.server_error_cancelled);
            }
            // Runs after both the success and failure branches. After a successful dismiss, the
            // delayed isAdded check stops the button from updating.
            resetSendButton();
        }
    }
}
