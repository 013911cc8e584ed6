package com.prirelix.tablisto.classes.model.collection;

import unnamed.DimensionUtils;
import org.json.JSONObject;

/**
 * The bundle a document belongs to, read from the optional "bundle" object of a document's details.
 */
public class BundleInfo {
	public static final String JSON_UID = "uid";
	public static final String JSON_TITLE = "title";

	private String uid;
	private String title;

	public void fromJson(final JSONObject data) {
		uid = DimensionUtils.getOptionalString(data, JSON_UID);
		title = DimensionUtils.getOptionalString(data, JSON_TITLE);
	}
}
