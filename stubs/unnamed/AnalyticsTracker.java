// Stand-in for Google Analytics' Tracker (Google Play services). Play services is a host program on
// the phone that can't be had here; this lets the app's code run. It keeps the values set on it and
// sends no hit anywhere.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTracker
{
    private final Map<String, String> values = new HashMap<String, String>();

    public void set(String key, String value)
    {
        values.put(key, value);
    }

    public void send(Map<String, String> hit)
    {
    }
}
