/*
 * Runs the login step of the subscribe intro. It wires the email, password and terms controls,
 * checks them when the container button is clicked, and sends a login_subscribe request through
 * TaskManager. The reply reaches handleLoginResponse. On an OK status it clears a non-guest user's
 * data and logs in through AccountManager with the credentials the server returns; otherwise it
 * reports a failure message. progressButton, onRequestFinished and onRegistrationFailed come from
 * the base class and carry the button state from one step to the next.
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

import org.acra.ACRA;
import org.json.JSONObject;


public final class SubscribeLoginFragment extends SubscribeIntroPageFragment
{
	/**
	 * Puts the page into the arguments as a parcelable under the subscribe_page key.
	 */
	public static SubscribeLoginFragment newInstance(SubscribeIntroPage page)
	{
		SubscribeLoginFragment fragment = new SubscribeLoginFragment();
		Bundle args = new Bundle();
		args.putParcelable("subscribe_page", page);
		fragment.setArguments(args);
		return fragment;
	}


	// <editor-fold desc="ControlViews">
	EditText passwordField;
	EditText emailField;
	CheckBox termsCheckBox;
	// </editor-fold>



	// <editor-fold desc="Lifecycle">
	@Override
	public final void setupViews(LayoutInflater inflater)
	{
		super.setupViews(inflater);

		TextView termsButton = (TextView) contentContainer.findViewById(R.id.button_terms);
		termsButton.setOnClickListener(this);

		passwordField = (EditText) contentContainer.findViewById(R.id.password);
		emailField = (EditText) contentContainer.findViewById(R.id.email);
		termsCheckBox = (CheckBox) contentContainer.findViewById(R.id.accept_terms);

		// The three inputs join the base class's controlViews list after super.setupViews has
		// filled the shared containers.
		controlViews.add(passwordField);
		controlViews.add(emailField);
		controlViews.add(termsCheckBox);

		// The container button must be a CircularProgressButton or this cast throws. Indeterminate
		// mode makes setProgress(1) in sendLoginRequest show a spinner instead of a fill level.
		progressButton = (CircularProgressButton) containerButton;
		progressButton.setIndeterminateProgressMode(true);
		progressButton.setIndeterminateProgressMode(true);
	}

	@Override
	public final void onClick(View v)
	{
		// The base handler runs first for every click. The bottom button then opens the first URL
		// in the lost-password array, and the container button starts the login.
		super.onClick(v);
		if (v.getId() == R.id.bottom_button)
		{
			ManualLauncher.openOverviewBrowser(getActivity(), getResources().getStringArray(R.array.login_account_type_lost_password_urls)[0]);
		}
		else if (v.getId() == R.id.container_button)
		{
			attemptLogin();
		}
	}
	// </editor-fold>


	// <editor-fold desc="Input">
	private void attemptLogin()
	{
		// On valid input the views are disabled before the request is sent. On invalid input
		// injectDependencies has already reset the button and called onRequestFinished.
		DimensionUtils.hideKeyboard(passwordField);

		if (injectDependencies())
		{
			setViewsEnabled(false);
			sendLoginRequest();
		}
	}

	/**
	 * Returns true only when both text fields are non-empty and the terms box is checked. Empty
	 * fields are tested first, so with an empty field and an unticked box only the
	 * all-fields-required dialog shows.
	 */
	private boolean injectDependencies()
	{
		boolean inputOK = false;

		// Check that all fields are filled and the terms are accepted.
		if (TextUtils.isEmpty(passwordField.getText()) || TextUtils.isEmpty(emailField.getText()))
		{
			SimpleMessageDialogFragment.createErrorMessage(getString(R.string.msg_all_fields_required), getString(R.string.msg_check_input)).show(getFragmentManager(), SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
		}
		else if (! termsCheckBox.isChecked())
		{
			SimpleMessageDialogFragment.createErrorMessage(getString(R.string.msg_terms_not_accepted), getString(R.string.msg_accept_terms)).show(getFragmentManager(), SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
		}
		else
		{
			inputOK = true;
		}

		// On a failed check the button goes to -1, the error state of CircularProgressButton, and
		// onRequestFinished runs just as it does when a request ends.
		if (!inputOK)
		{
			progressButton.setProgress(-1);
			onRequestFinished();
		}

		return inputOK;
	}



	private void sendLoginRequest()
	{
		User user = AccountManager.getUser(getActivity());

		// Progress 1 in indeterminate mode keeps the button spinning while the request runs.
		progressButton.setProgress(1);

		ArrayMap values = new ArrayMap<>();

		TaskManager.addCommonParams(getActivity(), values, user);
		// The action, credentials and privacy flag are put after the common params, so they
		// replace any entries with the same keys that TaskManager added.
		values.put("action", "login_subscribe");

		values.put("u", emailField.getText().toString());
		values.put("p", passwordField.getText().toString());
		values.put("privacy", "1");

		// The endpoint is the configured API base and the subscribe path joined as plain strings.
		ServerRequest request = new ServerRequest(values, AppConfig.configProperties.getProperty("url_api_exchange") + AppConfig.configProperties.getProperty("path_subscribe"));
		TaskManager.getInstance().executeTask(new ApiRequestTask()
		{
			@Override
			protected final void onResult(ServerRequest result)
			{
				handleLoginResponse(result);
			}

			@Override
			protected final void onRequestCancelled(ServerRequest result)
			{
				// A cancelled request gets the same error state and onRequestFinished call as
				// failed validation, plus a short snackbar.
				progressButton.setProgress(-1);
				ManualLauncher.showSnackbarShort(rootView, R.string.server_error_cancelled);
				onRequestFinished();
			}


		}, request);
	}
	// </editor-fold>

	// <editor-fold desc="Callback">
	public final void handleLoginResponse(ServerRequest serverRequest)
	{
		// When the fragment is no longer attached, only onRequestFinished runs, because getString
		// and getActivity need an attached fragment.
		if (! isAdded())
		{
			onRequestFinished();
		}
		else
		{
			JSONObject resultJson = serverRequest.jsonResponse;
			try
			{
				if ("OK".equals(resultJson.getString("status")))
				{
					DimensionUtils.hideKeyboard(emailField);

					JSONObject message = resultJson.getJSONObject("message");

					// The data of a non-guest user is cleared through the host activity before
					// logging in, and that activity must be a TablistoMenuActivity.
					User topUser = AccountManager.getUser(getActivity());
					if (! topUser.isGuestUser())
					{
						((TablistoMenuActivity) getActivity()).clearUserData();
					}

					// loginCalled is set before the AccountManager login, which takes the user
					// name u and password pw from the reply's message object.
					loginCalled = true;

					AccountManager.getInstance(getActivity()).login("tablisto", DimensionUtils.getOptionalString(message, "u"), DimensionUtils.getOptionalString(message, "pw"), false, false);

				}
				else
				{
					// A non-OK reply shows err_mes from the message object when one is present,
					// and otherwise the generic registration error.
					if (! resultJson.isNull("message"))
					{
						onRegistrationFailed(resultJson.getJSONObject("message").getString("err_mes"));
					}
					else
					{
						onRegistrationFailed(getString(R.string.sub_register_error));
					}
				}
			}
			catch (Exception e)
			{
				// Any exception is reported silently to ACRA and shown as the generic error.
				// Examples are a missing status key, a null jsonResponse or a host activity of the
				// wrong type.
				ACRA.getErrorReporter().handleSilentException(e);
				onRegistrationFailed(getString(R.string.sub_register_error));
			}
		}
	}
	// </editor-fold>
}
