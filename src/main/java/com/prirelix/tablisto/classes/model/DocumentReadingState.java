/*
 * Stores one user's reading position and display settings for a document as an ORMLite row, keeps
 * its sync metadata in a linked SyncState row, and can be passed between Android components as a
 * Parcelable. The positions ("sliders") live in slidersString in one of two formats: a plain one
 * (entries split at unescaped commas, values inside an entry split at semicolons, the active index
 * last) or JSON (an array of objects with short keys, or a single object for audio playback).
 * Every getter checks the format with isSliderStringJson and parses the string again on each call.
 * setSlidersString marks the object as changed, and commit turns that flag into a sync status
 * before saving both rows. toSyncJSON and fromSyncJson exchange this state with a server in both
 * formats.
 */
package com.prirelix.tablisto.classes.model;

import unnamed.DimensionUtils;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.prirelix.tablisto.classes.database.DatabaseHelper;
import com.prirelix.tablisto.classes.database.DatabaseManager;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;

public class DocumentReadingState implements Parcelable, ISyncable {
	public final static String FONT_FAMILY_DEFAULT = "DEFAULT";

	public final static String FIELD_DOC_UID = "docUid";
	public final static String FIELD_EAN = "EAN";
	public final static String FIELD_EAN_EXTRA = "EANExtra";
	public final static String FIELD_USER_UID = "userUID";
	public final static String FIELD_FONT_SIZE = "fontSize";
	public final static String FIELD_FONT_FAMILY = "fontFamily";
	public final static String FIELD_DRM_CONVERSION_DONE = "drmConversionDone";
	public final static String FIELD_SLIDERS_STRING = "slidersString";

	private final static String JSON_DOCUMENT_EAN = "documentEAN";
	private final static String JSON_DOCUMENT_EAN_EXTRA = "documentEANExtra";
	private static final String JSON_SLIDERS_STRING = "slidersString";
	private static final String JSON_SLIDER_STRING_JSON = "sliderStringJson";
	
	/**
	 * Short keys inside each JSON slider object; "s" and "t" are read only from a single top-level
	 * audio object.
	 */
	public static final String KEY_JSON_IS_ACTIVE = "ac";
	public static final String KEY_JSON_PAGE_NUMBER = "pa";
	public static final String KEY_JSON_ZOOM_SCALE = "zs";
	public static final String KEY_JSON_HORIZONTAL_SCROLL_OFFSET = "sx";
	public static final String KEY_JSON_VERTICAL_SCROLL_OFFSET = "sy";
	public static final String KEY_JSON_AUDIO_PLAYBACK_SPEED = "s";
	public static final String KEY_JSON_AUDIO_PLAYBACK_TIME = "t";
	public static final String KEY_JSON_RANGY_STRING = "ra";
	
	/**
	 * Keys written when converting plain PDF data; EPUB conversion writes only page, range string
	 * and active flag, with no zoom or scroll values.
	 */
	private static final List<String> JSON_SLIDER_STRING_FIELDS_PDF = Arrays.asList(KEY_JSON_PAGE_NUMBER, KEY_JSON_ZOOM_SCALE, KEY_JSON_HORIZONTAL_SCROLL_OFFSET, KEY_JSON_VERTICAL_SCROLL_OFFSET, KEY_JSON_IS_ACTIVE);
	private static final List<String> JSON_SLIDER_STRING_FIELDS_EPUB = Arrays.asList(KEY_JSON_PAGE_NUMBER, KEY_JSON_RANGY_STRING, KEY_JSON_IS_ACTIVE);
	
	/**
	 * Positions of the semicolon-separated values in one plain entry; "12;0.5;r;1.5;10;20" gives
	 * progress 12, secondary progress 0.5, range "r", zoom 1.5, x 10 and y 20.
	 */
	private static final int INDEX_PROGRESS = 0;
	private static final int INDEX_SEC_PROGRESS = 1;
	private static final int INDEX_RANGY_STRING = 2;
	private static final int INDEX_ZOOM_FACTOR = 3;
	private static final int INDEX_ZOOM_X = 4;
	private static final int INDEX_ZOOM_Y = 5;
	
	@DatabaseField(generatedId = true)
	private int id;
	
	/**
	 * The four columns share one unique index name, so only their combination must be unique, not
	 * each column alone.
	 */
	@DatabaseField(columnName = DocumentReadingState.FIELD_DOC_UID, uniqueIndexName = "ean_eanxtra_useruid_uid_idx")
	private String docUid;
	
	@DatabaseField(columnName = DocumentReadingState.FIELD_EAN, uniqueIndexName = "ean_eanxtra_useruid_uid_idx")
	private String EAN;

	@DatabaseField(columnName = DocumentReadingState.FIELD_EAN_EXTRA, uniqueIndexName = "ean_eanxtra_useruid_uid_idx")
	private String EANExtra;

	@DatabaseField(columnName = DocumentReadingState.FIELD_USER_UID, uniqueIndexName = "ean_eanxtra_useruid_uid_idx")
	private String userUID;
	
	@DatabaseField(columnName = DocumentReadingState.FIELD_FONT_SIZE)
	private int fontSize;
	
	@DatabaseField(columnName = DocumentReadingState.FIELD_FONT_FAMILY)
	private String fontFamily = FONT_FAMILY_DEFAULT;
	
	@DatabaseField(columnName = DocumentReadingState.FIELD_DRM_CONVERSION_DONE)
	private boolean drmConversionDone;
	
	/**
	 * As a foreign field only the SyncState id is stored in this row, which is why commit and the
	 * sync methods refresh it before reading its other fields.
	 */
	@DatabaseField(foreign = true)
	private SyncState syncState;
	
	@DatabaseField(columnName = DocumentReadingState.FIELD_SLIDERS_STRING)
	private String slidersString = "";
	/**
	 * Not a database column, so it is lost on reload, but it survives parcelling; setSlidersString
	 * sets it and commit clears it.
	 */
	private boolean objectChangedForDataSync = false;
	
	/**
	 * ORMLite needs this no-argument constructor to build rows it reads.
	 */
	@Deprecated
	public DocumentReadingState() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; the two methods must change
	 * together.
	 */
	private DocumentReadingState(Parcel in) {
		this.syncState = (SyncState) in.readParcelable(SyncState.class.getClassLoader());
		this.id = in.readInt();
		this.docUid = in.readString();
		this.EAN = in.readString();
		this.EANExtra = in.readString();
		this.userUID = in.readString();
		this.fontSize = in.readInt();
		this.fontFamily = in.readString();
		this.slidersString = in.readString();
		this.objectChangedForDataSync = in.readByte() != 0;
		this.drmConversionDone = in.readByte() != 0;
	}

	/**
	 * The first argument goes to EAN and the second to EANExtra; docUid stays null, so the first
	 * commit creates a SyncState.
	 */
	public DocumentReadingState(String calibreVirtualLibraryEAN, String calibreBookEAN, String activeUserUID) {
		this.EAN = calibreVirtualLibraryEAN;
		this.EANExtra = calibreBookEAN;
		this.userUID = activeUserUID;
	}

	/**
	 * Refreshes an existing SyncState and lets a pending slider change set the sync status.
	 */
	public synchronized Dao.CreateOrUpdateStatus commit(final DatabaseHelper helper) {
		return commit(helper, true, true);
	}

	/**
	 * Makes sure a SyncState exists where possible, brings it in line with this object, saves it
	 * and then saves this row; the returned status is that of this row, and null means an
	 * SQLException was raised.
	 */
	@Override
	public synchronized Dao.CreateOrUpdateStatus commit(DatabaseHelper helper, boolean refreshObject, boolean checkAndSetObjectForDataSync) {
		Dao.CreateOrUpdateStatus statusSyncState = null;
		try {
			boolean syncStateExisting = this.syncState == null ? false : true;
			
			if(syncStateExisting) {
				if(refreshObject) {
					// Reloads the SyncState from the database, so any unsaved change to it made
					// before this call is discarded.
					helper.getSyncStateDao().refresh(this.syncState);
				}
			} else {
				// A SyncState is created only when docUid is null; with a docUid set and no
				// SyncState, the row is saved without one.
				if(this.getDocUid() == null) {
					this.syncState = new SyncState();
					// The object UID is an MD5 hex of "EAN;EANExtra;userUID;appGroupId", with a
					// null EANExtra written as empty, so EAN "A" and user "u" give the hash of
					// "A;;u;" followed by the group id.
					this.syncState.setObjectUID(DimensionUtils.md5Hex(this.getEAN() + ";" + (this.getEANExtra() == null ? "" : this.getEANExtra()) + ";" + this.userUID + ";" + AppConfig.appGroupId));
				}
			}

			if(this.syncState == null) {
			} else {
				if(this.syncState.getUserUID() == null || !this.syncState.getUserUID().equals(this.userUID)) {
					this.syncState.setUserUID(this.userUID);
				}

				// Status 2 is set only when refreshing is asked for and the sliders changed since
				// the last commit.
				if(refreshObject && this.objectChangedForDataSync) {
					this.syncState.setStatus((short) 2);
				}
				
				// Cleared on every save of the SyncState, even when the status above was not set.
				this.objectChangedForDataSync = false;
				statusSyncState = helper.getSyncStateDao().createOrUpdate(this.syncState);
			}
			
			// This row is saved whether or not a SyncState exists.
			return helper.getDocumentReadingStateDao().createOrUpdate(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// Reached only after an SQLException. It returns null, since this row was not saved.
		return null;
	}
	
	/**
	 * Restores font size 150, the default family and empty sliders, and resets the sync state to
	 * status 1 with no timestamp or device UIDs.
	 */
	public void resetSavedValuesAndCommit(DatabaseHelper helper) {
		
		this.fontSize = 150;
		this.fontFamily = FONT_FAMILY_DEFAULT;
		this.slidersString = "";
		
		try {
			if(this.getSyncState() != null) {
				helper.getSyncStateDao().refresh(this.getSyncState());
				this.getSyncState().setStatus((short) 1);
				this.getSyncState().setUpdatedLong(0l);
				this.getSyncState().setCreatedDeviceUID(null);
				this.getSyncState().setUpdatedDeviceUID(null);
			}
			// Both flags are false because a refresh would reload the SyncState and undo the reset
			// values just set above.
			this.commit(DatabaseManager.getHelper(), false, false);
		} catch (SQLException e) {
		}
	}
	
	public String getEAN() {
		return this.EAN;
	}

	public void setEAN(String EAN) {
		this.EAN = EAN;
	}

	public String getEANExtra() {
		return this.EANExtra;
	}

	public void setEANExtra(String EANExtra) {
		this.EANExtra = EANExtra;
	}
	
	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public String getFontFamily() {
		return fontFamily;
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}

	public boolean isDrmConversionDone() {
		return drmConversionDone;
	}

	public void setDrmConversionDone(boolean drmConversionDone) {
		this.drmConversionDone = drmConversionDone;
	}

	public String getSlidersString() {
		return this.slidersString;
	}

	/**
	 * Marks the object changed so the next refreshing commit sets sync status 2.
	 */
	public void setSlidersString(String slidersString) {
		this.slidersString = slidersString;
		this.objectChangedForDataSync = true;
	}

	/**
	 * For JSON, returns the array length, and 1 when the string is a single object such as audio
	 * data; for plain, returns the entries minus the trailing active index, so "a,b,0" gives 2 and
	 * "5" or null gives 0.
	 */
	public int getSlidersCount() {
		if(this.isSliderStringJson()) {
			try {
				return new JSONArray(slidersString).length();
			} catch (JSONException e) {
			}
		} else {
			if(slidersString != null) {
				// plain format: sliders separated by unescaped commas, last entry is the active index
				String[] arrSliderString = slidersString.split("(?<!\\\\),\\s*");
				if(arrSliderString.length > 1) {
					return arrSliderString.length - 1;
				}
			}
			return 0;
		}
		
		return 1;
	}
	
	/**
	 * Returns one entry as text, or "" when it is out of range; a JSON string that is not an array
	 * is returned whole whatever the index.
	 */
	private String getSavedSliderString(int sliderIndex) {
		if(slidersString == null) {
			return "";
		} else if(this.isSliderStringJson()) {
			try {
				JSONArray jsonArray = new JSONArray(slidersString);
				if(jsonArray.length() > sliderIndex) {
					return jsonArray.getString(sliderIndex);
				}
			} catch (JSONException e) {
				try {
					return new JSONObject(slidersString).toString();
				} catch (JSONException e2) {
				}
			}
		} else {
			String[] arrSliderString = slidersString.split("(?<!\\\\),\\s*");
			if(arrSliderString.length > sliderIndex) {
				return arrSliderString[sliderIndex];
			}
		}
		return "";
	}
	
	/**
	 * Splits a plain entry at semicolons and returns the value at valueIndex, or "" when there are
	 * too few values.
	 */
	private String getValueFromSliderString(int sliderIndex, int valueIndex) {
		String sliderString = this.getSavedSliderString(sliderIndex);
		
		if(sliderString != null) {
			
			try {
				String[] arrSliderString = sliderString.split(";");
	
				if(arrSliderString.length > valueIndex) {
					return arrSliderString[valueIndex];
				}
			} catch (Exception e) {
				ACRA.getErrorReporter().handleSilentException(e);
			}
		}
		
		return "";
	}
	
	/**
	 * Reads a number from a single top-level JSON object; plain data gives 0.0, and a JSON array
	 * fails to parse, is reported and also gives 0.0.
	 */
	private double getValueFromJSONSliderString(String key) {
		double value = 0.0;
		try {
			if(this.isSliderStringJson()) {
				value = new JSONObject(slidersString).optDouble(key, 0.0);
			} else {
				value = 0.0;
			}
		} catch (Exception e) {
			ACRA.getErrorReporter().handleSilentException(e);
		}
		return value;
	}
	
	/**
	 * Reads a key from one JSON entry as text, giving "" when the entry is not JSON or the key is
	 * missing.
	 */
	private String getValueFromJSONSliderString(int sliderIndex, String key) {
		String sliderString = this.getSavedSliderString(sliderIndex);
		
		try {
			if(DimensionUtils.isJson(sliderString)) {
				JSONObject jsonObject = new JSONObject(sliderString);
				return jsonObject.optString(key, "");
			} else {
				return "";
			}
		} catch (Exception e) {
			ACRA.getErrorReporter().handleSilentException(e);
		}
		return "";
	}
	
	/**
	 * For JSON, returns the index of the first entry with "ac" equal to 1, or 0 when none has it
	 * or parsing fails.
	 */
	public int getSavedActiveSliderIndex() {
		if(slidersString == null || slidersString.length() == 0) {
			return 0;
		} else if(this.isSliderStringJson()) {
			try {
				JSONArray jsonArray = new JSONArray(slidersString);
				for (int i = 0, count = jsonArray.length(); i < count; i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					int active = jsonObject.optInt(KEY_JSON_IS_ACTIVE, 0);
					if(active == 1) {
						return i;
					}
				}
			} catch (JSONException e) {
				return 0;
			}
		} else {
			try {
				// The text after the last comma is parsed, so "…,12" yields 12.
				return Integer.parseInt(slidersString.substring(slidersString.lastIndexOf(',') + 1).trim());
			} catch (Exception e) {
				ACRA.getErrorReporter().handleSilentException(e);
			}
		}
		
		return 0;
	}

	/**
	 * Gives the scroll offsets of an entry; plain entries need at least six values to be read,
	 * otherwise, and on any parse error, the result is (0, 0).
	 */
	public PointF getZoomLocation(int sliderIndex) {
		PointF result = new PointF();
		
		try {
			String sliderString = this.getSavedSliderString(sliderIndex);
			
			if(sliderString != null) {
				if(DimensionUtils.isJson(sliderString)) {
					JSONObject jsonObject = new JSONObject(sliderString);
					result = new PointF((float)jsonObject.optDouble(KEY_JSON_HORIZONTAL_SCROLL_OFFSET, 0.0), (float)jsonObject.optDouble(KEY_JSON_VERTICAL_SCROLL_OFFSET, 0.0));
				} else {
					String[] arrSliderString = sliderString.split(";");
					
					if(arrSliderString.length > INDEX_ZOOM_Y) {
						result = new PointF(Float.parseFloat(arrSliderString[INDEX_ZOOM_X]), Float.parseFloat(arrSliderString[INDEX_ZOOM_Y]));
					}
				}
			}
		} catch (Exception e) {
			ACRA.getErrorReporter().handleSilentException(e);
		}

		return result;
	}

	/**
	 * Empty or unparsable page values give 0.
	 */
	public int getSavedProgress(int sliderIndex) {
		String progressString = "";
		
		if(this.isSliderStringJson()) {
			progressString = getValueFromJSONSliderString(sliderIndex, KEY_JSON_PAGE_NUMBER);
		} else {
			progressString = getValueFromSliderString(sliderIndex, INDEX_PROGRESS);
		}
		
		int progress = 0;
		if(progressString != null && progressString.length() != 0) {
			try {
				progress = Integer.parseInt(progressString);
			} catch (Exception e) {
				ACRA.getErrorReporter().handleSilentException(e);
			}
		}
		
		return progress;
	}

	/**
	 * JSON entries carry no secondary progress, so they always give 0.0.
	 */
	public double getSavedSecondaryProgress(int sliderIndex) {
		String secondProgressString = "";
		double secondProgress = 0d;
		
		if(this.isSliderStringJson()) {
		} else {
			secondProgressString = getValueFromSliderString(sliderIndex, INDEX_SEC_PROGRESS);
		}

		if(secondProgressString != null && secondProgressString.length() != 0) {

			// Orientation prefixes are dropped before parsing, so "lan_0.42" gives 0.42.
			if(secondProgressString.startsWith("lan_") || secondProgressString.startsWith("port_")) {
				secondProgressString = secondProgressString.replaceFirst("lan_", "").replaceFirst("port_", "");
			}
			
			try {
				secondProgress = Double.parseDouble(secondProgressString);
			} catch (Exception e) {
				Object[] lnParams = { secondProgressString };
				ACRA.getErrorReporter().handleSilentException(e);
			}
		}
		
		return secondProgress;
	}
	
	/**
	 * Gives 0.0 when there is no audio object or no time key.
	 */
	public double getSavedPlaybackProgress() {
		return getValueFromJSONSliderString(KEY_JSON_AUDIO_PLAYBACK_TIME);
	}
	
	public double getSavedPlaybackSpeed() {
		double speed = getValueFromJSONSliderString(KEY_JSON_AUDIO_PLAYBACK_SPEED);

		// A missing speed reads as 0.0 and is treated as normal speed 1.0.
		if(speed == 0.0) {
			speed = 1.0;
		}
		
		return speed;
	}

	public String getSavedRangyString(int sliderIndex) {
		String rangyString = "";
		
		if(this.isSliderStringJson()) {
			rangyString = getValueFromJSONSliderString(sliderIndex, KEY_JSON_RANGY_STRING);
		} else {
			rangyString = getValueFromSliderString(sliderIndex, INDEX_RANGY_STRING);
		}
		
		// Plain entries escape commas inside the range string so the entry split does not break
		// there; this turns "a\,b" back into "a,b".
		return rangyString.replaceAll("\\\\,", ",");
	}
	
	/**
	 * Gives 0 when no zoom is stored or it cannot be parsed.
	 */
	public double getZoomFactor(int sliderIndex) {
		String zoomString = "";
		
		if(this.isSliderStringJson()) {
			zoomString = getValueFromJSONSliderString(sliderIndex, KEY_JSON_ZOOM_SCALE);
		} else {
			zoomString = getValueFromSliderString(sliderIndex, INDEX_ZOOM_FACTOR);
		}
		
		if(zoomString != null && zoomString.length() != 0) {
			try {
				return Double.parseDouble(zoomString);
			} catch (Exception e) {
				ACRA.getErrorReporter().handleSilentException(e);
			}
		}
		
		return 0;
	}

	/**
	 * Audio data is told apart by the "t" key in a single JSON object; an array fails to parse and
	 * gives false.
	 */
	public boolean isSliderStringForAudio() {
		if(this.isSliderStringJson()) {
			try {
				return new JSONObject(slidersString).has(KEY_JSON_AUDIO_PLAYBACK_TIME);
			} catch (JSONException e) {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public boolean isSliderStringJson() {
		return DimensionUtils.isJson(slidersString);
	}
	
	/**
	 * Leaves JSON data unchanged; plain data is rebuilt from the getters with the EPUB keys.
	 */
	public void convertEpubSliderStringToJson() {
		slidersString = getSliderStringAsJson(JSON_SLIDER_STRING_FIELDS_EPUB);
	}
	
	public void convertPDFSliderStringToJson() {
		slidersString = getSliderStringAsJson(JSON_SLIDER_STRING_FIELDS_PDF);
	}
	
	/**
	 * Builds a JSON array with every key from the plain getters, or returns JSON data as it is; a
	 * JSONException while building an entry returns null.
	 */
	private String getSliderStringAsJson() {
		String result = null;
		
		if(!isSliderStringJson()) {
			JSONArray jsonArray = new JSONArray();
			// Read once before the loop, so each entry's "ac" flag is 1 only for this index.
			int active = getSavedActiveSliderIndex();
			
		    for (int i = 0; i < getSlidersCount(); i++) {
		        try {
		            JSONObject jsonObject = new JSONObject();
		            jsonObject.put(KEY_JSON_PAGE_NUMBER, getSavedProgress(i));
		            jsonObject.put(KEY_JSON_RANGY_STRING, getSavedRangyString(i));
		            jsonObject.put(KEY_JSON_ZOOM_SCALE, getZoomFactor(i));
		            PointF point = getZoomLocation(i);
		            jsonObject.put(KEY_JSON_HORIZONTAL_SCROLL_OFFSET, point.x);
		            jsonObject.put(KEY_JSON_VERTICAL_SCROLL_OFFSET, point.y);
		            jsonObject.put(KEY_JSON_IS_ACTIVE, i == active ? 1 : 0);
		            jsonArray.put(jsonObject);
		        } catch (JSONException e) {
					return null;
				}
		    }
		    
		    result = jsonArray.toString();
		} else {
			result = slidersString;
		}
		
		return result != null ? result : "";
	}
	
	/**
	 * Like the method above but writes only the requested keys; a null or empty list falls back to
	 * all keys.
	 */
	private String getSliderStringAsJson(List<String> jsonKeys) {
		String result = null;
		
		if(jsonKeys == null || jsonKeys.isEmpty()) {
			return getSliderStringAsJson();
		}
		
		if(!isSliderStringJson()) {
			JSONArray jsonArray = new JSONArray();
			int active = getSavedActiveSliderIndex();
			
		    for (int i = 0; i < getSlidersCount(); i++) {
		        try {
		            JSONObject jsonObject = new JSONObject();
		            if(jsonKeys.contains(KEY_JSON_PAGE_NUMBER)) jsonObject.put(KEY_JSON_PAGE_NUMBER, getSavedProgress(i));
		            if(jsonKeys.contains(KEY_JSON_RANGY_STRING)) jsonObject.put(KEY_JSON_RANGY_STRING, getSavedRangyString(i));
		            if(jsonKeys.contains(KEY_JSON_ZOOM_SCALE)) jsonObject.put(KEY_JSON_ZOOM_SCALE, getZoomFactor(i));
		            // Both offsets are written when either one is requested, since one call gives
		            // both.
		            if(jsonKeys.contains(KEY_JSON_HORIZONTAL_SCROLL_OFFSET) || jsonKeys.contains(KEY_JSON_VERTICAL_SCROLL_OFFSET)) {
			            PointF point = getZoomLocation(i);
			            jsonObject.put(KEY_JSON_HORIZONTAL_SCROLL_OFFSET, point.x);
			            jsonObject.put(KEY_JSON_VERTICAL_SCROLL_OFFSET, point.y);
		            }
		            if(jsonKeys.contains(KEY_JSON_IS_ACTIVE)) jsonObject.put(KEY_JSON_IS_ACTIVE, i == active ? 1 : 0);
		            jsonArray.put(jsonObject);
		        } catch (JSONException e) {
					return null;
				}
		    }
		    
		    result = jsonArray.toString();
		} else {
			result = slidersString;
		}
		
		return result != null ? result : "";
	}
	
	/**
	 * Turns JSON sliders back into the plain format for sync, while plain, empty and audio data
	 * pass through unchanged; one active entry with page 3, range "r", zoom 1.0 and no offsets
	 * gives "3;0.0;r;1.0;0.0;0.0,0".
	 */
	private String getSliderStringAsPlain() {
		String result = slidersString;

		if(isSliderStringJson() && !this.isSliderStringForAudio() && !TextUtils.isEmpty(result)) {
			result = "";
			
			try {
				JSONArray jsonArray = new JSONArray(slidersString);
				
			    for (int i = 0, count = jsonArray.length(); i < count; i++) {
					String sliderString = "";
					
					String rangyString = this.getSavedRangyString(i);
					if(rangyString != null) {
						// Escapes commas that are not yet escaped, so getSlidersCount on the plain
						// result still splits entries correctly.
						rangyString = rangyString.replaceAll("(?<!\\\\),\\s*", "\\\\,");
					} else {
						rangyString = "";
					}
					sliderString += rangyString + ";";
					
					PointF point = getZoomLocation(i);
					sliderString = this.getSavedProgress(i)
						+ ";" + this.getSavedSecondaryProgress(i) + ";" 
						+ sliderString
						+ this.getZoomFactor(i) + ";" + point.x + ";" + point.y + ","
					;
					
					result += sliderString;
			    }
			    
				// The active index goes last, where getSavedActiveSliderIndex reads it in the
				// plain format.
				result += this.getSavedActiveSliderIndex();
			} catch (Exception e) {
				// Any failure keeps whatever text was built up to that point.
				ACRA.getErrorReporter().handleSilentException(e);
			}
		}
		
		return result;
	}
	
	public static List<String> getEpubSliderStringJsonKeys() {
		return JSON_SLIDER_STRING_FIELDS_EPUB;
	}
	
	public static List<String> getPdfSliderStringJsonKeys() {
		return JSON_SLIDER_STRING_FIELDS_PDF;
	}
	
	/**
	 * Returns true without touching the database.
	 */
	@Override
	public boolean deleteHardWithSyncstate(DatabaseHelper helper) {
		return true;
	}

	@Override
	public SyncState getSyncState() {
		return syncState;
	}

	@Override
	public void setSyncState(SyncState syncState) {
		this.syncState = syncState;
	}
	
	/**
	 * Refreshes the SyncState so the sent status and timestamp are current, then sends the sliders
	 * in both formats; an SQLException leaves the JSON filled only up to that point.
	 */
	@Override
	public JSONObject toSyncJSON(DatabaseHelper databaseHelper) throws JSONException {
		JSONObject json = new JSONObject();
		
		try {
			databaseHelper.getSyncStateDao().refresh(this.syncState);
			
			json.put(DocumentReadingState.JSON_SLIDERS_STRING, this.getSliderStringAsPlain());
			
			json.put(DocumentReadingState.JSON_SLIDER_STRING_JSON, this.getSliderStringAsJson());
			
			json.put(DocumentReadingState.JSON_DOCUMENT_EAN, this.getEAN());
			json.put(DocumentReadingState.JSON_DOCUMENT_EAN_EXTRA, this.getEANExtra() == null ? "" : this.getEANExtra());

		    json.put("syncObjectUID", this.syncState.getObjectUID());
		    json.put("syncUserUID", this.syncState.getUserUID());
		    json.put("syncStatus", this.syncState.getStatus());
		    json.put("syncUpdatedTimestamp", this.syncState.getUpdatedLong());
		} catch (SQLException e) {
		}
		
		return json;
	}
	
	/**
	 * Loads an existing SyncState or creates one, then copies sync fields and the document state
	 * from the server JSON; missing required keys throw JSONException, while device UIDs and the
	 * updated timestamp are optional.
	 */
	@Override
	public void fromSyncJson(JSONObject json, final DatabaseHelper databaseHelper) throws JSONException, SQLException {
		if(this.syncState == null) {
			this.syncState = new SyncState();
		} else {
			databaseHelper.getSyncStateDao().refresh(this.syncState);
		}
		this.syncState.setObjectUID(json.getString("syncObjectUID"));
		this.syncState.setUserUID(json.getString("syncUserUID"));
		this.syncState.setStatus((short) json.getInt("syncStatus"));
		if(!json.isNull("syncCreatedDeviceUID")) { this.syncState.setCreatedDeviceUID(json.getString("syncCreatedDeviceUID")); }
		if(!json.isNull("syncUpdatedDeviceUID")) { this.syncState.setUpdatedDeviceUID(json.getString("syncUpdatedDeviceUID")); }
		this.syncState.setCreatedLong(json.getLong("syncCreatedTimestamp"));
		if(!json.isNull("syncUpdatedTimestamp")) { this.syncState.setUpdatedLong(json.getLong("syncUpdatedTimestamp")); }
		
		// The JSON form is preferred; when it is missing or empty the plain key must be present.
		String slidersJsonString = json.optString(JSON_SLIDER_STRING_JSON);
		if(TextUtils.isEmpty(slidersJsonString)) {
			slidersJsonString = json.getString(JSON_SLIDERS_STRING);
		}
		this.setSlidersString(slidersJsonString);
		
		this.setEAN(json.getString(JSON_DOCUMENT_EAN));
		// A null or empty EANExtra is stored as null, which commit writes as empty when building
		// the object UID.
		this.setEANExtra(json.isNull(JSON_DOCUMENT_EAN_EXTRA) || json.getString(JSON_DOCUMENT_EAN_EXTRA).isEmpty() ? null : json.getString(JSON_DOCUMENT_EAN_EXTRA));
		this.userUID = json.getString("syncUserUID");
		this.drmConversionDone = true;
	}

	@Override
	public String toString() {
		return "DocumentReadingState [id=" + id + ", EAN=" + EAN + ", EANExtra=" + (EANExtra == null ? "<NULL>" : EANExtra) + ", fontSize=" + fontSize + ", fontFamily=" + fontFamily
				+ ", slidersString=" + slidersString + ", syncState=" + syncState
				+ ", objectChangedForDataSync=" + objectChangedForDataSync + ", drmConversionDone=" + drmConversionDone + "]";
	}

	public String getDocUid() {
		return docUid;
	}

	public void setDocUid(String docUid) {
		this.docUid = docUid;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the private Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.syncState, flags);
		dest.writeInt(this.id);
		dest.writeString(this.docUid);
		dest.writeString(this.EAN);
		dest.writeString(this.EANExtra);
		dest.writeString(this.userUID);
		dest.writeInt(this.fontSize);
		dest.writeString(this.fontFamily);
		dest.writeString(this.slidersString);
		dest.writeByte(this.objectChangedForDataSync ? (byte)1 : 0);
		dest.writeByte(this.drmConversionDone ? (byte) 1 : 0);
	}

	/**
	 * Lets Android rebuild instances from a Parcel through the private constructor.
	 */
	public static final Parcelable.Creator<DocumentReadingState> CREATOR = new Parcelable.Creator<DocumentReadingState>() {
		@Override
		public DocumentReadingState createFromParcel(Parcel in) {
			return new DocumentReadingState(in);
		}

		@Override
		public DocumentReadingState[] newArray(int size) {
			return new DocumentReadingState[size];
		}
	};
}
