/*
 * Handles the pushed intents forwarded by GcmBroadcastReceiver. A "gcm" message whose collapse key
 * is SYNC_LICENSES starts a LicenseSyncTask with this service as its callback, and the wake lock
 * is released only in onSyncComplete. Any other "gcm" message shows a notification built from the
 * alert, ean and eanExtra extras. Non-gcm or empty intents are completed at once.
 */
package com.prirelix.tablisto.classes.main.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.prirelix.tablisto.classes.main.RootApplicationDi;

import unnamed.AppConfig;
import unnamed.R;
import unnamed.GcmHelper;
import unnamed.LicenseSyncTask;
import unnamed.NotificationHelper;
import unnamed.AppPreferences;

public class GcmService extends Service implements LicenseSyncTask.Callback {
	
	public static final String	TAG	= GcmService.class.getSimpleName();
	
	/**
	 * Filled by the injection in onCreate, which runs before onStartCommand, so it is set by the
	 * time it reaches NotificationHelper.
	 */
	public AppPreferences				gcmConfig;
	
	@Override
    public void onCreate() {
	    ( (RootApplicationDi) getApplicationContext() ).component.inject( this );
    }
	
	@Override
	public IBinder onBind( Intent arg0 ) {
		return null;
	}
	
	
	@Override
	public int onStartCommand( final Intent intent, int flags, int startId ) {
		AppConfig.initialize( this );
		
		Bundle extras = intent.getExtras();
		GcmHelper gcm = GcmHelper.getInstance( this );
		String messageType = GcmHelper.getMessageType( intent );
		
		if ( extras != null && !extras.isEmpty() ) { // has effect of unparcelling
			// Bundle
			
			String collapseKey = intent.getStringExtra( "collapse_key" );
			if ( "gcm".equals( messageType ) ) {
				
				if ( collapseKey != null && collapseKey.equals( "SYNC_LICENSES" ) ) {
					new LicenseSyncTask( this, this, intent ).start();
				}
				else {
					NotificationHelper.show( this, getResources().getString( R.string.gcm_push_new_incoming ),
					        extras.getString( "alert" ), extras.getString( "ean" ), extras.getString( "eanExtra" ),
					        gcmConfig );
					
					completeIntent( intent );
					
				}
				
			}
			else {
				completeIntent( intent );
			}
		}
		else {
			completeIntent( intent );
		}
		
		// Once killed, the service is not restarted, so a pending sync whose callback never
		// arrives is not retried here.
		return START_NOT_STICKY;
	}
	
	
	@Override
	public void onDestroy() {
	}
	
	
	@Override
	public final void onSyncComplete( Intent intent ) {
		completeIntent( intent );
	}
	
	
	/**
	 * Releases the wake lock taken by startWakefulService and stops the service; every path must
	 * reach this once, directly or through onSyncComplete.
	 */
	private void completeIntent( Intent intent ) {
		GcmBroadcastReceiver.completeWakefulIntent( intent );
		this.stopSelf();
	}
	
}
