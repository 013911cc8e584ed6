// Stand-in for the Facebook SDK's LoginManager. Facebook is a sign-in service that can't be had
// here; this lets the app's code run. A login can't reach Facebook, so it ends at once with an error.
package unnamed;

import android.app.Activity;

import com.facebook.AccessToken;

import java.util.Collection;

public final class LoginController
{
    private static LoginController instance;

    private LoginResultCallback<LoginOutcome> callback;

    public static synchronized LoginController getInstance()
    {
        if (instance == null)
        {
            instance = new LoginController();
        }
        return instance;
    }

    public void registerCallback(ResultHandler callbackManager, LoginResultCallback<LoginOutcome> callback)
    {
        this.callback = callback;
    }

    public void logInWithPermissions(Activity activity, Collection<String> permissions)
    {
        if (callback != null)
        {
            callback.onError();
        }
    }

    public static void logOut()
    {
        AccessToken.a(null);
    }
}
