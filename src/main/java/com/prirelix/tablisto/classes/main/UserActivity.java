/*
 * Abstract base for screens that depend on the signed-in user, tying the activity lifecycle to
 * AccountManager. onCreate and onStart reload the user unless a uid came back from saved state.
 * onStart registers the account listener, fingerprint callback and network receiver, which onStop
 * and onDestroy remove. AccountManager callbacks pick which dialogs to show, and isResumable gates
 * fragment dialogs, some of which fall back to a toast. Subclasses supply onAuthenticated,
 * updateUserSession and onContractUpdated, while request codes 11, 14 and 15 route dialog choices
 * back through the attachment callbacks.
 */
package com.prirelix.tablisto.classes.main;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.prirelix.tablisto.classes.connect.NetworkStateReceiver;
import com.prirelix.tablisto.classes.dialogs.ExchangeCodeDialogFragment;
import com.prirelix.tablisto.classes.dialogs.FingerprintAuthenticationDialogFragment;
import com.prirelix.tablisto.classes.dialogs.LoginDialogFragment;
import com.prirelix.tablisto.classes.dialogs.PersonalDetailsDialogFragment;
import com.prirelix.tablisto.classes.dialogs.PieceOfPaperDialogFragment;
import com.prirelix.tablisto.classes.dialogs.RequestPersonalDetailsDialogFragment;
import com.prirelix.tablisto.classes.dialogs.SimpleChoiceDialogFragment;
import com.prirelix.tablisto.classes.dialogs.SimpleMessageDialogFragment;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.model.user.UserContract;
import com.prirelix.tablisto.classes.model.user.listener.OnUserAuthenticationChangedListener;
import com.prirelix.tablisto.reader.app.ContentActivity;

import java.sql.SQLException;
import java.util.ArrayList;

import org.acra.ACRA;

import unnamed.AccountManager;
import unnamed.AppConfig;
import unnamed.AppPreferences;
import unnamed.R;
import unnamed.DimensionUtils;
import unnamed.BehaviourTracker;
import unnamed.DataManager;
import unnamed.FingerprintHelper;
import unnamed.LicenseManager;
import unnamed.LicenseManager2;
import unnamed.ManualLauncher;
import unnamed.NavigationListener;
import unnamed.StateListener;
import unnamed.AttachmentListener;

/**
 * This activity is abstract and has to be subclassed.
 */
public abstract class UserActivity extends AppCompatActivity implements NavigationListener, StateListener, AttachmentListener, FingerprintHelper.FingerprintCallback, NetworkStateReceiver.NetworkStateListener, OnUserAuthenticationChangedListener {

    /**
     * bit flags for stateful matters.
     */
    protected static int stateFlags = 0x00;

    /**
     * Holds the uid restored from saved state; it is non-null only from onCreate until the
     * following onStart clears it.
     */
    private String activeUserUid;

    /**
     * true, if the activity is in a started state, false otherwise.
     */
    private boolean started;

    /**
     * true, if savedInstanceState() was called before, false otherwise.
     */
    private boolean stateSaved;

    /**
     * true, if the last authentication attempt failed and has to be retried.
     */
    private boolean authenticationFailed;

    /**
     * is called always at initialization of an activity.
     *
     * @param savedInstanceState the state of the activity.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // stateSaved is cleared in onCreate, onStart and onResume and set only in
        // onSaveInstanceState; together with started it drives isResumable.
        stateSaved = false;
        super.onCreate(savedInstanceState);
        activeUserUid = null;
        // The uid is restored only when bit 0x80 of the static stateFlags is set, and that field
        // is shared by every instance of every subclass.
        if (savedInstanceState != null && (stateFlags & 0x80) == 0x80) {
            activeUserUid = savedInstanceState.getString("activeUserUID");
        }
        if (activeUserUid == null) {
            AccountManager.getInstance(this).reloadUser(false);
        }
        // Licenses reload on a fresh start, or after recreation when the shared license list is
        // empty.
        if (savedInstanceState == null || LicenseManager.getInstance().licenses.size() == 0) {
            LicenseManager.getInstance().reload(AccountManager.getUser(this));
        }
    }

    /**
     * is called on every resume-call.
     */
    @Override
    public void onResume() {
        stateSaved = false;
        super.onResume();

        AccountManager.getInstance(this);
    }

    /**
     * is called on every start-call.
     */
    @Override
    public void onStart() {
        stateSaved = false;
        started = true;
        super.onStart();
        // Registered in onStart and unregistered in onStop, so network callbacks arrive only while
        // the activity is started.
        NetworkStateReceiver.register(this);

        //skipped while the content activity is active
        if (!(this instanceof TablistoActivity) || !ContentActivity.started2) {
            notifyLoginDialog();
        }

        // The listener is added here but removed only in onDestroy, so a stopped activity still
        // gets authentication callbacks; those guard themselves with isFinishing and isResumable.
        AccountManager.getAccountManager(this).addListener(this);
        if (AccountManager.getFingerprintHelper(this) != null) {
            AccountManager.getFingerprintHelper(this).addCallback(this);
        }

        if (activeUserUid == null) { //only if no user was restored from the saved state.
            // Marks the current uid as untagged before reloading; onNetworkStateChanged reloads
            // again while the uid stays untagged.
            AccountManager.getInstance(this).setTagged(AccountManager.getUser(this).getUid(), false);
            AccountManager.getInstance(this).reloadUser(true);
        } else {
            // Clearing the restored uid makes the next onStart reload the user normally.
            activeUserUid = null;
        }
        requestUserInfoIfNeeded();
    }

    /**
     * is called on every stop-call.
     */
    @Override
    public void onStop() {
        // started is cleared before super.onStop, so isResumable is already false for the rest of
        // the stop.
        started = false;

        if (AccountManager.getFingerprintHelper(this) != null) {
            AccountManager.getFingerprintHelper(this).removeCallback(this);
        }

        super.onStop();
        NetworkStateReceiver.unregister(this);
    }

    /**
     * is called after the last onStop()-call.
     */
    @Override
    public void onDestroy() {
        AccountManager.getAccountManager(this).removeListener(this);

        super.onDestroy();
    }

    /**
     * Is called on result of another activity has finished and data has to be transmitted back.
     *
     * @param requestCode the request code of the activity, what called us.
     * @param resultCode does it tell that the activity did it well.
     * @param data optional data, sent back from the activity.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9001 is the request code used to open ResetAccountPasswordActivity, which returns
        // RESULT_OK only after a successful reset; the user then signs in again.
        if(requestCode == 9001 && resultCode == RESULT_OK){
            onAuthenticationResult();
        }
    }

    /**
     * called from the system to re-create an activity.
     *
     * @param outState here you return the data to be recovered.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        stateSaved = true;
        super.onSaveInstanceState(outState);
        // The uid saved here is read back in onCreate, but only under the 0x80 flag.
        outState.putString("activeUserUID", AccountManager.getUser(this).getUid());
    }

    public final boolean isResumable() {
        // Fragment transactions after onSaveInstanceState throw IllegalStateException, so dialogs
        // are shown only between onStart and onStop, before state is saved, and while the activity
        // is not finishing.
        return started && !stateSaved && !isFinishing();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            // The result is dropped when the exchange-code dialog is no longer attached; a denial
            // calls injectDependencies instead of the granted path.
            case 1: {
                final ExchangeCodeDialogFragment fragment =
                        (ExchangeCodeDialogFragment) getSupportFragmentManager().findFragmentByTag(ExchangeCodeDialogFragment.TAG);

                if (fragment != null) {
                    // An empty grantResults array, as for an interrupted request, counts as a
                    // denial.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        fragment.onCameraPermissionGranted();
                    } else {
                        fragment.injectDependencies();
                    }
                }
            } break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted();
                } else {
                    onPermissionDenied();
                }
                break;
            default:
                break;
        }
    }

    /**
     * These three hooks are empty by default, and subclasses override them for permission code 2
     * and retry error code 1.
     */
    protected void onPermissionDenied() {

    }
    protected void onPermissionGranted() {

    }
    protected void onAuthenticationRetry() {

    }

    /**
     * handles user authentication failures.
     *
     * @param errorCode the error code to be handled.
     */
    @Override
    public void onUserAuthenticationFailed(final int errorCode) {
        // For code 40, the default message applies while AccountManager is logging in; otherwise
        // the server-comparison message replaces it. When more than one account type is
        // configured, the account-specific message is used instead of either.
        if (errorCode == 40) {
            int errReason = R.string.login_authentication_failed;

            final Resources resources = getResources();
            if (!AccountManager.getInstance(this).loggingIn) {
                errReason = R.string.login_authentication_failed_compared_server;
            }
            final String[] accountTypes = resources.getStringArray(R.array.login_account_type_values);
            // Any exception while showing the message is sent silently to ACRA instead of crashing
            // the activity.
            try {
                if (accountTypes.length > 1) {
                    final int errReasonAccounts = R.string.message_authentication_failed_with_account;
                    if (isResumable()) {
                        SimpleMessageDialogFragment.createErrorMessage(
                                resources.getString(R.string.message_login_failed_title),
                                resources.getString(errReasonAccounts)
                        ).show(getSupportFragmentManager(), SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
                    } else {
                        ManualLauncher.showToastText(this, resources.getString(errReasonAccounts));
                    }
                } else {
                    if (isResumable()) {
                        SimpleMessageDialogFragment.createErrorMessage(
                                resources.getString(R.string.message_login_failed_title),
                                resources.getString(errReason)
                        ).show(getSupportFragmentManager(), SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
                    } else {
                        ManualLauncher.showToastText(this, resources.getString(errReason));
                    }
                }
            } catch (Exception e) {
                ACRA.getErrorReporter().handleSilentException(e);
            }
        } else if (errorCode == 1) {
            onAuthenticationRetry();
        } else {
            // Any code other than 40 or 1 marks the failure, so the next network change in
            // onNetworkStateChanged reloads the user.
            authenticationFailed = true;
        }

        // Every error code ends by refreshing an open login dialog so that it shows the current
        // state.
        notifyLoginDialog(); //display correct error message
    }

    private void notifyLoginDialog() {
        // Does nothing when no login dialog is attached under its tag.
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.TAG);
        if (fragment != null) {
            final LoginDialogFragment loginDialog = (LoginDialogFragment) fragment;
            loginDialog.updateLoginState();
        }
    }


    /**
     * This method gets called by the AccountManager after attempting to get login credentials from server
     *
     * @param user the user which to be authenticated.
     * @param isNewCredentials flag indicationg new email and password combination.
     * @param isNewLogin boolean true if a new user logins, false otherwise.
     * @param skipContractCheck boolean true if the license does not have to be checked before changing the GUI.
     * @param previousUserContract the previous user contract
     * @param appliedAuthFlags which authflags has been applied
     */
    @Override
    public void onUserAuthenticationChanged(final User user, final boolean isNewCredentials, final int appliedAuthFlags,
                                                  boolean isNewLogin, boolean skipContractCheck, final UserContract previousUserContract) {
        final Object[] logValues = {user.getUid(), isNewLogin, skipContractCheck, previousUserContract, isResumable(), appliedAuthFlags};
        if(!isFinishing()) {
            //show the contract warning if necessary
            if (isResumable() && previousUserContract != null) {
                final String msgContractExpiredTitle = getString(R.string.msg_contract_expired_title);
                final String msgContractExpired = getString(R.string.msg_contract_expired);
                SimpleMessageDialogFragment.createNonCancelable(msgContractExpiredTitle, msgContractExpired).show(getSupportFragmentManager(), SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
                user.setLastNotifiedExpiredContractEndDate(previousUserContract.getEndDate());
                try {
                    user.commit();
                } catch (SQLException exception) {
                }
            }
            //setup tracking for the user
            BehaviourTracker.setAnalyticsUser(this, user);

            // A new login or new credentials calls updateUserSession(user, skip, skip); with
            // neither, auth flag 1 calls onContractUpdated instead.
            if (isNewLogin || isNewCredentials || appliedAuthFlags == 1) {
                if (isNewLogin || isNewCredentials) {
                    updateUserSession(user, skipContractCheck, skipContractCheck);
                } else {
                    onContractUpdated(skipContractCheck, user.getUid());
                }
            }

            // Auth flag 2 calls updateUserSession with the first argument forced to true and skips
            // the whole branch below. With isNewLogin also true, updateUserSession therefore runs
            // twice: first with (skip, skip), then with (true, skip).
            if (appliedAuthFlags == 2) {
                updateUserSession(user, true, skipContractCheck);
            } else {
                // DataManager may not exist yet, and download verification and the user update run
                // only when it does.
                if (DataManager.getInstance(this) != null) {
                    LicenseManager2.getInstance();
                    LicenseManager2.verifyDownloadedFiles(user);
                    DataManager.getInstance(this).updateUser(user);
                }

                final Fragment fragment = getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.TAG);
                // Login and paper dialogs are dismissed with state loss allowed, because this
                // callback can arrive after state was saved; guests and empty users keep the login
                // dialog.
                if (fragment != null && !user.isGuestUser() && !user.isEmptyUser()) {
                    ((DialogFragment) fragment).dismissAllowingStateLoss();
                }


                final Fragment fragment2 = getSupportFragmentManager().findFragmentByTag(PieceOfPaperDialogFragment.TAG);
                if (fragment2 != null && !user.isGuestUser() && user.getStoreType() == 2) {
                    ((DialogFragment) fragment2).dismissAllowingStateLoss();
                }

                if (user.isAuthenticatedAtServer(AccountManager.getInstance(this))) {
                    if (!(this instanceof TablistoActivity) || !ContentActivity.started2) {
                        onAuthenticated();
                    }
                    // Users of this account type are sent to the password reset screen, whose
                    // result returns to onActivityResult under 9001.
                    if("bruna".equals(user.getAccountType())) {
                        Intent intent = new Intent(this, ResetAccountPasswordActivity.class);
                        intent.putExtra("reset_password_account_name_key", user.getUserName());
                        startActivityForResult(intent, 9001);
                    }
                }

                AppPreferences appPreferences = new AppPreferences(this);
                // The info request time is reset to -1 when no request is due, and is otherwise
                // scheduled once at now plus the configured days times 86400000 ms per day. For
                // example, 3 days gives now + 259200000 ms, and an existing schedule is kept.
                if(!user.shouldRequestUserInfo() || user.isGuestUser() || appPreferences.isUserInfoRequestDisabled(user.getUid())) {
                    appPreferences.setUserInfoRequestTime(-1L);//reset
                } else {
                    if(appPreferences.getUserInfoRequestTime() == -1L) {
                        appPreferences.setUserInfoRequestTime(System.currentTimeMillis() +
                                getResources().getInteger(R.integer.request_user_info_days_delay) * 86400000L);
                    }
                }

                if(isNewLogin && !user.isGuestUser()) {
                    //if fingerprint is available on device
                    boolean isFingerprintAvailable = DimensionUtils.isFingerprintAvailable(this, true);
                    boolean isFingerprintLogin = new AppPreferences(this).isFingerprintAuthEnabled();
                    User userFingerprint = AccountManager.loadStoredUser();
                    // The fingerprint offer appears only for a new non-guest login with
                    // fingerprint available and enabled, no stored fingerprint user, and a
                    // resumable state.
                    if(isFingerprintAvailable && isFingerprintLogin && userFingerprint == null && isResumable()) {
                        ArrayList<SimpleChoiceDialogFragment.SCButton> buttons = new ArrayList<>();
                        // Each button's index is the list size before adding it, so no is 0, yes
                        // is 1 and not now is 2.
                        buttons.add(new SimpleChoiceDialogFragment.SCButton(R.string.no, getString(R.string.no), buttons.size()));
                        buttons.add(new SimpleChoiceDialogFragment.SCButton(R.string.yes, getString(R.string.yes), buttons.size()));
                        buttons.add(new SimpleChoiceDialogFragment.SCButton(R.string.not_now, getString(R.string.not_now), buttons.size()));
                        // Request code 14 routes the choice to onAttachmentsMoved.
                        SimpleChoiceDialogFragment.newWithButtons(
                                14,
                                getString(R.string.dialog_ask_use_fingerprint_to_authenticate_title),
                                getString(R.string.dialog_ask_use_fingerprint_to_authenticate_message),
                                buttons,
                                true
                        ).show(getSupportFragmentManager(), SimpleChoiceDialogFragment.CHOICE_EOD_TAG);
                    }
                }
            }
            // The options menu is rebuilt after every callback handled while not finishing,
            // including the auth flag 2 path.
            invalidateOptionsMenu();
        }
    }

    /**
     * This method gets called by the NetworkStateReceiver after internet connection has changed.
     */
    @Override
    public final void onNetworkStateChanged() {
        AccountManager accountManager = AccountManager.getInstance(this);
        // The flag is cleared before reloading, so a new failure during the reload sets it again
        // for the next network change.
        if (!accountManager.isTagged(accountManager.currentUser.getUid()) || authenticationFailed) {
            authenticationFailed = false;
            accountManager.reloadUser(true);
        }
    }

    /**
     * This method gets called by the AccountManager when http request go wrong.
     *
     * @param titleId title of the dialog displayed when http request go wrong.
     * @param message given message fetched from response or as default message from the error code.
     * @param isRegistration true if the error dialog has to be shown, false otherwise.
     */
    @Override
    public void onUserAuthenticationHTTPRequestError(final int errorCode, final String titleId, String message, boolean isRegistration) {
        // HTTP errors always mark the failure for a retry on the next network change, but a dialog
        // appears only for registration requests in a resumable state.
        authenticationFailed = true;
        if (message == null) {
            message = getString(R.string.message_http_failed_unknown);
        }
        if (isResumable() && isRegistration) {
            SimpleMessageDialogFragment.createErrorMessage(titleId, message).show(getSupportFragmentManager(), SimpleMessageDialogFragment.HTTP_ERROR_TAG);
        }
    }

    public abstract void onAuthenticated();

    public final void clearUserData() {
        // The current user's local data is removed by uid, and then that user is logged out.
        DataManager.getInstance(getApplicationContext()).removeUserData(AccountManager.getUser(this).getUid());
        AccountManager.getAccountManager(this).logout(AccountManager.getUser(this), false);
    }

    @Override
    public void onAttachmentsMoved(final int requestCode, final ArrayList<Parcelable> parcelables, String token, final int resultId) {
        // Request code 11 covers the terms dialog: accept passes to an attached login dialog, or
        // otherwise repeats the login with the stored credentials; view opens the terms page; any
        // other button runs syncIfRegistered.
        if (requestCode == 11) {
            if (resultId == R.string.login_terms_not_accepted_button_accept) {
                final Fragment fragment = this.getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.TAG);
                if (fragment != null && fragment.isAdded()) {
                    ((LoginDialogFragment) fragment).acceptTerms(true);
                } else {
                    User user = AccountManager.getUser(this);
                    AccountManager.getInstance(this).login(user.getAccountType(), user.getUserName(), user.getPassword(), true, false);
                }
            } else if (resultId == R.string.login_terms_not_accepted_button_view) {
                final String url = AppConfig.configProperties.getProperty("url_terms");
                ManualLauncher.openOverviewBrowser(this, url);
            } else {
                syncIfRegistered();
            }
        } else if (requestCode == 14) {
            // Request code 14 is the fingerprint offer: yes stores the user and confirms, no
            // disables fingerprint login, and not now changes nothing, so the offer can return on
            // the next new login.
            if (resultId == R.string.yes) {
                AccountManager.saveUser(AccountManager.getUser(this));
                SimpleMessageDialogFragment.createErrorMessage(
                        getString(R.string.fingerprint_login_enabled_title),
                        getString(R.string.fingerprint_login_enabled_message)
                ).show(getSupportFragmentManager(), SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
            } else if (resultId == R.string.no) {
                new AppPreferences(this).disableFingerprintAuth();
                AccountManager.getInstance(this).clearFingerprint();
            }
        }

    }

    @Override
    public void onAttachmentsChanged(int requestCode, ArrayList<Parcelable> parcelables, String token) {
        // Request code 15 comes from the error dialog raised in onError and turns fingerprint
        // login off.
        if (requestCode == 15) {
            new AppPreferences(this).disableFingerprintAuth();
            AccountManager.getInstance(this).clearFingerprint();
        }
    }

    private void syncIfRegistered() {
        //check if the user is a registered user
        final User user = AccountManager.getUser(this);
        // Only registered normal users have their data cleared and are logged out.
        if (user.isRegistedNormalUser()) {
            clearUserData();
        }
    }

    @Override
    public void onAttachmentsRemoved(final int requestCode, final ArrayList<Parcelable> parcelables, String token) {
        // Removing the terms dialog is handled like declining it.
        if (requestCode == 11) {
            syncIfRegistered();
        }
    }

    @Override
    public final void onNext() {
        // Signs in with the user that AccountManager.saveUser stored when fingerprint login was
        // accepted.
        User user = AccountManager.loadStoredUser();
        AccountManager.getInstance(this).login(user.getAccountType(), user.getUserName(), user.getPassword(), false, true);
    }

    public void onAuthenticationResult() {
        // Uses the fingerprint dialog when a helper exists and can use a fingerprint, and the
        // password login dialog otherwise.
        if (AccountManager.getFingerprintHelper(this) != null && AccountManager.getFingerprintHelper(this).canUseFingerprint()) {
            showFingerprintDialog();
        } else {
            showLoginDialog();
        }


    }

    private void showFingerprintDialog() {
        // Fingerprint APIs need Android M or newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            User user = AccountManager.loadStoredUser();
            // An empty user name is passed when no user is stored.
            FingerprintAuthenticationDialogFragment fragment = FingerprintAuthenticationDialogFragment.newInstance(user == null ? "" : user.getUserName());
            fragment.cryptoObject = AccountManager.getFingerprintHelper(this).getCryptoObject();
            fragment.show(getSupportFragmentManager(), FingerprintAuthenticationDialogFragment.TAG);
        }
    }

    @Override
    public final void onPrevious() {
        showLoginDialog();
    }

    private void showLoginDialog() {
        final FragmentManager fm = getSupportFragmentManager();
        final LoginDialogFragment loginDialog = LoginDialogFragment.newInstance(0);
        loginDialog.show(fm, LoginDialogFragment.TAG);
    }

    @Override
    public final void onError(String errorKey, String errorMessage) {
        // The disable choice comes back through onAttachmentsChanged under request code 15.
        SimpleChoiceDialogFragment.newWithParcelables(
                15,
                null,
                null,
                errorKey,
                errorMessage,
                getString(R.string.disable_fingerprint_login),
                getString(R.string.cancel)
        ).show(getSupportFragmentManager(), SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
    }

    @Override
    public final void onUserInfoRequestPostponed() {
        User user = AccountManager.getUser(this);
        AppPreferences appPreferences = new AppPreferences(this);
        // Applies the same reset rule as onUserInfoRequestPostponed's caller path, but always
        // reschedules from now and overwrites any pending time.
        if(!user.shouldRequestUserInfo() || user.isGuestUser() || appPreferences.isUserInfoRequestDisabled(user.getUid())) {
            appPreferences.setUserInfoRequestTime(-1L);//reset
        } else {
            appPreferences.setUserInfoRequestTime(System.currentTimeMillis() +
                    getResources().getInteger(R.integer.request_user_info_days_delay) * 86400000L);
        }
    }

    @Override
    public final void onUserInfoRequestDeclined() {
        AppPreferences appPreferences = new AppPreferences(this);
        // The request is disabled for this uid only, and the shared timer is cleared.
        appPreferences.disableUserInfoRequest(AccountManager.getUid());
        appPreferences.setUserInfoRequestTime(-1L);
    }

    @Override
    public final void onDone() {
        PersonalDetailsDialogFragment.newInstance().show(getSupportFragmentManager(), PersonalDetailsDialogFragment.TAG);
    }

    private void requestUserInfoIfNeeded() {
        User user = AccountManager.getUser(this);
        if(user != null && user.isRegistedNormalUser() && user.shouldRequestUserInfo()) {
            AppPreferences appPreferences = new AppPreferences(this);
            long time = appPreferences.getUserInfoRequestTime();
            long now = System.currentTimeMillis();
            // Runs on every onStart; the dialog appears only when a time is scheduled (greater
            // than 0, since -1 means none) and that time has passed.
            if(time > 0L && time <= now) {
                RequestPersonalDetailsDialogFragment.newInstance().show(getSupportFragmentManager(), SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
            }
        }
    }

    /**
     * Subclasses apply a new or changed user session; the flags come from
     * onUserAuthenticationChanged.
     */
    protected abstract void updateUserSession(User user, boolean verify_direct_once, boolean update_direct_always);

    public abstract void onContractUpdated(boolean verify_direct, String uid);
}
