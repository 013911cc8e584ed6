/*
 * Holds the summary of a document that is stored as an ORMLite table row, passed between Android
 * components as a Parcel and reported to the icon provider interface. The FIELD_ constants name
 * the table columns used by the annotations, and the JSON_ constants name the server keys for the
 * same values. Only annotated fields become columns, so the author list lives in memory only.
 * Parceling carries just the uid, title and cover URL. Two documents can be matched by their EAN
 * pair through eanEquals.
 */
package com.prirelix.tablisto.classes.model.collection;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.TypeIconProvider;

public class DocumentInfo implements TypeIconProvider, Parcelable {

	public static final String FIELD_UID = "uid";
	public static final String FIELD_TITLE = "title";
	public static final String FIELD_DESCRIPTION = "description";
	public static final String FIELD_COVER_URL = "coverUrl";
	public static final String FIELD_PUBLISHER = "publisher";
	public static final String FIELD_CAN_BUY = "canBuy";
	public static final String FIELD_CAN_AYCR = "canAycr";
	public static final String FIELD_PRICE = "price";
	public static final String FIELD_PUBLISH_DATE = "publishDate";
	public static final String FIELD_PAGE_COUNT = "pageCount";
	public static final String FIELD_LANGUAGE = "language";
	public static final String FIELD_DOCUMENT_TYPE = "documentType";
	public static final String FIELD_EAN = "ean";
	public static final String FIELD_EAN_EXTRA = "eanExtra";
	public static final String FIELD_FILE_TYPE = "fileType";
    public static final String FIELD_ITEMS_TOTAL = "itemsTotal";
	public static final String FIELD_HAS_LICENSE = "hasLicense";

	// JSON names for server api purposes
	public static final String JSON_UID = "uid";
	public static final String JSON_TITLE = "title";
	public static final String JSON_DESCRIPTION = "description";
	public static final String JSON_EAN = "ean";
	public static final String JSON_EAN_EXTRA = "ean_extra";
	public static final String JSON_PRICE = "price";
	public static final String JSON_LANGUAGE = "language";
	public static final String JSON_PAGE_COUNT = "page_count";
	public static final String JSON_FILE_TYPE = "file_type";
	public static final String JSON_COVER_URL = "cover_url";
	public static final String JSON_CAN_BUY = "sw_buy";
	public static final String JSON_CAN_AYCR = "sw_aycr";
	public static final String JSON_PUBLISH_DATE = "publish_date";
	public static final String JSON_PUBLISHER = "publisher";
	public static final String JSON_AUTHORS = "authors";
	public static final String JSON_DOCUMENT_TYPE = "document_type";
    public static final String JSON_ITEMS_TOTAL = "items_total";

	/**
	 * The uid is the primary key, so saving a second object with the same uid targets the same row
	 * instead of adding a new one.
	 */
	@DatabaseField(id = true, columnName = FIELD_UID)
	private String uid;

	@DatabaseField(columnName = FIELD_TITLE)
	private String title;

	@DatabaseField(columnName = FIELD_DESCRIPTION)
	private String description;

	/**
	 * Url to small cover image, e.g. for lists.
	 * For extended view another, bigger cover is loaded.
	 */
	@DatabaseField(columnName = FIELD_COVER_URL)
	private String coverUrl;

	@DatabaseField(columnName = FIELD_PAGE_COUNT)
	private int pageCount;

	@DatabaseField(columnName = FIELD_DOCUMENT_TYPE)
	private int documentType;

	@DatabaseField(columnName = FIELD_EAN)
	private String ean;

	@DatabaseField(columnName = FIELD_EAN_EXTRA)
	private String eanExtra;

	@DatabaseField(columnName = FIELD_CAN_BUY)
	private boolean canBuy;

	@DatabaseField(columnName = FIELD_CAN_AYCR)
	private boolean canAycr;

	@DatabaseField(columnName = FIELD_LANGUAGE)
	private String language;

	@DatabaseField(columnName = FIELD_FILE_TYPE)
	private String fileType;

	/**
	 * Because the column is foreign, ORMLite stores only the publisher's id here. A loaded
	 * document gets a UserInfo that holds just that id unless the publisher is refreshed.
	 */
	@DatabaseField(columnName = FIELD_PUBLISHER, foreign = true)
	private UserInfo publisher;

	@DatabaseField(columnName = FIELD_PRICE)
	private double price;

	/**
	 * Has no database annotation, so it is never written to the table. A document read back from
	 * the database starts with the empty list created here.
	 */
	private List<UserInfo> authors = new ArrayList<UserInfo>();

	/**
	 * Stored as text in this pattern, including a zone offset, rather than as a numeric timestamp.
	 * Rows already in the table must match the pattern to be read back.
	 */
	@DatabaseField(columnName = FIELD_PUBLISH_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss Z")
	private Date publishDate;

	/**
	 * ORMLite creates instances through this no-argument constructor when it reads rows, so it has
	 * to stay.
	 */
	public DocumentInfo() {
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getTitle() {
		// Never returns null: an unset title comes back as the empty string, while setTitle can
		// still store null.
		return (null == title) ? "" : title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public int getDocumentType() {
		return documentType;
	}

	public void setDocumentType(int documentType) {
		this.documentType = documentType;
	}

	public String getEan() {
		return ean;
	}

	public void setEan(String ean) {
		this.ean = ean;
	}

	public String getEanExtra() {
		return eanExtra;
	}

	public void setEanExtra(String eanExtra) {
		this.eanExtra = eanExtra;
	}

	public boolean canBuy() {
		return canBuy;
	}

	public boolean getCanAYCRInGeneral() {
		return canAycr;
	}

	public void setCanBuy(boolean canBuy) {
		this.canBuy = canBuy;
	}

	public void setCanAycr(boolean canAycr) {
		this.canAycr = canAycr;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public Date getPublishDate() {
		return publishDate;
	}

	public void setPublishDate(Date publishDate) {
		this.publishDate = publishDate;
	}

	public UserInfo getPublisher() {
		return publisher;
	}

	public void setPublisher(UserInfo publisher) {
		this.publisher = publisher;
	}

	@Override
	public int getTypeIcol() {
		// Every document reports the same value, 1, whatever its documentType.
		return 1;
	}

	public List<UserInfo> getAuthors() {
		return authors;
	}

	public void setAuthors(List<UserInfo> authors) {
		// Keeps the caller's list instance, so later addAuthor calls append to that same list.
		// Passing null makes addAuthor throw NullPointerException.
		this.authors = authors;
	}

	public void addAuthor(UserInfo info) {
		this.authors.add(info);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only these three values are written. Every other field of the rebuilt copy keeps its
		// default: null, 0 or false, with an empty author list.
		dest.writeString(uid);
		dest.writeString(title);
		dest.writeString(coverUrl);
	}

	/**
	 * Android looks up this public static field by name to rebuild parceled documents through the
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator<DocumentInfo> CREATOR = new Parcelable.Creator<DocumentInfo>() {
		@Override
		public DocumentInfo createFromParcel(Parcel in) {
			return new DocumentInfo(in);
		}

		@Override
		public DocumentInfo[] newArray(int size) {
			return new DocumentInfo[size];
		}
	};

	/**
	 * Reads the three strings in exactly the order writeToParcel wrote them. Changing only one of
	 * the two orders would mix up uid, title and cover URL.
	 */
	public DocumentInfo(Parcel in) {
		uid = in.readString();
		title = in.readString();
		coverUrl = in.readString();
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public boolean eanEquals(DocumentInfo other) {
		// Throws NullPointerException if other is null; otherwise it compares against the other
		// document's EAN and EAN extra.
		return this.eanEquals(other.getEan(), other.getEanExtra());
	}

	/**
	 * Matches only when both EANs are non-null and equal, and the extras are either both null or
	 * equal. For example, ("978", null) against ("978", null) is true, but ("978", "A") against
	 * ("978", null) is false. Two documents with null EANs never match, even when their extras
	 * agree.
	 */
	public boolean eanEquals(String ean, String eanExtra) {
		if (this.ean != null && ean != null) {
			if (this.ean.equals(ean)) {
				if (this.eanExtra == null && eanExtra == null) {
					return true;
				}
				if (this.eanExtra == null) {
					return false;
				}
				if (eanExtra == null) {
					return false;
				}
				if (this.eanExtra.equals(eanExtra)) {
					return true;
				}
				return false;
			}
			return false;
		} else {
			return false;
		}
	}
}
