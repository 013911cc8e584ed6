// Stand-in for the Facebook SDK's initialisation (FacebookSdk.sdkInitialize). Facebook is a sign-in
// service that can't be had here; this lets the app's code run and, as the SDK, keeps the
// application context (for the token-change broadcasts) and sets nothing else up.
package unnamed;

import android.content.Context;

public final class FacebookInitializer
{
    public static Context context;

    public static void initialize(Context context)
    {
        FacebookInitializer.context = context;
    }
}
