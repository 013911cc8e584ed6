/*
 * Parses an AYCR availability block from JSON: two required flags, an optional plain notice and an
 * optional extended notice that NoticeExtended parses itself. Getters expose the parsed values
 * read-only.
 */
package com.prirelix.tablisto.classes.model.collection;

import unnamed.DimensionUtils;
import org.json.JSONException;
import org.json.JSONObject;


public class AycrInfo {
	public static final String JSON_NOTICE_EXT = "notice_ext";
	public static final String JSON_NOTICE = "notice";
	public static final String JSON_CAN_AYCR_USER = "sw_aycr";
	public static final String JSON_USER_CAN_ACCESS = "sw_access";

	private NoticeExtended noticeExtended;

	private boolean canAycrUser;
	private boolean userCanAccess;

	private String noticeBasic;

	public void fromJson(JSONObject data) throws JSONException {
		// isNull is true for a missing key or JSON null, and in both cases noticeExtended stays
		// null on a fresh instance.
		if (!data.isNull(JSON_NOTICE_EXT)) {
			noticeExtended = new NoticeExtended();
			noticeExtended.fromJson(data.getJSONObject(JSON_NOTICE_EXT));
		}
		noticeBasic = DimensionUtils.getOptionalString(data, JSON_NOTICE);
		// getBoolean throws JSONException when the key is absent or not a boolean; by then both
		// notice fields are already set.
		canAycrUser = data.getBoolean(JSON_CAN_AYCR_USER);
		userCanAccess = data.getBoolean(JSON_USER_CAN_ACCESS);
	}

	public NoticeExtended getNoticeExtended() {
		return noticeExtended;
	}

	/**
	 * Backed by the sw_aycr value.
	 */
	public boolean getCanAycrInGeneral() {
		return canAycrUser;
	}

	/**
	 * Backed by the sw_access value, not by canAycrUser.
	 */
	public boolean getCanAycrUser() {
		return userCanAccess;
	}

	public String getNoticeBasic() {
		return noticeBasic;
	}
}
