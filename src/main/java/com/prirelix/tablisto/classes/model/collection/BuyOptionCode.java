/*
 * Reads a code buy option's label from JSON via DimensionUtils.getOptionalString and exposes it
 * through getLabel.
 */
package com.prirelix.tablisto.classes.model.collection;

import unnamed.DimensionUtils;
import org.json.JSONObject;


public class BuyOptionCode {
	public static final String JSON_LABEL = "label";
	
	private String label;

	public void fromJson(final JSONObject data) {
		label = DimensionUtils.getOptionalString(data, JSON_LABEL);
	}

	public String getLabel() {
		return label;
	}
	
}
