/*
 * Application entry point that starts crash reporting first, with reports sent through
 * HockeyAppCrashSender. It then initializes Facebook only when an app id is configured, and it
 * also obtains the database manager. A single analytics tracker is created lazily on first
 * request.
 */
package com.prirelix.tablisto.classes.main;

import android.text.TextUtils;

import com.prirelix.tablisto.classes.database.DatabaseManager;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import unnamed.AnalyticsTracker;
import unnamed.AppInjector;
import unnamed.R;
import unnamed.FacebookInitializer;
import unnamed.HockeyAppCrashSender;
import android.support.annotation.Keep;

@Keep
@ReportsCrashes
public class RootApplication extends RootApplicationDi {

    private AnalyticsTracker analyticsTracker;

    @Override
    public void onCreate() {
        // ACRA is set up before super.onCreate, so a crash while RootApplicationDi builds the
        // injection component is reported as well.
        ACRA.init(this);
        ACRA.getErrorReporter().setReportSender(new HockeyAppCrashSender());
        super.onCreate();
        // An empty facebook_app_id resource skips the Facebook setup.
        if (!TextUtils.isEmpty(getResources().getString(R.string.facebook_app_id))) {
            FacebookInitializer.initialize(getApplicationContext());
        }
        DatabaseManager.getInstance(this);
    }

    /**
     * Synchronized, so concurrent first calls create only one tracker from the injector component.
     */
    public final synchronized AnalyticsTracker getAnalyticsTracker() {
        if (analyticsTracker == null) {
            analyticsTracker = AppInjector.getComponent(this).provide(R.xml.analytics_tracker);
        }
        return analyticsTracker;
    }
}
