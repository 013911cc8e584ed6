/*
 * Parcelable record of one download or purchase request: the product and subscription ids, the
 * request type and a numeric status that the service advances. Status values of 70 and above count
 * as terminal, and 70, 71 and 75 count as failed.
 */
package com.prirelix.tablisto.classes.main.collections.download;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadRequestReference implements Parcelable {

	public String uid;
	public String type;

	public String ean;
	public String eanExtra;

	public String downloadId;
	public String extraId;
	public String subscriptionUid;
	public String licenseId;

	public int status;
	public boolean isBundle;
	/**
	 * Fixed at construction; createReference sets it for both the sample and aycr types.
	 */
	public final boolean isSample;

	public DownloadRequestReference(String akUid, String akType, boolean isSample, String akEan, String akEanExtra, String akSubscriptionUid, boolean isBundle) {
		uid = akUid;
		type = akType;
		ean = akEan;
		eanExtra = akEanExtra;
		status = 0;
		subscriptionUid = akSubscriptionUid;
		this.isBundle = isBundle;
		this.isSample = isSample;
	}

	@Override public int describeContents() {
		return 0;
	}

	/**
	 * Writes eight values in the order the Parcel constructor reads them back; downloadId, extraId
	 * and licenseId are not carried. Each boolean goes as one byte and reads back as true only for
	 * 1.
	 */
	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uid);
		dest.writeString(type);
		dest.writeString(ean);
		dest.writeString(eanExtra);
		dest.writeInt(status);
		dest.writeString(subscriptionUid);
		dest.writeByte(isBundle ? (byte) 1 : 0);
		dest.writeByte(isSample ? (byte) 1 : 0);
	}

	public DownloadRequestReference(Parcel in) {
		uid = in.readString();
		type = in.readString();
		ean = in.readString();
		eanExtra = in.readString();
		status = in.readInt();
		subscriptionUid = in.readString();
		isBundle = in.readByte() == 1;
		isSample = in.readByte() == 1;
	}

	public static final Parcelable.Creator<DownloadRequestReference> CREATOR = new Parcelable.Creator<DownloadRequestReference>() {

		@Override
		public final DownloadRequestReference createFromParcel(Parcel parcel) {
			return new DownloadRequestReference(parcel);
		}

		@Override
		public final DownloadRequestReference[] newArray(int size) {
			return new DownloadRequestReference[size];
		}

	};

	public final boolean isTerminal() {
		return status >= 70;
	}

	public final boolean isFailed() {
		return status == 70 || status == 75 || status == 71;
	}

}
