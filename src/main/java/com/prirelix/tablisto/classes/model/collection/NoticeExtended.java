/*
 * Holds a notice made of a title, a description, and a button label and link. The values are
 * filled from a JSON object by fromJson and are exposed through getters only.
 */
package com.prirelix.tablisto.classes.model.collection;

import unnamed.DimensionUtils;
import org.json.JSONObject;


public class NoticeExtended {

	public static final String JSON_BUTTON_HREF = "button_href";
	public static final String JSON_BUTTON_LABEL = "button_label";
	public static final String JSON_DESCRIPTION = "description";
	public static final String JSON_TITLE = "title";

	private String buttonHref;
	private String buttonLabel;
	private String title;
	private String description;

	/**
	 * Each of the four keys is read through DimensionUtils.getOptionalString. Calling this again
	 * overwrites all four fields from the new object.
	 */
	public void fromJson(JSONObject o) {

		buttonHref=  DimensionUtils.getOptionalString(o, JSON_BUTTON_HREF);
		buttonLabel = DimensionUtils.getOptionalString(o, JSON_BUTTON_LABEL);
		description=  DimensionUtils.getOptionalString(o, JSON_DESCRIPTION);
		title=  DimensionUtils.getOptionalString(o, JSON_TITLE);
	}

	public String getButtonHref() {
		return buttonHref;
	}

	public String getButtonLabel() {
		return buttonLabel;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

}
