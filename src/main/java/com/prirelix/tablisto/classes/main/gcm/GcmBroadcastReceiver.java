/*
 * Sends each received push intent explicitly to GcmService in this package and starts it with a
 * wake lock held. GcmService releases that lock through completeWakefulIntent.
 */
package com.prirelix.tablisto.classes.main.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	
	@Override
	public void onReceive( Context context, Intent intent ) {
		// Explicitly specify that GcmService will handle the intent.
		ComponentName comp = new ComponentName( context.getPackageName(), GcmService.class.getName() );

		startWakefulService( context, intent.setComponent( comp ) );
		setResultCode( Activity.RESULT_OK );
	}
}
