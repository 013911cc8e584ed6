package com.prirelix.tablisto.classes.help.intro;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 
 * Is used for the help intro dialog. Represents a page
 * of help intro dialog's viewpager.
 * 
 */
public class HelpIntroPage implements Parcelable{

	/**
	 * Fields other than pageType keep their defaults until set, so a login page has a null title
	 * and null content.
	 */
	public HelpIntroPage(int pageType){
		this.pageType = pageType;
	}
	
	/** Page type: 1 is the login page, 2 is skipped for users with an AYCR contract */
	final int pageType;
	
	/** Mainly used for simple pages */
	String title;
	int drawableRes;
	String content;
	boolean showCloseButton;

	public static final Parcelable.Creator<HelpIntroPage> CREATOR =
			new Parcelable.Creator<HelpIntroPage>() {
		public HelpIntroPage createFromParcel(Parcel in) {
			return new HelpIntroPage(in);
		}

		public HelpIntroPage[] newArray(int size) {
			return new HelpIntroPage[size];
		}
	};

	@Override
	public int describeContents() {
		// No special objects such as file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {

		// The fields are written in the order the Parcel constructor reads them. Both sides must
		// change together.
		dest.writeInt(pageType);
		dest.writeString(title);
		dest.writeInt(drawableRes);
		dest.writeString(content);
		dest.writeByte((byte) (showCloseButton ? 1 : 0 ));
	}

	public HelpIntroPage(Parcel in) {
		pageType = in.readInt();
		title = in.readString();
		drawableRes = in.readInt();
		content = in.readString();
		showCloseButton = in.readInt() == 1;
	}

}
