// Stand-in for the Facebook SDK's AccessTokenTracker. Facebook is a sign-in service that can't be
// had here; this lets the app's code run. The token never changes on Facebook's side, so it never
// reports a change.
package unnamed;

import com.facebook.AccessToken;

public abstract class TokenChangeTracker
{
    protected abstract void onTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    /** Stops tracking. */
    public void b()
    {
    }
}
