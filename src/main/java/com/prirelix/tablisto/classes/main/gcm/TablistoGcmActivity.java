package com.prirelix.tablisto.classes.main.gcm;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;

import com.prirelix.tablisto.classes.sync.SyncActivity;

import java.io.IOException;

import unnamed.AccountManager;
import unnamed.R;
import unnamed.AppStateChecker;
import unnamed.GcmHelper;
import unnamed.UserAuthenticator;

/**
 * Activity that checks app state on create and resume, and registers with GCM when no valid
 * registration ID is stored.
 */
public class TablistoGcmActivity extends SyncActivity {
	
	private String		senderId;
	private String		registrationId;
	
	private GcmHelper	gcm;
	
	private boolean		gcmEnabled			= true;
	private boolean		errorDialogShown	= false;
	
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		/*
		 * Initialize the GCM
		 */
		senderId = getResources().getString( R.string.gcm_sender_id );
		// When this resource is false, none of the GCM setup or resume checks run.
		gcmEnabled = getResources().getBoolean( R.bool.option_gcm_enabled );
		
		Context context = getApplicationContext();
		
		if ( gcmEnabled && notifyLoginDialog() ) {
			
			gcm = GcmHelper.getInstance( getApplicationContext() );
			registrationId = getRegistrationId( context );
			
			new StringBuilder( "Registration ID: " ).append( registrationId );
			
			// An empty ID means none is stored, or it was stored for a different app version.
			// Either way, register again.
			if ( registrationId.isEmpty() ) {
				syncIfRegistered();
			}
		}
		
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		if ( gcmEnabled ) {
			// register google play service error handler on resume
			notifyLoginDialog();
		}
	}
	
	
	/**
	 * Handles Google Play Services
	 */
	private boolean notifyLoginDialog() {
		// Returns false for any non-zero status. The error dialog is shown at most once for each
		// activity instance, even across resumes.
		boolean safeToContinue = true;
		
		int status = AppStateChecker.getStatus( getApplicationContext() );
		if ( status != 0 ) {
			if ( AppStateChecker.isUserRecoverableError( status ) && !errorDialogShown ) {
				errorDialogShown = true;
				Dialog _errorDialog = AppStateChecker.getErrorDialog( status, this );
				_errorDialog.show();
			}
			safeToContinue = false;
		}
		return safeToContinue;
	}
	
	
	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 * 
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	private static void storeRegistrationId( Context context, String regId ) {
		final SharedPreferences prefs = getGcmPreferences( context );
		int appVersion = getAppVersion( context );
		// Committing an ID resets "registration_confirmed" to false until the server confirms it.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString( "registration_id", regId );
		editor.putInt( "appVersion", appVersion );
		editor.putBoolean( "registration_confirmed", false );
		// commit writes synchronously, which is acceptable here because this runs on the AsyncTask
		// worker thread.
		editor.commit();
		
		// Without a UserAuthenticator there is nothing to confirm, and the flag stays false.
		UserAuthenticator serverAuth = AccountManager.getAccountManager( context );
		if ( serverAuth != null ) {
			serverAuth.updateDeviceToken( context );
		}
		
	}
	
	
	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 * <p>
	 * If result is empty, the registration has failed.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	public static String getRegistrationId( Context context ) {
		final SharedPreferences prefs = getGcmPreferences( context );
		
		String registrationId = prefs.getString( "registration_id", "" );
		if ( registrationId.isEmpty() ) {
			registrationId = "";
		}
		else {
			// Check if app was updated; if so, it must clear the registration
			// ID
			// since the existing regID is not guaranteed to work with the new
			// app version.
			int registeredVersion = prefs.getInt( "appVersion", Integer.MIN_VALUE );
			int currentVersion = getAppVersion( context );
			if ( registeredVersion != currentVersion ) {
				registrationId = "";
			}
		}
		
		return registrationId;
	}
	
	
	/**
	 * Registers the application with GCM Server asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void syncIfRegistered() {
		final Context context = getApplicationContext();
		
		// Runs register on a worker thread. On IOException nothing is stored, so the next onCreate
		// tries again.
		new AsyncTask() {
			
			@Override
			protected Object doInBackground( Object... params ) {
				String msg = "";
				
				try {
					if ( gcm == null ) {
						gcm = GcmHelper.getInstance( context );
					}
					registrationId = gcm.register( senderId );
					
					msg = "Device registered, " + "registration ID=" + registrationId
					        + " deviceId "
					        + Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );
					
					// Persist the registration ID - no need to register again.
					storeRegistrationId( context, registrationId );
					
				}
				catch ( IOException ex ) {
					msg = "Error :" + ex.getMessage();
				}
				
				return msg;
			}
			
			
			@Override
			protected void onPostExecute( Object msg ) {
				
			}
		}.execute( null, null, null );
	}
	
	
	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion( Context context ) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
			return packageInfo.versionCode;
		}
		catch ( PackageManager.NameNotFoundException e ) {
			// should never happen
			throw new RuntimeException( "Could not get package name: " + e );
		}
	}
	
	
	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private static SharedPreferences getGcmPreferences( Context context ) {
		// The preference file is named after this class. Renaming the class drops the stored ID
		// and forces a new registration.
		return context.getSharedPreferences( TablistoGcmActivity.class.getSimpleName(), Context.MODE_PRIVATE );
	}
	
}
