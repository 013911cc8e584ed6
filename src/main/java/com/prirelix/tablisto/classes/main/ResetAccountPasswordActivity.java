/*
 * Shows a form where the user types a new password twice and ticks a terms box, then posts the
 * password to the server and reports the outcome in a dialog. onCreate fills the info text with
 * the account name from the intent and sends all four buttons to one shared click listener. A
 * submit runs validatePasswords, and only its "STATE_SUCCESS" sentinel leads to sendResetRequest.
 * The server's answer arrives asynchronously in handleResetResult. On success the activity
 * finishes with RESULT_OK, which UserActivity expects for its request code 9001.
 */
package com.prirelix.tablisto.classes.main;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.prirelix.tablisto.classes.model.user.User;

import java.util.Locale;

import unnamed.AccountManager;
import unnamed.ApiRequestTask;
import unnamed.AppConfig;
import unnamed.R;
import unnamed.DimensionUtils;
import unnamed.ManualLauncher;
import android.support.v4.util.ArrayMap;
import unnamed.ServerRequest;
import unnamed.TaskManager;

public class ResetAccountPasswordActivity extends AppCompatActivity {
    private EditText passwordField;
    private EditText confirmPasswordField;
    private CheckBox termsCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_account_password);
        // If the extra is missing, getStringExtra returns null and the string concatenation below
        // shows the text "null" in bold.
        String accountName = getIntent().getStringExtra("reset_password_account_name_key");
        //informational text line 1
        TextView informationalText = (TextView) findViewById(R.id.reset_account_password_account_name);
        // Html.fromHtml renders the b tags, so only the account name appears bold inside the
        // localized sentence.
        informationalText.setText(Html.fromHtml(getString(R.string.reset_account_password_info, "<b>" + accountName + "</b>", getString(R.string.reading_lounge))));

        // One listener instance serves every button and picks the action by the clicked view's id.
        final ButtonClickListener buttonClickListener = new ButtonClickListener();
        //confirm button
        findViewById(R.id.reset_account_password_submit_button).setOnClickListener(buttonClickListener);
        //cancel button
        findViewById(R.id.reset_account_password_cancel_button).setOnClickListener(buttonClickListener);
        //close button
        findViewById(R.id.reset_account_password_close_button).setOnClickListener(buttonClickListener);
        //terms button
        findViewById(R.id.button_terms).setOnClickListener(buttonClickListener);
        //new password field
        passwordField = (EditText) findViewById(R.id.reset_account_password_field_1);
        //confirm new password field
        confirmPasswordField = (EditText) findViewById(R.id.reset_account_password_field_2);
        //terms checkbox
        termsCheckBox = (CheckBox) findViewById(R.id.reset_account_password_checkbox_terms);
    }

    @Override
    protected void onPause() {
        DimensionUtils.hideKeyboard(this);
        super.onPause();
    }

    private class ButtonClickListener implements View.OnClickListener {
        /**
         * Cancel and close both finish without calling setResult, so the caller receives the
         * default RESULT_CANCELED.
         */
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.reset_account_password_submit_button) {
                submitPassword();
            }
            if (id == R.id.reset_account_password_close_button) {
                finish();
            }
            if (id == R.id.reset_account_password_cancel_button) {
                finish();
            }
            if (id == R.id.button_terms) {
                openTerms();
            }
        }
    }

    private void submitPassword() {
        // Whatever the local names suggest, the first value is the new-password field and the
        // second is its confirmation; validatePasswords compares the two.
        String oldAccountPassword = passwordField.getText().toString();
        String newAccountPassword = confirmPasswordField.getText().toString();
        String message = validatePasswords(oldAccountPassword, newAccountPassword);
        // The comparison uses equals against the literal sentinel, because any other return value
        // is a localized error text.
        if (!message.equals("STATE_SUCCESS")) {
            // The error dialog has no button listener, so the form stays open with its input for
            // correction.
            AlertDialog.Builder logoutBuilder = new AlertDialog.Builder(this);
            logoutBuilder.setMessage(message);
            logoutBuilder.setPositiveButton(android.R.string.ok, null);
            logoutBuilder.show();
        } else {
            sendResetRequest();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void sendResetRequest() {
        User user = AccountManager.getUser(this);
        // The request carries the common parameters for the current user, the password from the
        // confirmation field, and agreement "true"; validation has already made the two fields
        // equal and checked the terms box.
        ArrayMap<String, String> queryParams = new ArrayMap<>();
        TaskManager.addCommonParams(this, queryParams, user);
        queryParams.put("p", confirmPasswordField.getText().toString());
        queryParams.put("agreement", "true");

        String url = AppConfig.configProperties.getProperty("url_api_exchange") + AppConfig.configProperties.getProperty("path_reset_password");
        ServerRequest request = new ServerRequest(queryParams, url);
        // onResult forwards to handleResetResult; a cancelled request is ignored, so no dialog
        // appears.
        TaskManager.getInstance().executeTask(new ApiRequestTask() {
            @Override
            protected final void onResult(ServerRequest request) {
                handleResetResult(request);
            }

            @Override
            protected final void onRequestCancelled(ServerRequest request) {
            }
        }, request);
    }

    private void handleResetResult(ServerRequest request) {
        // Closed by cancel or close before the answer came: there is no window for a dialog.
        if (isFinishing()) {
            return;
        }
        // Title, message and the OK action are chosen by outcome, and a single builder below shows
        // the dialog.
        String title;
        String message;
        DialogInterface.OnClickListener listener;

        if (request.isSuccess()) {
            title = getString(R.string.reset_account_password_has_been_set);
            message = getString(R.string.reset_account_sign_in_again);
            listener = new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The result is set before finish so that the caller's onActivityResult sees
                    // RESULT_OK.
                    setResult(RESULT_OK);
                    finish();
                }
            };
        } else {
            title = getString(R.string.reset_account_failed_to_set_password);
            message = getString(R.string.sub_register_error);
            listener = new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    // On failure the dialog only closes and the activity stays open, so the user
                    // can submit again.
                    dialog.dismiss();
                }
            };
        }

        AlertDialog.Builder logoutBuilder = new AlertDialog.Builder(this);
        logoutBuilder.setTitle(title);
        logoutBuilder.setMessage(message);
        logoutBuilder.setPositiveButton(android.R.string.ok, listener);
        logoutBuilder.show();
    }

    private void openTerms() {
        // The "[lan]" placeholder becomes the device language code; for example, an English
        // default locale yields "en".
        ManualLauncher.openOverviewBrowser(this, AppConfig.configProperties.getProperty("url_terms_aycr").replace("[lan]", Locale.getDefault().getLanguage()));
    }

    /**
     * Every check runs, and each later failing check overwrites the message, so the last failure
     * wins. For example, an empty first field with "abc" in the second first sets the empty-field
     * error, and the mismatch error then replaces it. An unticked terms box overrides every other
     * error.
     */
    private String validatePasswords(String pwd1, String pwd2) {
        String errorMessage = "STATE_SUCCESS";
        if (pwd1.isEmpty()) {
            errorMessage = getString(R.string.empty_password_field_error);
        }
        if (pwd2.isEmpty()) {
            errorMessage = getString(R.string.empty_confirm_password_field_error);
        }
        if (!pwd1.equals(pwd2)) {
            errorMessage = getString(R.string.confirm_and_password_field_do_not_match_error);
        }
        if (!termsCheckBox.isChecked()) {
            errorMessage = getString(R.string.reset_account_terms_error);
        }
        return errorMessage;
    }
}
