package com.prirelix.tablisto.classes.help.intro;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 
 * Is used for the subscribe intro dialog. Represents a page
 * of the subscribe intro dialog's viewpager.
 * 
 */
public class SubscribeIntroPage implements Parcelable {

	/** Page type: 0 welcome, 1 register, 2 login, 3 thank you */
	public final int type;
	/** Layout inflated into the page's content container */
	public final int layoutId;
	public final String title;
	public final String message;
	public final String bottomButtonLabel;
	/** Label of the button inside the container; null hides that button */
	public final String confirmButtonLabel;
	public final boolean showBackButton;
	public boolean showCloseButton;

	public SubscribeIntroPage(int type, int layoutId, String title, String message, String bottomButtonLabel,
			String confirmButtonLabel, boolean showBackButton) {
		this.type = type;
		this.layoutId = layoutId;
		this.title = title;
		this.message = message;
		this.bottomButtonLabel = bottomButtonLabel;
		this.confirmButtonLabel = confirmButtonLabel;
		this.showBackButton = showBackButton;
	}

	public static final Parcelable.Creator<SubscribeIntroPage> CREATOR =
			new Parcelable.Creator<SubscribeIntroPage>() {
		public SubscribeIntroPage createFromParcel(Parcel in) {
			return new SubscribeIntroPage(in);
		}

		public SubscribeIntroPage[] newArray(int size) {
			return new SubscribeIntroPage[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The fields are written in the order the Parcel constructor reads them.
		dest.writeInt(type);
		dest.writeInt(layoutId);
		dest.writeString(title);
		dest.writeString(message);
		dest.writeString(bottomButtonLabel);
		dest.writeString(confirmButtonLabel);
		dest.writeByte((byte) (showBackButton ? 1 : 0));
		dest.writeByte((byte) (showCloseButton ? 1 : 0));
	}

	public SubscribeIntroPage(Parcel in) {
		type = in.readInt();
		layoutId = in.readInt();
		title = in.readString();
		message = in.readString();
		bottomButtonLabel = in.readString();
		confirmButtonLabel = in.readString();
		showBackButton = in.readByte() == 1;
		showCloseButton = in.readByte() == 1;
	}
}
