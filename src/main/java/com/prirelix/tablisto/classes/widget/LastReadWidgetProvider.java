/*
 * Drives the last-read home-screen widget: onUpdate builds each widget's layout, binds its
 * collection view to LastReadGridWidgetService and installs a broadcast template for item taps.
 * onReceive routes two actions. An item-click broadcast opens the tapped license in
 * TablistoMenuActivity. An update broadcast re-queries the recent licenses and notifies every
 * widget's collection view when no user exists or when the list differs from the static cache.
 * super.onReceive runs afterwards, so update broadcasts still reach onUpdate.
 */
package com.prirelix.tablisto.classes.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.main.TablistoMenuActivity;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.reader.document.OpenDocumentRef;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.ClassInstanceFactory;
import unnamed.LicenseManager2;
import unnamed.R;

public class LastReadWidgetProvider extends AppWidgetProvider
{
    /**
     * Static, so all widget instances share it; it holds the last list that triggered a
     * notification only while the process lives.
     */
    private static List<License> cachedLicenses = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // This is the action set on the template in onUpdate; the license uid arrives in the
        // fill-in extra from the grid factory.
        if(intent.getAction().equals("com.prirelix.tablisto.classes.BROADCAST_WIDGET_ITEM_CLICKED"))
        {
            openLicense(context, intent.getStringExtra("com.prirelix.tablisto.classes.LICENSE_UID"));

        }
        else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
        {
            refreshWidgets(context);
        }
        // Runs for every action, so AppWidgetProvider still dispatches update broadcasts to
        // onUpdate after refreshWidgets.
        super.onReceive(context, intent);
    }

    private static void refreshWidgets(Context context)
    {
        User active = DatabaseManager.getHelper().getUserDao().findDefaultUser();
        String userUid = null;
        if(active != null)
        {
            userUid = active.getUid();
        }

        List<License> queriedLicenses = LastReadGridWidgetService.queryLicenses(context, userUid);

        // A missing user always notifies, so widgets are cleared even if the cache still holds an
        // earlier list; otherwise views are refreshed only when LicenseManager2.sameLicenses
        // reports a difference.
        if(userUid == null || !LicenseManager2.sameLicenses(cachedLicenses, queriedLicenses))
        {
            cachedLicenses = queriedLicenses;

            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] ids = manager.getAppWidgetIds(new ComponentName(context.getPackageName(), LastReadWidgetProvider.class.getName()));
            // Each widget's factory then runs onDataSetChanged and reloads its own data; the list
            // queried here serves only the comparison.
            manager.notifyAppWidgetViewDataChanged(ids, R.id.stack_view);
        }
    }

    /**
     * Call to view an item in the preview list
     */
    private static void openLicense(Context context, String licenseUid)
    {
        if(licenseUid != null)
        {
            License license = null;
            try
            {
                license = DatabaseManager.getHelper().getLicenseDao().queryForId(licenseUid);
            }
            catch(SQLException e)
            {
            }

            if(license == null)
            {
            }
            else
            {
                OpenDocumentRef ref = new OpenDocumentRef(license, 0);
                Intent intent = ClassInstanceFactory.createIntent(context, TablistoMenuActivity.class);

		if (ref.license != null) intent.putExtra("extra_opendocref", ref);
                // NEW_TASK is needed to start an activity from a receiver context;
                // REORDER_TO_FRONT brings an existing instance forward, and SINGLE_TOP delivers to
                // it instead of creating another when it is on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(intent);
            }
        }
    }

    @Override
    public void onUpdate(Context appWidgetManagerContext, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        for (int appWidgetId : appWidgetIds)
        {
            Intent intent = new Intent(appWidgetManagerContext, TablistoMenuActivity.class);
            intent.putExtra("appWidgetId", appWidgetId);
            // Using the widget id as request code gives each widget its own PendingIntent rather
            // than one shared by all widgets.
            PendingIntent intent2 = PendingIntent.getActivity(appWidgetManagerContext, appWidgetId, intent, 0);
            RemoteViews remoteViews = new RemoteViews(appWidgetManagerContext.getPackageName(), R.layout.widget_last_read);

            remoteViews.setOnClickPendingIntent(R.id.icon, intent2);
            // The empty view is shown whenever the factory's getCount returns 0, for example when
            // there is no default user.
            remoteViews.setEmptyView(R.id.stack_view, R.id.empty_view);

            Intent gridIntent = new Intent(appWidgetManagerContext, LastReadGridWidgetService.class);
            gridIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The data URI keeps the intents of different widgets apart
            gridIntent.setData(Uri.parse(gridIntent.toUri(Intent.URI_INTENT_SCHEME)));
            remoteViews.setRemoteAdapter(appWidgetId, R.id.stack_view, gridIntent);

            Intent itemClickIntent = new Intent(appWidgetManagerContext, LastReadWidgetProvider.class);
            itemClickIntent.setAction("com.prirelix.tablisto.classes.BROADCAST_WIDGET_ITEM_CLICKED");
            itemClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            itemClickIntent.setData(Uri.parse(itemClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
            // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent; the per-widget
            // data URI set just above makes each template match only its own widget despite the
            // shared request code 0.
            PendingIntent clickPendingIntentTemplate = PendingIntent.getBroadcast(appWidgetManagerContext, 0, itemClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setPendingIntentTemplate(R.id.stack_view, clickPendingIntentTemplate);

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }

        super.onUpdate(appWidgetManagerContext, appWidgetManager, appWidgetIds);
    }
}
