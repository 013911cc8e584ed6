/*
 * Signs users in, creates guest accounts, signs out and reports each outcome to authentication
 * listeners. A login first checks the local user store by account type and user name, switches the
 * session at once on a password match, and then posts the credentials to the server unless the
 * session already tags that user. Server replies arrive asynchronously through TaskManager and go
 * to handleLoginResponse, which passes the JSON to the success or error handler. The success
 * handler uses UserJsonMapper to build or update the user, its family account and its contracts,
 * then commits the user and makes it the default. When a specific listener is passed in, callbacks
 * go to it instead of the registered list; the loginInProgress and guestCreating flags track
 * pending requests.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.main.gcm.TablistoGcmActivity;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.model.user.UserContract;
import com.prirelix.tablisto.classes.model.user.listener.OnUserAuthenticationChangedListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserAuthenticator {

    /**
     * Registered listeners, kept free of duplicates by addListener; each notify method iterates
     * over a copy, so a listener may add or remove listeners inside its callback.
     */
    private final List<OnUserAuthenticationChangedListener> listeners = new ArrayList();
    protected final SharedPreferences preferences;
    final String noInternetMessage;
    final String serverMessage;
    /**
     * Stops createGuestAccount from queueing a second guest request; set before the request and
     * cleared first thing in handleGuestResponse.
     */
    public boolean guestCreating = false;
    /**
     * True from queueing a login request until handleLoginResponse runs, on either a result or a
     * cancellation.
     */
    public boolean loginInProgress = false;
    private final String appId;
    private String appVersion = "";
    private final boolean checkTermsAtLogin;
    /**
     * Sent as the "dt" parameter; updateDeviceToken stores "-" instead of an empty registration
     * id.
     */
    private String deviceToken;
    private final AccountManager session;
    private final String loginFailedTitle;
    private final UserJsonMapper userMapper;

    public UserAuthenticator(Context context, AccountManager session) {
        appId = context.getString(R.string.appID);
        updateDeviceToken(context);
        this.session = session;
        loginFailedTitle = context.getString(R.string.message_login_failed_title);
        serverMessage = context.getString(R.string.message_from_server);
        noInternetMessage = context.getString(R.string.message_http_failed_no_internet);
        appVersion = AppConfig.getVersionName();
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        checkTermsAtLogin = context.getResources().getBoolean(R.bool.option_check_terms_at_login);
        userMapper = new UserJsonMapper();
    }

    /**
     * Can be called again after construction to refresh the token used by later login and guest
     * requests.
     */
    public final void updateDeviceToken(Context context) {
        deviceToken = TablistoGcmActivity.getRegistrationId(context);
        if (deviceToken.isEmpty()) {
            deviceToken = "-";
        }
    }

    /**
     * Takes the local path when a stored user matches the account type, name and password. It
     * makes that user the default, sets it on the session and notifies listeners with device login
     * state 0, and then contacts the server only if the session has not tagged that uid. If the
     * user is unknown or the password differs, the result comes from sendLoginRequest. Since
     * sendLoginRequest returns true, this method also returns true; the real outcome reaches the
     * listeners later.
     */
    public final boolean login(String type, String userName, String password, boolean termsAccepted, boolean localUserswitch) {
        boolean res;
        User user = DatabaseManager.getHelper().getUserDao().findByAccount(type, userName);
        if (user != null && password.equals(user.getPassword())) {
            Object[] logArgs = {session.currentUser.getUid(), user.getUid()};
            // Computed before setCurrentUser, because the session holds this user afterwards and
            // the comparison would always match; the value is passed as both newSession and
            // restartSession.
            boolean userChanged = !user.equals(session.currentUser);
            DatabaseManager.getHelper().getUserDao().makeDefault(user);
            session.setCurrentUser(user);
            notifyAuthChanged(user, false, 0, userChanged, userChanged, null);
            // The server call is started but its return value is ignored, so a background refresh
            // that fails reports through listeners without affecting this local login.
            if (!session.isTagged(user.getUid()))
                sendLoginRequest(type, userName, password, true, null, termsAccepted, localUserswitch);
            res = true;
        } else if (user == null) {
            res = sendLoginRequest(type, userName, password, true, null, termsAccepted, localUserswitch);
        } else {
            res = sendLoginRequest(type, userName, password, true, null, termsAccepted, localUserswitch);
        }
        return res;
    }

    /**
     * @param updateSession  if false doesn't update current session
     */
    public final boolean sendLoginRequest(String type, String userName, String hashedSecret,
                                          boolean updateSession, OnUserAuthenticationChangedListener l, boolean termsAccepted, boolean localUserswitch) {
        ArrayMap requestParams = new ArrayMap();
        requestParams.put("u", userName);
        requestParams.put("p", hashedSecret);
        requestParams.put("rt", type);
        requestParams.put("dt", deviceToken);
        requestParams.put("v", appVersion);
        requestParams.put("appID", appId);
        requestParams.put("d", AppConfig.getAndroidId());
        requestParams.put("ln", Locale.getDefault().getLanguage());
        requestParams.put("c", Locale.getDefault().toString());
        requestParams.put("o", AppConfig.getDeviceDescription());
        requestParams.put("n", AppConfig.getModelDescription());
        // The "terms" key is left out entirely when the terms were not accepted, not sent as "0".
        if (termsAccepted)
            requestParams.put("terms", "1");
        // The request keeps the user name, secret and type, so the response handler can look the
        // same user up again in the local store.
        ServerRequest serverRequest = new ServerRequest(requestParams, userName, hashedSecret, AppConfig.configProperties.getProperty("url_api_exchange") + AppConfig.configProperties.getProperty("path_login"), 1, type);
        // Set before the task is queued, so the flag is already true if the task completes at
        // once.
        loginInProgress = true;
        TaskManager.getInstance().executeTask(new ApiRequestTask() {
            @Override
            protected final void onResult(ServerRequest result) {
                handleLoginResponse(result, updateSession, l, localUserswitch);
            }

            // A cancellation goes to the same handler as a result, so loginInProgress is cleared
            // and listeners still hear about the outcome.
            @Override
            protected final void onRequestCancelled(ServerRequest serverRequest) {
                onResult(serverRequest);
            }

        }, serverRequest);
        // Always true; success or failure is reported only through listeners.
        return true;
    }

    /**
     * Clears loginInProgress before any other step, so every exit path leaves the flag reset.
     */
    private void handleLoginResponse(ServerRequest serverRequest, boolean updateSession, OnUserAuthenticationChangedListener l, boolean localUserswitch) {
        loginInProgress = false;
        if (serverRequest == null) {
            // A null request goes to all registered listeners with -999, even when a specific
            // listener was passed.
            notifyAuthFailed(-999);
            return;
        }
        try {
            String status = serverRequest.jsonResponse.getString("status");
            JSONObject jsonMessage = serverRequest.jsonResponse.getJSONObject("message");
            User user = DatabaseManager.getHelper().getUserDao().findByAccount(serverRequest.requestSecret, serverRequest.userName);
            // A status other than "OK" or "ERROR" notifies nobody; only the flag reset above takes
            // effect.
            if ("OK".equals(status))
                handleLoginSuccess(serverRequest, jsonMessage, updateSession, user, l, localUserswitch);
            else if ("ERROR".equals(status))
                handleLoginError(serverRequest, jsonMessage, updateSession, user, l);
        } catch (JSONException e) {
            // Malformed JSON, including a missing "err_code" in the error branch, becomes HTTP
            // error -3 with no message. It goes to the given listener, or to all registered ones
            // when none was given.
            ACRA.getErrorReporter().handleSilentException(e);
            if (l == null) {
                notifyHttpError(-3, loginFailedTitle, null, true);
            } else {
                l.onUserAuthenticationHTTPRequestError(-3, loginFailedTitle, null, true);
            }
        } catch (Exception e) {
            // Any other failure, such as a SQLException while saving the user, reports -999 to
            // every registered listener and skips the given listener.
            ACRA.getErrorReporter().handleSilentException(e);
            notifyAuthFailed(-999);
        }
    }

    private void handleLoginSuccess(ServerRequest serverRequest, JSONObject jsonMessage, boolean updateSession, User user,
                                    OnUserAuthenticationChangedListener l, boolean localUserswitch) throws JSONException, SQLException {
        boolean createdUser = false;
        boolean fail = false;
        // With no stored user, the server's "id" is required; without it fail is set and the
        // method ends without notifying anyone.
        if (user == null) {
            if (jsonMessage == null || jsonMessage.getString("id") == null || jsonMessage.getString("id").isEmpty()) {
                fail = true;
            } else {
                // The current default local user, or a new one, becomes the base object, so
                // buildUser replaces its uid with the server id while keeping its other fields.
                User defaultUser = DatabaseManager.getHelper().getUserDao().findDefaultUser();
                if (defaultUser == null)
                    defaultUser = new User(2);
                // Read before buildUser overwrites the uid; this old id is needed to move local
                // documents and licenses over to the server id.
                String localID = defaultUser.getUid();
                user = UserJsonMapper.buildUser(jsonMessage, defaultUser, serverRequest.userName, serverRequest.userHash, serverRequest.requestSecret);
                user.setFirstSync(true);
                Object[] logArgs = {serverRequest.userName, user.getUid()};
                createdUser = true;

                if (localID != null && !"".equals(localID)) {
                    UserJsonMapper.migrateLocalData(localID, user);
                    DocumentInfoHelper.getInstance().moveMyDocuments(preferences, localID, user.getUid());
                }
            }
        } else if (!user.getPassword().equals(serverRequest.userHash)) {
            user.setPassword(serverRequest.userHash);
        }
        UserContract firstUserContract = null;
        boolean contractsChanged = false;
        if (!fail) {
            UserJsonMapper.syncFamilyAccount(jsonMessage, user);

            user = UserJsonMapper.applyUserJson(jsonMessage, user);
            UserJsonMapper.ContractSyncResult contractSyncResult = userMapper.syncContracts(jsonMessage, user);
            contractsChanged = contractSyncResult.contractsChanged;
            firstUserContract = contractSyncResult.firstContract;

            // On a local user switch during the user's first sync, the id is derived again from
            // the account type and user name before the commit.
            if (localUserswitch && user.isFirstSync()) {
                user.updateIdByAccountTypeAndUserName(user.getAccountType(), user.getUserName());
            }
            user.commit();

            // When the terms option is on and the server reports no agreement, the user is still
            // saved and made default, but it is not marked as authenticated and listeners get
            // failure code 1.
            boolean needsTermsAgreement = !user.getTermsAccepted() && checkTermsAtLogin;

            if (!needsTermsAgreement) {
                user.setIsAuthenticatedAtServer(session, true);
            }

            // A local switch or any contract insert, update or delete counts as a user change,
            // even when the session already holds an equal user.
            boolean userChanged = localUserswitch || contractsChanged || !user.equals(session.currentUser);

            DatabaseManager.getHelper().getUserDao().makeDefault(user);
            // With updateSession false, only the stored default changes; the session keeps its
            // current user and syncUser below will not reload licenses.
            if (updateSession)
                session.setCurrentUser(user);
            if (needsTermsAgreement) {
                notifyTermsNotAccepted(l);
            } else {
                // A contract is reported when the first contract in the reply is inactive, has an
                // end date, and either no expiry was reported before or its end date is later than
                // the last reported end date. If its end date is earlier than or equal to the last
                // reported one, null is passed instead.
                boolean expiredUserContractFound = firstUserContract != null && !firstUserContract.isActive() && firstUserContract.getEndDate() != null
                        && (user.getLastNotifiedExpiredContractEndDate() == null || firstUserContract.getEndDate().after(user.getLastNotifiedExpiredContractEndDate()));

                // Licenses are reloaded before listeners are notified, so listeners see the new
                // user's licenses.
                syncUser(user, userChanged, updateSession);
                if (l == null) {
                    // Device login state 1 marks a server-confirmed login; restartSession is true
                    // only for a newly created user or changed contracts.
                    notifyAuthChanged(user, createdUser, 1, userChanged, createdUser || contractsChanged, expiredUserContractFound ? firstUserContract : null);
                } else {
                    l.onUserAuthenticationChanged(user, createdUser, 1, userChanged, createdUser || contractsChanged, expiredUserContractFound ? firstUserContract : null);
                }
            }
        }
    }

    /**
     * Reloads licenses only when the user changed and the session was updated; either flag alone
     * does nothing.
     */
    private static void syncUser(User curUser, boolean userChanged, boolean updateSession) {
        if (userChanged && updateSession) {
            LicenseManager.getInstance().reload(curUser);
        }
    }

    private void notifyTermsNotAccepted(OnUserAuthenticationChangedListener l) {
        if (l == null) {
            // Code 1 tells listeners that the terms still need to be accepted.
            notifyAuthFailed(1);
        } else {
            l.onUserAuthenticationFailed(1);
        }
    }

    private void handleLoginError(ServerRequest serverRequest, JSONObject jsonMessage, boolean updateSession, User user, OnUserAuthenticationChangedListener l) throws JSONException {
        // A missing "err_code" throws here and ends up as HTTP error -3 in handleLoginResponse.
        int errorCode = jsonMessage.getInt("err_code");
        Object[] logArgs = {errorCode, serverRequest, session.loggingIn};
        switch (errorCode) {
            // Code 40 skips the message, but the logout check and the failure notification below
            // still run.
            case 40:
                break;
            default:
                // A message is shown only while the session marks a login as in progress; that
                // mark is cleared only when this request may update the session.
                if (session.loggingIn) {
                    if (updateSession) {
                        session.loggingIn = false;
                    }
                    // A missing, null or empty "err_mes", or one starting with "(YM)", gives the
                    // no-internet text with "[errorcode]" replaced by the code. Otherwise the code
                    // is put into the server text and the server's message is appended; for
                    // example, code 12 with "Bad password" gives the server text with 12 in place,
                    // followed by "Bad password".
                    String errorMessage = !jsonMessage.has("err_mes") || jsonMessage.isNull("err_mes")
                            || "".equals(jsonMessage.getString("err_mes")) || jsonMessage.getString("err_mes").startsWith("(YM)")
                            ? noInternetMessage.replace("[errorcode]", String.valueOf(errorCode))
                            : serverMessage.replace("[errorcode]", String.valueOf(errorCode)) + jsonMessage.getString("err_mes");
                    if (l == null) {
                        notifyHttpError(errorCode, loginFailedTitle, errorMessage, true);
                    } else {
                        l.onUserAuthenticationHTTPRequestError(errorCode, loginFailedTitle, errorMessage, true);
                    }
                }
                break;
        }
        // Signs the user out for codes of 10 or more except 90, but only when the user is stored,
        // is the current uid, is not a guest, and the session may be updated. Listeners then
        // receive a logged-out change (state 2) before the failure code.
        if (errorCode >= 10 && errorCode != 90 && user != null && TextUtils.equals(AccountManager.getUid(), user.getUid())
                && !user.isGuestUser() && updateSession) {
            logout(user, false);
        }
        if (l == null) {
            notifyAuthFailed(errorCode);
        } else {
            l.onUserAuthenticationFailed(errorCode);
        }
    }

    /**
     * No user name or secret is sent; the "n" parameter joins the device model and the Android id.
     */
    public final void createGuestAccount(boolean update) {
        if (!guestCreating) {
            guestCreating = true;
            ArrayMap requestParams = new ArrayMap();
            requestParams.put("dt", deviceToken);
            requestParams.put("v", appVersion);
            requestParams.put("appID", appId);
            requestParams.put("d", AppConfig.getAndroidId());
            requestParams.put("ln", Locale.getDefault().getLanguage());
            requestParams.put("c", Locale.getDefault().toString());
            requestParams.put("o", AppConfig.getDeviceDescription());
            requestParams.put("n", "" + Build.MODEL + " - " + AppConfig.getAndroidId());
            ServerRequest serverRequest = new ServerRequest(requestParams, "", "", AppConfig.configProperties.getProperty("url_api_exchange") + AppConfig.configProperties.getProperty("path_create_guest"), 60, "");
            TaskManager.getInstance().executeTask(new ApiRequestTask() {
                @Override
                protected final void onResult(ServerRequest result) {
                    handleGuestResponse(result);
                }

                @Override
                protected final void onRequestCancelled(ServerRequest serverRequest) {
                    onResult(serverRequest);
                }

            }, serverRequest);
        }
    }

    /**
     * Clearing guestCreating first allows a new guest request from here on, including the delayed
     * retry below.
     */
    final void handleGuestResponse(ServerRequest serverRequest) {
        guestCreating = false;
        if (serverRequest != null) {
            try {
                String status = serverRequest.jsonResponse.getString("status");
                JSONObject jsonMessage = serverRequest.jsonResponse.getJSONObject("message");
                if ("OK".equals(status)
                        && jsonMessage.getString("id") != null && !jsonMessage.getString("id").isEmpty()) {
                    // The guest record is saved as default with password "guest" and then signed
                    // in through the normal login path using the same account type, name and
                    // password.
                    User user = new User(2);
                    user.setUid(jsonMessage.getString("id"));
                    user.setUserName(AppConfig.getAndroidId());
                    user.setPassword("guest");
                    user.setType(1);

                    DatabaseManager.getHelper().getUserDao().makeDefault(user);
                    login(user.getAccountType(), user.getUserName(), user.getPassword(), false, false);
                } else {
                    new StringBuilder(" createGuestAccount finished with error ").append(status)
                            .append(". ").append(serverRequest).append("Retrying later");
                    // Reported with isLoginError false and no message, unlike login failures.
                    notifyHttpError(-4, loginFailedTitle, null, false);
                    // The uid is captured now so the retry after 60000 ms runs only if no other
                    // user signed in meanwhile and the current user is still not a guest. new
                    // Handler() binds to the looper of the thread running this callback.
                    final String uid = AccountManager.getUid();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            if (TextUtils.equals(uid, AccountManager.getUid()) && !AccountManager.isGuestUser())
                                createGuestAccount(true);
                        }
                    }, 60000);
                }
            } catch (JSONException e) {
                // A JSON error is only reported and schedules no retry; a null request is ignored
                // the same way.
                ACRA.getErrorReporter().handleSilentException(e);
            }
        }
    }

    /**
     * With switched false, this is a full logout: the password is cleared unless fingerprint login
     * is used, fingerprint passwords are cleared for all stored users, and listeners get state 2.
     * A switch keeps the credentials and stays silent.
     */
    public final void logout(User user, boolean switched) {
        user.setDefaultUser(false);
        if (!switched) {
            if (!user.useFingerprint()) {
                user.setPassword("");
            }
            DatabaseManager.getHelper().getUserDao().clearFingerprintPasswords();
        }
        user.setIsAuthenticatedAtServer(session, false);
        try {
            // A failed commit is ignored; the session is still replaced and the server logout
            // still goes out.
            user.commit();
        } catch (SQLException e) {
        }
        sendLogoutRequest(user);
        // The session falls back to a new User(1), and its licenses are always reloaded.
        session.setCurrentUser(new User(1));
        syncUser(session.currentUser, true, true);
        if (!switched) {
            notifyAuthChanged(user, false, 2, true, true, null);
        }
    }

    /**
     * Sends the request and moves on; the result and any cancellation are ignored.
     */
    private void sendLogoutRequest(User user) {
        ArrayMap requestParams = new ArrayMap();
        requestParams.put("d", AppConfig.getAndroidId());
        requestParams.put("appID", appId);
        ServerRequest serverRequest = new ServerRequest(requestParams, user.getUserName(), user.getPassword(), AppConfig.configProperties.getProperty("url_api_exchange") + AppConfig.configProperties.getProperty("path_logout"), 60, user.getAccountType());
        TaskManager.getInstance().executeTask(new ApiRequestTask() {
            @Override
            protected final void onResult(ServerRequest result) {
            }

            @Override
            protected final void onRequestCancelled(ServerRequest serverRequest) {
            }

        }, serverRequest);
    }

    public final void addListener(OnUserAuthenticationChangedListener l) {
        if (!listeners.contains(l))
            listeners.add(l);
    }

    public final void removeListener(OnUserAuthenticationChangedListener l) {
        listeners.remove(l);
    }

    private void notifyHttpError(int errCode, String title, String message, boolean isLoginError) {
        Iterator listener = (new ArrayList(listeners)).iterator();
        while (listener.hasNext()) {
            OnUserAuthenticationChangedListener authChangedListener = (OnUserAuthenticationChangedListener) listener.next();
            authChangedListener.onUserAuthenticationHTTPRequestError(errCode, title, message, isLoginError);
        }
    }

    private void notifyAuthFailed(int errCode) {
        Iterator listener = (new ArrayList(listeners)).iterator();
        while (listener.hasNext()) {
            OnUserAuthenticationChangedListener authChangedListener = (OnUserAuthenticationChangedListener) listener.next();
            authChangedListener.onUserAuthenticationFailed(errCode);
        }
    }

    private void notifyAuthChanged(User user, boolean newUser, int deviceLoginState, boolean newSession,
                                   boolean restartSession, UserContract expiredActiveUserContract) {
        ArrayList listenerList = new ArrayList(listeners);
        Iterator listenerIterator = listenerList.iterator();
        while (listenerIterator.hasNext()) {
            OnUserAuthenticationChangedListener listener = (OnUserAuthenticationChangedListener) listenerIterator.next();
            listener.onUserAuthenticationChanged(user, newUser, deviceLoginState, newSession, restartSession, expiredActiveUserContract);
        }
    }
}
