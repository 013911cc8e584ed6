package com.prirelix.tablisto.classes.help.intro;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.prirelix.tablisto.classes.dialogs.SimpleMessageDialogFragment;
import com.prirelix.tablisto.classes.dialogs.YMDialogFragment;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.model.user.UserContract;
import com.prirelix.tablisto.classes.model.user.listener.OnUserAuthenticationChangedListener;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.AppConfig;
import unnamed.R;
import unnamed.ManualLauncher;
import unnamed.AccountManager;

/**
 * Base Fragment that is used as a page for Pager Adapter.
 * Uses R.layout.dialog_subscribe_intro_main_page as top layout.
 */
public abstract class SubscribeIntroPageFragment extends YMDialogFragment implements View.OnClickListener,
		OnUserAuthenticationChangedListener
{

	/**
	 * Read from the "subscribe_page" argument in onCreateView and null until then.
	 */
	public SubscribeIntroPage page;
	public ViewGroup rootView;
	/**
	 * The bottom button on all pages
	 */
	public TextView bottomButton;
	/**
	 * The button inside the container
	 */
	public TextView containerButton;
	public ViewGroup contentContainer;

	public CircularProgressButton progressButton;

	protected TextView title;
	public TextView message;
	/**
	 * All controls, that are disabled on request send
	 */
	public final ArrayList<View> controlViews = new ArrayList<>();

	/**
	 * Whether a login request is in progress. Restored from the saved instance state
	 */
	public boolean loginCalled = false;

	/**
	 * Standard inflater used by all pages, inflates container views into contentContainer
	 * @param inflater          The inflater
	 * @param container         The container
	 * @param savedInstanceState The saved instance state
	 * @return The root view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// get arguments
		page = getArguments().getParcelable("subscribe_page");

		// create the page layout
		rootView = (ViewGroup) inflater.inflate(R.layout.dialog_subscribe_intro_main_page, container,
				false);

		// get the container that includes the content
		contentContainer = (ViewGroup) rootView.findViewById(R.id.content_container);

		// This must run after rootView and contentContainer are assigned, since setupViews looks
		// up views in both and inflates into the container.
		setupViews(inflater);

		// register for user authentication listener
		AccountManager.getAccountManager(getActivity()).addListener(this);

		// The flag is restored only on recreation; a fresh page starts with loginCalled false.
		if (savedInstanceState != null)
		{
			loginCalled = savedInstanceState.getBoolean("loginCalled");
		}

		return rootView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// unregister from auth status
		AccountManager.getAccountManager(getActivity()).removeListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{

		super.onSaveInstanceState(outState);
		outState.putBoolean("loginCalled", loginCalled);
	}

	/**
	 * Populates views for each page
	 */
	public void setupViews(LayoutInflater inflater)
	{
		title = (TextView) rootView.findViewById(R.id.title);
		// Concatenating with "" turns a null title into the text "null" instead of throwing.
		// Upper-casing uses the default locale.
		String titleUppercase = (page.title + "").toUpperCase();
		title.setText(titleUppercase);

		message = (TextView) rootView.findViewById(R.id.msg);
		message.setText(page.message);

		bottomButton = (TextView) rootView.findViewById(R.id.bottom_button);
		bottomButton.setText(page.bottomButtonLabel);
		bottomButton.setOnClickListener(this);

		// inflate the content container
		inflater.inflate(page.layoutId, contentContainer, true);

		// check whether we have a container button
		containerButton = (TextView) contentContainer.findViewById(R.id.container_button);

		// The inflated page layout decides whether a container button exists. Pages without a
		// confirm label, such as the thank-you page, hide it.
		if (containerButton != null)
		{
			if (page.confirmButtonLabel != null)
			{
				containerButton.setText(Html.fromHtml(page.confirmButtonLabel));
				containerButton.setOnClickListener(this);
			}
			else
			{
				// remove button from view
				containerButton.setVisibility(View.GONE);
			}
		}
	}

	// whether the fragment is started, used to decide how messages are shown
	protected boolean started;

	@Override
	public void onStart()
	{
		// started is set before super.onStart and cleared before super.onStop, which brackets the
		// window in which showMessage opens a dialog.
		started = true;
		super.onStart();
	}

	@Override
	public void onStop()
	{
		started = false;
		super.onStop();
	}

	public final void dismissParentDialog()
	{
		// This is null when the page has no parent fragment; then nothing is dismissed and the
		// version is not stored.
		DialogFragment parent = (DialogFragment) getParentFragment();
		if (parent != null)
		{
			// change the first start indicator version
			settings.setIntroShownVersion(AppConfig.getVersionCode());

			parent.dismiss();
		}
	}

	// handle all button clicks for the fragment
	@Override
	public void onClick(View view)
	{
		// get the id of the view that was clicked
		int id = view.getId();

		if (id == R.id.button_terms)
		{
			// open the terms in the current language
			String lan = Locale.getDefault().getLanguage();
			// The "[lan]" placeholder becomes the default locale's language code; for example, a
			// de_DE default gives "de".
			String url = AppConfig.configProperties.getProperty("url_terms_aycr").replace("[lan]", lan);
			ManualLauncher.openOverviewBrowser(getActivity(), url);
		}
	}

	/**
	 * A dialog is shown only while started. Otherwise a snackbar on rootView shows "title:
	 * message".
	 */
	private void showMessage(String title, String message)
	{
		// check if we are started
		if (started)
		{
			SimpleMessageDialogFragment.createErrorMessage(title, message)
					.show(getActivity().getSupportFragmentManager(), SimpleMessageDialogFragment
							.MESSAGE_DIALOG_TAG);
		}
		else
		{
			// show snackbar on the root view
			ManualLauncher.makeSnackbar(rootView, title + ": " + message, 0, 0);
		}
	}


	// on failed login
	public final void onRegistrationFailed(String message)
	{
		// reset progress
		progressButton.setProgress(-1);
		// re-enable controls
		onRequestFinished();

		// A null message, as passed by the HTTP error and failure callbacks, skips the message;
		// progress and controls are still reset.
		if (message != null)
		{
			showMessage(getString(R.string.sub_register_failed), message);
		}

		// login no longer in progress
		loginCalled = false;
	}


	/**
	 * Called after a login request. used to delay the reset of the progress button (the bottom button with indeterminate progress).
	 * Also re-enables all controls.
	 */
	public final void onRequestFinished()
	{
		// The reset to 0 waits 1500 ms so the -1 or 100 state stays visible. The isAdded check
		// skips it if the page was removed in the meantime.
		progressButton.postDelayed(new Runnable()
		{
			@Override
			public final void run()
			{
				if (progressButton != null && isAdded())
				{
					progressButton.setProgress(0);
				}
			}
		}, 1500);

		// re-enable all views
		setViewsEnabled(true);
	}

	/**
	 * Enables or disables all controls
	 */
	public final void setViewsEnabled(boolean enabled)
	{
		// Only views the pages have added to controlViews are toggled; an empty list changes
		// nothing.
		for (View v : controlViews)
		{
			v.setEnabled(enabled);
		}
	}

	// Login success callback
	@Override
	public void onUserAuthenticationChanged(
			User accountItem,
			boolean wasLoggedIn,
			int newStatus,
			boolean userChanged,
			boolean switchedToOnlineAccount,
			UserContract user)
	{
		// check if we should switch
		if (loginCalled)
		{

			// 100% progress
			progressButton.setProgress(100);

			// loginCalled is cleared when newStatus is 2; any other status keeps it set.
			loginCalled = loginCalled && newStatus != 2;

			// switch to the thank you page
			((PageSwitcher) getParentFragment()).goToPage(3);
		}
	}

	// Login failed callback
	@Override
	public void onUserAuthenticationHTTPRequestError(
			int statusCode,
			String responseText,
			String errorCode,
			boolean onFailureCalled)
	{
		// Authentication events not started from this page are ignored.
		if (loginCalled)
		{
			onRegistrationFailed(null);
		}
	}

	// Provide the callback to switch pages
	public interface  PageSwitcher
	{
		void goToPage(int pageType);
	}

	// login failed callback
	@Override
	public void onUserAuthenticationFailed(int reasonId)
	{
		if (loginCalled)
		{
			onRegistrationFailed(null);
		}
	}
}
