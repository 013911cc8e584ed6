// Stand-in for the Facebook SDK's CallbackManager implementation. Facebook is a sign-in service that
// can't be had here; this lets the app's code run. No Facebook screen is ever started, so no result
// is ever its own.
package unnamed;

import android.content.Intent;

public final class DefaultResultHandler implements ResultHandler
{
    @Override
    public boolean handleResult(int requestCode, int resultCode, Intent data)
    {
        return false;
    }
}
