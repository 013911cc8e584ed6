// Stand-in for the Facebook SDK's AccessTokenTracker. Facebook is a sign-in service that can't be
// had here; this lets the app's code run. As the SDK's tracker, it tracks from its creation on and
// reports what AccessToken sends on the local broadcasts: a changed or a refreshed current token.
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.AccessToken;

public abstract class TokenChangeTracker
{
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            onTokenChanged((AccessToken) intent.getSerializableExtra("old"), (AccessToken) intent.getSerializableExtra("new"));
        }
    };

    public TokenChangeTracker()
    {
        LocalBroadcastManager.getInstance(FacebookInitializer.context).registerReceiver(receiver, new IntentFilter(AccessToken.CHANGED));
    }

    protected abstract void onTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    /** Stops tracking. */
    public void b()
    {
        LocalBroadcastManager.getInstance(FacebookInitializer.context).unregisterReceiver(receiver);
    }
}
