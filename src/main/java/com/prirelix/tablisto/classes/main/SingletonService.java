package com.prirelix.tablisto.classes.main;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import unnamed.CollectionCache;
import unnamed.LicenseManager;

public class SingletonService extends Service {

    LicenseManager sessionManager;
    CollectionCache dataManager;

    /**
     * The same binder is returned to every client; it hands out this service.
     */
    private final IBinder binder = new LocalBinder();

    public final class LocalBinder extends Binder{
        public final SingletonService getService() {
            return SingletonService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public final void shutdown() {
        super.stopSelf();
    }

    @Override
    public void onCreate() {
        sessionManager = LicenseManager.getInstance();
        dataManager = CollectionCache.getInstance();
    }

    @Override
    public void onDestroy() {
        sessionManager = null;
        // Clears the shared collection cache, so a later service start begins with an empty one.
        CollectionCache.reset();
        dataManager = null;
    }
}
