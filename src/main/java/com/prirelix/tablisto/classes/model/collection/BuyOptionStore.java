/*
 * Reads a store buy option from JSON, keeping only its label and URL, both fetched through
 * DimensionUtils.getOptionalString and exposed read-only.
 */
package com.prirelix.tablisto.classes.model.collection;

import unnamed.DimensionUtils;
import org.json.JSONObject;


public class BuyOptionStore {
	public static final String JSON_LABEL = "label";
	public static final String JSON_URL = "url";

	private String label;
	private String url;

	public void fromJson(JSONObject data) {
		label = DimensionUtils.getOptionalString(data, JSON_LABEL);
		url = DimensionUtils.getOptionalString(data, JSON_URL);
	}

	public String getLabel() {
		return label;
	}

	public String getUrl() {
		return url;
	}

}
