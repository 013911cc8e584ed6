/*
 * Shows a register-and-subscribe page inside a paged subscribe introduction. The form adapts to
 * the account state and is checked before a subscribe request is posted to the server. setupViews
 * builds the form, and refreshAccountState shows or hides the name, email and account views. A tap
 * on the container button hides the keyboard, validates the form, disables the controls and sends
 * the request. A response with status "OK" logs in with the returned or current credentials.
 * loginCalled stops authentication callbacks from redrawing the form once that login has started.
 */
package unnamed;

import android.support.v4.util.ArrayMap;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.prirelix.tablisto.classes.dialogs.SimpleMessageDialogFragment;
import com.prirelix.tablisto.classes.help.intro.SubscribeIntroPage;
import com.prirelix.tablisto.classes.help.intro.SubscribeIntroPageFragment;
import com.prirelix.tablisto.classes.main.TablistoMenuActivity;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.model.user.UserContract;

import org.acra.ACRA;
import org.json.JSONObject;

public final class SubscribeRegisterFragment extends SubscribeIntroPageFragment {
    EditText firstNameInput;
    EditText lastNameInput;
    EditText emailInput;
    TextView accountLabel;
    TextView titleView;
    CheckBox termsCheckBox;

    /**
     * The page travels in the arguments Bundle under "subscribe_page", so it is kept when the
     * system recreates the fragment.
     */
    public static SubscribeRegisterFragment newInstance(SubscribeIntroPage page) {
        SubscribeRegisterFragment f = new SubscribeRegisterFragment();
        Bundle args = new Bundle();
        args.putParcelable("subscribe_page", page);
        f.setArguments(args);
        return f;
    }

    @Override
    public final void setupViews(LayoutInflater inflater) {
        // rootView, containerButton and message are read from the superclass right after this
        // call, so it must come first.
        super.setupViews(inflater);
        ((TextView) rootView.findViewById(R.id.button_terms)).setOnClickListener(this);
        progressButton = (CircularProgressButton) containerButton;
        progressButton.setIndeterminateProgressMode(true);
        progressButton.setIndeterminateProgressMode(true);

        titleView = (TextView) rootView.findViewById(R.id.title);
        firstNameInput = (EditText) rootView.findViewById(R.id.first_name);
        lastNameInput = (EditText) rootView.findViewById(R.id.last_name);
        emailInput = (EditText) rootView.findViewById(R.id.email);
        termsCheckBox = (CheckBox) rootView.findViewById(R.id.accept_terms);
        accountLabel = (TextView) rootView.findViewById(R.id.account);

        // These four controls join controlViews from the superclass, alongside any views it
        // already holds.
        controlViews.add(firstNameInput);
        controlViews.add(lastNameInput);
        controlViews.add(emailInput);
        controlViews.add(termsCheckBox);

        User user = AccountManager.getUser(getActivity());
        // A connected user sees only the second message part and no title. Everyone else sees both
        // parts and the create-account title.
        if (user.hasBrunaConnection()) {
            message.setText(getString(R.string.sub_register_msg_part_2));
            titleView.setText(null);
        } else {
            message.setText(getString(R.string.sub_register_msg_part_1) + " " +
                    getString(R.string.sub_register_msg_part_2));

            titleView.setText(R.string.sub_register_create_account);
        }
        refreshAccountState();
    }

    private void refreshAccountState() {
        User user = AccountManager.getUser(getActivity());
        boolean userLoggedIn = user.hasBrunaConnection();
        boolean registedNormalUser = user.isRegistedNormalUser();

        // For example, a connected user gets every input hidden and the account label shown. A
        // registered normal user who is not connected keeps the name inputs, loses the email input
        // and the bottom button, and sees the label. Any other user gets all inputs and no label.
        firstNameInput.setVisibility(userLoggedIn ? View.GONE : View.VISIBLE);
        lastNameInput.setVisibility(userLoggedIn ? View.GONE : View.VISIBLE);
        emailInput.setVisibility(userLoggedIn || registedNormalUser ? View.GONE : View.VISIBLE);

        accountLabel.setVisibility((userLoggedIn || registedNormalUser) ? View.VISIBLE : View.GONE);
        accountLabel.setText(getString(R.string.account) + ": " + user.getUserName());
        bottomButton.setVisibility(registedNormalUser ? View.GONE : View.VISIBLE);
    }

    @Override
    public final void onClick(View view) {
        super.onClick(view);
        // Casting getParentFragment to PageSwitcher throws ClassCastException if the parent does
        // not implement it.
        if (view.getId() == R.id.bottom_button) {
            ((SubscribeIntroPageFragment.PageSwitcher) getParentFragment()).goToPage(2);
        } else if (view.getId() == R.id.container_button) {
            injectDependencies();
        }
    }

    private void injectDependencies() {
        // The controls are disabled only after validation succeeds, so a failed check leaves the
        // form editable.
        DimensionUtils.hideKeyboard(emailInput);
        if (validateForm()) {
            setViewsEnabled(false);
            submitSubscription();
        }
    }

    private boolean validateForm() {
        boolean success = false;
        // Hidden fields count as filled, so a connected user passes with only the terms box
        // checked.
        if (isFieldFilled(firstNameInput) && isFieldFilled(lastNameInput) && isFieldFilled(emailInput)) {
            if (!termsCheckBox.isChecked()) {
                SimpleMessageDialogFragment.createErrorMessage(
                        getString(R.string.msg_terms_not_accepted),
                        getString(R.string.msg_accept_terms))
                        .show(getFragmentManager(), SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
            } else {
                success = true;
            }
        } else {
            SimpleMessageDialogFragment.createErrorMessage(
                    getString(R.string.msg_all_fields_required),
                    getString(R.string.msg_check_input)).show(getFragmentManager(), SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
        }
        if (!success) {
            // -1 puts the progress button in its error state. A later tap starts again from
            // validation.
            progressButton.setProgress(-1);
            onRequestFinished();
        }
        return success;
    }

    private static boolean isFieldFilled(EditText field) {
        // Returns false only for a visible field with empty text. For example, a hidden, empty
        // email field returns true.
        return !(field.getVisibility() == View.VISIBLE && TextUtils.isEmpty(field.getText()));
    }

    private void submitSubscription() {
        User user = AccountManager.getUser(getActivity());
        // With indeterminate mode switched on in setupViews, progress 1 shows the spinning state.
        progressButton.setProgress(1);

        ArrayMap params = new ArrayMap();
        TaskManager.addCommonParams(getActivity(), params, user);
        // Names and email are sent only when there is no existing connection. A connected user
        // just subscribes.
        params.put("action", user.hasBrunaConnection() ? "subscribe" : "register_subscribe");
        params.put("privacy", "1");
        if (!user.hasBrunaConnection()) {
            params.put("fname", firstNameInput.getText().toString());
            params.put("lname", lastNameInput.getText().toString());
            params.put("email", emailInput.getText().toString());
        }
        // guest users are sent without u and lh
        if (user.isGuestUser()) {
            // These removals must come after addCommonParams, which fills the map first.
            params.remove("lh");
            params.remove("u");
        }
        ServerRequest request = new ServerRequest(params,
                AppConfig.configProperties.getProperty("url_api_exchange")
                        + AppConfig.configProperties.getProperty("path_subscribe"));
        TaskManager.getInstance().executeTask(new ApiRequestTask() {
            @Override
            protected void onResult(ServerRequest request) {
                onSubscribeResponse(request);
            }

            @Override
            protected void onRequestCancelled(ServerRequest request) {
                progressButton.setProgress(-1);
                ManualLauncher.showSnackbarShort(rootView, R.string.server_error_cancelled);
                onRequestFinished();
            }
        }, request);
    }

    public final void onSubscribeResponse(ServerRequest request) {
        // The fragment may have been detached while the request ran. In that case getString and
        // getActivity cannot be used, so only the request state is cleared.
        if (!isAdded()) {
            onRequestFinished();
            return;
        }
        try {
            if ("OK".equals(request.jsonResponse.getString("status"))) {
                progressButton.setProgress(100);
                DimensionUtils.hideKeyboard(emailInput);
                User user = AccountManager.getUser(getActivity());

                String newUserName = null;
                String newPassword = null;

                // New credentials are used only when both "u" and "pw" are present. Otherwise the
                // current user's name and password are reused.
                JSONObject userDetails = request.jsonResponse.optJSONObject("message");
                if (userDetails != null) {
                    newUserName = DimensionUtils.getOptionalString(userDetails, "u");
                    newPassword = DimensionUtils.getOptionalString(userDetails, "pw");
                }
                if (newUserName == null || newPassword == null) {
                    newUserName = user.getUserName();
                    newPassword = user.getPassword();
                }
                // Set before login, so the authentication callback that login triggers skips
                // refreshAccountState.
                loginCalled = true;
                if (!user.isGuestUser()) {
                    ((TablistoMenuActivity) getActivity()).clearUserData();
                }
                AccountManager.getInstance(getActivity()).login(user.getAccountType(), newUserName, newPassword, false, false);
            } else {
                if (!request.jsonResponse.isNull("message")) {
                    // If "message" is not an object or has no "err_mes", getJSONObject or
                    // getString throws. The catch below then shows the generic error.
                    onRegistrationFailed(request.jsonResponse.getJSONObject("message").getString("err_mes"));
                } else {
                    onRegistrationFailed(getString(R.string.sub_register_error));
                }
            }
        } catch (Exception e) {
            // This catches a missing "status" field as well as any failure while logging in. Each
            // one is reported silently and shown to the user as the generic error.
            ACRA.getErrorReporter().handleSilentException(e);
            onRegistrationFailed(getString(R.string.sub_register_error));
        }
    }

    @Override
    public final void onUserAuthenticationChanged(User oldUser, boolean oldOffline, int oldAccountType, boolean oldAuthInProgress, boolean oldSessionInProgress, UserContract newUser) {
        super.onUserAuthenticationChanged(oldUser, oldOffline, oldAccountType, oldAuthInProgress, oldSessionInProgress, newUser);
        // Once this page has started a login, the form is left as it is.
        if (!loginCalled) {
            refreshAccountState();
        }
    }
}
