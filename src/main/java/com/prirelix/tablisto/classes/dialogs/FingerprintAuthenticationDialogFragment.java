/*
 * Asks the user to confirm their identity with a fingerprint and reports the outcome to the host
 * activity, which must be a NavigationListener. A FingerprintController drives the icon and status
 * text, listens only between onResume and onPause, and calls back onAccepted or onReset.
 * Acceptance calls onNext and then dismisses. The cancel button, a reset, or a device without
 * fingerprint support all dismiss the dialog and call onPrevious.
 */
package com.prirelix.tablisto.classes.dialogs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import unnamed.R;
import unnamed.FingerprintController;
import unnamed.NavigationListener;

public class FingerprintAuthenticationDialogFragment extends YMDialogFragment
        implements FingerprintController.FingerprintListener {

    public static final String TAG = FingerprintAuthenticationDialogFragment.class
            .getCanonicalName();

    /**
     * Set by the caller before the dialog resumes, then passed to startListening on each resume.
     * Because the instance is retained, it survives configuration changes.
     */
    public FingerprintManager.CryptoObject cryptoObject;
    private NavigationListener listener;
    private FingerprintController fingerprintHelper;

    private static final String KEY_USER_NAME = "userName";

    public static FingerprintAuthenticationDialogFragment newInstance(String userName) {
        final FingerprintAuthenticationDialogFragment inst = new FingerprintAuthenticationDialogFragment();
        final Bundle args = new Bundle();
        args.putString(KEY_USER_NAME, userName);
        inst.setArguments(args);
        return inst;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps cryptoObject across recreation, while onAttach sets the
        // listener again for each new activity.
        setRetainInstance(true);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // The title is set on the framework dialog, so this fragment must be shown as a dialog,
        // where getDialog is not null.
        getDialog().setTitle(getString(R.string.dialog_use_fingerprint_to_authenticate_title));

        View v = inflater.inflate(R.layout.dialog_fingerprint_authentication, container,
                false);

        Button cancelButton = (Button) v.findViewById(R.id.fingerprint_authentication_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onPrevious();
                }

            }
        });

        String userName = getArguments().getString(KEY_USER_NAME);
        TextView title = (TextView) v.findViewById(R.id.fingerprint_login_as_user_description);
        // A null or empty user name hides the "log in as" line instead of showing a blank name.
        if (TextUtils.isEmpty(userName)) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(getString(R.string.fingerprint_login_as_user_description, userName));
        }

        fingerprintHelper = new FingerprintController(
                getActivity().getSystemService(FingerprintManager.class),
                (ImageView) v.findViewById(R.id.fingerprint_icon),
                (TextView) v.findViewById(R.id.fingerprint_status), this);

        // On a device where fingerprint is unavailable, the dialog is dismissed and onPrevious is
        // called before the view is even returned.
        if (!fingerprintHelper.isAvailable()) {
            cancelAuthentication();
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with stopListening in onPause, so the sensor is held only while the dialog is in
        // the foreground.
        fingerprintHelper.startListening(cryptoObject);
    }

    @Override
    public void onPause() {
        super.onPause();
        fingerprintHelper.stopListening();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        if (activity instanceof NavigationListener) {
            listener = (NavigationListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement FingerprintAuthenticationDialogFragmentListener");
        }
    }

    private void cancelAuthentication()  {
        fingerprintHelper.stopListening();

        dismiss();
        if (listener != null) {
            listener.onPrevious();
        }
    }

    @Override
    public final void onAccepted() {
        if (listener != null) {
            listener.onNext();
        }

        dismiss();
    }

    @Override
    public final void onReset() {
        cancelAuthentication();
    }

}
