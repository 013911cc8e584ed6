/*
 * Declares what a model needs to be synced with a server: access to its SyncState, conversion to
 * and from sync JSON, saving with commit, and hard deletion together with its sync state.
 */
package com.prirelix.tablisto.classes.model;

import com.j256.ormlite.dao.Dao;
import com.prirelix.tablisto.classes.database.DatabaseHelper;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public interface ISyncable {

	public SyncState getSyncState();

	public void setSyncState(SyncState syncState);

	public JSONObject toSyncJSON(final DatabaseHelper databaseHelper) throws JSONException;

	public void fromSyncJson(JSONObject json, final DatabaseHelper databaseHelper) throws JSONException, SQLException;

	public Dao.CreateOrUpdateStatus commit(final DatabaseHelper helper, final boolean refreshObject, final boolean setObjectWasChanged);
	
	public boolean deleteHardWithSyncstate(final DatabaseHelper helper);
	
}
