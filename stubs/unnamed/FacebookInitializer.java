// Stand-in for the Facebook SDK's initialisation (FacebookSdk.sdkInitialize). Facebook is a sign-in
// service that can't be had here; this lets the app's code run and sets nothing up.
package unnamed;

import android.content.Context;

public final class FacebookInitializer
{
    public static void initialize(Context context)
    {
    }
}
