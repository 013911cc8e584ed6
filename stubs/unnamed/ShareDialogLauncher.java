// Stand-in for the Facebook SDK's ShareDialog. Facebook is a sign-in service that can't be had here;
// this lets the app's code run. Without Facebook the dialog can't show, so nothing is shared.
package unnamed;

import android.app.Activity;

import com.facebook.share.model.ShareLinkContent;

public final class ShareDialogLauncher
{
    public static void show(Activity activity, ShareLinkContent content)
    {
    }
}
