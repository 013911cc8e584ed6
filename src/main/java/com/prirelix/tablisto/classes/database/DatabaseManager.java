/*
 * Holds one process-wide DatabaseHelper from ORMLite's OpenHelperManager, created on the first
 * getInstance call.
 */
package com.prirelix.tablisto.classes.database;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import unnamed.ClassInstanceFactory;

/**
 * Database manager managing accesses to the database.
 */
public class DatabaseManager {
	
	 /**
	  * volatile lets the double-checked lock publish a fully built instance.
	  */
	 static private volatile DatabaseManager instance;
	 private DatabaseHelper helper = null;
	
	 static public DatabaseManager getInstance(Context context) {
	 	    if (instance==null) {
		           synchronized(DatabaseManager.class) {
		               if (instance==null) {
		            	   instance = new DatabaseManager(context.getApplicationContext()); 
		               }
		           }
		    }
		    return instance;
	 }
	
	 public static DatabaseHelper getHelper() {
		 // getInstance must have run first, because instance is null until then.
		 return instance.helper;
	 }

	 private DatabaseManager(Context context) {
		 super();
	 	 helper = (DatabaseHelper)OpenHelperManager.getHelper(context, ClassInstanceFactory.forClass(DatabaseHelper.class));
	 	 // Opening the database here runs onCreate or onUpgrade during setup.
	 	 helper.getWritableDatabase();
	 }
}
