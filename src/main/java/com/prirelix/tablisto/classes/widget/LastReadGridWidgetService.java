/*
 * Supplies the items of the last-read widget's collection view: the service gives each host
 * request a factory that holds the application context and the widget id from the intent. On every
 * data-set change the factory looks up the default user and queries that user's recent licenses,
 * up to a configured maximum. It then refreshes each license's document and loads one cover bitmap
 * per license from local files, so covers stays index-aligned with licenses. getViewAt builds one
 * item per position, showing the cover or, when the bitmap is null, a title text, and it attaches
 * a fill-in intent carrying the license uid. The provider also calls queryLicenses to decide
 * whether widgets need a refresh.
 */
package com.prirelix.tablisto.classes.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.user.User;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppConfig;
import unnamed.DocumentDao;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.R;

public class LastReadGridWidgetService extends RemoteViewsService
{
    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        return new GridViewsFactory(this.getApplicationContext(), intent);
    }

    /**
     * A null uid gives an empty list, so callers need no null check; otherwise the number of
     * results is capped by the widget_last_read_max_items integer resource.
     */
    public static List<License> queryLicenses(Context context, String userUid)
    {
        if(userUid == null)
        {
            return new ArrayList<>();
        }

        return DatabaseManager.getHelper().getLicenseDao().queryRecentForUser(userUid, context.getResources().getInteger(R.integer.widget_last_read_max_items));
    }

    public static final class GridViewsFactory implements RemoteViewsFactory
    {
        private final int widgetId;
        private final Context context;
        /**
         * Not final because reloadLicenses replaces it with the query result; covers entry i
         * belongs to licenses entry i.
         */
        private List<License> licenses = new ArrayList<>();
        private final List<Bitmap> covers = new ArrayList<>();
        
        /**
         * Snapshot of the default user's uid taken in reloadLicenses; getViewAt reads it to skip
         * binding when no user exists.
         */
        String userUid;
        ImageLoader imageLoader;

        public GridViewsFactory(Context applicationContext, Intent intent)
        {
            this.context = applicationContext;
            this.widgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        @Override
        public final void onCreate()
        {
            // The host calls onCreate before onDataSetChanged, so imageLoader is set before
            // reloadLicenses uses it.
            AppConfig.initialize(context);
            imageLoader = ImageLoader.getInstance();
        }

        private void loadUserUid()
        {
            User active = DatabaseManager.getHelper().getUserDao().findDefaultUser();
            if(active != null)
            {
                userUid = active.getUid();
            }
            else
            {
                userUid = null;
            }
        }

        private void reloadLicenses()
        {
            loadUserUid();
            if(userUid == null)
            {
                // getCount then reports 0, so the host asks for no items and the widget's empty
                // view can show.
                licenses.clear();
            }
            else
            {
                licenses = queryLicenses(context, userUid);
                // Clearing before the loop keeps covers in step with the new list, because the
                // loop adds exactly one entry per license, null or not.
                covers.clear();
                DocumentDao documentDao = DatabaseManager.getHelper().getDocumentDao();
                for (License license : licenses)
                {
                    // Fills the license's document from the database so setItemTitle can read its
                    // title, type and author later.
                    documentDao.refresh(license.getDocument());
                    covers.add(imageLoader.loadImageSync("file://" + AppConfig.getCoverPath(userUid, license.getUid())));
                }
            }
        }

        @Override
        public final void onDataSetChanged()
        {

            // Reached on first bind and again after the provider calls
            // notifyAppWidgetViewDataChanged for this widget's collection view.
            reloadLicenses();
        }

        @Override
        public final void onDestroy()
        {
            licenses.clear();
        }

        @Override
        public final int getCount()
        {
            return licenses.size();
        }

        @Override
        public final RemoteViews getViewAt(int position)
        {
            RemoteViews view = new RemoteViews(this.context.getPackageName(), R.layout.widget_last_read_item);
            // With no user the bare layout is returned, and licenses is never indexed.
            if(userUid != null)
            {
                License license = this.licenses.get(position);
                if(license != null)
                {

                    Bundle bundle = new Bundle();
                    // This key is the one LastReadWidgetProvider.onReceive reads; the fill-in
                    // intent merges into the broadcast template set in onUpdate, so a tap reports
                    // this item's uid.
                    bundle.putString("com.prirelix.tablisto.classes.LICENSE_UID", license.getUid());
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    view.setOnClickFillInIntent(R.id.item_main, intent);

                    bindItemAt(view, position, license);
                }
            }

            return view;
        }

        @Override
        public final RemoteViews getLoadingView()
        {
            return new RemoteViews(this.context.getPackageName(), R.layout.widget_last_read_loading_item);
        }

        @Override
        public final int getViewTypeCount()
        {
            return 1;
        }

        @Override
        public final long getItemId(int position)
        {
            // Positions double as ids, which is why hasStableIds reports false: after a reload the
            // same id can name a different license.
            return position;
        }

        @Override
        public final boolean hasStableIds()
        {
            return false;
        }

        private void bindItemAt(RemoteViews remoteViews, int position, License license)
        {
            // Shown first; showCover hides it again when a bitmap exists.
            remoteViews.setViewVisibility(R.id.item_placeholder, View.VISIBLE);
            // Binding happens only when covers has an entry for this position.
            if(covers.size() > position)
            {
                Bitmap coverBitmap = covers.get(position);
                if(coverBitmap != null)
                {
                    showCover(remoteViews, coverBitmap);
                }
                else
                {
                    showTextFallback(remoteViews, license);
                }
            }
            else
            {
                new Exception("getViewAt called for wrong position, items size " + covers.size() + ", get index " + position);
            }
        }

        private static void showTextFallback(RemoteViews remoteViews, License license)
        {
            setItemTitle(license, remoteViews);
            remoteViews.setViewVisibility(R.id.item_cover, View.GONE);
        }

        private static void setItemTitle(License license, RemoteViews remoteViews)
        {
            remoteViews.setViewVisibility(R.id.item_placeholder, View.VISIBLE);
            String title = license.getDocument().getTitle();

            // Documents of type 1 show their author after the title
            if(license.getDocument().getDocumentType() == 1)
            {
                // With title "X" and author "Y" the text becomes "X - Y"; a null author leaves the
                // title unchanged.
                if (license.getDocument().getAuthor() != null)
                {
                    title += " - " + license.getDocument().getAuthor();
                }
            }
            remoteViews.setTextViewText(R.id.item_placeholder, title);
        }

        private static void showCover(RemoteViews view, Bitmap cover)
        {
            if(view != null)
            {
                // Hides the title text so only the cover image is shown in the item.
                view.setViewVisibility(R.id.item_placeholder, View.GONE);
                if(cover != null)
                {
                    view.setImageViewBitmap(R.id.item_cover, cover);
                }
                view.setViewVisibility(R.id.item_cover, View.VISIBLE);
            }
        }
    }
}
