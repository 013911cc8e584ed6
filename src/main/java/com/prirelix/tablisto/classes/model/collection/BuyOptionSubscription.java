/*
 * Reads a subscription buy option from JSON into mutable fields that setters can change
 * afterwards. Every key is optional: price defaults to 0 and the flags to false. The notify value
 * is reduced to a yes/no on whether it holds a non-empty string. isRealSubscription depends on the
 * label alone.
 */
package com.prirelix.tablisto.classes.model.collection;

import unnamed.DimensionUtils;
import android.text.TextUtils;

import org.json.JSONObject;


public class BuyOptionSubscription {
	public static final String JSON_LABEL = "label";
	public static final String JSON_PRICE = "price";
	public static final String JSON_TITLE = "title";
	public static final String JSON_UID = "uid";
	public static final String JSON_USER_HAS_LICENSE = "sw_license";
	public static final String JSON_NOTIFICATION_SUBSCRIPTION = "notify";
	public static final String JSON_SHOW_FORM = "form_url";

	private String label;
	private int price;
	private String uid;
	private String title;
	private boolean userHasLicense;
	private boolean showForm;
	private boolean notificationSubscription;
	
	
	public void fromJson(JSONObject data) {
		label = DimensionUtils.getOptionalString(data, JSON_LABEL);
		// optInt gives 0 for an absent key, the same result as an explicit price of 0.
		price = data.optInt(JSON_PRICE);
		uid = DimensionUtils.getOptionalString(data, JSON_UID);
		title = DimensionUtils.getOptionalString(data, JSON_TITLE);
		// Read with optBoolean, so only a boolean true or the string "true" sets showForm; any
		// other value, including a URL string, leaves it false.
		setShowForm(data.optBoolean(JSON_SHOW_FORM));
		userHasLicense = data.optBoolean(JSON_USER_HAS_LICENSE);
		// TextUtils.isEmpty counts both null and "" as empty, so the flag is true only for a
		// notify value with at least one character.
		setHasNotificationSubscription(!TextUtils.isEmpty(DimensionUtils.getOptionalString(data, JSON_NOTIFICATION_SUBSCRIPTION)));
	}

	/**
	 * True exactly when label is non-null, whether it came from fromJson or setLabel; price, uid
	 * and the licence flag are not consulted.
	 */
	public boolean isRealSubscription() {
		return label != null;
	}
	
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean getUserHasLicense() {
		return userHasLicense;
	}

	public void setUserHasLicense(boolean userHasLicense) {
		this.userHasLicense = userHasLicense;
	}

	public boolean showForm() {
		return showForm;
	}

	public void setShowForm(boolean showForm) {
		this.showForm = showForm;
	}

	public boolean getHasNotificationSubscription() {
		return notificationSubscription;
	}

	public void setHasNotificationSubscription(boolean notificationSubscription) {
		this.notificationSubscription = notificationSubscription;
	}

}
