// Stand-in for Google Cloud Messaging (GoogleCloudMessaging) of Google Play services. Play services
// is a host program on the phone that can't be had here; this lets the app's code run: registration
// fails as it does without Play services, and incoming messages are typed as GCM types them.
package unnamed;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public final class GcmHelper
{
    private static GcmHelper instance;

    public static synchronized GcmHelper getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new GcmHelper();
        }
        return instance;
    }

    public String register(String senderId) throws IOException
    {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }

    /** "gcm" for a message received from GCM unless it names another type; null for other intents. */
    public static String getMessageType(Intent intent)
    {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
        {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : "gcm";
    }
}
