// Stand-in for the Facebook SDK's AppInviteDialog. Facebook is a sign-in service that can't be had
// here; this lets the app's code run. Without the Facebook app the dialog can't show.
package unnamed;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

public final class InviteDialog
{
    public static boolean canShow()
    {
        return false;
    }

    public static void show(Activity activity, AppInviteContent content)
    {
    }
}
