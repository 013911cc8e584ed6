/*
 * Links the app user's Facebook session with the app's exchange server and reports progress
 * through a FacebookSessionListener. syncFriendsToken fetches a token stored on the server;
 * failing that it uses the token from AccessToken.a(), or it starts a login. Each route ends in
 * onSessionChanged, which compares permissions, saves or removes the server copy of the token, and
 * updates the shared pending and connected flags. Token changes seen by the TokenChangeTracker
 * enter the same method. Server calls go through ApiClientYmExchange with the user's login hash
 * and uid, and answer through TokenCallback.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.facebook.share.model.AppInviteContent;
import com.prirelix.tablisto.classes.connect.ApiClientYmExchange;
import com.prirelix.tablisto.classes.connect.response.YMResponseWithMessage;
import com.prirelix.tablisto.classes.model.user.User;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class FacebookFriendsManager
{
    /**
     * Raw list requested at login and attached to every token built in storeAccessToken.
     */
    private final List permissions = Arrays.asList(new String[]{"user_friends", "public_profile"});
    /**
     * No-op listener; setListener substitutes it for null, so listener calls need no null checks.
     */
    private final FacebookSessionListener emptyListener = new FacebookSessionListener()
    {
        @Override
        public final void onLoading()
        {
        }

        @Override
        public final void onPermissionsDenied()
        {
        }

        @Override
        public final void onError()
        {
        }

        @Override
        public final void onIdle()
        {
        }
    };

    private final String appId;
    private final Activity activity;
    /**
     * Registered with LoginController together with the login callback in logIn.
     */
    private final ResultHandler callbackManager = new DefaultResultHandler();
    private final String inviteTitle;
    /**
     * Forwards every token change to onSessionChanged, the same path that logins and stored tokens
     * take.
     */
    public final TokenChangeTracker tokenTracker;
    public FacebookSessionListener listener = emptyListener;
    /**
     * Set while a token sync, login or invite is running. It is cleared in onSessionChanged, in
     * restoreSession and in the error branch of onTokenResolved.
     */
    public boolean pending;
    /**
     * Once true, syncFriendsToken does nothing, and onInviteStarted starts a login.
     */
    public boolean connected;

    public FacebookFriendsManager(final Activity activity)
    {
        this.activity = activity;
        inviteTitle = activity.getString(R.string.friends_invite);
        appId = activity.getResources().getString(R.string.facebook_app_id);
        tokenTracker = new TokenChangeTracker()
        {
            @Override
            protected final void onTokenChanged(final AccessToken oldAccessToken, final AccessToken currentAccessToken)
            {
                onSessionChanged(oldAccessToken, currentAccessToken);
            }
        };
    }

    public final void setListener(final FacebookSessionListener listener)
    {
        this.listener = listener != null ? listener : this.emptyListener;
    }

    /**
     * Skipped when already connected. Otherwise it marks pending, signals onLoading and asks the
     * server for a stored token. doConnect decides whether a login may be started when no token
     * turns up.
     */
    public final void syncFriendsToken(final boolean doConnect)
    {
        if(! this.connected)
        {
            this.pending = true;
            this.listener.onLoading();

            fetchFacebookToken(new TokenCallback()
            {
                @Override
                public final void onResult(final boolean success, final YMResponseWithMessage response)
                {
                    // A failed call, or a success without a message, counts as no token. Because
                    // of the short-circuit, the response is read only when success is true; a
                    // failure arrives with a null response.
                    final String fbToken = (!success || response.getMessage() == null) ? null : response.getMessage().getToken();
                    onTokenResolved(fbToken, doConnect);
                }
            });
        }
    }

    /**
     * Tries the options in order: the server token, then the stored token's d value when c() is
     * false, then a login if doConnect is set. If none applies, it clears pending and reports
     * onError.
     */
    final void onTokenResolved(final String fbToken, final boolean doConnect)
    {
        final AccessToken storedToken = AccessToken.a();
        if (fbToken != null)
        {
            storeAccessToken(fbToken);
        }
        else if (storedToken != null && !storedToken.c())
        {
            storeAccessToken(storedToken.d);
        }
        else if (doConnect)
        {
            logIn();
        }
        else
        {
            this.pending = false;
            this.listener.onError();
        }
    }

    /**
     * Each login outcome enters onSessionChanged with a null old token. Success passes
     * AccessToken.a(); cancel and error pass null, which leads to the branch that removes the
     * server token.
     */
    private void logIn()
    {
        final LoginController loginManager = LoginController.getInstance();
        final LoginResultCallback loginCallback = new LoginResultCallback<LoginOutcome>()
        {
            @Override
            public final void onSuccess()
            {
                notifySessionChanged();
            }

            private void notifySessionChanged()
            {
                onSessionChanged(null, AccessToken.a());
            }

            @Override
            public final void onCancel() {
                onSessionChanged((AccessToken) null, (AccessToken) null);
            }

            @Override
            public final void onError() {
                onSessionChanged((AccessToken) null, (AccessToken) null);
            }
        };
        loginManager.registerCallback(this.callbackManager, loginCallback);
        loginManager.logInWithPermissions(this.activity, this.permissions);
    }

    /**
     * Builds a token for this app id and the permission list. The user id comes from Profile.a(),
     * or is "n/a" when that is null. The token is passed to AccessToken.a(token) and reported as a
     * new session with no old token.
     */
    private void storeAccessToken(final String token)
    {
        final String userId = Profile.a() != null ? Profile.a().a : "n/a";
        final AccessToken accessToken = new AccessToken(token, this.appId, userId, this.permissions, null, null, null, null);
        AccessToken.a(accessToken);

        onSessionChanged(null, accessToken);
    }

    /**
     * Logs in only when already connected; otherwise pending stays set until something else clears
     * it.
     */
    public final void onInviteStarted()
    {
        this.pending = true;
        this.listener.onLoading();
        if(this.connected)
        {
            logIn();
        }
    }

    /**
     * Returns false when there is no token or c() is true; otherwise it checks the token's b set
     * for "user_friends".
     */
    public static boolean hasFriendsPermission()
    {
        final AccessToken currentAccessToken = AccessToken.a();
        if (currentAccessToken == null || currentAccessToken.c())
        {
            return false;
        }
        final Set<String> permissions = currentAccessToken.b;
        return permissions.contains("user_friends");
    }

    public static boolean isLoggedIn()
    {
        final AccessToken accessToken = AccessToken.a();
        return (accessToken != null && !accessToken.c());
    }

    /**
     * Sends a DELETE to /me/permissions/ with an empty callback, then logs out through
     * LoginController. Nothing happens when AccessToken.a() is null.
     */
    public final void logOut()
    {
        if(AccessToken.a() != null)
        {
            new GraphRequest(AccessToken.a(), "/me/permissions/", null, RequestMethod.DELETE, new GraphRequest.Callback() {
                @Override
                public final void a(final GraphResult response) {
                }
            }).a();

            LoginController.getInstance();
            LoginController.logOut();
        }
    }

    /**
     * With a token that has a d value, it saves d on the server and sets the flags when the call
     * answers, whatever the outcome. With a token but no d value, it sets them at once. Without a
     * token, it clears pending, then either removes the server copy and signals idle, or marks
     * connected if AccessToken.a() still yields a token with c() false.
     */
    private void restoreSession(final AccessToken currentAccessToken)
    {
        if (currentAccessToken != null)
        {
            if(currentAccessToken.d != null) // store the access token on the server
            {
                saveFacebookToken(currentAccessToken.d, new TokenCallback()
                {
                    @Override
                    public final void onResult(final boolean success, final YMResponseWithMessage response)
                    {
                        pending = false;
                        connected = true;
                        listener.onError();
                    }
                });
            }
            else
            {
                pending = false;
                connected = true;
                listener.onError();
            }
        }
        else
        {
            pending = false;

            final AccessToken currentAccessToken2 = AccessToken.a();
            if (currentAccessToken2 == null || currentAccessToken2.c())
            {
                removeFacebookToken(new TokenCallback() {
                    @Override
                    public final void onResult(final boolean success, final YMResponseWithMessage response) {
                    }
                });
                listener.onIdle();
            }
            else
            {
                connected = true;
                listener.onError();
            }
        }
    }

    /**
     * True when both sets have the same size and every element of set1 is in set2. For example,
     * {a,b} and {b,a} give true, while {a} and {a,b} fail on size. A null set throws.
     */
    private static boolean setsEqual(final Set<String> set1, final Set<String> set2)
    {
        if(set1.size() == set2.size())
        {
            for (String s : set1)
            {
                if (!set2.contains(s)) return false;
            }
            return true;
        }
        return false;
    }

    /**
     * There are three cases. With both tokens, differing b sets report onPermissionsDenied and
     * equal sets go to restoreSession. With only a new token, AccessToken.b() is called and the
     * flags are left unchanged; storeAccessToken and a successful login take this path. With no
     * new token, it reports onError and removes the server copy, and that call's callback resets
     * pending and connected and signals idle, whether or not it succeeded.
     */
    final void onSessionChanged(final AccessToken oldAccessToken, final AccessToken currentAccessToken)
    {
        if (oldAccessToken != null && currentAccessToken != null)
        {
            // compare the permissions granted to both tokens
            pending = false;
            if(!setsEqual(oldAccessToken.b, currentAccessToken.b))
            {
                currentAccessToken.c.size();
                listener.onPermissionsDenied();
            }
            else
            {
                restoreSession(currentAccessToken);
            }
        }
        else
        {
            if(currentAccessToken != null)
            {
                AccessToken.b();
            }
            else
            {
                pending = false;

                listener.onError();
                removeFacebookToken(new TokenCallback() {
                    @Override
                    public final void onResult(final boolean success, final YMResponseWithMessage response) {
                        pending = false;
                        connected = false;
                        listener.onIdle();
                    }
                });
            }
        }
    }

    /**
     * Shows the invite dialog for facebook_app_url when InviteDialog.canShow() allows it;
     * otherwise shows the friends_facebook_invite_error toast.
     */
    public final void openInviteDialog()
    {
        final Bundle parameters = new Bundle();
        parameters.putString("message", inviteTitle);

        final String url = activity.getResources().getString(R.string.facebook_app_url);
        if (InviteDialog.canShow())
        {
            final AppInviteContent.Builder builder = new AppInviteContent.Builder();
            builder.a = url;
            AppInviteContent content = builder.a();
            InviteDialog.show(activity, content);
        }
        else
        {
            ManualLauncher.showToast(activity, R.string.friends_facebook_invite_error);
        }
    }

    /**
     * Progress callbacks: onLoading starts a sync or invite, and the others end it in the states
     * set by onSessionChanged, restoreSession and onTokenResolved.
     */
    public interface FacebookSessionListener
    {
        void onPermissionsDenied();
        void onError();
        void onLoading();
        void onIdle();
    }

    /**
     * success mirrors isSuccessStatus when a reply is delivered; on a Retrofit failure it is false
     * with a null response.
     */
    interface TokenCallback
    {
        void onResult(final boolean success, final YMResponseWithMessage response);
    }

    /**
     * Needs AccountManager.getUser to return a user; the response body is cast to
     * YMResponseWithMessage before the callback is invoked.
     */
    private void fetchFacebookToken(final TokenCallback callback)
    {
        final User user = AccountManager.getUser(activity);
        final ApiClientYmExchange.ApiClientInterface client = ApiClientYmExchange.getApiClient(activity);
        client.getFacebookToken(user.getLoginHash(), user.getUid(), new Callback() {
            @Override
            public final void success(final Object o, final Response response) {
                handleResponse((YMResponseWithMessage)o);
            }

            private void handleResponse(final YMResponseWithMessage response) {
                callback.onResult(response.isSuccessStatus(), response);
            }

            @Override
            public final void failure(RetrofitError retrofitError) {
                callback.onResult(false, null);
            }
        });
    }

    /**
     * Same pattern as fetchFacebookToken, asking the server to drop its stored token.
     */
    private void removeFacebookToken(final TokenCallback callback)
    {
        final User user = AccountManager.getUser(activity);
        final ApiClientYmExchange.ApiClientInterface client = ApiClientYmExchange.getApiClient(activity);
        client.removeFacebookToken(user.getLoginHash(), user.getUid(), new Callback() {
            @Override
            public final void success(final Object o, final Response response) {
                handleResponse((YMResponseWithMessage)o);
            }

            private void handleResponse(final YMResponseWithMessage response) {
                callback.onResult(response.isSuccessStatus(), response);
            }

            @Override
            public final void failure(RetrofitError retrofitError) {
                callback.onResult(false, null);
            }
        });
    }

    /**
     * Same pattern, sending the token to be stored along with the login hash and uid.
     */
    private void saveFacebookToken(final String token, final TokenCallback callback)
    {
        final User user = AccountManager.getUser(activity);
        final ApiClientYmExchange.ApiClientInterface client = ApiClientYmExchange.getApiClient(activity);
        client.saveFacebookToken(token, user.getLoginHash(), user.getUid(), new Callback() {
            @Override
            public final void success(final Object o, final Response response) {
                handleResponse((YMResponseWithMessage)o);
            }

            private void handleResponse(final YMResponseWithMessage response) {
                callback.onResult(response.isSuccessStatus(), response);
            }

            @Override
            public final void failure(RetrofitError retrofitError) {
                callback.onResult(false, null);
            }
        });
    }
}
