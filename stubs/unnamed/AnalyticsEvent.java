// Stand-in for Google Analytics' HitBuilders (Google Play services). Play services is a host program
// on the phone that can't be had here; this lets the app's code run. The builders make the hit's
// parameter map as Analytics does.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsEvent
{
    public static final class EventBuilder
    {
        private final Map<String, String> hit = new HashMap<String, String>();

        public EventBuilder()
        {
            hit.put("&t", "event");
        }

        public EventBuilder category(String category)
        {
            hit.put("&ec", category);
            return this;
        }

        public EventBuilder action(String action)
        {
            hit.put("&ea", action);
            return this;
        }

        public EventBuilder label(String label)
        {
            hit.put("&el", label);
            return this;
        }

        public Map<String, String> build()
        {
            return new HashMap<String, String>(hit);
        }
    }

    public static final class ViewBuilder
    {
        public Map<String, String> build()
        {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
