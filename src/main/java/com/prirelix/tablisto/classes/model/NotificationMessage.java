/*
 * Holds one notification message and passes it between Android components as a Parcelable: its id,
 * title, text, document EAN pair, image URL, link, send value and viewed flag. Values are set only
 * through the full constructor or a parcel and are read through getters. The JSON_ constants hold
 * the key names for the message data.
 */
package com.prirelix.tablisto.classes.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model for notification message JSON data.
 */
public class NotificationMessage implements Parcelable {

	public static final String JSON_ID = "id";
	public static final String JSON_TITLE = "title";
	public static final String JSON_MESSAGE = "message";
	public static final String JSON_EAN = "ean";
	public static final String JSON_EAN_EXTRA = "ean_extra";
	public static final String JSON_IMAGE_URL = "image_url";
	public static final String JSON_LINK = "link";
	public static final String JSON_SEND = "send";
	public static final String JSON_VIEWED = "viewed";

	/**
	 * Package-private fields with no setters, so outside this package a message can change only by
	 * building a new one.
	 */
	String id;
	String title;
	String message;
	String ean;
	String eanExtra;
	String imageUrl;
	String link;
	long send;
	boolean viewed;

	public NotificationMessage() {
	}

	public NotificationMessage(String id, String title, String message, String ean, String eanExtra, String imageUrl, String link, long send, boolean viewed) {
		this.id = id;
		this.title = title;
		this.message = message;
		this.ean = ean;
		this.eanExtra = eanExtra;
		this.imageUrl = imageUrl;
		this.link = link;
		this.send = send;
		this.viewed = viewed;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public String getEan() {
		return ean;
	}

	public String getEanExtra() {
		return eanExtra;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getLink() {
		return link;
	}

	public long getSend() {
		return send;
	}

	public boolean isViewed() {
		return viewed;
	}

	@Override
	public String toString() {
		return "NotificationMessage{" +
				"id='" + id + '\'' +
				", title='" + title + '\'' +
				", message='" + message + '\'' +
				", ean='" + ean + '\'' +
				", eanExtra='" + eanExtra + '\'' +
				", imageUrl='" + imageUrl + '\'' +
				", link='" + link + '\'' +
				", send='" + send + '\'' +
				", viewed=" + viewed +
				'}';
	}

    /*
     * Parcelable implementation
     */

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.title);
		dest.writeString(this.message);
		dest.writeString(this.ean);
		dest.writeString(this.eanExtra);
		dest.writeString(this.imageUrl);
		dest.writeString(this.link);
		dest.writeLong(this.send);
		// viewed is written as one byte, 1 for true and 0 for false; the reader treats only 1 as
		// true.
		dest.writeByte(this.viewed ? (byte) 1 : (byte) 0);
	}

	/**
	 * Must read in exactly the order writeToParcel writes: seven strings, the send long, then the
	 * viewed byte.
	 */
	protected NotificationMessage(Parcel in) {
		this.id = in.readString();
		this.title = in.readString();
		this.message = in.readString();
		this.ean = in.readString();
		this.eanExtra = in.readString();
		this.imageUrl = in.readString();
		this.link = in.readString();
		this.send = in.readLong();
		this.viewed = in.readByte() == 1;
	}
	
	/**
	 * Android uses this to recreate messages, and arrays of them, from a parcel.
	 */
	public static final Parcelable.Creator<NotificationMessage> CREATOR = new Parcelable.Creator<NotificationMessage>() {
		public NotificationMessage createFromParcel(Parcel source) {
			return new NotificationMessage(source);
		}

		public NotificationMessage[] newArray(int size) {
			return new NotificationMessage[size];
		}
	};
}
