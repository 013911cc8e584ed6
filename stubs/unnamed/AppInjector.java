// Stand-in for Google Analytics' GoogleAnalytics entry point (Google Play services). Play services
// is a host program on the phone that can't be had here; this lets the app's code run. Trackers it
// hands out send nothing, and no activity reports are made.
package unnamed;

import android.app.Application;
import android.content.Context;

public final class AppInjector
{
    private static AppInjector instance;

    public static synchronized AppInjector getComponent(Context context)
    {
        if (instance == null)
        {
            instance = new AppInjector();
        }
        return instance;
    }

    /** A tracker for the given tracker configuration (an xml resource). */
    public AnalyticsTracker provide(int configResId)
    {
        return new AnalyticsTracker();
    }

    /** Automatic activity reports: none without Play services. */
    public void inject(Application application)
    {
    }
}
