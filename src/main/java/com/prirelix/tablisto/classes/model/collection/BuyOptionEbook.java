/*
 * Reads one e-book buy option from JSON: a label, two prices and three licence flags. Every key is
 * optional; a missing price becomes PRICE_NOT_SET and a missing flag false, and setters allow the
 * label and flags to be changed later.
 */
package com.prirelix.tablisto.classes.model.collection;

import unnamed.DimensionUtils;
import org.json.JSONObject;


public class BuyOptionEbook {
	public static final String JSON_USER_HAS_LICENSE = "sw_license";
	public static final String JSON_USER_HAS_SAMPLE = "sw_license_sample";
	public static final String JSON_USER_HAS_AYCR_LICENSE = "sw_license_aycr";
	public static final String JSON_LABEL = "label";
	public static final String JSON_PRICE_1 = "price1";
	public static final String JSON_PRICE_2 = "price2";
	/**
	 * Sentinel for a missing price; because it is -1 rather than 0, isFree does not treat an
	 * absent price as free.
	 */
	public static final int PRICE_NOT_SET = -1;
	
	private String label;
	private double price1;
	private double price2;
	private boolean userHasCompleteLicense;
	private boolean userHasSample;
	private boolean userHasCompleteAYCRLicense;

	public void fromJson(final JSONObject data) {
		label = DimensionUtils.getOptionalString(data, JSON_LABEL);
		price1 = data.optDouble(JSON_PRICE_1, PRICE_NOT_SET);
		price2 = data.optDouble(JSON_PRICE_2, PRICE_NOT_SET);
		// optBoolean yields false when the key is absent or not a boolean.
		userHasCompleteLicense = data.optBoolean(JSON_USER_HAS_LICENSE);
		userHasSample = data.optBoolean(JSON_USER_HAS_SAMPLE);
		userHasCompleteAYCRLicense = data.optBoolean(JSON_USER_HAS_AYCR_LICENSE);
		
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(final String label) {
		this.label = label;
	}

	public double getPrice1() {
		return price1;
	}

	public double getPrice2() {
		return price2;
	}
	
	/**
	 * Free when either price is exactly 0.0; e.g. price1 missing (-1) with price2 0.0 gives true,
	 * while both missing (-1, -1) gives false.
	 */
	public boolean isFree() {
		return getPrice1()==0.0d || getPrice2()==0.0d; 
	}

	public boolean getUserHasCompleteNormalLicense() {
		return userHasCompleteLicense;
	}

	public void setUserHasCompleteLicense(boolean userHasLicense) {
		this.userHasCompleteLicense = userHasLicense;
	}

	public boolean getUserHasSample() {
		return userHasSample;
	}

	public void setUserHasSample(boolean userHasSample) {
		this.userHasSample = userHasSample;
	}

	public boolean getUserHasCompleteAYCRLicense() {
		return userHasCompleteAYCRLicense;
	}

	public void setUserHasCompleteAYCRLicense(
			boolean userHasCompleteAYCRLicense) {
		this.userHasCompleteAYCRLicense = userHasCompleteAYCRLicense;
	}
	
	
}
