/*
 * Holds one orientation's styling for a header banner: title, subtitle and button text with their
 * colours and visibility flags, logo visibility, button position, and a background image address
 * with its alignment. loadFromJson fills the fields from a JSON object, turning colour strings
 * into ints with Color.parseColor and position and alignment words into codes. writeToParcel and
 * the Parcel constructor carry the same fields between components. HeaderBannerItemView reads the
 * fields directly, and uses isBackgroundAligned to choose between a custom scale type and a plain
 * layout gravity.
 */
package com.prirelix.tablisto.classes.main.headerbanner;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DimensionUtils;

public class HeaderBannerItem implements Parcelable{
	String title;
	boolean titleDisplay;
	int titleColor;
	String subtitle;
	boolean subtitleDisplay;
	int subtitleColor;
	String button;
	int buttonColor;
	int buttonTextColor;
	boolean logoDisplay;
	/** Button position code 0-6 (top-left to bottom-right), -1 if unknown. */
	int buttonGravity;
	/** {@link Gravity} value, or a negative custom scale type. */
	int backgroundAlign;
	/**
	 * Image address that HeaderBannerItemView passes to ImageLoader.displayImage.
	 */
	String background;

	public HeaderBannerItem() {
		super();
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here must match the Parcel constructor exactly, because Parcel values are
		// read back by position; each boolean travels as one byte, 1 or 0.
		dest.writeString(title);
		dest.writeByte((byte) (titleDisplay ? 1 : 0));
		dest.writeInt(titleColor);
		dest.writeString(subtitle);
		dest.writeByte((byte) (subtitleDisplay ? 1 : 0));
		dest.writeInt(subtitleColor);
		dest.writeString(button);
		dest.writeInt(buttonColor);
		dest.writeInt(buttonTextColor);
		dest.writeInt(buttonGravity);
		dest.writeString(background);
		dest.writeInt(backgroundAlign);
		dest.writeByte((byte) (logoDisplay ? 1 : 0));
	}

	// used to regenerate your object
	public static final Parcelable.Creator<HeaderBannerItem> CREATOR = new Parcelable.Creator<HeaderBannerItem>() {
		public HeaderBannerItem createFromParcel(Parcel in) {
			return new HeaderBannerItem(in);
		}

		public HeaderBannerItem[] newArray(int size) {
			return new HeaderBannerItem[size];
		}
	};

	// constructor that takes a Parcel and gives you an object populated
	// with its values
	public HeaderBannerItem(Parcel in) {
		// Reads in the same order writeToParcel wrote; any byte other than 1 becomes false.
		this.title = in.readString();
		this.titleDisplay = in.readByte() == 1;
		this.titleColor = in.readInt();
		this.subtitle = in.readString();
		this.subtitleDisplay = in.readByte() == 1;
		this.subtitleColor = in.readInt();
		this.button = in.readString();
		this.buttonColor = in.readInt();
		this.buttonTextColor = in.readInt();
		this.buttonGravity = in.readInt();
		this.background = in.readString();
		this.backgroundAlign = in.readInt();
		this.logoDisplay = in.readByte() == 1;
	}

	public final void loadFromJson(JSONObject headerItem) throws JSONException {
		title = DimensionUtils.getOptionalString(headerItem, "title");
		// optInt yields 0 for a missing or non-numeric key, so an absent flag means hidden.
		titleDisplay = headerItem.optInt("titleDisplay") == 1;
		titleColor = Color.parseColor(DimensionUtils.getOptionalString(headerItem, "titleColor"));
		subtitle = DimensionUtils.getOptionalString(headerItem, "subtitle");
		subtitleDisplay = headerItem.optInt("subtitleDisplay") == 1;
		subtitleColor = Color.parseColor(DimensionUtils.getOptionalString(headerItem, "subtitleColor"));
		button = DimensionUtils.getOptionalString(headerItem, "button");
		buttonColor = Color.parseColor(DimensionUtils.getOptionalString(headerItem, "buttonColor"));
		buttonTextColor = Color.parseColor(DimensionUtils.getOptionalString(headerItem, "buttonTextColor"));
		// Unlike the other flags this uses getInt, which throws JSONException when the key is
		// missing or not numeric, ending the load with the earlier fields already overwritten.
		logoDisplay = headerItem.getInt("logoDisplay") == 1;

		String buttonPosition = DimensionUtils.getOptionalString(headerItem,
				"buttonPosition");
		// With no position string, buttonGravity keeps its current value, which is 0 (top-left) on
		// a freshly constructed item.
		if (buttonPosition != null ) {
			buttonGravity = parseButtonGravity(buttonPosition);
		}
		background = DimensionUtils.getOptionalString(headerItem, "background");
		String backgroundAlignStr = DimensionUtils.getOptionalString(headerItem,
				"backgroundAlign");
		// Likewise backgroundAlign keeps its value, 0 on a new item, which isBackgroundAligned
		// treats as a plain gravity rather than a scale type.
		if (backgroundAlignStr != null) {
			backgroundAlign = parseBackgroundAlign(backgroundAlignStr);
		}
	}

	// negative values are custom scale types for HeaderBannerImageView
	private static int parseBackgroundAlign(String backgroundAlign) {
		// Example: "right" gives -2 and "scale" gives -5, both custom scale types; "center" gives
		// the positive Gravity.CENTER; any unrecognised word falls back to -1, the same as "left".
		if (backgroundAlign.equals("left")) {
			return -1;
		}
		else if (backgroundAlign.equals("right")) {
			return -2;
		}
		else if (backgroundAlign.equals("center")) {
			return Gravity.CENTER;
		}
		else if (backgroundAlign.equals("scale")) {			
			return -5;
		}
		return -1;
	}

	private static int parseButtonGravity(String buttonGravity) {
		// Codes run row by row: top row 0 to 2, center 3, bottom row 4 to 6; an unrecognised word
		// gives -1, which the view places at bottom-right.
		if (buttonGravity.equals("top-left")) {
			return 0;
		}
		else if (buttonGravity.equals("top-center")) {
			return 1;
		}
		else if (buttonGravity.equals("top-right")) {
			return 2;
		}
		else if (buttonGravity.equals("center")) {
			return 3;
		}
		else if (buttonGravity.equals("bottom-left")) {
			return 4;
		}
		else if (buttonGravity.equals("bottom-center")) {
			return 5;
		}
		else if (buttonGravity.equals("bottom-right")) {
			return 6;
		}
		return -1;
	}
	
	public final boolean isBackgroundAligned(){
		// Negative values are scale types for the image view; zero and positive values are Gravity
		// constants applied as layout gravity.
		return backgroundAlign < 0;
	}

	@Override
	public String toString() {
		// Subtitle, button text and logoDisplay are left out of this text.
		return "HeaderBannerItem [title=" + title + ", titleDisplay="
				+ titleDisplay + ", titleColor=" + titleColor
				+ ", subtitleDisplay=" + subtitleDisplay + ", subtitleColor="
				+ subtitleColor + ", buttonColor=" + buttonColor
				+ ", buttonTextColor=" + buttonTextColor + ", buttonGravity="
				+ buttonGravity + ", backgroundAlign=" + backgroundAlign
				+ ", backgroundUrl " + background + " ]";
	}
	
	
}
