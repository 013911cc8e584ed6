/*
 * Parcelable navigation item with an id, view type, label and value; only id and value carry
 * Gson's Expose annotation, so Gson, when it is set to honour that annotation, writes just those
 * two. The parcel constructor reads the fields in exactly the order writeToParcel writes them.
 */
package com.prirelix.tablisto.classes.main.collections.browse;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NavBrowseItem implements Parcelable {

	public static final Parcelable.Creator<NavBrowseItem> CREATOR = new Parcelable.Creator<NavBrowseItem>() {
		@Override
		public final NavBrowseItem createFromParcel(Parcel source) {
			return new NavBrowseItem(source);
		}

		@Override
		public final NavBrowseItem[] newArray(int size) {
			return new NavBrowseItem[size];
		}
	};

	@Expose
	@SerializedName("id")
	protected int id;

	/**
	 * Defaults to 1 unless set through the int constructor.
	 */
	protected int viewType = 1;
	protected String label;
	@Expose
    @SerializedName("value")
	protected String value;

	public NavBrowseItem(int vt) {
		super();
		viewType = vt;
	}

	/**
	 * Read order id, viewType, label, value must match writeToParcel, or fields get swapped.
	 */
	public NavBrowseItem(Parcel parcel) {
		super();
		id = parcel.readInt();
		viewType = parcel.readInt();
		label = parcel.readString();
		value = parcel.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(id);
		parcel.writeInt(viewType);
		parcel.writeString(label);
		parcel.writeString(value);
	}

	public final int getId() {
		return id;
	}

	public final void setId(int id) {
		this.id = id;
	}

	public final String getValue() {
		return value;
	}

	public final void setValue(String value) {
		this.value = value;
	}

	public final String getLabel() {
		return label;
	}

	public final void setLabel(String label) {
		this.label = label;
	}
}
