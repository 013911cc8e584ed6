/*
 * Extends the document summary with the details of one document: purchase options, content
 * entries, file sizes, large cover and share URLs, and the current user's rating, wishlist,
 * reading and license state. None of the added fields carries a database annotation, so only the
 * inherited columns are persisted. The JSON_ constants name the server keys for these values.
 * Derived answers such as isFree, getCanAycrByThisUser and isUserHasCompleteLicenseAtServer read
 * the attached option objects and fall back to false when those objects are absent.
 */
package com.prirelix.tablisto.classes.model.collection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DocumentInfoExtended extends DocumentInfo {

	public static final String JSON_CONTENT_INFO = "content_info";
	public static final String JSON_BUY_OPTIONS = "buy_options";
	public static final String JSON_BUY_OPTION_EBOOK = "ebook";
	public static final String JSON_BUY_OPTION_CODE = "code";
	public static final String JSON_BUY_OPTION_STORE = "store";
	public static final String JSON_BUY_OPTION_SUBSCRIPTION = "subscription";
	public static final String JSON_FILESIZES = "filesizes";

	public static final String JSON_COVER_URL_LARGE = "cover_url_full";
	public static final String JSON_AYCR_INFO = "aycr";

	public static final String JSON_BUNDLE_INFO = "bundle";

	// When downloaded from server as JSON...
	public static final String JSON_RATING = "rating";
	public static final String JSON_WISHLIST = "wishlist";
	public static final String JSON_DONE_READING = "donereading";
    public static final String JSON_USER_PAGE_COUNT = "user_page_count";
	public static final String JSON_FACEBOOK_SHARE_URL = "facebookAppLink";
	public static final String JSON_FRIENDS_READ_THIS = "facebookFriends";
	public static final String JSON_HAS_COMMERCIAL_URL = "sw_commercial";

	public static final String JSON_PRICE_ONE = "price1";
	public static final String JSON_PRICE_TWO = "price2";
	public static final String JSON_HAS_PREVIEW = "sw_preview";

	/**
	 * These are the keys of the filesizes map. Each setter and its matching getter must use the
	 * same key.
	 */
	public static final String FILESIZE_NORMAL = "normal";
	public static final String FILESIZE_PREVIEW = "preview";
	public static final String FILESIZE_REPUB = "repub";

	public static final String JSON_FILESIZE_NORMAL = "normal";
	public static final String JSON_FILESIZE_PREVIEW = "preview";
	public static final String JSON_FILESIZE_REPUB = "repub";

	public static final double PRICE_NONE = -1;


	private BuyOptionEbook buyOptionEbook;
	private BuyOptionCode buyOptionCode;
	private BuyOptionStore buyOptionStore;

	/**
	 * Final and created empty, so the getter never returns null. Add methods append without
	 * checking for duplicates, and getters hand out the live list.
	 */
	private final List<BuyOptionSubscription> buyOptionsSubscription = new ArrayList<BuyOptionSubscription>();

	private final List<ContentInfo> contentInfos = new ArrayList<ContentInfo>();
	private boolean hasPreview;


	/**
	 * Holds one size per FILESIZE_ key. A later set for the same key overwrites the earlier value.
	 */
	private final Map<String,Long> filesizes = new HashMap<String,Long>();
	private AycrInfo aycrInfo;
	private BundleInfo bundleInfo;
	private String coverUrlLarge;
	private Rating rating;

	private int friendsReadThisCount;
	/**
	 * Extra info, the count of pages the user has read.
	 */
	private int userPageCount;
	private boolean containedInWishList;
	private boolean hasCommercialUrl;
	private boolean isDoneReading;
	private String facebookShareUrl;

    public boolean hasPreview() {
        return hasPreview;
    }

    public void setHasPreview(boolean hasPreview) {
        this.hasPreview = hasPreview;
    }

	public void setBuyOptionEbook(BuyOptionEbook buyOptionEbook) {
		this.buyOptionEbook = buyOptionEbook;
	}

	public BuyOptionEbook getBuyOptionEbook() {
		return buyOptionEbook;
	}

	public void setBuyOptionCode(BuyOptionCode buyOptionCode) {
		this.buyOptionCode = buyOptionCode;
	}

	public BuyOptionCode getBuyOptionCode() {
		return buyOptionCode;
	}

	public void setBuyOptionStore(BuyOptionStore buyOptionStore) {
		this.buyOptionStore = buyOptionStore;
	}

	public BuyOptionStore getBuyOptionStore() {
		return buyOptionStore;
	}

	public List<BuyOptionSubscription> getBuyOptionsSubscription() {
		return buyOptionsSubscription;
	}

	public BuyOptionSubscription getFirstBuyOptionsSubscription() {
		// Returns null, not an exception, when no subscription option has been added.
		return (buyOptionsSubscription.size()) > 0 ? buyOptionsSubscription.get(0)
				: null;
	}

	public void addBuyOptionsSubscription(BuyOptionSubscription bo) {
		this.buyOptionsSubscription.add(bo);
	}

	public void setFilesizeNormal(long size) {
		setFilesize(FILESIZE_NORMAL, size);
	}

	public void setFilesizePreview(long size) {
		setFilesize(FILESIZE_PREVIEW, size);
	}

	public void setFilesizeRepub(long size) {
		setFilesize(FILESIZE_REPUB, size);
	}

	private void setFilesize(String key, long size) {
		filesizes.put(key, size);
	}

	public long getFilesizeNormal() {
		// Returns -1 when no size was set for this key. For example, after setFilesizeNormal(2048)
		// this returns 2048, while getFilesizeRepub still returns -1. Checking containsKey first
		// avoids unboxing a null Long.
		return filesizes.containsKey(FILESIZE_NORMAL) ? filesizes.get(FILESIZE_NORMAL) : -1;
	}

	public long getFilesizePreview() {
		return filesizes.containsKey(FILESIZE_PREVIEW) ? filesizes.get(FILESIZE_PREVIEW) : -1;
	}

	public long getFilesizeRepub() {
		return filesizes.containsKey(FILESIZE_REPUB) ? filesizes.get(FILESIZE_REPUB) : -1;
	}

	public AycrInfo getAycrInfo() {
		return aycrInfo;
	}

	public void setAycrInfo(AycrInfo aycrInfo) {
		this.aycrInfo = aycrInfo;
	}

	public boolean getHasCommercialUrl() {
		return hasCommercialUrl;
	}

	public void setHasCommercialUrl(boolean hasCommercialUrl) {
		this.hasCommercialUrl = hasCommercialUrl;
	}


	public BundleInfo getBundleInfo() {
		return bundleInfo;
	}

	public void setBundleInfo(BundleInfo bundleInfo) {
		this.bundleInfo = bundleInfo;
	}


	public String getCoverUrlLarge() {
		return coverUrlLarge;
	}

	public void setCoverUrlLarge(String coverUrlLarge) {
		this.coverUrlLarge = coverUrlLarge;
	}

	public List<ContentInfo> getContentInfos() {
		return contentInfos;
	}

	public void addContentInfo(ContentInfo ci) {
		contentInfos.add(ci);
	}

	public boolean getCanAycrByThisUser() {

		// With no AYCR info attached, the user counts as not eligible. This per-user answer is
		// separate from the general flag returned by getCanAYCRInGeneral.
		if (getAycrInfo() == null) {
			return false;
		}

		return getAycrInfo().getCanAycrUser();
	}

	public boolean isFree() {

		// Without an ebook buy option the document counts as not free; the inherited price field
		// is not consulted.
		if ( getBuyOptionEbook()==null ) {
			return false;
		}

		return getBuyOptionEbook().isFree();

	}


	/**
	 * True when the ebook option reports either a complete normal license or a complete AYCR
	 * license; false when no ebook option is attached.
	 */
	public boolean isUserHasCompleteLicenseAtServer() {

		if ( getBuyOptionEbook()==null ) {
			return false;
		}

		// if NORMAL license or AYCR license
		return ( getBuyOptionEbook().getUserHasCompleteNormalLicense() ||
				  getBuyOptionEbook().getUserHasCompleteAYCRLicense() );
	}

	public int getUserPageCount() {
		return userPageCount;
	}
	public long getUserAudioProgress() {
		// Treats the stored page count as seconds and returns milliseconds, so 90 yields 90000.
		// Both this method and getUserPageCount read the same field.
		return TimeUnit.SECONDS.toMillis(userPageCount);
	}

	public void setUserPageCount(int userPageCount) {
		this.userPageCount = userPageCount;
	}

	public Rating getRating() {
		return rating;
	}

	public void setRating(Rating rating) {
		this.rating = rating;
	}

	public boolean isContainedInWishList() {
		return containedInWishList;
	}

	public void setContainedInWishList(boolean containedInWishList) {
		this.containedInWishList = containedInWishList;
	}

	public boolean isDoneReading() {
		return isDoneReading;
	}

	public void setIsDoneReading(boolean isDoneReading) {
		this.isDoneReading = isDoneReading;
	}

	public int getFriendsReadThisCount() {
		return friendsReadThisCount;
	}

	public void setFriendsReadThisCount(int friendsReadThisCount) {
		this.friendsReadThisCount = friendsReadThisCount;
	}

	public String getFacebookShareUrl() {
		return facebookShareUrl;
	}

	public void setFacebookShareUrl(String facebookShareUrl) {
		this.facebookShareUrl = facebookShareUrl;
	}

}
