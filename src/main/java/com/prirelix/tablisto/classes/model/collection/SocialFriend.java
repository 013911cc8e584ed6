/*
 * Immutable record of a social-network friend, holding id, name, picture URL and rang, that can be
 * passed between Android components as a Parcel.
 */
package com.prirelix.tablisto.classes.model.collection;

import android.os.Parcel;
import android.os.Parcelable;

public class SocialFriend implements Parcelable {

	/**
	 * JSON key names for name, picture and rang; no key constant for id is declared.
	 */
	public final static String JSON_NAME = "name";
	public static final String JSON_IMAGE_URL = "picture";
	public static final String JSON_RANG = "rang";

	final String id;
	final String name;
	final String imageUrl;
	final int rang;

	public SocialFriend(String id, String name, String imageUrl, int rang) {
		this.id = id;
		this.name = name;
		this.imageUrl = imageUrl;
		this.rang = rang;
	}

	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public int getRang() {
		return rang;
	}

	@Override
	public String toString() {
		// Produces text such as SocialFriend{id='1', name='x', imageUrl='u', rang=3}.
		return "SocialFriend{" +
				"id='" + id + '\'' +
				", name='" + name + '\'' +
				", imageUrl='" + imageUrl + '\'' +
				", rang=" + rang +
				'}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel constructor reads id, name, imageUrl and rang in this same order, so the two
		// sequences must change together.
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(imageUrl);
		dest.writeInt(rang);
	}

	public static final Parcelable.Creator<SocialFriend> CREATOR = new Parcelable.Creator<SocialFriend>() {
		@Override
		public SocialFriend createFromParcel(Parcel in) {
			return new SocialFriend(in);
		}

		@Override
		public SocialFriend[] newArray(int size) {
			return new SocialFriend[size];
		}
	};

	protected SocialFriend(Parcel in) {
		id = in.readString();
		name = in.readString();
		imageUrl = in.readString();
		rang = in.readInt();
	}
}
