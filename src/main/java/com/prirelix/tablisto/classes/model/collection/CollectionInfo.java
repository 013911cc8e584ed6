/*
 * Stores the descriptive data of one collection as an ORMLite row keyed by uid: title, subtitle,
 * description, item count, image URL and extra parameters. Its text getters turn null into an
 * empty string, while the image URL and extra parameters come back exactly as stored. The class
 * holds string constants for uid prefixes, JSON keys and column names, but parses no JSON itself.
 * It reports icon type 0 through TypeIconProvider.
 */
package com.prirelix.tablisto.classes.model.collection;

import com.j256.ormlite.field.DatabaseField;

import unnamed.TypeIconProvider;

public class CollectionInfo implements TypeIconProvider {

	public static final String PREFIX_BUNDLE = "BUNDLE_";

	public static final String PREFIX_SEARCH = "SEA_";
	public static final String PREFIX_SUBSCRIPTIONS = "SUB_";
	public static final String PREFIX_PUBLISHER_LIST = "PUB_";
	public static final String PREFIX_AUTHOR_LIST = "AUT_";
	public static final String PREFIX_RELATED = "RELA_";
	public static final String PREFIX_FRIENDS_LIST = "FRIENDS_";
	public static final String PREFIX_MY_DOCUMENTS = "MYDOCS_";
	public static final String PREFIX_CUSTOM_DOCUMENTS = "CUSTOMDOCS_";
	public static final String PREFIX_ONE_DOCUMENT = "DOC_";
	public static final String PREFIX_RELATED_OVERVIEW = "RELAOVERVIEW_";
	public static final String PREFIX_RELATED_OVERVIEW_COL = "RELAOVERVIEWCOL_";

	// JSON keys
	public static final String JSON_UID = "uid";
	public static final String JSON_TITLE = "title";
	public static final String JSON_TITLE_FALLBACK = "name";
	public static final String JSON_SUBTITLE = "subtitle";
	public static final String JSON_DESCRIPTION = "description";
	public static final String JSON_IMAGE_URL = "image_url";
	public static final String JSON_IMAGE_FALLBACK = "picture";
	public static final String JSON_ITEMS_TOTAL_FALLBACK = "total";
	public static final String JSON_ITEMS_TOTAL = "items_total";
	public static final String JSON_EXTRA_PARAMS = "extra_params";

	// Database column names
	public static final String FIELD_UID = "uid";
	/**
	 * Column names used by the annotations below; FIELD_COLLECTION_INFOS and FIELD_DOCUMENT_INFOS
	 * have no annotated field in this class.
	 */
	public static final String FIELD_TITLE = "title";
	public static final String FIELD_ITEMS_TOTAL = "itemsTotal";
	public static final String FIELD_SUBTITLE = "subTitle";
	public static final String FIELD_DESCRIPTION = "description";
	public static final String FIELD_IMAGE_URL = "imageUrl";
	public static final String FIELD_EXTRA_PARAMS = "extraParams";
	public static final String FIELD_COLLECTION_INFOS = "collectionInfos";
	public static final String FIELD_DOCUMENT_INFOS = "documentInfos";

	/**
	 * uid is the primary key, so two instances with the same uid map to the same row.
	 */
	@DatabaseField(id = true, columnName = FIELD_UID)
	private String uid;
	@DatabaseField(columnName = FIELD_TITLE)
	private String title;
	@DatabaseField(columnName = FIELD_SUBTITLE)
	private String subtitle;
	@DatabaseField(columnName = FIELD_DESCRIPTION)
	private String description;
	/**
	 * A plain int, so a count that was never set reads as 0.
	 */
	@DatabaseField(columnName = FIELD_ITEMS_TOTAL)
	private int itemsTotal;
	@DatabaseField(columnName = FIELD_IMAGE_URL)
	private String imageUrl;
	@DatabaseField(columnName = FIELD_EXTRA_PARAMS)
	private String extraParams;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * Returns "" instead of null, so callers need no null check; getSubtitle and getDescription do
	 * the same.
	 */
	public String getTitle() {
		return title == null ? "" : title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle == null ? "" : subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getDescription() {
		return description == null ? "" : description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Unlike the text getters, this may return null when no image URL was set.
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setExtraParams(String extraParams) {
		this.extraParams = extraParams;
	}

	public String getExtraParams() {
		return extraParams;
	}

	public int getItemsTotal() {
		return itemsTotal;
	}

	public void setItemsTotal(int itemsTotal) {
		this.itemsTotal = itemsTotal;
	}

	/**
	 * Returns 0 for every instance, whatever its uid or content.
	 */
	@Override
	public int getTypeIcol() {
		return 0;
	}

}
