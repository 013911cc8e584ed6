// Stand-in for Google Play services' availability check (GooglePlayServicesUtil). Play services
// is a host program on the phone that can't be had here; this lets the app's code run and always
// answers that the services are missing.
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class AppStateChecker
{
    /** ConnectionResult.SERVICE_MISSING */
    private static final int SERVICE_MISSING = 1;

    public static int getStatus(Context context)
    {
        return SERVICE_MISSING;
    }

    public static int getState(Context context)
    {
        return getStatus(context);
    }

    /** As Play services: missing, outdated, disabled or invalid services can be mended by the user. */
    public static boolean isUserRecoverableError(int status)
    {
        return status == 1 || status == 2 || status == 3 || status == 9;
    }

    public static Dialog getErrorDialog(int status, Activity activity)
    {
        return new AlertDialog.Builder(activity)
                .setMessage("This app won't run all its parts without Google Play services, which are missing from your phone.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
