/*
 * Holds a book series with a generated local id, a UID, a title and a license date; ORMLite stores
 * it and Android passes it between components as a Parcelable.
 */
package com.prirelix.tablisto.classes.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

import unnamed.DateUtils2;

/**
 * Class representing single book series.
 */
public class Series implements Parcelable {

	/**
	 * Column name of the license date, so queries can refer to the formatted text column.
	 */
	public static final String FIELD_LICENSE_DATE = "licenseDate";

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField
	private String UID;

	@DatabaseField
	private String title;

	// stored as a formatted date string
	@DatabaseField(dataType=DataType.DATE_STRING, format="yyyy-MM-dd HH:mm:ss Z", columnName=FIELD_LICENSE_DATE)
	private Date licenseDate;

	public Series() {
	}

	public Series(String uid, String title, Date licenseDate) {
		this.UID = uid;
		this.title = title;
		this.licenseDate = licenseDate;
	}

	public String getUID() {
		return this.UID;
	}

	public String getTitle() {
		return this.title;
	}

	public Date getLicenseDate() {
		return this.licenseDate;
	}

	/**
	 * The database-generated key, which stays 0 for a series not yet stored.
	 */
	public int getGeneratedId() {
		return this.id;
	}

	@Override
	public String toString() {
		
		// A missing date prints as an empty string instead of being passed to DateUtils2.
		String licenceDateStr = this.licenseDate == null ? "" : DateUtils2.formatDate(this.licenseDate);
		
		return "Series [id=" + id + ", UID=" + UID + ", title=" + title + ", licenseDate=" + licenceDateStr + "]";
	}

    /*
     * Parcelable
     */

	public static final Parcelable.Creator<Series> CREATOR = new Parcelable.Creator<Series>() {
		public Series createFromParcel(Parcel in) {
			return new Series(in);
		}

		public Series[] newArray(int size) {
			return new Series[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.UID);
		dest.writeString(this.title);
		// A null date is sent as -1, which the parcel constructor turns back into null.
		dest.writeLong(this.licenseDate != null ? this.licenseDate.getTime() : -1);
	}

	/**
	 * Reads in writeToParcel order: id, UID, title, then the date in milliseconds.
	 */
	private Series(Parcel in) {
		this.id = in.readInt();
		this.UID = in.readString();
		this.title = in.readString();
		// -1 marks a missing date
		long tmpLicenseDate = in.readLong();
		this.licenseDate = tmpLicenseDate == -1 ? null : new Date(tmpLicenseDate);
	}
}
