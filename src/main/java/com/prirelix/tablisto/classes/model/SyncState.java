/*
 * Holds the sync bookkeeping for one object: its status, created and updated timestamps, byte
 * size, owning user and the devices that created and last changed it. ORMLite stores it with the
 * object UID as primary key, and Parcelable carries every persisted field between Android
 * components. JSON exchange covers only a subset, written by toJson and read back by fromJson.
 * isDirty treats the UPDATED and DELETED statuses as dirty.
 */
package com.prirelix.tablisto.classes.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncState implements Parcelable {

	/**
	 * Status codes kept in syncStatus; a new instance, or one read from JSON without a status,
	 * stays at STATUS_UNDEFINED (0).
	 */
	public static final short STATUS_UNDEFINED = 0;
	public static final short STATUS_SYNCED = 1;
	public static final short STATUS_UPDATED = 2;
	public static final short STATUS_DELETED = 3;

	/**
	 * These names serve both as ORMLite column names and as JSON keys, so renaming one changes the
	 * table schema and the JSON format together.
	 */
	public static final String FIELD_USER_UID = "syncUserUID";
	public static final String FIELD_OBJECT_UID = "syncObjectUID";
	public static final String FIELD_STATUS = "syncStatus";
	public static final String FIELD_CREATED_TIMESTAMP = "syncCreatedTimestamp";
	public static final String FIELD_UPDATED_TIMESTAMP = "syncUpdatedTimestamp";
	public static final String FIELD_BYTE_SIZE = "syncByteSize";
	public static final String FIELD_CREATED_DEVICE_UID = "syncCreatedDeviceUID";
	public static final String FIELD_UPDATED_DEVICE_UID = "syncUpdatedDeviceUID";
	public static final String FIELD_ERROR_SW = "syncErrorSW";
	
	/**
	 * The object UID is the primary key, so there is one row per object.
	 */
	@DatabaseField(id = true, columnName = FIELD_OBJECT_UID)
	private String syncObjectUID;
	@DatabaseField(columnName = FIELD_BYTE_SIZE)
	private int syncByteSize;
	@DatabaseField(columnName = FIELD_CREATED_TIMESTAMP)
	private long syncCreatedLong;
	@DatabaseField(columnName = FIELD_STATUS)
	private short syncStatus;
	@DatabaseField(columnName = FIELD_UPDATED_TIMESTAMP)
	private long syncUpdatedLong;
	@DatabaseField(columnName = FIELD_USER_UID)
	private String syncUserUID;
	@DatabaseField(columnName = FIELD_CREATED_DEVICE_UID)
	private String syncCreatedDeviceUID;
	@DatabaseField(columnName = FIELD_UPDATED_DEVICE_UID)
	private String syncUpdatedDeviceUID;

	
	public SyncState() {
		super();
	}

	

	public int getByteSize() {
    	return syncByteSize;
    }

	public void setByteSize(int syncByteSize) {
    	this.syncByteSize = syncByteSize;
    }

	public String getObjectUID() {
    	return syncObjectUID;
    }

	public void setObjectUID(String syncObjectUID) {
    	this.syncObjectUID = syncObjectUID;
    }

	public short getStatus() {
    	return syncStatus;
    }

	public void setStatus(short syncStatus) {
    	this.syncStatus = syncStatus;
    }

	public String getUserUID() {
    	return syncUserUID;
    }

	public void setUserUID(String syncUserUID) {
    	this.syncUserUID = syncUserUID;
    }

	
	@Override
	public String toString() {
		return "SyncState [syncObjectUID=" + syncObjectUID + ", syncByteSize=" + syncByteSize + ", syncCreatedLong=" + getCreatedLong()
		        + ", syncStatus=" + syncStatus + ", syncUpdatedLong=" + getUpdatedLong() + ", syncUserUID=" + syncUserUID + "]";
	}

	public long getCreatedLong() {
    	return syncCreatedLong;
    }

	public void setCreatedLong(long syncCreatedLong) {
    	this.syncCreatedLong = syncCreatedLong;
    }

	public long getUpdatedLong() {
    	return syncUpdatedLong;
    }

	public void setUpdatedLong(long syncUpdatedLong) {
    	this.syncUpdatedLong = syncUpdatedLong;
    }

	
	/**
	 * True for STATUS_UPDATED (2) and STATUS_DELETED (3); SYNCED and UNDEFINED count as clean.
	 */
	public boolean isDirty() {
		return syncStatus == STATUS_UPDATED || syncStatus == STATUS_DELETED;
	}

	
	/**
	 * Writes only object UID, status and updated timestamp; byte size, created timestamp, user UID
	 * and device UIDs are left out.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject result = new JSONObject();
		result.put(FIELD_OBJECT_UID, getObjectUID());
		result.put(FIELD_STATUS, getStatus());
		result.put(FIELD_UPDATED_TIMESTAMP, getUpdatedLong());
		return result;
	}

	
	/**
	 * Object UID and updated timestamp are required: getString and getLong throw JSONException
	 * when either is absent or null. Status and the device UIDs are optional, because isNull is
	 * true for both missing keys and JSON null, and the field then keeps its default (status 0,
	 * UIDs null). Byte size, created timestamp and user UID are never read here.
	 */
	public static SyncState fromJson(JSONObject data) throws JSONException {
		SyncState state = new SyncState();
		state.setObjectUID(data.getString(FIELD_OBJECT_UID));
		state.setUpdatedLong(data.getLong(FIELD_UPDATED_TIMESTAMP));
		if (!data.isNull(FIELD_STATUS)) {
			// The int is narrowed to short, so values outside the short range wrap, e.g. 65537
			// becomes 1.
			state.setStatus((short)data.getInt(FIELD_STATUS));
		}
		if (!data.isNull(FIELD_CREATED_DEVICE_UID)) {
			state.setCreatedDeviceUID(data.getString(FIELD_CREATED_DEVICE_UID));
		}
		if (!data.isNull(FIELD_UPDATED_DEVICE_UID)) {
			state.setUpdatedDeviceUID(data.getString(FIELD_UPDATED_DEVICE_UID));
		}
		return state;
	}

	public String getCreatedDeviceUID() {
    	return syncCreatedDeviceUID;
    }

	public void setCreatedDeviceUID(String syncCreatedDeviceUID) {
    	this.syncCreatedDeviceUID = syncCreatedDeviceUID;
    }

	public String getUpdatedDeviceUID() {
    	return syncUpdatedDeviceUID;
    }

	public void setUpdatedDeviceUID(String syncUpdatedDeviceUID) {
    	this.syncUpdatedDeviceUID = syncUpdatedDeviceUID;
    }
	
	
	
	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the read order in SyncState(Parcel); a field added in one place
	 * but not at the same position in the other shifts every later read.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(syncObjectUID);
		out.writeInt(syncByteSize);
		out.writeLong(syncCreatedLong);
		// Status is written as an int and the Parcel constructor casts it back to short.
		out.writeInt(syncStatus);
		out.writeLong(syncUpdatedLong);
		out.writeString(syncUserUID);
		out.writeString(syncCreatedDeviceUID);
		out.writeString(syncUpdatedDeviceUID);
	}

	/**
	 * Private, so parcels are turned back into instances only through CREATOR.
	 */
	private SyncState(Parcel in) {
		syncObjectUID = in.readString();
		syncByteSize = in.readInt();
		syncCreatedLong = in.readLong();
		syncStatus = (short)in.readInt();
		syncUpdatedLong = in.readLong();
		syncUserUID = in.readString();
		syncCreatedDeviceUID = in.readString();
		syncUpdatedDeviceUID = in.readString();
	}

	/**
	 * Required by Parcelable; Android reads this static field to rebuild instances and arrays from
	 * a Parcel.
	 */
	public static final Parcelable.Creator<SyncState> CREATOR = new Parcelable.Creator<SyncState>() {
		@Override
		public final SyncState createFromParcel(Parcel in) {
			return new SyncState(in);
		}

		@Override
		public final SyncState[] newArray(int size) {
			return new SyncState[size];
		}
	};

	
}
