// Stand-in for the Facebook SDK's CallbackManager. Facebook is a sign-in service that can't be had
// here; this lets the app's code run.
package unnamed;

import android.content.Intent;

public interface ResultHandler
{
    boolean handleResult(int requestCode, int resultCode, Intent data);
}
