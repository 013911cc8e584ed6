// Stand-in for App Indexing's AndroidAppUri (Google Play services). Play services is a host program
// on the phone that can't be had here; this lets the app's code run. It parses an android-app
// referrer for real: android-app://<package>/<scheme>/<host>/<path>?<query>#<fragment>.
package unnamed;

import android.net.Uri;

import java.util.List;

public final class ReferrerInfo
{
    public final Uri referrerUri;

    private ReferrerInfo(Uri referrerUri)
    {
        this.referrerUri = referrerUri;
    }

    public static ReferrerInfo parse(Uri uri)
    {
        return new ReferrerInfo(uri);
    }

    /** The deep link the referrer carries in its path, or null when it names none. */
    public Uri getUri()
    {
        List<String> segments = referrerUri.getPathSegments();
        if (segments.isEmpty())
        {
            return null;
        }
        Uri.Builder builder = new Uri.Builder().scheme(segments.get(0));
        if (segments.size() > 1)
        {
            builder.authority(segments.get(1));
            for (int i = 2; i < segments.size(); i++)
            {
                builder.appendPath(segments.get(i));
            }
        }
        builder.encodedQuery(referrerUri.getEncodedQuery());
        builder.encodedFragment(referrerUri.getEncodedFragment());
        return builder.build();
    }
}
