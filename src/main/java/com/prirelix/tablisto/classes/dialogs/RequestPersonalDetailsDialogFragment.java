/*
 * Shows a dialog asking the user for personal details and reports the outcome to a StateListener.
 * The okay button calls onDone, the cancel button calls onUserInfoRequestDeclined, and the toolbar
 * close item calls onUserInfoRequestPostponed. onAttach takes the listener from the target
 * fragment when one is set and otherwise from the host activity, and throws at once if it does not
 * implement StateListener. show skips adding the dialog when a fragment with this class's tag is
 * already present.
 */
package com.prirelix.tablisto.classes.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import unnamed.R;
import unnamed.StateListener;

public class RequestPersonalDetailsDialogFragment extends YMDialogFragment implements View.OnClickListener {

	public final static String TAG = RequestPersonalDetailsDialogFragment.class.getSimpleName();

	private StateListener listener;

	private Button okayButton;
	private Button cancelButton;

	public RequestPersonalDetailsDialogFragment() {
		// Empty constructor required for DialogFragment
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// The duplicate check applies only when the dialog is shown under TAG. Any other tag is
		// passed straight to the framework.
		if (tag != null && tag.equals(TAG)) {
			Fragment fragment = manager.findFragmentByTag(tag);
			if (fragment != null) {
				return;
			}
		}
		super.show(manager, tag);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A target fragment takes priority, so a fragment receives the callbacks even when its
		// activity also implements the listener.
		if (getTargetFragment() != null) {
			try {
				listener = (StateListener) getTargetFragment();
			} catch (ClassCastException e) {
				throw new ClassCastException(getTargetFragment() +
						" must implement RequestPersonalDetailsDialogFragmentListener");
			}
		} else {
			try {
				listener = (StateListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() +
						" must implement RequestPersonalDetailsDialogFragmentListener");
			}
		}
	}

	public static RequestPersonalDetailsDialogFragment newInstance() {
		RequestPersonalDetailsDialogFragment frag = new RequestPersonalDetailsDialogFragment();
		return (frag);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		// Turned off because an outside tap would dismiss the dialog without notifying the
		// listener.
		getDialog().setCanceledOnTouchOutside(false);
		ViewGroup view = (ViewGroup) inflater.inflate(
				R.layout.dialog_request_personal_details, container,false);

		okayButton = (Button) view.findViewById(R.id.dialog_request_personal_details_okay_button);
		cancelButton = (Button) view.findViewById(R.id.dialog_request_personal_details_cancel_button);
		okayButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		setupToolbar(view);
		return view;
	}

	private void setupToolbar(final ViewGroup rootView) {
		final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
		toolbar.inflateMenu(R.menu.menu_close_button_only);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(final MenuItem menuItem) {
				final int itemId = menuItem.getItemId();
				// Returning false for any other menu item leaves it unhandled.
				final boolean result = (itemId == R.id.menu_close);
				if(result) {
					dismissAndNotify();
				}
				return result;
			}
		});
	}

	private void submitDetails() {
		// Submit notifies before dismissing, while decline and postpone dismiss first, so listener
		// code sees a different dialog state in each case.
		listener.onDone();
		dismiss();
	}

	private void declineDetails() {
		dismiss();
		listener.onUserInfoRequestDeclined();
	}

	protected final void dismissAndNotify() {
		dismiss();
		listener.onUserInfoRequestPostponed();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == okayButton.getId()) {
			submitDetails();
		} else if (v.getId() == cancelButton.getId()) {
			declineDetails();
		}
	}


}
