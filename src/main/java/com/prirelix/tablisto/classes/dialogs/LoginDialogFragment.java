package com.prirelix.tablisto.classes.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.prirelix.tablisto.classes.model.user.User;

import java.util.ArrayList;

import unnamed.AccountManager;
import unnamed.DimensionUtils;
import unnamed.ManualLauncher;
import unnamed.R;

/**
 * Login dialog. It logs in through AccountManager.login with the account type chosen by the login
 * method (an index into login_account_type_values), or switches to one of the given family
 * members. The activity dismisses it once a real account is authenticated and calls
 * updateLoginState after a failure.
 */
public class LoginDialogFragment extends YMDialogFragment {

    public static final String TAG = LoginDialogFragment.class.getSimpleName();

    private int loginMethod;
    private ArrayList<User> members;
    private boolean termsAccepted;

    private EditText userNameField;
    private EditText passwordField;
    private Spinner membersSpinner;
    private CircularProgressButton loginButton;

    public static LoginDialogFragment newInstance(int loginMethod) {
        final LoginDialogFragment inst = new LoginDialogFragment();
        final Bundle args = new Bundle();
        args.putInt("loginMethod", loginMethod);
        inst.setArguments(args);
        return inst;
    }

    /**
     * Switches the account to one of the family members; the current user name is shown above the
     * list.
     */
    public static LoginDialogFragment newInstance(ArrayList<User> members, String currentUserName) {
        final LoginDialogFragment inst = new LoginDialogFragment();
        final Bundle args = new Bundle();
        args.putParcelableArrayList("members", members);
        args.putString("currentUserName", currentUserName);
        inst.setArguments(args);
        return inst;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        loginMethod = getArguments().getInt("loginMethod", 0);
        members = getArguments().getParcelableArrayList("members");

        Dialog dialog = new Dialog(getActivity(), R.style.Theme_Default_Dialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setContentView(R.layout.dialog_login);
        dialog.setCanceledOnTouchOutside(true);

        userNameField = (EditText) dialog.findViewById(R.id.email);
        passwordField = (EditText) dialog.findViewById(R.id.password);
        membersSpinner = (Spinner) dialog.findViewById(R.id.login_family_members);
        TextView titleView = (TextView) dialog.findViewById(R.id.login_title);

        if (members != null) {
            titleView.setText(getString(R.string.login_switch_account_title, getArguments().getString("currentUserName")));
            ArrayList<String> names = new ArrayList<String>();
            for (User member : members) {
                names.add(member.getUserName());
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            membersSpinner.setAdapter(adapter);
            membersSpinner.setVisibility(View.VISIBLE);
            userNameField.setVisibility(View.GONE);
        } else {
            membersSpinner.setVisibility(View.GONE);
        }

        dialog.findViewById(R.id.login_lost_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ManualLauncher.openOverviewBrowser(getActivity(), getResources().getStringArray(R.array.login_account_type_lost_password_urls)[loginMethod]);
            }
        });

        loginButton = (CircularProgressButton) dialog.findViewById(R.id.send_button);
        loginButton.setIndeterminateProgressMode(true);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                attemptLogin();
            }
        });
        updateLoginState();
        return dialog;
    }

    /**
     * An empty field is refused before any request is sent.
     */
    private void attemptLogin() {
        if ((members == null && TextUtils.isEmpty(userNameField.getText())) || TextUtils.isEmpty(passwordField.getText())) {
            SimpleMessageDialogFragment.createErrorMessage(getString(R.string.msg_all_fields_required), getString(R.string.msg_check_input)).show(getFragmentManager(), SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
            loginButton.setProgress(-1);
            return;
        }
        DimensionUtils.hideKeyboard(passwordField);
        setInputEnabled(false);
        loginButton.setProgress(1);
        if (members != null) {
            User member = members.get(membersSpinner.getSelectedItemPosition());
            AccountManager.getInstance(getActivity()).login(member.getAccountType(), member.getUserName(), passwordField.getText().toString(), termsAccepted, true);
        } else {
            String accountType = getResources().getStringArray(R.array.login_account_type_values)[loginMethod];
            AccountManager.getInstance(getActivity()).login(accountType, userNameField.getText().toString().trim(), passwordField.getText().toString(), termsAccepted, false);
        }
    }

    /**
     * Shows whether a login is running; after a failed attempt the button shows its error state and
     * the fields can be edited again.
     */
    public final void updateLoginState() {
        if (loginButton == null || !isAdded()) {
            return;
        }
        if (AccountManager.getAccountManager(getActivity()).loginInProgress) {
            setInputEnabled(false);
            loginButton.setProgress(1);
        } else {
            if (loginButton.getProgress() == 1) {
                loginButton.setProgress(-1);
            }
            setInputEnabled(true);
        }
    }

    /**
     * Called when the user answered the terms question; an accepted answer sends the login again
     * with the terms agreed.
     */
    public final void acceptTerms(boolean accepted) {
        termsAccepted = accepted;
        if (accepted && loginButton != null) {
            attemptLogin();
        }
    }

    private void setInputEnabled(boolean enabled) {
        userNameField.setEnabled(enabled);
        passwordField.setEnabled(enabled);
        membersSpinner.setEnabled(enabled);
        loginButton.setEnabled(enabled);
    }
}
