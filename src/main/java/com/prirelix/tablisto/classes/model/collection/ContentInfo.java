/*
 * Reads a content item's image URL from JSON through DimensionUtils.getOptionalString and keeps it
 * in a settable field.
 */
package com.prirelix.tablisto.classes.model.collection;

import unnamed.DimensionUtils;
import org.json.JSONObject;


public class ContentInfo {
	public static final String JSON_IMAGE_URL = "image_url";

	private String imageUrl;

	public void fromJson(final JSONObject data) {
		setImageUrl(DimensionUtils.getOptionalString(data, JSON_IMAGE_URL));
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(final String imageUrl) {
		this.imageUrl = imageUrl;
	}

}
